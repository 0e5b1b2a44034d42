/*
 * Models a user as an id plus a set of Role objects, with RDF round-tripping like Role.
 * populateModel finds each subject typed with the user type URI and builds a User from all of its
 * triples; hasPart links are resolved through model.getRole, so roles need to be in the model
 * before users are read or those links are dropped. The URI is always derived from a fixed prefix
 * plus the cleaned user id, and hasPermission asks each assigned role in turn.
 */
package ca.syberia.apollo.security;

import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class User {
	
	public static final String TYPE_URI                 = "http://nmx.ca/05/types/User";
	
	private static final String URI_PREFIX              = "http://example.org/user/";
	private static final String USERID_URI              = "userId/";
	
	/**
	 * The factory user gets the single factory role, which holds every visible and hidden
	 * permission.
	 */
	protected static User getFactoryUser() {
		User factoryUser = new User("factory");
		factoryUser.addRole(Role.getNmxFactoryRole());
		
		return factoryUser;
	}
	
	protected static void populateModel(AuthorizationModel model, TriplesBundle modelTriples) {
        Triple    triple;
        Iterator  subjectTriples = modelTriples.getWithPredicateObject("http://www.w3.org/1999/02/22-rdf-syntax-ns#type",TYPE_URI)
                                               .getTriples()
                                               .iterator();
        
        while (subjectTriples.hasNext()) {
            triple = (Triple)subjectTriples.next();
            // Includes the type triple, so the constructor sees the id and role links together.
            Collection userTriples = modelTriples.getWithSubject(triple.getSubject()).getTriples();
            if (!userTriples.isEmpty()) {
                model.addUser(new User(model,userTriples));
            }
        }
		
	}
	
	
	private String m_userId;
	private Set  m_roles  = new HashSet();
	private String m_uri;
	
	
	/**
	 * The id predicate is built the same way getTriples writes it; without such a triple m_userId
	 * and m_uri stay null.
	 */
	private User(AuthorizationModel model, Collection triples) {
		Iterator  iterator  = triples.iterator();
        Triple    triple;
        String userIdURI =  "http://nmx.ca/05/" + USERID_URI;
        while (iterator.hasNext()) {
            triple  = (Triple)iterator.next();
            
            if (userIdURI.equals(triple.getPredicate())) {
                setUserId(triple.getObject());
                continue;
            }
            
            if ("http://purl.org/dc/terms/hasPart".equals(triple.getPredicate())) {
                // Looks up by the object value, which getTriples writes as the role's getUri;
                // unknown roles are skipped.
                Role role = model.getRole(triple.getObject());
                if (role != null) {
                    addRole(role);
                }
            }
        }		
	}
	
	public User(String userId) {
		setUserId(userId);
	}
	
	
	public String getUri() {
		return m_uri;
	}
	
	public String getUserId() {
		return m_userId;
	}
	
	/**
	 * Example: "lab user" gives URI_PREFIX + "lab_user"; a null id throws NullPointerException in
	 * cleanUriPart.
	 */
	public void setUserId(String userId) {
		m_userId = userId;
		m_uri = new StringBuffer().append(URI_PREFIX).append(cleanUriPart(getUserId())).toString();
	}
	
    /**
     * Live set; changes made through it alter this user.
     */
    public Set getRoles() {
        return m_roles;
    }
    
    public void addRole(Role role) {
        if (role != null) {
            m_roles.add(role);
        }
    }
    
    public void clearRoles() {
        m_roles.clear();
    }
    
    public void removeRole(Role role) {
        if (role != null && m_roles.contains(role)) {
            m_roles.remove(role);
        }
    }
    
    
    /**
     * False for a user with no roles, and for null, since addPermission never stores null.
     */
    public boolean hasPermission(Permission permission) {
        Iterator roleIterator = m_roles.iterator();
        
        while (roleIterator.hasNext()) {
            if (((Role)roleIterator.next()).getPermissions().contains(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The id is written raw while the subject URI uses the cleaned id, so the id survives
     * reloading unchanged.
     */
    public Collection getTriples() {
    	Iterator roles = getRoles().iterator();
    	ArrayList triples = new ArrayList();
    	
    	triples.add(new Triple(getUri(), "http://www.w3.org/1999/02/22-rdf-syntax-ns#type", TYPE_URI));
        triples.add(new Triple(getUri(), "http://nmx.ca/05/" + USERID_URI, getUserId()));        
        
        while (roles.hasNext()) {
            triples.add(new Triple(getUri(), "http://purl.org/dc/terms/hasPart",
            		((Role)roles.next()).getUri()));
        }
        
        return triples;
    }
    
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        Iterator roleIterator = getRoles().iterator();
        
        buffer.append("User:[URI='");
        buffer.append(getUri());
        buffer.append("', userId='");
        buffer.append(getUserId());
        buffer.append("', roles={");
        if (roleIterator.hasNext()) {
            // Each role is printed with its full toString, permissions included.
            buffer.append(roleIterator.next().toString());
        }
        while (roleIterator.hasNext()) {
            buffer.append(", ");
            buffer.append(roleIterator.next().toString());
        }
        buffer.append("}]");
        
        return buffer.toString();
        
    }
    
    private String cleanUriPart(String uri) {
        uri = uri.replace(' ', '_');
        uri = uri.replace('/','_');
        return uri;
    } 



}//end of User
