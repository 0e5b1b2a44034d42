package ca.syberia.web.security;

import ca.syberia.rdf.TurtleException;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;

/**
 * THe root of the authorization model.
 */
public interface AuthorizationModel {
	
	/**
	 * The base of URIs for the model objects.  An example is <code>http://example.org</code>.
	 */
	public final static String COMPANY_URL = "http://example.org/";
	
	/**
	 * The word that is recognised by the ClientAuthenticator as being the demeaned password string.
	 */
	public final static String CYPHER = "cypher";
	
    /**
     * Get a list of all possible Permissions available.
     * @return Collection of all possible Permission in the system.
     */
    public Collection getPermissions();

    /**
     * Get the permission with the given URI.
     * @param uri The URI to be found.
     * @return the permission found, else null.
     */
    public Permission getPermission(final String uri);

    /**
     * Get a list of all Role objects available.
     * @return Collection of all possible Role objects in the system.
     */
    public Collection getRoles();

    /**
     * Get the Role object with the specified unique identifier.
     * @param uri Specified identifier.
     * @return the role, else null if role doesn't exist.
     */
    public Role getRole(final String uri);
    
	/**
	 * Add a role to the model.
	 * @param role The role to add.
	 */
    public void addRole(final Role role);

	/**
	 * Remove a role from the model.
	 * @param role the role to remove.
	 */
    public void removeRole(final Role role);
    
    /**
     * Get a list of all User objects available.
     * @return Collection of all possible User objects in the system.
     */
    public Collection getUsers();

    /**
     * Get the User object with the specified unique identifier.
     * @param uri Specified identifier.
     * @return the user, else null if user doesn't exist.
     */
    public User getUser(final String uri);
    
	/**
	 * Add a user to the model.
	 * @param user The user to add.
	 */
    public void addUser(final User user);
    
	/**
	 * Add a user to the model.
	 * @param user The user to add.
	 * @param visible If true, this shows up in getUsers().  Will not persist if visible is false.
	 */
    public void addUser(final User user, boolean visible);
    
	/**
	 * Remove a user from the model.
	 * @param user the user to remove.
	 */
    public void removeUser(final User user);
    
    /**
     * Get a String representation of the Model.
     * @return String rep of model.
     */
    public String toString();
    
    /**
     * Guarrantees that all changes that have been done to the models permission objects 
     * ( users roles etc ) will persist the next time this model and these objects are
     * instantiated, regardless of JVM restarts and other such issues.
     */
    public void save();

    /**
     * Clears all the roles and users from the model.
     */
    public void clear();
    
    /**
     * Load model from data in a Reader in Turtle format.
     * 
     * @param source data source.
     * 
     * @throws IOException 
     * @throws TurtleException 
     */
    public void load(Reader source) throws java.io.IOException, TurtleException;
}
