package ca.syberia.apollo.security;

import ca.syberia.apollo.ui.util.MenuFactory;
import ca.syberia.servlet.TaurusServletUtilities;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.UserRealm;

/**
 * An implementation of a Jetty realm.
 *
 */

public class NmxRealm extends HashMap implements UserRealm {

  public static final String NAME = "nmx";

  public static final String SAVED_FILE_NAME = "users.txt";
  public static final String TEMPLATE_FILE_NAME = SAVED_FILE_NAME + ".template";

  private HashMap m_userPasswords;

  public NmxRealm() {

    m_userPasswords = new HashMap();

    try {
      load();

    } catch (IOException e) {
      Log.error(this, 0, "Problem loading user file: " + e);
    }
  }

  public String getName() {
    return NAME;
  }

  /**
   * Attempt to authenticate the user with the given credentials (password).
   *
   * @param username the user name
   * @param password the password
   * @param request the HttpRequest from the user
   * @return UserPrincipal if authenticated, null otherwise.
   */
  public Principal authenticate(String username, Object password, HttpRequest request) {

    HttpServletRequest servletRequest = (HttpServletRequest) request.getWrapper();

    User user;
    synchronized (this) {
      user = (User) super.get(username);
    }
    
    if (user == null) return null;

    if (SecurityUtils.isUserPreauthenticated(servletRequest, username)) {
      user.setAuthenticationRequired(false);

      updateUserInSystem(username, servletRequest);
      return user;
    }

    if (user.authenticate(password.toString(), servletRequest)) return user;
    else return null;
  }

  /**
   * Attempt to authenticate the user with the given credentials (password).
   *
   * @param username the user name
   * @param password the password
   * @return UserPrincipal if authenticated, null otherwise.
   */
  public Principal authenticate(String username, String password) {

    User user;
    synchronized (this) {
      user = (User) super.get(username);
    }

    if (user == null) return null;
    if (user.authenticate(password)) return user;
    else return null;
  }

  public void disassociate(Principal user) {
    // Do nothing.
  }

  public synchronized Principal getPrincipal(String username) {
    return (Principal) super.get(username);
  }

  public boolean reauthenticate(Principal user) {
    return ((User) user).isAuthenticated();
  }

  public boolean isUserInRole(Principal user, String role) {
    return ((User) user).isUserInRole(role);
  }

  /**
   * @return the array of user names registered in this realm
   */
  public String[] getUserNames() {
    return (String[]) keySet().toArray(new String[0]);
  }

  /**
   * Push a role onto the context.
   *
   * @param user the user at which to push the role
   * @param role the role
   * @return user principal
   */
  public Principal pushRole(Principal user, String role) {
    return user;
  }

  /**
   * Pop a role off the context.
   *
   * @param user a user principal
   * @return a user principal
   */
  public Principal popRole(Principal user) {
    return user;
  }

  /**
   * Store user information in this realm.
   *
   * @param name the new username
   * @param password the new password
   * returns the previous entry for the user, if any
   */
  public Object put(String name, String password) {

    if (password != null) {
      return putRaw(
        name,
        SecurityUtils.obscure(
          password + SecurityUtils.md5encode(name)
        )
      );
    }

    return null;
  }

  public void clear() {
    m_userPasswords.clear();
    super.clear();
  }

  public Object remove(Object name) {
    m_userPasswords.remove(name.toString());
    return super.remove(name);
  }

  /** Logout a user. */
  public void logout(Principal user) {
    // Do nothing.
  }

  public void save() {

    Log.debug(this, 0, "Saving to " + SAVED_FILE_NAME);

    Properties properties = new Properties();
    Map.Entry userEntry;
    String userName, password;
    for (Iterator i = m_userPasswords.entrySet().iterator(); i.hasNext();) {

      userEntry = (Map.Entry) i.next();

      userName = userEntry.getKey().toString().trim();
      password = userEntry.getValue().toString().trim();

      if (userName != null && userName.length() > 0 && password != null && password.length() > 0) {
        properties.put(userName, password);
      }
    }
    try {
      FileOutputStream out = new FileOutputStream(SAVED_FILE_NAME);
      try {
        properties.store(out, null);
      } finally {
        out.close();
      }
    } catch (IOException e) {
      Log.error(this, 3, "Problem writing user information to file: ", e);
    }
  }

  private void load() throws IOException {

    Properties properties = new Properties();
    File savedFile = new File(SAVED_FILE_NAME);

    // The normal case is that the file exists.

    FileInputStream in;
    if (savedFile.exists()) {
      if (Log.isDebug()) Log.debug(this, 0, "Loading from " + savedFile);
      in = new FileInputStream(savedFile);
    } else {
      if (Log.isDebug()) Log.debug(this, 0, "Loading from " + TEMPLATE_FILE_NAME);
      in = new FileInputStream(TEMPLATE_FILE_NAME);
    }
    try {
      properties.load(in);
    } finally {
      in.close();
    }

    Iterator iter = properties.entrySet().iterator();
    Entry entry;
    String username;
    String password;
    while (iter.hasNext()) {
      entry = (Entry) iter.next();

      username = entry.getKey().toString().trim();
      password = entry.getValue().toString().trim();

      if (username != null && username.length() > 0 && password != null && password.length() > 0) {
        putRaw(username, password);
      }
    }
  }

  private synchronized Object putRaw(String name, String password) {
    
    if (password != null) {
      m_userPasswords.put(name, password);
      return super.put(name, new User(name, password));
    }

    return null;
  }

  protected void updateUserInSystem(String username, HttpServletRequest servletRequest) {

    servletRequest.getSession().setAttribute(AuthorizationModel.REMOTE_USER, username);

    // If the menu factory is available then update the menu items for
    // the given user.

    MenuFactory menuFactory = MenuFactory.instance();
    if (menuFactory != null) {
      Map menuItems = menuFactory.getMenu(
        username,
        TaurusServletUtilities.isTaurusBrowser(servletRequest)
      );
      servletRequest.getSession().setAttribute("menuItems", menuItems);
    }
  }

  private class User implements Principal {
    private volatile boolean m_authenticated = false;
    private boolean m_authenticationRequired = true;
    private String m_userName;
    private String m_password;

    User(String name, String password) {
      m_userName = name;
      m_password = password;
    }

    public String getName() {
      return m_userName;
    }

    public boolean isAuthenticated() {
      return !m_authenticationRequired || m_authenticated;
    }

    public boolean isUserInRole(String role) {
      // Don't use this.
      return false;
    }

    protected void setAuthenticationRequired(boolean required) {
      m_authenticationRequired = required;
    }

    public boolean authenticate(String password, HttpServletRequest servletRequest) {
      String timeKey = (String) servletRequest.getSession().getAttribute("timeKey");

      boolean authenticated = false;

      if (m_password != null && password != null && timeKey != null) {
        try {
          // Hash the already encoded password with the time key.
          String adjPassword = SecurityUtils.md5encode(
            SecurityUtils.deObscure(getName(), m_password) + timeKey
          );
          authenticated = adjPassword.equalsIgnoreCase(password);

        } catch (Exception e) {
          Log.error(this, 4, "Problem authenticating user: ", e);
        }
      }

      if (authenticated) {
        m_authenticated = true;
        updateUserInSystem(getName(), servletRequest);
      }

      return authenticated;
    }

    public boolean authenticate(String password) {

      boolean authenticated = false;

      if (m_password != null && password != null) {
        try {
          // Compare against the stored password.
          authenticated = password.equalsIgnoreCase(
            SecurityUtils.deObscure(getName(), m_password)
          );
        } catch (Exception e) {
          Log.error(this, 4, "Problem authenticating user: ", e);
        }
      }

      if (authenticated) m_authenticated = true;

      return authenticated;
    }

    public String toString() {
      return getName();
    }
  }
}
