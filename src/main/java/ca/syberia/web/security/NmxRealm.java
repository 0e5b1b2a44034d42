package ca.syberia.web.security;

import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.ResourceHelper;
import ca.syberia.web.BrowserUtilities;
import ca.syberia.web.MenuFactory;
import ca.syberia.web.WebUtilLocator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.mortbay.http.HttpRequest;

/**
 * Realm to authenticate and authorize web clients.
 * "nmx" is the realm name.
 * The realm is loaded with a data stream which contains userIds and passwords.
 * The userid and password information are separated by an '=' and one user
 * is allowed per line.
 * The passwords are stored in obscured form.
 */
public class NmxRealm implements NmxUserRealm {

    /** dictionary of passwords (keyed by user name) */
    private final HashMap m_credentials = new HashMap();

    /** Authenticator holder */
    private Authenticator m_clientAuthenticator =
        new ClientAuthenticator();

    /**
     * Construct a new instance.  Use the default source of user
     * credentials.
     *
     * @exception IOException If the default data source cannot load.
     */
    public NmxRealm() throws IOException {
        final InputStream dataSource = getDefaultDataSource();
        try {
            load(dataSource);
        } finally {
            dataSource.close();
        }
    }

    /**
     * Construct a new instance.
     *
     * @param dataSource    Stream containing credentials in the format
     *                      specified in the class description.
     *
     * @exception IOException If the realm cannot load valid authentication
     *                        credentials.
     */
    public NmxRealm(InputStream dataSource) throws IOException {
        load(dataSource);
    }

    /**
     * Generate an input stream containing NO personnell entries.
     *
     * @return an empty stream of user/password information.
     */
    public static InputStream getNoUsersStream() {
        return new ByteArrayInputStream("\u0020".getBytes());
    }

    /**
     * Build a realm with no users or passwords defined for it.
     *
     * @exception IOException If the realm cannot load.
     */
    public static NmxUserRealm getEmptyRealm() throws IOException {
        return new NmxRealm(getNoUsersStream());
    }

    /**
     * Retrieve the name of the security realm.
     * @return Realm name ("nmx").
     */
    public String getName() {
        return "nmx";
    }

     /**
     * Authenticate a user from a user name and password string.
     * For this to be successful, the password parameter should be
     * both an encoded version of the caller's original password AND
     * already be MD5 hex encoded.
     *
     * @param username  Identification of user to authenticate.
     * @param password  Encoded password of user.
     * @param request   Validating request.
     *
     * @return          User principal matching the provided key.
     */
    public Principal authenticate(String username, Object password,
                                  HttpRequest request)
    {
        // get the actual requesting object
        HttpServletRequest servletRequest;

        try {
            servletRequest = (HttpServletRequest) request.getWrapper();

        } catch (Exception e) {
            //
            // if the servlet spec changes, this may break
            // so be sure to catch exceptions
            //
            Log.error(this, 1,
                "Unable to authenticate " + username, e);

            return null;
        }

        return singleKeyAuthenticate(username, password, servletRequest);
    }

    public Principal singleKeyAuthenticate(HttpServletRequest servletRequest)
    {

        return singleKeyAuthenticate(
            servletRequest.getParameter( "userid" ),
            servletRequest.getParameter( "pwcipher" ),
            servletRequest);
    }

    public Principal singleKeyAuthenticate(String username, Object password,
                                         HttpServletRequest servletRequest) {

        try {
            //
            // retrieve credentials
            //
            LocalCredentials userCredentials = getLocalCredentials(username);

            if (userCredentials == null) {
                Log.warning(this,
                    2,
                    "Bad userid provided " + username);
                return null;
            }

            //
            // see if the user is pre-authenticated
            // (i.e. loged on locally)
            //
            if (tryPreAuthentication(userCredentials, servletRequest)) {
                return userCredentials;
            }

            //
            // user is not pre-authorized
            //
            // create credentials with client-side encryption
            // check password against stored version.
            //
            Credentials proposedCredentials = new Credentials(
                username,
                password.toString());

            //
            // retrieve the named security key holder
            //
            MasterKeyHolder.SharedKey key = getMyKey(servletRequest);

           if (m_clientAuthenticator.singleKeyAuthenticate(
                    userCredentials, proposedCredentials, key )) {

                // save the user in the session
                updateUserInSystem(userCredentials, servletRequest);

                // return it all
                return userCredentials;
            }

            Log.warning(this,
                3,
                "User login failed for: " + username);

        } catch (Exception e) {
            //
            // if the servlet spec changes, this may break
            // so be sure to catch exceptions
            //
            Log.error(this, 4,
                "Unable to authenticate " + username, e);
        }

        return null;
    }

    /**
     * Adds the ability to extract the LocalCredentials without checking the
     * passwords against one another
     * @param userCredentials
     * @return A LocalCredentials associated with the userCredential ID
     */
    private LocalCredentials getLocalCredentials(Credentials userCredentials) {
        final String userId = userCredentials.getUserID();
        return getLocalCredentials(userId);
    }

    /**
     * Adds the ability to extract the LocalCredentials without checking the
     * passwords against one another
     * @param userId
     * @return A LocalCredentials associated with the usedId
     */
    private LocalCredentials getLocalCredentials(String userId) {
        return (LocalCredentials) m_credentials.get(userId);
    }
    /**
     * Determine whether the user has been preauthenticated (logged on locally)
     * or not.
     *
     * @param userCredentials
     * @param servletRequest
     * @return true if the user is locally authenticated
     *         false otherwise
     */
    private boolean tryPreAuthentication(Credentials userCredentials,
                                         HttpServletRequest servletRequest) {

        if (SecurityUtils.isUserPreauthenticated(servletRequest, userCredentials.getUserID())) {
            updateUserInSystem( getLocalCredentials(userCredentials), servletRequest);
            return true;
        }

        getSecurityLocator().getSecurityService();

        return false;
    }

    protected void setAuthenticator(Authenticator theAuthenticator) {
        m_clientAuthenticator = theAuthenticator;
    }

    private MasterKeyHolder.SharedKey getMyKey(HttpServletRequest servletRequest) {
        return getSecurityLocator().getSharedKeyHolder().getSharedKey(servletRequest.getSession());
    }

    private static SecurityLocator getSecurityLocator() {
        return ((SecurityLocator)GlobalServiceLocator.getServiceLocator());
    }

    public Principal authenticate(String username, String password) {

        //
        // lookup the user credentials
        //
        LocalCredentials userCredentials = getLocalCredentials(username);

        if (userCredentials == null) {
            return null;
        }

        //
        // create my credentials based on client-side encryption
        //
        Credentials proposedCredentials = new Credentials(
            username,
            password);

        if (! m_clientAuthenticator.simpleAuthenticate(
                 userCredentials,
                 proposedCredentials )) {
            return null;
        }

        return userCredentials;
    }

    /**
     * Retrieve the names of all users of this realm.
     *
     * @return An array of all user's names.
     */
    public String[] getUserNames() {
        return (String[]) m_credentials.keySet().
          toArray( new String[0] );
    }

    /**
     * The user has logged out.
     *
     * @param user  User to log out.
     */
    public void disassociate(Principal user) {
    }

    /**
     * Retrieve the user associated with a user name.
     * Not implemented.
     *
     * @param username Identification of user to look up.
     * @return  Found user.
     */
    public Principal getPrincipal(String username) {
        return null;
    }

    /**
     * Apply a new role to a user.
     * Does nothing at present
     *
     * @param user  User needing a new role.
     * @param role  Role to apply to the user.
     * @return  A user configured with the role.
     */
    public Principal pushRole(Principal user, String role) {

        return user;
    }

    /**
     * Remove a role from the user.
     *
     * @param user  User to remove a role from.
     * @return  User with the most recently added role removed.
     */
    public Principal popRole(Principal user) {

        return user;
    }

    /**
     * Determine is user is in a role.  Since there is only one role
     * for all users, any user that is valid and has been disassociated
     * will have the the role.
     *
     * @param user  User to check.
     * @param role  Role to display.
     *
     * @return  Whether the user has the specified role.
     */
    public boolean isUserInRole(Principal user, String role) {

        return true;
    }

    /**
     * Determine if a user has already been authenticated.
     * That is, if the user has already logged in.
     * (NYI)
     * @param user  User to check.
     *
     * @return  Whether the user has been reauthenticated.
     */
    public boolean reauthenticate(Principal user) {
        return true;
    }

    /**
     * Add a new user.
     *
     * @param name          Identity of user.
     * @param password      New user password.
     */
    public Object put(String name, String password) {
        if (password != null) {
            // make sure we obscure the password before saving it
            return putRaw(name,
                    SecurityUtils.obscure(password + SecurityUtils.md5encode(name)));
        }

        return null;
    }

    /**
     * User has logged out.
     *
     * @param user
     */
    public void logout(Principal user) {
    }

    /**
     * Save the realm in a file.
     */
    public void save() {
        Log.debug (this, 0, "Saving to users.txt");

        //
        // transfer to properties
        //
        Properties properties = new Properties();

        //
        // test saving credentials
        //
        for (Iterator it_user=m_credentials.keySet().iterator();it_user.hasNext();) {

            String userName = (String)it_user.next();

            Credentials credentials = (Credentials) m_credentials.get(userName);

            if (credentials == null) {
               Log.error(
                        this,
                        9,
                        "Found null credentials for " + userName + " while trying to save to file");
                continue;
            }

            String password = credentials.getCypher();
            // throw preference to null: order the tests by type first
            boolean userIsEmpty = false;
            boolean passwordIsEmpty = false;
            if (userName == null || (userIsEmpty = userName.length() <= 0) ||
                password == null || (passwordIsEmpty = password.length() <= 0)
               ) {
                String logMsg = "Could not save user: " + userName + " to file because: ";
                if (userName == null) {
                    logMsg = logMsg + " Found null user name.";
                }
                if (password == null) {
                    logMsg = logMsg + " Found null password.";
                }
                if (userIsEmpty){
                    logMsg = logMsg + " Found empty user name.";
                }
                if (passwordIsEmpty) {
                    logMsg = logMsg + " Found empty password.";
                }

                Log.error(this, 10, logMsg);

                continue;
            }

            //
            // all tests passed so make the entry
            //
            properties.put(userName, password);
        }

        try {
            final FileOutputStream out = new FileOutputStream("users.txt");
            try {
                properties.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
           Log.error(this, 11,
                "Problem writing user information to file: ", e);
        }
    }

    /**
     * Discover and return the source of user credentials.  This is a file
     * named users.txt in the working directory.  Failing that, the
     * users.txt.template resource is returned.
     */
    private static InputStream getDefaultDataSource() throws IOException {
       InputStream answer = null;
       final File savedFile = new File("users.txt");
       if (savedFile.exists()) {
            //
            // log debug message
            //
            if (Log.isDebug()) {
                Log.debug(NmxRealm.class,
                          12,
                           "Loading from " + savedFile );
            }
            answer = new FileInputStream(savedFile);
        } else {
            //
            // log debug message
            //
            if (Log.isDebug()) {
                Log.debug(NmxRealm.class,
                          13,
                          "Loading from users.txt.template");
            }

            final URL resource = ResourceHelper.getResource( "users.txt.template" );
            answer = resource.openStream();
        }

        return answer;
    }


    /**
     * Load the realm from a data stream.  This operation can be called at any
     * time.
     *
     * @param dataSource    Stream containing credentials in the format
     *                      specified in the class description.
     *
     * @exception IOException If the load fails (does not corrupt any
     *                        existing data).
     */
    private void load(final InputStream dataSource) throws IOException {

        final Properties properties = new Properties();
        properties.load(dataSource);

        //
        // add the entries
        //
        for (final Iterator iter=properties.entrySet().iterator();iter.hasNext();) {
            final Map.Entry entry = (Map.Entry) iter.next();
            final String username = entry.getKey().toString().trim();
            final String password = entry.getValue().toString().trim();
            if (username == null || username.length() <= 0 ||
                password == null || password.length() <= 0) {
                continue;
            }
            putRaw(username, password);
        }

    }  // function load

    /**
     * Add a new user.  The password passed to this method must already be
     * encoded (with the real user password and hex encoded too).
     *
     * @param name      User identification name.
     * @param password  Encoded password.
     */
    private Object putRaw(String name, String password) {

        // no password should not be put in
        if (password != null) {
            return m_credentials.put(name, new LocalCredentials(name, password));
        }

        // log failure to add user
        Log.warning(this, 14,
                "Ignoring user " + name + " because of null password.");

        return null;
    }

    /**
     * Ensure that the user credentials are in the user table.
     * Also be sure to add to the session.
     *
     * @param userCredentials
     * @param servletRequest  current request
     */
    protected void updateUserInSystem(
        LocalCredentials userCredentials,
        HttpServletRequest servletRequest) {

        final HttpSession session = servletRequest.getSession();

        ClientInfo.setClient(userCredentials, session);

        //
        // update the menu item map for the user
        //
        final MenuFactory menuFactory = getMenuFactory();
        if (menuFactory != null) {
            final Map menuItems = menuFactory.getMenu(
                userCredentials.getUserID(),
                BrowserUtilities.isTaurusBrowser(servletRequest) );

            // store menu items in the session so it may be used by main.jsp
            session.setAttribute("menuItems", menuItems);
        }
    }

    /**
     * Retrieve the menu factory
     *
     * @return The menu factory for this service.
     */
    private MenuFactory getMenuFactory() {
        final WebUtilLocator locator = (WebUtilLocator) GlobalServiceLocator.getServiceLocator();
        return locator.getMenuFactory();
    }

} // class NmxRealm
