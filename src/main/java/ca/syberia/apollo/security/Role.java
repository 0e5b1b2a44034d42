/*
 * Models a named role as a set of Permission objects and converts it to and from RDF triples.
 * populateModel finds every subject typed with the role type URI, collects all triples of that
 * subject and hands them to the private constructor, which reads the label and each hasPart
 * permission link. getTriples writes the same three predicates back, so a saved role can be
 * reloaded. The working URI is always derived from a shared static prefix plus the cleaned label
 * and is recomputed on each setLabel, while the original URI keeps the subject the role was loaded
 * under.
 */
package ca.syberia.apollo.security;

import ca.syberia.apollo.MissionControl;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Role {
  
    private static final String TYPE_URI                = "http://nmx.ca/05/types/Role";
    
    /**
     * Set once when the class loads: if MissionControl has no instance at that moment, the fixed
     * fallback prefix is used for the life of the class, even if an instance appears later.
     */
    private static String URI_PREFIX;
    
    static {
        if (MissionControl.instance() != null) {
            URI_PREFIX = new StringBuffer().append("http://example.org/")
			                           .append(MissionControl.instance().getInstrumentId().getString())
			                           .append("/role/").toString();
        } else {
        	URI_PREFIX = "http://example.org/taurus_1234/role/";
        }    
    }
    
    
    /**
     * Grants every permission from getAllInstances plus every hidden one; the HashSet keeps each
     * permission only once, as decided by Permission's equals and hashCode.
     */
    protected static Role getNmxFactoryRole() {
        Role nmxRole = new Role("nmxFactory");
        
        Iterator permissions = Permission.getAllInstances().iterator();
        
        while (permissions.hasNext()) {
            nmxRole.addPermission((Permission)permissions.next());
        }
        
        //add hidden permissions
        permissions = Permission.getHiddenInstances().iterator();
        while (permissions.hasNext()) {
            nmxRole.addPermission((Permission)permissions.next());
        }
        
        return nmxRole;
    }
    
    protected static void populateModel(AuthorizationModel model, TriplesBundle modelTriples) {
        Triple    roleTriple;
        Iterator  subjectTriples = modelTriples.getWithPredicateObject("http://www.w3.org/1999/02/22-rdf-syntax-ns#type",TYPE_URI)
                                               .getTriples()
                                               .iterator();
        
        while (subjectTriples.hasNext()) {
            roleTriple = (Triple)subjectTriples.next();
            // Takes every triple of this subject, including the type triple just matched, so the
            // constructor sees label and hasPart entries together.
            Collection roleTriples = modelTriples.getWithSubject(roleTriple.getSubject()).getTriples();
            if (!roleTriples.isEmpty()) {
                model.addRole(new Role(roleTriples));
            }
        }
    }
    
    
    private String m_label        = "undefined";
    private Set    m_permissions  = new HashSet();
    private String m_originalUri  = "undefined";
    /**
     * Field initializers run in order, so this copies "undefined"; setLabel replaces it.
     */
    private String m_uri          = m_originalUri;
    
    
    /**
     * If no label triple is present, label, URI and original URI all stay "undefined". The
     * original URI is the stored subject and can differ from getUri, which is rebuilt from the
     * label, e.g. label "Lab Admin" gives prefix + "Lab_Admin" whatever the subject was.
     */
    private Role(Collection triples) {
        Iterator  iterator  = triples.iterator();
        Triple    triple;
        
        while (iterator.hasNext()) {
            triple  = (Triple)iterator.next();
            
            if ("http://www.w3.org/2000/01/rdf-schema#label".equals(triple.getPredicate())) {
                m_originalUri = triple.getSubject();
                setLabel(triple.getObject());                
                continue;
            }
            
            if ("http://purl.org/dc/terms/hasPart".equals(triple.getPredicate())) {
                // Permission URIs for which getInstance returns null are dropped silently.
                Permission permission = Permission.getInstance(triple.getObject());
                if (permission != null) {
                	addPermission(permission);
                }
            }
        }
    } 
    
    
    public Role(String label) {
        setLabel(label);
        // For a new role the original URI equals the derived one; later renames change only
        // getUri.
        m_originalUri = getUri();
    }
    
    
    public String getLabel() {
        return m_label;
    }
    
    public String getOriginalUri() {
        return m_originalUri;
    }
    
    public String getUri() {
        return m_uri;
    }
    
    /**
     * Example: "Lab Admin/2" becomes URI_PREFIX + "Lab_Admin_2"; a null label throws
     * NullPointerException in cleanUriPart.
     */
    public void setLabel(String label) {
        m_label = label;
        m_uri = new StringBuffer().append(URI_PREFIX).append(cleanUriPart(getLabel())).toString();
    }
    
    /**
     * Returns the live set, so callers changing it change this role.
     */
    public Set getPermissions() {
        return m_permissions;
    }
    
    public void addPermission(Permission permission) {
        if (permission != null) {
            m_permissions.add(permission);
        }
    }
    
    public void clearPermissions() {
        m_permissions.clear();
    }
    
    public void removePermission(Permission permission) {
        if (permission != null && m_permissions.contains(permission)) {
            m_permissions.remove(permission);
        }
    }
    

    /**
     * All triples use the current getUri, not the original URI, so a renamed role is written under
     * its new subject.
     */
    public Collection getTriples() {
        Iterator permissions = getPermissions().iterator();
        ArrayList triples = new ArrayList();
        
        //type and label of the role, then one triple per permission
        
        triples.add(new Triple(getUri(), "http://www.w3.org/1999/02/22-rdf-syntax-ns#type", TYPE_URI));
        triples.add(new Triple(getUri(), "http://www.w3.org/2000/01/rdf-schema#label", getLabel()));
        
        while (permissions.hasNext()) {
            triples.add(new Triple(getUri(), "http://purl.org/dc/terms/hasPart", 
                           ((Permission)permissions.next()).getUri()));
        }
        
        return triples;
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        Iterator permIterator = getPermissions().iterator();
        
        buffer.append("Role:[original URI='");
        buffer.append(getOriginalUri());
        buffer.append("', URI='");
        buffer.append(getUri());
        buffer.append("', label='");
        buffer.append(getLabel());
        buffer.append("', permissions={");
        // First label goes in without a separator; each later one is preceded by ", ".
        if (permIterator.hasNext()) {
            buffer.append(((Permission)permIterator.next()).getLabel());
        }
        while (permIterator.hasNext()) {
            buffer.append(", ");
            buffer.append(((Permission)permIterator.next()).getLabel());
        }
        buffer.append("}]");
        
        return buffer.toString();
    }
    
    /**
     * Only spaces and slashes become underscores; every other character passes through unchanged.
     */
    private String cleanUriPart(String uri) {
        uri = uri.replace(' ', '_');
        uri = uri.replace('/','_');
        return uri;
    }


}// end of Role
