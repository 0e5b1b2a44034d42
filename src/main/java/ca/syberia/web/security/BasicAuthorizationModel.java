package ca.syberia.web.security;

import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleException;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.ResourceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A basic user model, persisted in authModel.ttl.
 */
public class BasicAuthorizationModel implements AuthorizationModel, UserAuthorization {
    
    private static final String MODEL_FILE_NAME = "authModel.ttl";
    private static final String TEMPLATE_FILE_NAME = MODEL_FILE_NAME + ".template";

	private final HashMap m_roles = new HashMap();
    private final HashMap m_users = new HashMap();
    
    // Users that show up in getUsers(); only these are saved.
    private final Collection m_visibleUsers = new ArrayList();
    
	public BasicAuthorizationModel() throws java.io.IOException {
	    final Reader reader = getDefaultReader();
	    if (reader == null)
	        throw new IOException("Can't read model file: " + MODEL_FILE_NAME);
	    try {
	        load(reader);
	    } finally {
	        if (reader != null)
	            reader.close();
	    }
    }
	
	/**
	 * Create a BasicAuthorizationModel.
	 * 
	 * @param authDataSource this Reader will provide the data for the model.
	 * @throws IOException if there is a problem reading the model file or generating the 
	 * AuthorizationModel.
	 */
	public BasicAuthorizationModel(final Reader authDataSource) throws IOException{
	    load(authDataSource);
	}
	
	protected static Reader getNoAuthReader() {
		String answer = "<a> <b> <c> .";
		return new StringReader(answer);
	}

	private SecurityService getSecurityConfig()
	{
		return ((SecurityLocator)GlobalServiceLocator.getServiceLocator()).getSecurityService();
	}
	
	/**
	 * Determines whether a given user has the specified permission.
	 *
	 * <p>Users that do not exist are assumed to have no permission.
	 * @param perm The required permission
	 * @param request HttpServletRequest that contains UserId of user being tested. 
	 * @return true if the user has the permission, otherwise false.  always true if the security is
	 * turned off.
	 */
	public boolean userHasPermission(final HttpServletRequest request, final Permission perm) {
	    final Credentials client = ClientInfo.getAuthenticatedClient(request);
	    final String userID = client == null ? null : client.getUserID();
		return userHasPermission(userID, perm);
	}
	
	/**
	 * Determines whether a given user has the specified permission.
	 *
	 * <p>Users that do not exist are assumed to have no permission.
	 * @param perm The required permission
	 * @param session HttpSession of user being tested. 
	 * @return true if the user has the permission, otherwise false.  always true if the security is
	 * turned off.
	 */
	public boolean userHasPermission(final HttpSession session, final Permission perm) {
        final Credentials client = ClientInfo.getAuthenticatedClient(session);
        final String userID = client == null ? null : client.getUserID();
		return userHasPermission(userID, perm);
	}

	/**
	 * Determines whether a given user has the specified permission.
	 * @param userId User to be tested userId=clientInfo::getUserID()
	 * @param permURI The uri of the permission to be tested.
	 * @return true if the user has the permission, otherwise false.
	 * @throws IllegalArgumentException if the permissionURI is not found.
	 */
	public boolean userHasPermission(final String userId, final String permURI) throws IllegalArgumentException {
	    final Permission perm = Permission.getInstance(permURI);
	    if (perm != null)
	        return userHasPermission(userId, perm);
	    else
	        throw new IllegalArgumentException("Permission '" + permURI + "' not found.");
	}
	
	/**
	 * Determines whether a given user has the specified permission.
	 *
	 * <p>Users that do not exist are assumed to have no permission.
	 * @param perm The required permission
	 * @param userId User to be tested userId=clientInfo::getUserID()
	 * @return true if the user has the permission, otherwise false.  always true if the security is
	 * turned off.
	 */
	public boolean userHasPermission(final String userId, final Permission perm) {
	    
		if (!getSecurityConfig().isSecurityInEffect()) {
			return true;
		}
		
	    if ( userId != null) {
		    final User user = getUser(userId);
		    if ( user != null ) return user.hasPermission(perm);
	    }
	    return false;
	}

// Model interface
	
	public Collection getPermissions() {
		return Permission.getAllInstances();
	}

	public Permission getPermission(final String uri) {
		return Permission.getInstance(uri);
	}


	public Collection getRoles() {
		return m_roles.values();
	}

	public Role getRole(final String uri) {
		return (Role)m_roles.get(uri);
	}
	
	public void addRole(final Role role) {
		if (role != null && !m_roles.containsKey(role.getOriginalUri()))
			m_roles.put(role.getOriginalUri(), role);
	}
	
	public void removeRole(final Role role) {
		Iterator itUser = m_users.values().iterator();
		while (itUser.hasNext()) {
			User user = (User)itUser.next();
			user.removeRole(role);
		}
		role.clearPermissions();
		m_roles.remove(role.getOriginalUri());
	}

	public Collection getUsers() {
	    return m_visibleUsers;
	}

	public User getUser(final String userId) {
		return (User)m_users.get(userId);
	}
	
	/**
	 * Add a user to the model.  The user will be visible in the list of users in this model and
	 * to the front end.
	 */
	public void addUser(final User user) {
	    addUser(user, true);
	}
	
	public void addUser(final User user, boolean visible) {
		if (user != null && !m_users.containsKey(user.getUserId()))
		{
			m_users.put(user.getUserId(), user);
	        if (visible)
	            m_visibleUsers.add(user);
		}
	}
	
	public void removeUser(final User user) {
		user.clearRoles();
		m_users.remove(user.getUserId());
		m_visibleUsers.remove(user);
	}
	/**
	 * overridd from Object.
	 */
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		
		Iterator itEl = getUsers().iterator();
		buffer.append("AuthorizationModel:[users={");
		if (itEl.hasNext()) {
			buffer.append(itEl.next().toString());
		}
		while (itEl.hasNext()) {
			buffer.append(",\n");
			buffer.append(itEl.next().toString());
		}
		buffer.append("},\n");

		itEl = getRoles().iterator();
		buffer.append("roles={");
		if (itEl.hasNext()) {
		    buffer.append(itEl.next().toString());
		}
		while (itEl.hasNext()) {
			buffer.append(",\n");
		    buffer.append(itEl.next().toString());
		}
		buffer.append("},\n");

		itEl = getPermissions().iterator();
		buffer.append("permissions={");
		if (itEl.hasNext()) {
		    buffer.append(itEl.next().toString());
		}
		while (itEl.hasNext()) {
			buffer.append(",\n");
		    buffer.append(itEl.next().toString());
		}
		buffer.append("}]");
		return buffer.toString();
	}

	
	public void save() {
	    
	    /** The model being used as a data store for the Users, Roles, and permissions.
	     */
        final TriplesBundle model = TriplesBundle.load(50);
	    
	    final Iterator itRole = getRoles().iterator();
	    final Iterator itUser = getUsers().iterator();
	    
	    Iterator itEl;

	    /** For each Role put all the model triples for that Role into the general model.
	     */
	    while (itRole.hasNext()) {
		    itEl = ((Role)itRole.next()).getTriples().iterator();
		    while (itEl.hasNext())
		    {
		        Triple triple = (Triple)itEl.next();
		        model.addTriple(triple);
		    }
	    }

	
	    /** For each User put all the model triples for that user into the general model.
	     */
	    while (itUser.hasNext()) {
		    itEl = ((User)itUser.next()).getTriples().iterator();
			    while (itEl.hasNext())
			    {
			        Triple triple = (Triple)itEl.next();
			        model.addTriple(triple);
			    }
	    }
        
	    FileOutputStream fileWriter = null;
	    try {
	        fileWriter = new FileOutputStream(MODEL_FILE_NAME);
            final byte[] outputBytes = new TurtleWriter().write(model);
            fileWriter.write(outputBytes);
            fileWriter.flush();
        } catch (IOException e) {
            Log.error(this, 3, "Problem writing model to file: ", e);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    Log.error(this, 3, "Problem writing model to file: ", e);
                }
            }
        }
	}
	
	public void clear() {
		m_roles.clear();
		m_users.clear();
		m_visibleUsers.clear();
	}

    public void load(Reader source) throws IOException, TurtleException {
	    final TriplesBundle model = new TurtleReader().read(source);
	    final TriplesBundle modelTriples = TriplesBundle.load(model.getTriples());
	    // The following instantiates the Roles and Users.
	    Role.populateModel(this, modelTriples);
	    User.populateModel(this, modelTriples);
    }

    private static Reader getDefaultReader() {
        final File savedFile = new File(MODEL_FILE_NAME);
        Reader answer = null;
        try {
            if (savedFile.exists())
                answer = new FileReader(savedFile);
            else {
                final URL modelFileTemplate = ResourceHelper.getResource(TEMPLATE_FILE_NAME);
                answer = new InputStreamReader(modelFileTemplate.openStream());
            }
        } catch (IOException e) {
            Log.warning(BasicAuthorizationModel.class, 8, "Can't read model file: ", e);
        }
        return answer;
    }
}
