package ca.syberia.web.security;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The Role class represents a role that has been granted
 * certain permissions.
 */
public class Role {

    /** Role RDF type description URI  */
    private static final NmxField TYPE_URI = new NmxString( "http://nmx.ca/05/types/Role" );

    /** Role URI prefix */
    private static String m_uriPrefix = null;

    /** Role label */
    private String m_label = "undefined";

    /** Role set of permissions */
    private Set m_permissions = new HashSet();

    /** Original Role URI */
    private String m_originalUri = "undefined";

    /** Role URI */
    private String m_uri = m_originalUri;

    /**
     * Set the role URI prefix. This value is prepended to all role URIs
     * using "cleanUriPart" operations.
     *
     * @param  prefix  Prefix to prepend to URIs.
     */
    static void setUriPrefix( final String prefix ) {
        m_uriPrefix = prefix;
    } // function setUriPrefix

    /**
     * Retrieve a Role instance containing all permissions. This is for the nmxFactory user
     * who has no associated Principal instance.
     *
     * @return An instance of Role that includes all permissions.
     */
    protected static Role getNmxFactoryRole() {

        final Role nmxRole = new Role( "nmxFactory" );

        //
        // add all permissions - including hidden ones
        //
        Iterator permissions = Permission.getAllInstances().iterator();
        while (permissions.hasNext()) {
            nmxRole.addPermission( (Permission)permissions.next() );
        }

        permissions = Permission.getHiddenInstances().iterator();
        while (permissions.hasNext()) {
            nmxRole.addPermission( (Permission)permissions.next() );
        }

        return nmxRole;
    } // function getNmxFactoryRole

    protected static void populateModel( final AuthorizationModel model,
                                         final TriplesBundle modelTriples ) {

        //
        // SCAN ROLE DESCRIPTIONS AND POPULATE THE MODEL
        //

        // find all objects of Role types, and for each subject of those,
        // find all other properties of the subject
        for(final Iterator subjectTriples=modelTriples.getWithPredicateObject(
                PredefinedTokens.RDF_TYPE,
                TYPE_URI ).getTriples().iterator();subjectTriples.hasNext();) {

            final Triple subjectTriple = (Triple) subjectTriples.next();

            final Collection roleTriples = modelTriples.getWithSubject( subjectTriple.getSubjectField() ).getTriples();

            // validate this triple set
            if (roleTriples.isEmpty()) continue;

            // we have a role - add to the model
            model.addRole( new Role(roleTriples) );

        } // for each role
    }

    /**
     * Build a role from its RDF triples.
     *
     * @param triples  Triples describing the role.
     */
    private Role( final Collection triples ) {

        for(final Iterator iter=triples.iterator();iter.hasNext();) {

            final Triple triple = (Triple) iter.next();

            // validate predicate
            final NmxField predicateField = triple.getPredicateField();

                 if (PredefinedTokens.RDF_LABEL.equals ( predicateField ) ) {

                     m_originalUri = triple.getSubject();
                     setLabel( triple.getObject() );

                 } else if (PredefinedTokens.DC_HAS_PART.equals ( predicateField ) ) {

                     final Permission permission = Permission.getInstance( triple.getObject() );
                     if (permission != null)
                     {
                         addPermission(permission);
                     }
                 }
        }
    }

    /**
     * Constructor
     *
     * @param  label  The label for this role.
     */
    public Role( final String label )
    {
        setLabel( label );
        m_originalUri = getUri();
    }

    /**
     * Retrieve the role label.
     *
     * @return Role label.
     */
    public String getLabel()
    {
        return m_label;
    }

    /**
     * Retrieve the role URI as set originally (and if it is not changed).
     *
     * @return Role original URI.
     */
    public String getOriginalUri()
    {
        return m_originalUri;
    }

    /**
     * Retrieve the (possibly cleaned) role URI.
     *
     * @return Role URI.
     */
    public String getUri()
    {
        return m_uri;
    }

    /**
     *
     * @param label
     */
    public void setLabel(String label)
    {
        m_label = label;

        //
        // set the URI
        // removing ambiguous characters
        //
        if (m_uriPrefix != null) {
            m_uri = new StringBuffer()
                .append( m_uriPrefix )
                .append( cleanUriPart( getLabel() ) )
                .toString();
        }
        else {
            m_uri = cleanUriPart( getLabel() );
        }
    }

    /**
     * Retrieve the Permission instances associated with
     * this role. The returned collection is not
     * an independent copy.
     *
     * @return The collection (Set) of Permission instances for this role.
     */
    public Set getPermissions()
    {
        return m_permissions;
    }

    /**
     *
     * @param permission
     */
    public void addPermission( final Permission permission )
    {
        if (permission != null)
        {
            m_permissions.add( permission );
        }
    }

    /**
     * Remove all permissions from this role.
     */
    public void clearPermissions() {

        m_permissions.clear();

     } // function clearPermissions

    /**
     *
     * @param permission
     */
    public void removePermission( final Permission permission )
    {
        if ((permission != null) &&
            m_permissions.contains(permission) )
        {
            m_permissions.remove( permission );
        }
    }

    /**
     * Retrieve a collection of Triples representing this Role.
     *
     * The URI supplied for this Role is associated to the Role type.
     *
     * @return A Collection of Triple instances.
     */
    public Collection getTriples() {

        final Iterator permissions = getPermissions().iterator();
        final ArrayList triples = new ArrayList();
        final NmxString uriField = new NmxString( getUri() );

        // write type
        triples.add(
            new Triple(
                uriField,
                PredefinedTokens.RDF_TYPE,
                TYPE_URI ) );

        //
        // write label
        //
        triples.add(
            new Triple(
                uriField,
                PredefinedTokens.RDF_LABEL,
                getLabel() ) );

        //
        // write permissions
        //
        while (permissions.hasNext()) {

            final Permission permission = (Permission) permissions.next();

            triples.add(
                new Triple(
                    uriField,
                    PredefinedTokens.DC_HAS_PART,
                    permission.getUri() ) );

        } // for each permission

        return triples;

    } // function getTriples

    /**
     * Retrieve a String representation of this instance
     */
    public String toString()
    {
        final StringBuffer buffer = new StringBuffer();
        final Iterator permIterator = getPermissions().iterator();
        buffer.append( "Role:[original URI='" );
        buffer.append( getOriginalUri() );
        buffer.append( "', URI='" );
        buffer.append( getUri() );
        buffer.append( "', label='" );
        buffer.append( getLabel() );
        buffer.append( "', permissions={" );

        if (permIterator.hasNext())
        {
            buffer.append( ((Permission)permIterator.next()).getLabel() );
        }

        while (permIterator.hasNext())
        {
            buffer.append( ", " );
            buffer.append( ((Permission)permIterator.next()).getLabel() );
        }

        buffer.append( "}]" );

        return buffer.toString();
    }

    /**
     * Remove characters that should not form part of a URI.
     *
     * @param uri URI part to clean.
     *
     * @return Simplified URI
     */
    private String cleanUriPart( String uri )
    {

        uri = uri.replace( ' ', '_' );
        uri = uri.replace( '/', '_' );

        return uri;
    }
}
