package ca.syberia.cfg;

import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.schema.Label;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Provides metadata editing and viewing capabilities for configuration data,
 * caching of resource URIs, and tracking a list of changes.  Will also prefer non-model resources
 * to model resources when possible. Example: getLabelField (and similar methods) should return the
 * value from the view if possible.  If no value exists, try the corresponding model resource.
 */
public class ResourceInfo extends MetaBundle implements ConfigurationRdfModel {

    // Contains any data or metadata that is changed 
    private TriplesBundle m_changes;

    // timestamp from System.currentTimeMillis()
    private long m_lastChange;
    
    /**
     * Convenience constructor for a ResourceInfo
     */
    public ResourceInfo() {
        // Default cache size is 100.
        this( 100 );
    }
    
    /**
     * Convenience constructor which will call changed().  Note: won't track changes
     * @param size The size of the cache to use
     */
    public ResourceInfo( int size ) {
        // Stamps the creation time, unlike the TriplesBundle constructors.
        super( size );
        changed();
    }
    
    /**
     * Creates a ResourceInfo over the given triples, or over a new empty bundle if none given
     * @param triples The cache to use, may be null
     */
    public ResourceInfo( TriplesBundle triples ) {
        // Does not call changed(), so getLastChange stays 0 until the first change.
        super( triples == null ? TriplesBundle.load(100) : triples );
    }

    /**
     * Constructor taking a cache and a tracking list of changes
     * @param triples The cache to use
     * @param changes The bundle containing tracked changes
     */
    public ResourceInfo( TriplesBundle triples, TriplesBundle changes ) {
        // Tracking is on exactly when changes is non-null, since isTrackChanges tests that field.
        this(triples);
        m_changes = changes;
    }
    
    /**
     * Returns the time the ResourceInfo was last changed
     * @return timestamp
     */
    public long getLastChange() {
        // Milliseconds from System.currentTimeMillis(), or 0 if nothing has stamped it yet.
        return m_lastChange;
    }
    
    private void changed() {
        m_lastChange = System.currentTimeMillis();
    }
    
    /**
     * Returns any changes to underlying data that was saved to the getChanges() list
     * @return TriplesBundle from a filtered collection of getChanges() results
     */
    public TriplesBundle getDataChanges() {
        TriplesBundle changes = getChanges();
        if( changes != null ) {
            return getDataTriples( changes ); 
        }
        return null;
    }

    /**
     * Returns a bundle of contained RDF values/objects
     * @return TriplesBundle matching the rdf:value predicate
     */
    public TriplesBundle getDataTriples() {
        return getDataTriples( this );
    }
    
    private TriplesBundle getDataTriples( TriplesBundle triples ) {
        return triples.getWithPredicate( RdfSchema.RDF_VALUE );
    }
    
    /**
     * The parts of the resource, and their parts at any depth, that are of the given type, the
     * nearest first: the resource's own parts, then their parts, and so on.
     */
    public List getDeepPartsOfType(NmxField resource, NmxField type) {
        List result = new ArrayList();
        Set visited = new HashSet();
        LinkedList owners = new LinkedList();
        owners.add(resource);
        while (!owners.isEmpty()) {
            List parts = getPartsForResource((NmxField) owners.removeFirst());
            if (parts == null) {
                continue;
            }
            for (Iterator it = parts.iterator(); it.hasNext();) {
                NmxField part = (NmxField) it.next();
                // A part reached twice (a loop in the parts) is followed once.
                if (!visited.add(part)) {
                    continue;
                }
                if (type.equals(getType(part))) {
                    result.add(part);
                }
                owners.add(part);
            }
        }
        return result;
    }

    /**
     * The data (rdf:value) triples as a collection.
     */
    public Collection getDataAsCollection() {
        return getDataTriples().getTriples();
    }

    /**
     * Every triple other than data, as a collection.
     */
    public Collection getMetadataAsCollection() {
        return getMetadataTriples( this ).getTriples();
    }

    /**
     * Returns any changes to metadata that was saved to the getChanges() list
     * @return TriplesBundle from filtered contents of getChanges()
     */
    public TriplesBundle getMetadataChanges() {
        TriplesBundle changes = getChanges();
        if( changes != null ) {
            return getMetadataTriples(changes);
        }
        return null;
    }

    /**
     * Returns a MetaBundle of the monitored/cached metadata
     * @return MetaBundle from filtered contents of stored triples
     */
    public MetaBundle getMetadataTriples() {
        return new MetaBundle( getMetadataTriples(this));
    }
    
    // Filters this object for everything but rdf:value
    private TriplesBundle getMetadataTriples( TriplesBundle triples ) {
        // Relies on Triple equality rather than identity. The capacity is total minus data
        // triples, so 12 triples with 3 rdf:value give 9.
        Collection data = getDataTriples(triples).getTriples();
        TriplesBundle result = TriplesBundle.load(triples.size() - data.size());
        for( Iterator it = triples.iterator(); it.hasNext(); ) {
            Triple next = (Triple) it.next();
            // Collection didn't contain equiv. triple to the one in the iterator 
            if( !data.contains(next) ) {
                result.addTriple(next);
            }
        }
        return result;
    }
    
    /**
     * Begin or stop tracking changes
     * @param trackChanges
     */
    public void setTrackChanges( boolean trackChanges ) {
        // Enabling always starts a new empty list and discards changes already tracked.
        if( trackChanges ) {
            m_changes = TriplesBundle.load(10);
        } else {
            m_changes = null;
        }
    }
    
    /**
     * Returns true if tracking changes, false otherwise
     * @return boolean isTrackChanges
     */
    public boolean isTrackChanges() {
        return m_changes != null;
    }
    
    /**
     * Returns all changes saved since tracking changes began
     * @return TriplesBundle of all the changes
     */
    public TriplesBundle getChanges() {
        return m_changes;
    }

    /**
     * Allows to make a new ResourceInfo with the same initial cache and a copy of the change list
     * @return the new ResourceInfo
     */
    public TriplesBundle copy() {
        TriplesBundle changes = null;
        if( isTrackChanges() ) {
            // Only the change list is duplicated here. The new object is built over this object as
            // its triple source and keeps the same timestamp.
            changes = TriplesBundle.load(getChanges().size());
            changes.addTriples(getChanges().getTriples());
        }
        ResourceInfo result = new ResourceInfo( this, changes );
        result.m_lastChange = getLastChange();
        return result;
    }
    
    /**
     * Resets all changes and starts a new tracking session
     */
    public void resetChanges() {
        // Only clears an active tracking session. It never turns tracking on.
        if( isTrackChanges() ) {
            m_changes = TriplesBundle.load(50);
        }
    }
    
    /**
     * Get the rdf:value of a given subject.  Will look for a model's value if none exists for
     * the given subject.
     * @param resourceUri The subject's URI
     * @return NmxField containing value
     */
    public NmxField getValue( NmxField resourceUri ) {
        // Unlike getFieldFromModelOrView, this recurses, following a chain of views to models
        // until a value is found or the resource is not a view.
        NmxField value = getDataObject( resourceUri, RdfSchema.RDF_VALUE );
        if( value == null && isView( resourceUri ) ) {
            return getValue( getModelForView(resourceUri) );
        } else {
            return value;
        }
    }
    
    /**
     * Get the resources that match the parent type and index given.
     * @param parentType NmxField specifying the parent type
     * @param parentIndex int specifying the index of the parent type to use
     * @param type NmxField specifying the child type
     * @param index int specifying the index of the child type to use
     * @return List of resources matching the inputs
     */
    public List getResources( NmxField parentType, int parentIndex, NmxField type, int index ) {
        return super.getResources( parentType, parentIndex, type, index );
    }
    
    /**
     * Overrides getResource() to not throw exception but log it instead.
     * @param type NmxField containing the resource type to look for
     * @return URI if found, null otherwise
     */
    public NmxField getResource(NmxField type) {
        // Multiple matches are logged and give null instead of throwing.
        try {
            return super.getResource(type);
        } catch (MultipleValuesException e) {
            Log.warning( this, 23, "Multiple resources of type: " + type );
            return null;
        }
    }
    
    public Collection getResources( NmxField type, int index ) {
        return super.getResourcesOfType(type, index);
    }
    
    /**
     * Will not throw a MultipleValuesException but will just log it and avoid returning anything
     */
    public NmxField getResource( NmxField parentType, int parentIndex, NmxField type, int index ) {
        try {
            return super.getResource(parentType, parentIndex, type, index);
        } catch (MultipleValuesException e) {
            Log.warning( this, 24, "Multiple resources of type: " + type );
            return null;
        }
    }
    
    public TriplesBundle getResourceData(NmxField resourceUri) {
        return super.getWithSubject(resourceUri);
    }
    
    /**
     * Lets the single view-to-model fallback in getFieldFromModelOrView serve labels, units, data
     * types, comments and validators alike.
     */
    interface FieldGetter {
        public NmxField get( NmxField subject ) throws MultipleValuesException;
    }
    
    /**
     * Falls back only one step, from the view to its own model. The getter is applied to the model
     * directly, so a model that is itself a view is not followed further.
     */
    private NmxField getFieldFromModelOrView(FieldGetter getter, NmxField resourceUri ) throws MultipleValuesException {
        NmxField result = getter.get(resourceUri);
        NmxField modelForView = null;
        if( result == null && isView( resourceUri ) ) {
            modelForView = getModelForView(resourceUri);
            if( modelForView != null ) {
                result = getter.get(modelForView);
            }
        }
        
        return result;
    }
    
    /**
     * If a view, will get label from model.
     * @param resourceUri
     * @return the label field, or null
     */
    public NmxField getLabelField(NmxField resourceUri) {
        try {
            return getFieldFromModelOrView(new FieldGetter() {
                public NmxField get(NmxField subject) {
                    return superGetLabelField(subject);
                }
            }, resourceUri );
        } catch (MultipleValuesException e) {
            Log.warning(this, 81, "Multiple values for label of " + resourceUri );
            return null;
        }
    }
    
    /**
     * A label reference takes precedence over a plain label. The plain-label Label may wrap a null
     * field.
     */
    public Label getLabel( NmxField subject ) {
        NmxField labelRefField = getLabelReferenceField(subject);
        if( labelRefField != null ) {
            return new Label( labelRefField, true );
        }
        return new Label( getLabelField( subject ), false );
    }
    
    /**
     * The FieldGetter calls this instead of getLabelField because the override would re-enter the
     * fallback and recurse forever. The same holds for the other superGet methods.
     */
    NmxField superGetLabelField( NmxField resourceUri ) {
        return super.getLabelField(resourceUri);
    }
    
    /**
     * Returns the best label a display would normally use.  If no
     * label found for an entry with a http: URI, it will parse it
     * to a 'label-ish' String.
     * @param resourceUri
     * @return the label, or null
     */
    public String getConfigLabel(NmxField resourceUri) {
        // Lookup order is the resource's own label, then the model's label (recursively), then the
        // URI tail. The tail fallback applies only to URIs starting with "http:".
        String label = getLabelString(resourceUri);
        if( label == null ) {
            NmxField modelForView = getModelForView(resourceUri);
            if( modelForView != null ) {
                label = getConfigLabel( modelForView );
            }
            if( label == null && resourceUri.getString().startsWith( "http:" ) ) {
                label = convertUriToLabel(resourceUri.getString());
            }
        }
        return label;
    }
    
    /**
     * Drops one trailing slash and keeps what follows the last slash, so "http:a/b/c/" gives "c".
     * A string with no slash is returned whole, and null gives "".
     */
    private String convertUriToLabel(String uri) {
        if( uri != null ) {
            if( uri.endsWith("/") ) {
                uri = uri.substring( 0, uri.length() -1 );
            }
            int slashIndex = uri.lastIndexOf("/");
            if( slashIndex != -1 ) {
                uri = uri.substring( slashIndex+1, uri.length() );
            }
            return uri;
        }
        return "";
    }

    /**
     * Sets the measurement units of a given resource.
     * @param resourceUri The resource to set the units of
     * @param unitsUri The new measurement units
     */
    public void setUnits(NmxField resourceUri, NmxField unitsUri) {
        NmxField currentUnits = getUnits( resourceUri );
        update( resourceUri, NmxSchema.TERMS_UNITS, currentUnits, unitsUri, false);
    }

    /**
     * Gets the units for a given resource, or null if none defined.
     * @param resourceUri The resource to get units of
     * @return Nmx field containing units
     */
    public NmxField getUnits(NmxField resourceUri) {
        try {
            return getFieldFromModelOrView(new FieldGetter() {
                public NmxField get(NmxField subject) {
                    return superGetUnits(subject);
                }
            }, resourceUri );
        } catch (MultipleValuesException e) {
            Log.warning(this, 81, "Multiple values for units of " + resourceUri );
            return null;
        }
    }

    NmxField superGetUnits( NmxField resourceUri ) {
        return super.getUnits(resourceUri);
    }

    /**
     * @param resourceUri
     * @return the owner, or null if there are several
     */
    public NmxField getOwnerOfResource(NmxField resourceUri) {
        // Multiple owners give null without logging.
        try {
            return super.getOwnerOfResource(resourceUri);
        } catch (MultipleValuesException e) {
            return null;
        }
    }

    /**
     * Gets all authorized permissions for a given resource.  Will step down to models if necessary.
     * @param resourceUri Resource to get permissions of
     * @return Collection of permission objects
     */
    public Collection getPermissions(NmxField resourceUri) {
        Collection permissions = super.getObjectsWithSubjectPredicate(resourceUri, ConfigSchema.TERMS_AUTHORIZEDPERMISSION);
        // Permissions are not merged. The model's permissions are used only when the resource has
        // none of its own.
        if( (permissions == null || permissions.size() < 1) && isView(resourceUri) ) {
            NmxField modelForView = getModelForView(resourceUri);
            if( modelForView != null ) {
                return getPermissions( modelForView );
            }
        }
        return permissions;
    }
    
    /**
     * Add a new permission
     * @param resourceUri The resource to add the permission to
     * @param permissionUri
     */
    public void addPermission(NmxField resourceUri, NmxField permissionUri) {
        // Adds without removing existing permissions, so a resource may hold several.
        Triple permTriple = createTriple(resourceUri, ConfigSchema.TERMS_AUTHORIZEDPERMISSION, permissionUri, false);
        addNewTriple(permTriple);
    }

    /**
     * @param permissionUri the uri of the permission, as text
     */
    public void addPermission(NmxField resourceUri, String permissionUri) {
        addPermission(resourceUri, NmxFieldFactory.load(permissionUri));
    }
    
    public NmxField getDataType(NmxField resourceUri) {
        try {
            return getFieldFromModelOrView(new FieldGetter() {
                public NmxField get(NmxField subject) {
                    return superGetDataType(subject);
                }
            }, resourceUri );
        } catch (MultipleValuesException e) {
            Log.warning(this, 81, "Multiple values for data type of " + resourceUri );
            return null;
        }
    }
    
    NmxField superGetDataType( NmxField resourceUri ) {
        return super.getDataType(resourceUri);
    }
    
    public void setDataType(NmxField resourceUri, NmxField typeUri) {
        NmxField currentType = getDataType( resourceUri );
        update( resourceUri, NmxSchema.TERMS_DATATYPE, currentType, typeUri, false);
    }
    
    public void setViewComposite( NmxField view ) {
        setType( view, ConfigSchema.TYPE_VIEW_COMPOSITE );
    }
    
    public void setViewItem( NmxField view ) {
        setType( view, ConfigSchema.TYPE_VIEW_ITEM );
    }
    
    /**
     * @param view
     * @see ca.syberia.cfg.ConfigSchema#TYPE_VIEW_COMPOSITE_TABLE
     */
    public void setViewCompositeTable( NmxField view ) {
        setType( view, ConfigSchema.TYPE_VIEW_COMPOSITE_TABLE );
    }
    
    /**
     * @param view
     * @see ca.syberia.cfg.ConfigSchema#TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER
     */
    public void setViewCompositeTemplateOwner( NmxField view ) {
        setType( view, ConfigSchema.TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER );
    }
    
    public void setViewValidValues( NmxField view ) {
        setType( view, ConfigSchema.TYPE_VIEW_VALIDVALUES );
    }
    
    /**
     * @param resource
     * @param validValuesView
     * @see ca.syberia.cfg.ConfigSchema#TERMS_VALIDATOR_VIEW
     */
    public void setValidatorView( NmxField resource, NmxField validValuesView ) {
        // Adds through the superclass without replacing an existing validator view and without
        // going through addNewTriple.
        super.addTriple( createTriple( resource,  ConfigSchema.TERMS_VALIDATOR_VIEW, validValuesView, false));
    }
    
    /**
     * @param view
     * @return the validator view, or null
     * @see ca.syberia.cfg.ConfigSchema#TERMS_VALIDATOR_VIEW
     */
    public NmxField getValidatorView( NmxField view ) {
        return super.getSingleObject( view , ConfigSchema.TERMS_VALIDATOR_VIEW);
    }
    
    /**
     * @param view
     * @param sortOrder
     * @see ca.syberia.cfg.ConfigSchema#TERMS_SORTORDER
     */
    public void setSortOrder( NmxField view, NmxField sortOrder ) {
        NmxField currentSortOrder = getSortOrder( view );
        update( view, ConfigSchema.TERMS_SORTORDER, currentSortOrder, sortOrder, false);
    }
    
    /**
     * Looks up the sort order for a view.  Sort order can be applied to view composites (to sort child ViewItems and ViewComposites)
     * or to views of type ViewValidValues (to sort all valid values in the list)
     * @param resourceUri The view URI to get the value of
     * @return Sort order
     * @see ConfigSchema#SORTORDER_ASCII_FORWARD
     * @see ConfigSchema#SORTORDER_ASCII_REVERSE
     * @see ConfigSchema#SORTORDER_NUMERIC_FORWARD
     * @see ConfigSchema#SORTORDER_NUMERIC_REVERSE
     */
    public NmxField getSortOrder( NmxField resourceUri ) {
        // If several sort orders exist, the first is used.
        return getSingleMetadataObject(resourceUri, ConfigSchema.TERMS_SORTORDER);
    }
    
    /**
     * @param composite
     * @param childView
     * @param model
     * @param index the index to add the view to (order)
     */
    public void addViewToComposite( NmxField composite, NmxField childView, NmxField model, int index ) {
        // The part is added before the model is set. A null model makes update throw after the
        // part is already in place.
        addOrderedPart(composite,childView, index);
        setModelForView( childView, model );
    }
    
    public Collection getAllResourceUris() {
        return super.getSubjects();
    }

    /**
     * Set a label on any resource
     * @param resourceUri (rdf:subject)
     * @param newLabel
     * @return Old label, or null if no label
     */
    public NmxField setLabel(NmxField resourceUri, Label newLabel) {
        return setLabel( resourceUri, newLabel.get(), newLabel.isReference() );
    }
    
    public NmxField setLabel(NmxField resourceUri, NmxField newLabel) {
        return setLabel( resourceUri, newLabel, false );
    }
   
    /**
     * A null label is ignored and gives null. The timestamp is refreshed only when the label
     * actually changed. The label triple in the change list is swapped only when an old label
     * existed.
     */
    public NmxField setLabel(NmxField resourceUri, NmxField newLabel, boolean isReference) {
        if( newLabel != null ) {
            NmxField oldLabel = super.setLabel(resourceUri, newLabel, isReference );
            if( oldLabel == null || !oldLabel.equals( newLabel ) ) {
                changed();
                if( oldLabel != null ) {
                    updateTriple( new Label( oldLabel, isReference ).getTriple( getPrefix(), resourceUri ),
                            new Label( newLabel, isReference ).getTriple( getPrefix(), resourceUri ));
                }
            }
            return oldLabel;
        }
        return null;
    }
    
    public NmxField getMinimumValue( NmxField resourceUri ) {
        return super.getMinimumValue(resourceUri);
    }
    
    public NmxField getMaximumValue( NmxField resourceUri ) {
        return super.getMaximumValue(resourceUri);
    }
    
    /**
     * Sets the minimum value for a given resource
     * @param resourceUri Resource URI to set the min value of
     * @param minValue The new min value
     */
    public void setMinValue( NmxField resourceUri, NmxField minValue ) {
        NmxField currentMin = getMinimumValue( resourceUri );
        update( resourceUri, RdfSchema.XSD_MINIMUM, currentMin, minValue, true );
    }
    
    /**
     * Sets the maximum value allowed for a given resource
     * @param resourceUri The resource URI to set the maximum value of
     * @param maxValue The new maximum value
     */
    public void setMaxValue( NmxField resourceUri, NmxField maxValue ) {
        NmxField currentMin = getMaximumValue( resourceUri );
        update( resourceUri, RdfSchema.XSD_MAXIMUM, currentMin, maxValue, true );
    }

    /**
     * Allows looking up commments for data values or metadata resources
     * @param resourceUri
     * @return the object of predicate "rdfs:comment" where subject = resourceUri, or null
     */
    public NmxField getCommentField(NmxField resourceUri) {
        try {
            return getFieldFromModelOrView( new FieldGetter() {
                public NmxField get(NmxField subject) {
                    return superGetCommentField(subject);
                }} ,resourceUri);
        } catch (MultipleValuesException e) {
            Log.warning(this, 81, "Multiple values for comments of " + resourceUri );
            return null;
        }
        
    }
    
    NmxField superGetCommentField(NmxField resourceUri) {
        return super.getCommentField(resourceUri);
    }
    
    /**
     * Changes or adds a comment; the comment must not be null
     * @param resourceUri
     * @param comment
     */
    public void setComment(NmxField resourceUri, NmxField comment) {
        NmxField currentComment = getCommentField(resourceUri);
        update( resourceUri, RdfSchema.RDF_COMMENT, currentComment, comment, true );
    }
    
    /**
     * Returns true or false to whether a resource is modifiable
     * @param resourceUri
     * @return true if resourceUri has no modifiable object or modifiable is true
     * @see ca.syberia.field.NmxSchema#TERMS_MODIFIABLE
     */
    public boolean isModifiable(NmxField resourceUri) {
        // Defaults to true when nothing is stored, except for views, which defer to their model. A
        // stored object must be an NmxBoolean.
        NmxField answer = getSingleMetadataObject(resourceUri, NmxSchema.TERMS_MODIFIABLE);
        if( answer == null ) {
            if( isView(resourceUri) ) {
                return isModifiable( getModelForView(resourceUri));
            }
            return true;
        }
        return ((NmxBoolean)answer).booleanValue();
    }
    
    /**
     * @param resourceUri
     * @param modifiable
     * @see ca.syberia.field.NmxSchema#TERMS_MODIFIABLE
     */
    public void setModifiable(NmxField resourceUri, boolean modifiable) {
        setModifiable(resourceUri, new NmxBoolean( modifiable ));
    }
    
    /**
     * Set the field to a Nmx Field
     * @param resourceUri
     * @param modObject
     * @see ca.syberia.field.NmxSchema#TERMS_MODIFIABLE
     */
    public void setModifiable(NmxField resourceUri, NmxField modObject) {
        // Any failure while reading the current flag is treated as "no flag yet", so update adds a
        // new triple.
        NmxField currentMod = null;
        try {
            currentMod = getSingleMetadataObject(resourceUri, NmxSchema.TERMS_MODIFIABLE);
        } catch (Exception e) {
            // This exception caught = adding a new modifiable attribute
        }
        update( resourceUri, NmxSchema.TERMS_MODIFIABLE, currentMod, modObject, true);
    }
    
    /**
     * Returns true if resource has a validator
     * @param resource
     * @return true if resource has at least one ConfigSchema.TERMS_VALIDATOR object
     * @see ca.syberia.cfg.ConfigSchema#TERMS_VALIDATOR
     */
    public boolean hasValidator(NmxField resource) {
        Collection validators = super.getObjectsWithSubjectPredicate(resource, ConfigSchema.TERMS_VALIDATOR);
        return validators != null && validators.size() > 0;
    }
    
    /**
     * Set a validator on a resource.  Adds it or changes it based on the resource's validator
     * @param resource
     * @param validator
     * @return If there was a validor, the old validator.  Otherwise, null.
     * @see ca.syberia.cfg.ConfigSchema#TERMS_VALIDATOR
     */
    public NmxField setValidator( NmxField resource, NmxField validator ) {
        // Returns the old validator even when it equals the new one and update does nothing.
        NmxField oldValidator = getSingleObject( resource, ConfigSchema.TERMS_VALIDATOR );
        update( resource,  ConfigSchema.TERMS_VALIDATOR, oldValidator, validator, false );
        return oldValidator;
    }
    
    /**
     * NOTE: see getValidValuesForResource()
     * @param resource
     * @return the validator type, or null
     */
    public NmxField getValidatorType(NmxField resource) {
        // For views the lookup order is the resource's own or model validator, then the validator
        // view, whose type is taken from that view's model. Multiple values give null.
        try {
            NmxField validator = getValidator(resource);
            if( validator == null && isView(resource) ) {
                validator = getValidatorView( resource );
                if( validator == null ) {
                    NmxField resourceModel = getModelForView( resource );
                    if( resourceModel == null ) {
                        return null;
                    }
                    validator = getValidator( resourceModel );
                    if( validator == null ) {
                        return null;
                    }
                    return getType(validator);
                } else {
                    return getType( getModelForView( validator));
                }
            }
            return getType(validator);
        } catch (MultipleValuesException e) {
            return null;
        }
    }
    
    /**
     * Steps up to the model if there is no validator for a view
     * @param resourceUri
     * @return the validator, or null
     */
    public NmxField getValidator( NmxField resourceUri) throws MultipleValuesException {
        return getFieldFromModelOrView(new FieldGetter() {
            public NmxField get(NmxField subject) throws MultipleValuesException {
                return superGetValidator(subject);
            }}, resourceUri );
    }
    
    NmxField superGetValidator( NmxField resourceUri) throws MultipleValuesException {
        return super.getObjectWithSubjectPredicate(resourceUri, ConfigSchema.TERMS_VALIDATOR);
    }
    
    protected Collection getValidatorUris(NmxField resource ) {
        return super.getObjectsWithSubjectPredicate(resource, ConfigSchema.TERMS_VALIDATOR);
    }
    
    /**
     * Returns the min and max ranges for a resource with a Range validator.  If it has no range
     * a set of {Int_Lower_Bound, Int_Upper_Bound} are returned. 
     * @param resource
     * @return [min, max] or [Int_Lower_Bound, Int_Upper_Bound]
     */
    public float[] getValidRange(NmxField resource) {
        // Without a range validator, the int extremes are returned as floats. Integer.MIN_VALUE is
        // exact at -2147483648.0, but Integer.MAX_VALUE rounds up to 2147483648.0.
        if( hasValidator(resource) && ConfigSchema.TYPE_VALIDATOR_RANGE.equals(getValidatorType(resource))) {
            RangeValidator validator = RangeValidator.load(resource , this );
            return new float[]{validator.getMin().floatValue(), validator.getMax().floatValue() };
        }
        return new float[]{ Integer.MIN_VALUE, Integer.MAX_VALUE };
    }
    
    /**
     * Will use the valid values list on parent parts and step down to models if the resource
     * is a view.  Sorts valid values if it is a ViewValidValues resource and has a sort order,
     * otherwise throwing a SchemaException if no such order exists.
     * <ul>
     * <li>Will first check to see if it's a regular resource or an already ordered view list</li>
     * <li>Will look for valid values from a part owner</li>
     * <li>Will check the model if the above fail</li>
     * </ul>
     * @param resourceUri Resource to get valid values for
     * @return List of valid values containing URIs or Strings and int-able values
     * @throws SchemaException if there is no sort order applied to the valid values view
     */
    public List getValidValuesForResource(NmxField resourceUri) throws SchemaException {
        // Non-view resources combine their own list with the parts of every part owner. The result
        // is null when there is neither a list nor any part owners.
        if( !isView(resourceUri)){
            NmxField validValuesUri = getValidValuesUri(resourceUri);
            
            List result = getValidValues(validValuesUri);
            List validValuesFromPartOwners = getValidValuesFromPartOwners(validValuesUri);
            if( validValuesFromPartOwners.size() > 0 ) {
                if( result == null ) {
                    result = validValuesFromPartOwners;
                } else {
                    // getValidValues returns a fresh ArrayList, so appending here does not alter
                    // the stored triples.
                    result.addAll(validValuesFromPartOwners);
                }
            }
            
            return result;
        }
        
        NmxField validatorView = getValidatorView(resourceUri);
        if (validatorView != null && ConfigSchema.TYPE_VIEW_VALIDVALUES.equals(getType(validatorView)) ) {
            // TODO optional sort order
            if(hasParts(validatorView)) {
                return getPartsForResource(validatorView);
            }
            NmxField validatorModel = getModelForView(validatorView);
            List validValues = getValidValues(validatorModel);
            validValues.addAll(getValidValuesFromPartOwners(validatorModel));
            List result = null;
            if( validValues.size() < 1 ) {
                // Returns the shared immutable empty list, so callers must not add to it.
                return Collections.EMPTY_LIST;
            }
            
            // A sort order is mandatory on this path. A value matching none of the four known
            // orders leaves the result null.
            NmxField sortOrder = getSortOrder( validatorView );
            if( sortOrder == null ) {
                throw new SchemaException("No Sort Order or explicit ordering for " + validatorView );
            } else if( sortOrder.equals( ConfigSchema.SORTORDER_ASCII_FORWARD ) ) {
                result = sortAsciiForward( validValues );
            } else if ( sortOrder.equals( ConfigSchema.SORTORDER_ASCII_REVERSE ) ) {
                result = sortAsciiReverse( validValues );
            } else if ( sortOrder.equals( ConfigSchema.SORTORDER_NUMERIC_FORWARD ) ) {
                result = sortNumericForward( validValues );
            } else if ( sortOrder.equals(ConfigSchema.SORTORDER_NUMERIC_REVERSE ) ) {
                result = sortNumericReverse(validValues);
            }
            return result;
        } else {
            NmxField model = getModelForView(resourceUri);
            System.err.println( "Model: " + model );
            NmxField validValuesUri = getValidValuesUri(model);
            System.err.println( "VV URI: " + validValuesUri );
            List validValues = getValidValues(validValuesUri);
            if( validValues != null ) {
                validValues.addAll(getValidValuesFromPartOwners(validValuesUri));
            }
            return validValues;
        }
    }
    
    /**
     * Returns the valid values listed on the given validator
     * @param validator the URI of the valid values
     * @return List of valid values, or null if validator is null
     */
    public List getValidValues(NmxField validator) {
        // A null validator gives null. Otherwise a new modifiable list is returned, which callers
        // extend with addAll.
        if( validator == null ) {
            return null;
        } else {
            List answer = new ArrayList(getObjectsWithSubjectPredicate(validator, ConfigSchema.TERMS_VALIDVALUE));
            if( answer.size() == 0 ) {
                answer = new ArrayList(getObjectsWithSubjectPredicate(validator, ConfigSchema.TERMS_VALIDVALUE));
            }
            return answer;
        }
    }
    
    /**
     * Never returns null. Parts are appended owner by owner in the order the owners are iterated.
     */
    public List getValidValuesFromPartOwners( NmxField validator ) {
        List answer = new ArrayList();
        Collection valuePartOwners = super.getObjectsWithSubjectPredicate(validator, ConfigSchema.TERMS_VALIDVALUEPARTOWNER);
        if( valuePartOwners != null && valuePartOwners.size() > 0 ) {
            for( Iterator it = valuePartOwners.iterator(); it.hasNext(); ) {
                NmxField valuePartOwner = (NmxField) it.next();
                answer.addAll(getPartsForResource(valuePartOwner));
            }
        }
        return answer;
    }

    /**
     * String.compareTo orders by UTF-16 code unit, so "B" sorts before "a" and "10" sorts before
     * "9".
     */
    private List sortAsciiForward(List validValues) {
        List result = new ArrayList(validValues);
        Collections.sort(result, new Comparator(){
            public int compare( Object o1, Object o2 ) {
                return o1.toString().compareTo( o2.toString() );
            }});
        return result;
    }
    
    private List sortAsciiReverse(List validValues) {
        List result = new ArrayList(validValues);
        Collections.sort(result,new Comparator(){
            public int compare( Object o1, Object o2 ) {
                return o2.toString().compareTo( o1.toString() );
            }});
        return result;
    }
    
    /**
     * Numbers come first in ascending order, then non-numbers in ASCII order. For example,
     * ["10","b","9","a"] becomes ["9","10","a","b"].
     */
    private List sortNumericForward(List validValues) {
        List result = new ArrayList(validValues);
        final List removed= removeNonNumbers(result);
        
        // sort all remaining values that were numbers
        Collections.sort(result, new Comparator(){
            public int compare( Object o1, Object o2 ) {
                Number n1 = makeNumber(o1);
                Number n2 = makeNumber(o2);
                if( n1 instanceof Integer && n2 instanceof Integer ) {
                    return (((Integer) n1).compareTo(( Integer) n2));
                } else if ( n1 instanceof Double && n2 instanceof Double ) {
                    return (((Double) n1).compareTo((Double)n2));
                } else {
                    // Mixed Integer and Double values are compared by doubleValue, so "2" sorts
                    // before "2.5".
                    return (new Double( n1.doubleValue())).compareTo(new Double(n2.doubleValue()));
                }
            }});
        if( removed.size() > 0 ) {
            result.addAll(sortAsciiForward(removed));
        }
        return result;
    }
    
    private List sortNumericReverse(List validValues) {
        List result = new ArrayList(validValues);
        final List removed= removeNonNumbers(result);
        
        // sort all remaining values that were numbers, highest first
        Collections.sort(result, new Comparator(){
            public int compare( Object o1, Object o2 ) {
                // The arguments are swapped on purpose, so the same comparison logic gives
                // highest-first order. For example, ["10","b","9","a"] becomes ["b","a","10","9"].
                Number n1 = makeNumber(o2);
                Number n2 = makeNumber(o1);
                if( n1 instanceof Integer && n2 instanceof Integer ) {
                    return (((Integer) n1).compareTo(( Integer) n2));
                } else if ( n1 instanceof Double && n2 instanceof Double ) {
                    return (((Double) n1).compareTo((Double)n2));
                } else {
                    return (new Double( n1.doubleValue())).compareTo(new Double(n2.doubleValue()));
                }
            }});
        if( removed.size() > 0 ) {
            // Forward order is lowest number to highest, then non-numbers alphabetically;
            // reverse order puts non-numbers in reverse alphabetical order before the numbers
            List newResult = new ArrayList(result.size() + removed.size() );
            newResult.addAll(sortAsciiReverse(removed));
            newResult.addAll(result);
            result = newResult;
        }
        return result;
    }
    
    /**
     * Mutates the given list in place, leaving only parseable values. It returns the removed
     * entries in their original order.
     */
    private List removeNonNumbers(List result) {
        List removed = new ArrayList();
        for( Iterator it = result.iterator(); it.hasNext(); ) {
            Object next = it.next();
            try {
                makeNumber( next );
            } catch( NumberFormatException nfe ) {
                removed.add(next);
                it.remove();
            }
        }
        return removed;
    }
    
    /**
     * Integer is tried before Double. "7" gives Integer 7, "7.5" gives Double 7.5, and
     * "3000000000" is out of int range so it gives Double 3.0E9. A string neither can parse throws
     * NumberFormatException, which removeNonNumbers relies on.
     */
    static Number makeNumber(Object object) throws NumberFormatException {
        Number result;
        try {
            result = new Integer( object.toString());
        } catch( NumberFormatException nfe ) {
            result = new Double( object.toString() );
        }
        return result;
    }
    
    /**
     * @param resourceUri the resource whose valid values list holds the maximum entries
     * @return the maximum entries of the valid values list, or -1 if not set
     */
    public int getMaxValidValuesForResource(NmxField resourceUri) {
        // Returns -1 when there is no maximum. parseInt throws NumberFormatException for any
        // non-integer string stored as the maximum.
        NmxField validValuesListURI = getValidValuesUri( resourceUri );
        if( validValuesListURI == null ) {
            int noList = -1;
        }
        NmxField max = getMaxEntries(validValuesListURI);
        int answer;
        if( max == null ) {
            answer =  -1;
        } else {
            answer = Integer.parseInt(max.getString());
        }
        return answer;
    }

    /**
     * @param resourceUri
     * @return -1 if infinite, 0 if not set
     */
    public int getNumMaxEntries(NmxField resourceUri) {
        // Returns 0 when unset and -1 for the infinite marker. Any other stored object must be an
        // NmxNumber or the cast fails.
        NmxField maxEntries = getMaxEntries(resourceUri);
        if( maxEntries == null ) {
            return 0;
        }
        if( ConfigSchema.NMX_INFINITE.equals(maxEntries)) {
            return -1;
        }
        return ((NmxNumber) maxEntries).intValue();    }
    
    /**
     * @param resourceUri
     * @return Object representing maximum entries, or null
     */
    public NmxField getMaxEntries( NmxField resourceUri ) {
        return getSingleMetadataObject(resourceUri, ConfigSchema.TERMS_MAXENTRIES );
    }
    
    /**
     * @param resourceUri
     * @param maxItems the maximum entries, or a negative value for infinite
     */
    public void setMaxEntries( NmxField resourceUri, int maxItems ) {
        // Any negative count stores the infinite marker as a non-literal. Counts of 0 or more are
        // stored as literal numbers.
        if( maxItems < 0 ) {
            setMaxEntriesInfinite( resourceUri );
        } else {
            NmxField currentVal = getMaxEntries( resourceUri );
            update( resourceUri, ConfigSchema.TERMS_MAXENTRIES, currentVal, new NmxNumber(maxItems), true);
        }
    }
    
    public void setMaxEntriesInfinite( NmxField resourceUri ) {
        NmxField currentVal = getMaxEntries(resourceUri);
        update( resourceUri, ConfigSchema.TERMS_MAXENTRIES, currentVal, ConfigSchema.NMX_INFINITE, false );
    }

    
    /**
     * Returns false exactly when getNumMaxEntries is 0, which means the maximum is unset or stored
     * as 0.
     */
    public boolean canRemoveEntry(NmxField viewCompositeUri) {
        int maxEntries =getNumMaxEntries( viewCompositeUri); 
        return maxEntries != 0;
    }
    
    public void setMinEntries(NmxField resourceUri, int minItems ) {
        NmxField currentVal = getMinEntries( resourceUri );
        update( resourceUri, ConfigSchema.TERMS_MINENTRIES, currentVal, new NmxNumber( minItems ), true );
    }
    
    /**
     * @param resourceUri
     * @return Object representing minimum entries, or null
     */
    public NmxField getMinEntries(NmxField resourceUri) {
        return getSingleMetadataObject( resourceUri, ConfigSchema.TERMS_MINENTRIES );
    }
    
    /**
     * @param resourceUri
     * @return the minimum entries, 0 if not set
     */
    public int getNumMinEntries(NmxField resourceUri) {
        NmxField minEntries = getMinEntries(resourceUri);
        if( minEntries == null ) {
            return 0;
        }
        
        // A stored minimum must be an NmxNumber or the cast fails.
        return ((NmxNumber) minEntries).intValue();
    }
    
    /**
     * Sets the type of the new valid values uri provided and links the valid values to the resourceUri
     * via the ConfigSchema.TERMS_VALIDVALUE predicate
     * @param resourceUri
     * @param validValuesUri
     * @see ConfigSchema#TERMS_VALIDVALUE
     */
    public void setValidValuesListForResource( NmxField resourceUri, NmxField validValuesUri ) {
        setType(validValuesUri, ConfigSchema.TYPE_VALIDATOR_VALIDVALUES );
        // The current object is passed as null, so this always adds a link and never replaces an
        // existing valid-values link.
        update( resourceUri, ConfigSchema.TERMS_VALIDVALUE, null, validValuesUri, false );
    }

    public Collection getParents( NmxField resource ) {
        return super.getParents(resource);
    }
    
    /**
     * @param resource
     * @param type
     * @return the first part of the given type, or null if none
     * @throws MultipleValuesException
     */
    public NmxField getChildOfType( NmxField resource, NmxField type ) throws MultipleValuesException {
        // Returns the first part of the type. It throws MultipleValuesException only when that
        // first part appears again later in the collection.
        Collection partsOfType = super.getPartsOfType(resource, type);
        if( partsOfType == null || partsOfType.size() < 1 ) {
            return null;
        } else {
            for( Iterator it = partsOfType.iterator(); it.hasNext(); ) {
                NmxField result = (NmxField) it.next();
                while( it.hasNext() ) {
                    if( result.equals(it.next())) {
                        throw new MultipleValuesException();
                    }
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Gets the owner of a template, or null if there is none or more than one
     * @param template
     * @return the owner, or null
     */
    public NmxField getOwnerOfTemplate( NmxField template ) {
        // With several owners, view composites and view items are dropped from the collection. An
        // owner is returned only if exactly one remains.
        Collection parents = getSubjectsWithPredicateObject(ConfigSchema.TERMS_TEMPLATE, template);
        if( parents == null || parents.size() < 1 ) {
            // isn't used as a template
            return null;
        } else if ( parents.size() == 1 ) {
            return (NmxField) parents.iterator().next();
        } else {
            for ( Iterator it = parents.iterator();it.hasNext();) {
                NmxField parent = (NmxField) it.next();
                if( isViewComposite( parent ) || isViewItem(parent)) {
                    it.remove();
                }
            }
            if( parents.size() == 1 ) {
                return (NmxField) parents.iterator().next();
            } else {
                return null;
            }
        }
    }
    
    /**
     * Gets a parent if there is one, or null if there is more than one
     * @param resource
     * @return the parent, or null
     */
    public NmxField getParent(NmxField resource) {
        // Same narrowing as getOwnerOfTemplate: view parents are dropped, and a parent is returned
        // only if exactly one is left.
        Collection parents = getParents(resource);
        if( parents == null || parents.size() < 1 ) {
            // has no parent
            return null;
        } else if ( parents.size() == 1 ) {
            return (NmxField) parents.iterator().next();
        } else {
            for ( Iterator it = parents.iterator();it.hasNext();) {
                NmxField parent = (NmxField) it.next();
                if( isViewComposite( parent ) || isViewItem(parent)) {
                    it.remove();
                }
            }
            if( parents.size() == 1 ) {
                return (NmxField) parents.iterator().next();
            } else {
                return null;
            }
        }
    }

    /**
     * @param resourceUri
     * @return the parts, or an empty list if they cannot be read
     */
    public List getPartsForResource( NmxField resourceUri ) {
        // A SchemaException is logged and gives a new empty list, never null.
        List parts;
        try {
            parts = super.getParts(resourceUri);
        } catch (SchemaException e) {
            Log.warning(this, 31, "Cannot get parts for resource " + resourceUri, e);
            return new ArrayList(0);
        }
        return parts;
    }

    /**
     * @param resource
     * @return true if the resource has a template
     * @see #getTemplate(NmxField)
     */
    public boolean hasTemplate(NmxField resource) {
        NmxField template = getTemplate(resource);
        return template != null;
    }

    public NmxField getTemplate(NmxField resource) {
        return getSingleMetadataObject(resource, ConfigSchema.TERMS_TEMPLATE);
    }

    
    /**
     * @param templateOwner
     * @param templateUri
     * @see #hasTemplate(NmxField)
     */
    public void addTemplate(NmxField templateOwner, NmxField templateUri) {
        // Adds through the superclass without replacing an existing template and without going
        // through addNewTriple.
        super.addTriple( createTriple( templateOwner, ConfigSchema.TERMS_TEMPLATE, templateUri, false ) );
    }

    
    /**
     * @param tableGroup
     * @return parts of type ConfigSchema.TYPE_VIEW_COMPOSITE_ROW
     */
    public List getViewRows(NmxField tableGroup) {
        return super.getPartsOfType(tableGroup, ConfigSchema.TYPE_VIEW_COMPOSITE_ROW);
    }

    public boolean canChangeValidValues(NmxField resourceUri) {
        NmxField listUri = getValidValuesUri(resourceUri);
        return isModifiable(listUri);
    }

    public void createGroup(NmxField groupUri) {
        // Goes through addNewTriple, so the group triple is tracked when tracking is on.
        Triple newTriple = createTriple(groupUri, RdfSchema.RDF_TYPE, NmxSchema.TYPE_GROUP, false );
        addNewTriple(newTriple);
    }

    public NmxField getChoiceResource(NmxField choiceGroupUri) {
        // If several hasPart objects exist, the first is returned.
        return getSingleMetadataObject(choiceGroupUri, NmxSchema.DC_HASPART);
    }

    /**
     * Matches subclasses of the view composite type too, unlike isViewTable and isViewItem, which
     * need the exact type.
     */
    public boolean isViewComposite(NmxField resourceUri) {
        return isResourceSubClassOf(resourceUri, ConfigSchema.TYPE_VIEW_COMPOSITE );
    }
    
    public boolean isViewTemplateOwner(NmxField resourceUri) {
        return isResourceSubClassOf( resourceUri, ConfigSchema.TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER );
    }
    
    public boolean isViewTable(NmxField resourceUri) {
        return isType( resourceUri, ConfigSchema.TYPE_VIEW_COMPOSITE_TABLE );
    }
    
    /**
     * A resource representing something that describes one value - a child resource
     * (for encapsulating settings) (ViewItem)
     * @param resourceUri
     * @return true if the resource is a ViewItem
     */
    public boolean isViewItem(NmxField resourceUri) {
        return isType( resourceUri, ConfigSchema.TYPE_VIEW_ITEM );
    }
    
    public boolean isType(NmxField resourceUri, NmxField type) {
        return super.isType( resourceUri, type );
    }
    
    public List getViewComposites(NmxField viewUri) {
        return getPartsOfTypeOrSubclass( viewUri, ConfigSchema.TYPE_VIEW_COMPOSITE );
    }
    
    /**
     * Gets child views of type ViewItem
     * @param viewUri
     * @return List of child ViewItems
     */
    public List getViewItems(NmxField viewUri) {
        // Direct view items come first, then, recursively, the items of each template-owner
        // composite among the direct parts.
        List result = getPartsOfTypeOrSubclass( viewUri, ConfigSchema.TYPE_VIEW_ITEM );
        
        // check grouped templates
        List compisiteTemplates = super.getPartsOfType(viewUri, ConfigSchema.TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER );
        if( compisiteTemplates.size() > 0 ) {
            for( Iterator it = compisiteTemplates.iterator(); it.hasNext(); ) {
                NmxField compositeTemplate = (NmxField) it.next();
                result.addAll(getViewItems(compositeTemplate));
            }
        }
        return result;
    }
    
    public NmxField getParentView(NmxField resource) {
        try {
            // Multiple parent views give null.
            return super.getParentOfType(resource, ConfigSchema.TYPE_VIEW_COMPOSITE,
                    -1 );
        } catch (MultipleValuesException e) {
            return null;
        }
    }
    
    public void addPart(NmxField parent, NmxField part) {
        // Refreshes the timestamp. The part is not added to the change list here.
        super.addPart(parent, part);
        changed();
    }
    
    /**
     * @param resourceUri
     * @param parentUri
     * @return true if the part was removed
     */
    public boolean removePart(NmxField resourceUri, NmxField parentUri) {
        // The parameters are (resource, parent), but the superclass takes (parent, resource). The
        // timestamp is refreshed only when something was removed.
        try {
            if( super.removePart(parentUri, resourceUri ) == false ) {
                return false;
            }
            changed();
            return true;
        } catch (SchemaException e) {
            Log.warning(this, 22, "Could not remove part: " + resourceUri, e );
            return false;
        }
    }
    
    /**
     * @param parent
     * @param part
     * @param orderIndex
     */
    public void addOrderedPart(NmxField parent, NmxField part, int orderIndex) {
        // On SchemaException this logs and retries at the next index. The part therefore lands at
        // the first index at or above orderIndex that the superclass accepts.
        try {
            super.addOrderedPart(parent,part,orderIndex);
        } catch (SchemaException e) {
            Log.warning(this, 30, "Cannot add ordered part " + part + " to " + parent, e );
            // try adding it to the next order index
            addOrderedPart(parent,part,orderIndex+1);
        }
    }
    
    /**
     * Order index greater than -1, or -1 if it cannot be determined
     * @param parent
     * @param part
     */
    public int getOrderForPart(NmxField parent, NmxField part) {
        try {
            return super.getOrderForPart( parent, part );
        } catch (SchemaException e) {
            Log.warning( this, 30, "Cannot determine order of part " + part + " to " + parent, e );
            return -1;
        }
    }
    
    /**
     * Expects the parts passed in to be part of the parent view specified
     * @param parentView 
     * @param partsInParentView 
     * @return Set of the orders of the parts
     */
    public Set getOrdersForParts( NmxField parentView, List partsInParentView ) {
        try {
            return super.getOrdersForParts(parentView, partsInParentView);
        } catch (SchemaException e) {
            Log.warning(this, 30, e.getMessage());
            return Collections.EMPTY_SET;
        }
    }
    
    public int getNextAvailableOrder(NmxField resource) {
        try {
            return super.getNextAvailableOrder( resource );
        } catch (SchemaException e) {
            Log.warning(this, 30, e.getMessage());
            return -1;
        }
    }
    
    /**
     * If no single object is found, this takes the first of several objects. Which one that is
     * depends on the collection's iteration order.
     */
    protected NmxField getSingleMetadataObject(NmxField subject, NmxField predicate) {
        NmxField result = super.getSingleObject(subject, predicate);
        if( result == null ) {
            Collection objects = super.getObjectsWithSubjectPredicate(subject, predicate);
            if( objects != null && objects.size() > 0 ) {
                result = (NmxField) objects.iterator().next();
            }
        }
        return result;
    }
    /**
     * If several objects exist, the conflict is logged as an error and the first one is returned
     * instead of throwing.
     */
    protected NmxField getDataObject(NmxField subject, NmxField predicate) {
        try {
            return super.getObjectWithSubjectPredicate(subject, predicate);
        } catch (MultipleValuesException e) {
            Log.error( this, 199,
                    "Expected only one object for " + subject + predicate, e );
            return (NmxField) super.getObjectsWithSubjectPredicate(subject, predicate).iterator().next();
        }
    }
    
    /**
     * Returns the validator only when its type is the valid-values validator. Multiple validators
     * are logged and give null.
     */
    protected NmxField getValidValuesUri(NmxField resourceUri) {
        try {
            NmxField validatorUri = getValidator(resourceUri);
            if( validatorUri == null || 
                    !ConfigSchema.TYPE_VALIDATOR_VALIDVALUES.equals(getType(validatorUri))) {
                return null;
            }
            return validatorUri;
        } catch (MultipleValuesException e) {
            Log.warning(this, 21, "Multiple valid value lists for " + resourceUri );
            return null;
        }
    }
    
    /**
     * @param resourceUri
     * @param value
     * @return null if the resource is unknown
     */
    public NmxField updateValue(NmxField resourceUri, NmxField value) {
        // An unknown resource gives null and no value is set. Otherwise the result of setValue is
        // returned.
        TriplesBundle triples = super.getWithSubject(resourceUri);
        if (triples == null) {
            return null;
        } else {
            return setValue(resourceUri, value);
        }
    }
    
    /**
     * Central setter rule: a null new object throws IllegalArgumentException, an equal current
     * object is a no-op, a null current object adds a triple, and anything else replaces the old
     * triple with the new one. The same isLiteral flag builds both triples, so the rebuilt old
     * triple matches the stored one only if it was stored with that flag.
     */
    private void update( NmxField resource, NmxField property, NmxField currentObject, NmxField obj, boolean isLiteral ) {
        if( obj == null ) {
            throw new IllegalArgumentException( "Can't set a null RDF value" );
        }
        
        // ignore new values if they are the same as the old one
        if( currentObject != null && currentObject.equals(obj)) {
            return;
        }
        
        Triple newTriple = createTriple( resource, property, obj, isLiteral );
        if( currentObject == null ) {
            addNewTriple(newTriple);
        } else {
            Triple oldTriple = createTriple( resource, property, currentObject, isLiteral );
            updateTriple(oldTriple, newTriple);
        }
    }

    /**
     * The change list is touched only when the underlying update succeeded. The old triple is
     * removed before the new one is added, so a value changed twice leaves only its latest triple
     * in the list.
     */
    private boolean updateTriple( Triple oldTriple,Triple theTriple ) {
        boolean updated = updateTriple(theTriple);
        if( updated && isTrackChanges() ) {
            getChanges().removeTriple( oldTriple );
            getChanges().addTriple(theTriple);
        }
        return updated;
    }
    
    /**
     * Records the triple in the change list only while tracking, and always refreshes the
     * timestamp.
     */
    private void addNewTriple(Triple newTriple) {
        addTriple(newTriple);
        if( isTrackChanges() ) {
            getChanges().addTriple(newTriple);
        }
        changed();
    }
    
    public boolean isView(NmxField resourceUri) {
        return super.isResourceSubClassOf(resourceUri, ConfigSchema.TYPE_VIEW);
    }
    
    public NmxField getModelForView( NmxField view ) {
        return super.getModel(view);
    }
    
    /**
     * A null model makes update throw IllegalArgumentException.
     */
    public void setModelForView( NmxField view, NmxField model) {
        NmxField currentModel = getModelForView(view);
        update( view, NmxSchema.TERMS_MODEL, currentModel, model, false);
    }
    
    public Collection getViewsForModel( NmxField model ) {
        return super.getSubjectsWithPredicateObject(NmxSchema.TERMS_MODEL, model);
    }

    /**
     * Examples: a max of 3 with 3 parts gives false, an infinite max gives true, and an unset or
     * zero max gives false.
     */
    public boolean canAddEntries(NmxField viewCompositeUri) {
        int maxEntries = getNumMaxEntries(viewCompositeUri);
        return maxEntries != 0 && (maxEntries < 0 || maxEntries > getPartsForResource(viewCompositeUri).size());
    }

    /**
     * Listener for added triples. It records to the change list while tracking and refreshes the
     * timestamp.
     */
    public void tripleAdded(Triple triple) {
        super.tripleAdded(triple);
        if( isTrackChanges() ) {
            getChanges().addTriple(triple);
        }
        changed();
    }
    
    /**
     * Removals refresh the timestamp but are not recorded in the change list.
     */
    public void tripleRemoved(Triple triple) {
        super.tripleRemoved(triple);
        changed();
    }
    
    public void addTriples(TriplesBundle triples) {
        this.addTriples( triples.getTriples());
    }
}
