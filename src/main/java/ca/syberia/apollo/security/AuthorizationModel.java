package ca.syberia.apollo.security;

import ca.syberia.apollo.configuration.SecurityResourceOwner;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleException;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Represents the authorization model for an installation: who can do what via apollo.
 */
public class AuthorizationModel {

  public static final String UNAUTHORIZED_MESSAGE = "Unauthorized feature request";

  public final static String REMOTE_USER = "remoteUser";

  protected static final String COMPANY_URL = "http://example.org/";

  private static final AuthorizationModel MODEL = new AuthorizationModel();

  /**
   * The filename of the saved authorization model in the CWD.
   */
  private static final String MODEL_FILE_NAME = "authModel.ttl";

  private static final SecurityResourceOwner SECURITY_CONFIG = SecurityResourceOwner.instance();

  /**
   * The filename of an authorization model template used to bootstrap the authorization
   * system *if* a saved model file is not already in the CWD.
   */
  private static final String TEMPLATE_FILE_NAME = "authModel.ttl.template";

  /**
   * Returns the request's remote user if it is set; otherwise the remote user stored
   * in the request's session.
   */
  public static String getRemoteUser(HttpServletRequest request) {

    String remoteUser = request.getRemoteUser();
    if (remoteUser != null && remoteUser.length() > 0) {
      return remoteUser;
    }

    return getRemoteUser(request.getSession());
  }

  /**
   * Returns '<code>null</code>' if the given HttpSession's 'remoteUser' attribute is missing.
   * If not, the remote user name is returned.
   */
  public static String getRemoteUser(HttpSession session) {

    String remoteUser = (String) session.getAttribute(REMOTE_USER);

    return remoteUser;
  }

  /**
   * Returns '<code>true</code>' if security is not in effect, <em>OR</em> the current user is
   * known and has the indicated permission.
   */
  public static boolean userHasPermission(
    HttpServletRequest request,
    Permission permission
  ) {
    return userHasPermission(getRemoteUser(request), permission);
  }

  /**
   * Returns '<code>true</code>' if security is not in effect, <em>OR</em> the current user is
   * known and has the indicated permission.
   */
  public static boolean userHasPermission(
    HttpSession session,
    Permission permission
  ) {
    return userHasPermission(getRemoteUser(session), permission);
  }

  /**
   * Returns '<code>true</code>' if security is not in effect, <em>OR</em> the current user is
   * known and has the indicated permission.
   */
  public static boolean userHasPermission(String userId, String permissionUri)
    throws IllegalArgumentException {

    Permission permission = Permission.getInstance(permissionUri);

    if (permission != null) {
      return userHasPermission(userId, permission);
    } else {
      throw new IllegalArgumentException("Permission '" + permissionUri + "' not found.");
    }
  }

  /**
   * Returns '<code>true</code>' if security is not in effect, <em>OR</em> the current user is
   * known and has the indicated permission.
   */
  public static boolean userHasPermission(String userId, Permission permission) {

    // If security is not in effect then the user is always authorized.

    if (SECURITY_CONFIG != null && SECURITY_CONFIG.isSecurityInEffect()) {

      // If user is known then check if the user is authorized.
      User user = null;
      if (userId != null && (user = AuthorizationModel.getInstance().getUser(userId)) != null) {
        return user.hasPermission(permission);
      }
      // Unauthorized access.
      return false;
    }

    // Access allowed because access wasn't configured.
    return true;
  }

  public static AuthorizationModel getInstance() {
    return MODEL;
  }

  private User m_factoryUser = User.getFactoryUser();

  /**
   * Map whose keys are role URIs, and values are Role.
   */
  private HashMap m_roles = new HashMap();

  /**
   * Map whose keys are user ids, and values are User.
   */
  private HashMap m_users = new HashMap();

  private AuthorizationModel() {
    // Singleton: prevent outside instantiation.
    load();
  }

  public Collection getPermissions() {
    return Permission.getAllInstances();
  }

  public Permission getPermission(String uri) {
    return Permission.getInstance(uri);
  }

  public Collection getRoles() {
    return m_roles.values();
  }

  public Role getRole(String uri) {
    return (Role) m_roles.get(uri);
  }

  public void addRole(Role role) {
    if (role != null && !m_roles.containsKey(role.getOriginalUri())) {
      m_roles.put(role.getOriginalUri(), role);
    }
  }

  public void removeRole(Role role) {

    // Remove role from users.
    for (Iterator ui = m_users.values().iterator(); ui.hasNext();) {
      ((User) ui.next()).removeRole(role);
    }

    // Remove the role's permissions before removing the role itself.
    role.clearPermissions();

    // Now remove the role from the model.
    m_roles.remove(role.getOriginalUri());
  }

  public Collection getUsers() {
    ArrayList visibleUsers = new ArrayList();
    visibleUsers.addAll(m_users.values());

    // Don't show factory user.
    visibleUsers.remove(m_factoryUser);

    return visibleUsers;
  }

  public User getUser(String userId) {
    return (User) m_users.get(userId);
  }

  public void addUser(User user) {
    if (user != null && !m_users.containsKey(user.getUserId())) {
      m_users.put(user.getUserId(), user);
    }
  }

  public void removeUser(User user) {
    user.clearRoles();
    m_users.remove(user.getUserId());
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer b = new StringBuffer();
    Iterator i = getUsers().iterator();

    b.append("AuthorizationModel:");

    b.append("[users={");
    if (i.hasNext()) b.append(i.next().toString());
    while (i.hasNext()) {
      b.append(",\n");
      b.append(i.next().toString());
    }

    b.append("},\n");
    i = getRoles().iterator();
    b.append("roles={");
    if (i.hasNext()) b.append(i.next().toString());
    while (i.hasNext()) {
      b.append(",\n");
      b.append(i.next().toString());
    }

    b.append("},\n");
    i = getPermissions().iterator();
    b.append("permissions={");
    if (i.hasNext()) b.append(i.next().toString());
    while (i.hasNext()) {
      b.append(",\n");
      b.append(i.next().toString());
    }

    b.append("}]");
    return b.toString();
  }

  public void save() {
	  
	  Iterator iu, ir, it;
	  Role r;
	  User u;
	  Triple t;
	  
	  TurtleTriplesBundle model = new TurtleTriplesBundle();
	  
	  // Get the roles and users from the model.
	  iu = getRoles().iterator();
	  ir = getUsers().iterator();
	  
	  while (iu.hasNext()) {
		  r = (Role) iu.next();
		  // Put the triples for each role into the TriplesBundle.
		  it = r.getTriples().iterator();
		  while (it.hasNext()) {
		    t = (Triple) it.next();
		    model.addTriple(t);
		  }
	  }
	  while (ir.hasNext()) {
		  u = (User) ir.next();
		  // Put the triples for each user into the TriplesBundle.
		  it = u.getTriples().iterator();
		  while (it.hasNext()) {
		    t = (Triple) it.next();
		    model.addTriple(t);
		  }
	  }
	  
	  // Write the triples to the model file; log any error.
	  FileWriter file = null;
	  try {
		file = new FileWriter(MODEL_FILE_NAME);
		file.write(model.writeTriples());
		file.flush();
	  } catch (IOException e) {
		Log.error(this, 3, "Problem writing model to file: ", e);
	  } finally {
		if (file != null) {
		  try {
			file.close();
		  } catch (IOException e) {
			Log.error(this, 3, "Problem writing model to file: ", e);
		  }
		}
	  }
  }

  protected void clear() {
    m_roles.clear();
    m_users.clear();
  }

  /**
   * Load model using given source as the authorization model's definition.
   */
  protected void load(Reader source) throws TurtleException {

	  // Get a TriplesBundle with all of the RDF imported from the file.
	  TurtleTriplesBundle model = new TurtleTriplesBundle(source);
	  TriplesBundle modelTriples = TriplesBundle.load(model.getAllTriples());
	  
	  // Populate instances of users and roles using the RDF.
	  Role.populateModel(
		this,
		modelTriples
	  );
  
	  User.populateModel(
		this,
		modelTriples
	  );
		  
	  // Always include the factory user.
	  addUser(m_factoryUser);
  }

  private void load() {

    File savedFile = new File(MODEL_FILE_NAME);
    Reader reader = null;
  
    try {
      // The normal case is that the file exists.
      if (savedFile.exists()) {
    	  reader = new FileReader(savedFile);
      } else {
    	  reader = new FileReader(TEMPLATE_FILE_NAME);
      }
      this.load(reader);
      
	} catch (IOException e) {
	  Log.warning(this, 8, "Can't read model file: ", e);
	} finally {
	  if (reader != null) {
	    try {
	      reader.close();
	    } catch (IOException e) {
	      Log.warning(this, 8, "Can't close model file: ", e);
	    }
	  }
	}
  }

}
