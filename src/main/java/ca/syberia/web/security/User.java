/*
 * Models a user as an id, a URI built from that id, and a set of roles, and checks permissions by
 * scanning those roles. populateModel reads RDF triples: it finds every subject typed as a User,
 * collects all of that subject's triples, and builds a User from them. That user takes its id and
 * its roles from the triples, and it maps each role reference through roles already held in the
 * model. getTriples turns a user back into triples for its type, its id and each role.
 */
package ca.syberia.web.security;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class User {

	public static final NmxField TYPE_URI = new NmxString("http://nmx.ca/05/types/User");
	
	private String m_userId;
	/**
	 * Being a set, it holds a role added twice only once, as judged by Role's equals and hashCode.
	 */
	private Set m_roles = new HashSet();
	
	/**
	 * Only setUserId assigns this, so it changes whenever the id changes.
	 */
	private String m_uri;

	private static final String URI_PREFIX = "http://example.org/user/";
	private static final String USERID_URI = "userId/";
	
	protected static User getFactoryUser() {
		
		User factoryUser = new User("factory");
		factoryUser.addRole( Role.getNmxFactoryRole() );
		
		return factoryUser;
	}
	
	protected static void populateModel( AuthorizationModel model,
											TriplesBundle modelTriples ) {
		
		// first get all triples with rdf:type equal to users
		TriplesBundle userQueryTriples =
			modelTriples.getWithPredicateObject( PredefinedTokens.RDF_TYPE, 
									   TYPE_URI );

		// create all users
		Iterator iter = userQueryTriples.getTriples().iterator();
		while (iter.hasNext() ) {
			// get the uri for this user
			Triple userTriple = (Triple)iter.next();
			NmxField userUri = userTriple.getSubjectField();
			
			// now get all triples for that user
			Collection userTriples = 
				modelTriples.getWithSubject(userUri).getTriples();
			
			// Keeps subjects that have no triples out of the model.
			if ( ! userTriples.isEmpty() ) {
				model.addUser( new User(model, userTriples) );
			}  // if !is empty
		} // while more users
	} // populateModel
	
	/**
	 * Roles must already be in the model, because a dc:hasPart object the model cannot resolve is
	 * dropped. If no id triple is present, the id and URI both stay null.
	 */
	private User( AuthorizationModel model, Collection userTriples) {
		
		// populate the user and assign roles
		Iterator iter = userTriples.iterator();
		String uriPrefix = "http://nmx.ca/05/userId/";
		
		while(iter.hasNext() ) {
			Triple triple = (Triple)iter.next();
			
			// This matches the predicate exactly rather than as a prefix, and if several id
			// triples appear, the last one wins.
			if ( uriPrefix.equals(triple.getPredicate())) {
				this.setUserId( triple.getObject() );
			}
			else if ( NmxSchema.DC_HASPART.equals(triple.getPredicate())) {
				Role role = model.getRole( triple.getObject());
				if ( role != null ) {
					addRole( role );
				}
			} // if begins with dc:hasPart
		} // while more triples
	} // create ctor
		
	public User( String userId ) {
		setUserId( userId );
	}
	
	public String getUri() {
		return m_uri;
	}
	
	public String getUserId() {
		return m_userId;
	}

	public void setUserId(String userId) {
		
		m_userId = userId;
		
		m_uri = URI_PREFIX + cleanUriPart( getUserId());
	}

	public Set getRoles() {
		return m_roles;
	}

	public void addRole( Role role ) {
		
		if ( role != null ) {
			m_roles.add( role );
		}
	}
	
	public void clearRoles() {
		m_roles.clear();
	}
	
	/**
	 * Removes this role from instance user
	 *
	 */
	public void removeRole( Role role ) {
		
		if ( role == null ) {
			return;
		}
		
		if ( m_roles.contains( role )) {
			m_roles.remove( role );
		}
	}
	
	/**
	 * Checks if this user has the given permissions
	 * 
	 * @param permission Permission
	 * @return boolean true if user has permission, false otherwise
	 */
	public boolean hasPermission(Permission permission) {

		boolean hasPermission = false;
		Iterator iter;

		// Stops at the first role whose permissions contain the argument, and a user with no roles
		// gets false.
		for (iter = m_roles.iterator(); iter.hasNext(); ) {
			
			Collection rolePermissions = ( (Role) iter.next()).getPermissions();
			if (rolePermissions.contains(permission)) {
				hasPermission = true;
				break;
			} 
		}

		return hasPermission;
	}

	/**
	 * For example, a user with two roles yields four triples; the id predicate and dc:hasPart
	 * match what the private constructor reads.
	 */
	public Collection getTriples() {
		
		Iterator roleIter = getRoles().iterator();
		Collection triples = new ArrayList();
		
		// user type
		triples.add( new Triple( new NmxString(getUri()),
								 PredefinedTokens.RDF_TYPE,
								 TYPE_URI ) );
		// user id
		triples.add( new Triple( getUri(),
								 "http://nmx.ca/05/userId/",
								 getUserId() ) );
		
		// now the roles
		while ( roleIter.hasNext() ) {
			triples.add( new Triple( getUri(),
									 NmxSchema.DC_HASPART.getString(),
									 ((Role)roleIter.next()).getUri()));
		}		
		return triples;

	} // getTriples
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		Iterator iter = getRoles().iterator();
		
		buffer.append("User:[URI='");
		buffer.append(getUri());
		buffer.append("', userId='");
		buffer.append(getUserId());
		buffer.append("', roles={");
		
		// Appends the first role without a separator and each later one after ", ", giving
		// roles={a, b}.
		if (iter.hasNext()) {
			buffer.append(iter.next().toString());
		}
		while (iter.hasNext()) {
			buffer.append(", ");
			buffer.append(iter.next().toString());
		}

		buffer.append("}]");
		return buffer.toString();
	}

	/**
	 * Replaces every space and slash with an underscore, so the id reads as a single URI path
	 * segment.
	 */
	private String cleanUriPart( String str ) {
		
		str = str.replace(' ', '_');
		str = str.replace('/', '_');
		
		return str;
	}
}
