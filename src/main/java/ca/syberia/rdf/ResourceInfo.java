package ca.syberia.rdf;

import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A ResourceInfo provides access to information about resources.
 * Like the TurtleTriplesBundle it wraps it contains a collection of turtle triples.
 * While a TurtleTriplesBundle works directly with the triples held by the bundle,
 * A ResourceInfo is more "resource" oriented. The ResourceInfo contains methods that
 * return the value info for a particular resource, as well as methods to modify the
 * resources. ResourceInfo's are not thread safe!!
 *
 */
public class ResourceInfo {
    /**
     * Every mutation goes through addTriple, deleteTriple, updateTriple or the valid-value
     * helpers, so that the optional change trackers mirror it.
     */
    protected TurtleTriplesBundle m_data;
    protected TurtleTriplesBundle m_metaData;

    private TurtleTriplesBundle m_dataChanges;
    private TurtleTriplesBundle m_metaDataChanges;
    /**
     * Only set and read; nothing in this class behaves differently when it is true.
     */
    private boolean m_obsolete = false;

    /**
     * Create an empty ResourceInfo based on empty turtle
     */
    public ResourceInfo() {
        m_data = new TurtleTriplesBundle();
        m_metaData = new TurtleTriplesBundle();
        // The metadata bundle is attached to the data bundle, so getMetadata on the data returns
        // it.
        m_data.setMetaData(m_metaData);
    }

    /**
     * Create a ResourceInfo with data held in the given turtle triples bundle
     * @param triples a TurtleTriplesBundle containing data and meta data
     */
    public ResourceInfo(TurtleTriplesBundle triples) {
        m_data = triples;
        // The metadata is whatever the given bundle carries. Both trackers stay null, so changes
        // are not recorded.
        m_metaData = m_data.getMetadata();
    }


    /**
     * Create a ResourceInfo with data held in the given turtle triples bundle.
     * This constructor also gives the ResourceInfo the ability to track additions / deletions
     * to the underlying data and meta data.
     * @param triples data and metadata
     * @param dataChanges Triples removed from the data will be removed from this TurtleTriplesBundle,
     *                   triples added to the data will be added to this one.  Can be null.
     * @param metadataChanges The same behaviour as dataChanges applied to metadata.  Can be null.
     */
    public ResourceInfo(TurtleTriplesBundle triples,
                        TurtleTriplesBundle dataChanges,
                        TurtleTriplesBundle metadataChanges) {
        this(triples);
        // Either tracker may be null; each one is used independently.
        m_dataChanges = dataChanges;
        m_metaDataChanges = metadataChanges;
    }

    /**
    * provide access to the data as a TurtleTriplesBundle
    */
    public TurtleTriplesBundle getData() {
        return m_data;
    }

    /**
     * Give access to the RDF information as a TurtleTriplesBundle
     *
     * Perhaps a better method to use depending on your purpose
     * is the getSharableData method.
     *
     * @see ResourceInfo#getSharableData
     * @return a TurtleTriplesBundle with the metadata and information used by this
     * resource info.
     */
    public TurtleTriplesBundle getMetaData() {
        return m_metaData;
    }


    /**
     * Get the bundle recording any changes to data
     * @return the data changes bundle or null if not being tracked
     */
     public TurtleTriplesBundle getDataChanges() {
         return m_dataChanges;
     }

    /**
     * Get the bundle recording any changes to meta data
     * @return the metadata changes bundle or null if not being tracked
     */
    public TurtleTriplesBundle getMetadataChanges() {
        return m_metaDataChanges;
    }

    /**
     * Create a copy of the ResouceInfo with empty change tracking
     * @return a copy of the ResourceInfo
     */
    public ResourceInfo copy() {

        TurtleTriplesBundle dataCopy = null;
        TurtleTriplesBundle metaDataCopy = null;
        TurtleTriplesBundle metaDataChangeCopy = null;
        TurtleTriplesBundle dataChangeCopy = null;

        if (m_data != null) {
            dataCopy = m_data.copy();
        }
        if (m_metaData != null) {
            metaDataCopy = m_metaData.copy();
            dataCopy.setMetaData(metaDataCopy);
        }

        // The copy tracks changes exactly when this one does, but starts with empty trackers.
        if (m_metaDataChanges != null) {
            metaDataChangeCopy = new TurtleTriplesBundle();
        }
        if (m_dataChanges != null) {
            dataChangeCopy = new TurtleTriplesBundle();
        }

        return new ResourceInfo(dataCopy, dataChangeCopy, metaDataChangeCopy);


    }

    /**
     * This method returns a TurtleTriplesBundle containing all the data from this ResourceInfo,
     * as well as any equivalent (nmx:equivalent) properties the data contains.
     * This method should be used in preference to the getMetaData method when using the metadata
     * on other systems.
     * @return A TurtleTriplesBundle containing this ResourceInfo data as well as any equivalent
     * information.
     * @see ResourceInfo#getMetaData
     */
     public TurtleTriplesBundle getSharableData() {
         TurtleTriplesBundle answer = new TurtleTriplesBundle();
         answer.addAllTriplesFrom(m_data);

         // Adds one equivalent triple per subject that has one, taken from metadata or data. This
         // way, equivalents held only in metadata still reach users of the returned bundle.
         Iterator i = m_data.getSubjects().iterator();
         while (i.hasNext()) {
             String nextSubject = (String)i.next();
             String nextEquivalent = getEquivalentForResource(nextSubject);
             if (nextEquivalent != null) {
                 Triple tripleToAdd = new Triple(nextSubject, "http://nmx.ca/05/terms/equivalent",
                                                 nextEquivalent, isLiteral(nextEquivalent));
                 answer.addTriple(tripleToAdd);
             }
         }
         return answer;
     }

    /**
     * Discard the tracked changes by starting new, empty change bundles for the data and
     * meta data that are being tracked.
     */
     public void resetChanges() {
         // Only bundles already being tracked are replaced; tracking is never switched on here.
         // References obtained earlier from getDataChanges or getMetadataChanges keep the
         // discarded contents.
         if (m_dataChanges != null) {
             m_dataChanges = new TurtleTriplesBundle();
         }
         if (m_metaDataChanges != null) {
             m_metaDataChanges = new TurtleTriplesBundle();
         }
     }

    /**
     * Get the value for a given resource.
     * This method will return the value of the resource value attribute
     * from this resource's data
    * @param resourceUri the URI of the resource whose value to get
    * @return the value of the resource or null if no value is defined
     */
    public String getValueForResource(String resourceUri) {
        return getDataObject(resourceUri, "http://www.w3.org/1999/02/22-rdf-syntax-ns#value");
    }


    /**
     * Get the data for a given resource.
     * This method will return all the data for the given resource i.e. all triples having the
     * resource as subject
     * @param resourceUri the Uri of the resource to get the data for.
     * @return a Collection of Triples or null if no data was found for the resource.
     */
     public Collection getResourceData(String resourceUri) {
         return m_data.getTriplesWithSubject(resourceUri);
     }

    /**
    * Get the label for a given resource.
     * @param   resourceUri the URI of the resource whose label to get
    * @return  the label of the resource or null if no label is defined
    */
    public String getLabelForResource(String resourceUri) {
        return getMetaObject(resourceUri, "http://www.w3.org/2000/01/rdf-schema#label");
    }


    /**
     * set the URI of the units for this resource value.
     * @param   resourceUri the URI of the resource to set the units for
     * @param   unitsUri the URI of the units of this resource's value
     */
    public void setUnitsUriForResource(String resourceUri, String unitsUri) {

        String currentUnits = getUnitsUriForResource(resourceUri);
        setmeta(resourceUri, "http://nmx.ca/05/terms/units", currentUnits, unitsUri);
    }

    /**
    * Get the units for a given resource.
     * @param   resourceUri the URI of the resource whose units to get.
    * @return  the resource's units or null if no units is defined for the resource
    */
    public String getUnitsUriForResource(String resourceUri) {

        return getMetaObject(resourceUri, "http://nmx.ca/05/terms/units");
    }


    /** get the user group that owns this resource */
    public String getOwnerForResource(String resourceUri) {
        return getMetaObject(resourceUri, "http://nmx.ca/05/terms/resourceOwner");
    }

     /**
      * Get the data type of the owner of a resource
      * @param  resourceUri the URI of the resource whose owner's data type to get
      * @return the owner's data type or null if no data type is defined
      */
     public String getOwnerTypeForResource(String resourceUri) {
        String ownerUri = getOwnerForResource(resourceUri);
        // When the resource has no owner, null is passed on as the owner URI.
        return getDataTypeForResource(ownerUri);
    }

    /**
     * Get the list of permissions defined for the given resource.
     * @param   resourceUri
     * @return  A collection of permissions as string URIs
     */
    public Collection getPermissionsForResource(String resourceUri) {

        return m_metaData.getObjectsForSubjectAndPredicate(resourceUri, "http://nmx.ca/05/terms/permission");
    }

    public void addPermissionToResource(String resourceUri, String permissionUri) {

        Triple permTriple = new Triple(resourceUri, "http://nmx.ca/05/terms/permission", permissionUri);
        addTripleToMetadata(permTriple);
    }

    public void setOwnerForResource(String resourceUri, String ownerUri) {
        String currentOwner = getOwnerForResource(resourceUri);
        setmeta(resourceUri, "http://nmx.ca/05/terms/resourceOwner", currentOwner, ownerUri);
    }

    /**
    * Get the URI of the resource that declares the resource data type.
     * @param  resourceUri the URI of the resource of which to get the datatype
    * @return the resource data type or null if no data type is defined
    */
    public String getDataTypeForResource(String resourceUri) {

        return getMetaObject(resourceUri, "http://nmx.ca/05/terms/datatype");
    }


    /**
     * Set the data type for a resource.
     * @param resourceUri the URI of the resource whose datatype to set
     * @param typeUri the URI representing a data type
     */
    public void setDataTypeForResource(String resourceUri, String typeUri) {
        String currentType = getDataTypeForResource(resourceUri);
        setmeta(resourceUri, "http://nmx.ca/05/terms/datatype", currentType, typeUri);
    }

    public String getTypeForResource(String resourceUri) {

        return getMetaObject(resourceUri, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
    }


    /**
     * Set the "instance of" property for a resource.
     * @param resourceUri the URI of the resource for which to set the instanceof property
     * @param typeUri the URI of the instanceof resource
     */
    public void setTypeForResource(String resourceUri, String typeUri) {
        String currentType = getTypeForResource(resourceUri);
        setmeta(resourceUri, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type", currentType, typeUri);
    }


    /**
     * Get the equivalent property for a resource.  If it is not defined in the meta data,
     * this method will look for it in the data with the resouce URI as subject.
     * @param resourceUri
     * @return The URI value of an equivalent resource, or a data value, or null if none exists.
     */
     public String getEquivalentForResource(String resourceUri) {
         // Metadata wins; the data is consulted only when no meta value exists.
         String answer = getMetaObject(resourceUri, "http://nmx.ca/05/terms/equivalent");
         if (answer == null) {
             answer = getDataObject(resourceUri, "http://nmx.ca/05/terms/equivalent");
         }
         return answer;
     }


    /**
     * Set the equivalent property for a resource
     * @param resourceUri
     * @param typeUri
     */
    public void setEquivalentForResource(String resourceUri, String typeUri) {
        String currentType = getEquivalentForResource(resourceUri);
        setmeta(resourceUri, "http://nmx.ca/05/terms/equivalent", currentType, typeUri);
    }

    public void removeEquivalentForResource(String resourceUri) {
        // Equivalent triples stored in the data or the metadata are found. Each one is removed
        // from both the data and the metadata.
        Collection triplesToRemove = new ArrayList(m_data.getTriplesForSubjectAndPredicate(resourceUri,
                                                        "http://nmx.ca/05/terms/equivalent"));
        triplesToRemove.addAll(m_metaData.getTriplesForSubjectAndPredicate(resourceUri,
                                                        "http://nmx.ca/05/terms/equivalent"));
        Iterator i = triplesToRemove.iterator();
        while (i.hasNext()) {
            Triple nextTriple = (Triple)i.next();
            deleteTriple(m_data, m_dataChanges, nextTriple);
            deleteTriple(m_metaData, m_metaDataChanges, nextTriple);
        }
    }

    /**
    * Get all the resources described by this ResourceInfo object.
    * @return all resource URIs or an empty collection
    */
    public Collection getAllResourceUris() {

        return m_data.getSubjects();
    }


    /**
     * Set the label property for a resource.
     * @param resourceUri URI of resource whose label to set
     * @param newLabel the new label
     */
    public void setLabelForResource(String resourceUri, String newLabel) {
        String currentLabel = getLabelForResource(resourceUri);
        setmeta(resourceUri, "http://www.w3.org/2000/01/rdf-schema#label", currentLabel, newLabel);
    }

     public String getMinValueForResource(String resourceUri) {

         return getMetaObject(resourceUri, "http://nmx.ca/05/terms/min");

     }

     public String getMaxValueForResource(String resourceUri) {

         return getMetaObject(resourceUri, "http://nmx.ca/05/terms/max");

     }

     /** Set the minimum value for a resource
      * @param resourceUri the URI of the resource whose min value to set
      * @param minValue the minimum value */
     public void setMinValueForResource(String resourceUri, String minValue) {

         String currentMin = getMinValueForResource(resourceUri);
         setmeta(resourceUri, "http://nmx.ca/05/terms/min", currentMin, minValue);
     }

     /** Set the maximum value for a resource
      * @param resourceUri the URI of the resource whose max value to set
      * @param maxValue the maximum value
      */
     public void setMaxValueForResource(String resourceUri, String maxValue) {

         String currentMin = getMaxValueForResource(resourceUri);
         setmeta(resourceUri, "http://nmx.ca/05/terms/max", currentMin, maxValue);
     }


     /**
      * Writes use resourceUri itself as the subject, while the getters read through getMetaObject,
      * which follows the meta link first. A null newVal throws IllegalArgumentException. With no
      * current value the triple is added. Otherwise the bundle replaces it, and the tracker swaps
      * the old triple for the new one.
      */
     private void setmeta(String resourceUri, String predicate, String currentVal, String newVal) {
         if (newVal == null) throw new IllegalArgumentException("Can't set a null RDF value");

         //create the new triple
         Triple newTriple = new Triple(resourceUri, predicate, newVal, isLiteral(newVal));

         //if there was no value defined, add the triple
         if (currentVal == null) {
             addTripleToMetadata(newTriple);
         }
         else {
             //create the existing triple, then update it with the new one
             Triple oldTriple = new Triple(resourceUri, predicate, currentVal);
             // oldTriple is built only so the change tracker can remove it; the bundle update
             // itself takes just the new triple.
             updateTriple(m_metaData, m_metaDataChanges, oldTriple, newTriple);
         }

     }


     /**
      * Get the comment for this resource.
      * @param resourceURI the URI of the resource whose comment to get
      * @return the comment for this resource or null if there is none
      */
      public String getCommentForResource(String resourceURI) {

          return getMetaObject(resourceURI, "http://www.w3.org/2000/01/rdf-schema#comment");
      }



    /**
     * Set the comment for a resource.
     * @param resourceUri
     * @param comment
     */
    public void setCommentForResource(String resourceUri, String comment) {
        String currentComment = getCommentForResource(resourceUri);
        setmeta(resourceUri, "http://www.w3.org/2000/01/rdf-schema#comment", currentComment, comment);
    }

    /**
    * Find out for the given resourse whether the value can be modified.
    * @return  true if the value is modifiable, false otherwise.
    */
    public boolean getValueModifiable(String resourceUri) {

        // A missing mod property means modifiable. Otherwise only "true" counts, ignoring case and
        // surrounding whitespace: " TRUE " is modifiable, while "yes" and "1" are not.
        String answer = getMetaObject(resourceUri, "http://nmx.ca/05/terms/mod");
        if(answer == null)
            return true;

        return answer.trim().equalsIgnoreCase("true");
    }


     public void setModifiable(String resourceUri, boolean modifiable) {

         setModifiable(resourceUri, String.valueOf(modifiable));
     }

    /**
     * Set the modifiable property of a resource.
     * @param resourceUri
     * @param modObject
     */
    public void setModifiable(String resourceUri, String modObject) {
        // Any failure reading the current value makes setmeta add a new mod triple rather than
        // replace one.
        String currentMod = null;
        try {
            currentMod = getMetaObject(resourceUri, "http://nmx.ca/05/terms/mod");
        }

        //ignored - treated as no current value
        catch (Exception e) { }

        setmeta(resourceUri, "http://nmx.ca/05/terms/mod", currentMod, modObject);

    }


    /**
    * Get the valid values for a resource - e.g. which choices can be selected.
     * @param   resourceUri the URI of the resource for which to get valid values
    * @return  a Collection of values that are valid for this resource, or null if none are defined.
    */
    public Collection getValidValuesForResource(String resourceUri) {

        // Returns null only when the resource has no validValues link to a resource typed
        // ChoiceList.
        Collection answer = null;
        String validValuesUri = getValidValuesUri(resourceUri);
        if (validValuesUri != null) {
            String metaUri = getMetaUriForResource(validValuesUri);
            // Items are first looked up in metadata under the list's meta record. Only when none
            // are found there does it fall back to the rdf:li items stored in the data under the
            // list URI itself.
            answer = m_metaData.getObjectsForSubjectAndPredicate(metaUri, "http://www.w3.org/1999/02/22-rdf-syntax-ns#li");
            if (answer.size() == 0) {
                answer = getListItemsForResource(validValuesUri);
            }
        }
        return answer;
    }


    /**
    * Get the maximum number of items in the list of valid values specified for this resource
     * @param resourceUri
    * @return         the maximum number of choices allowed -1 if not defined
    */
    public int getMaxValidValuesForResource(String resourceUri) {

        int answer;

        String validValuesUri = getValidValuesUri(resourceUri);
        if(validValuesUri == null) answer = -1;
        // Integer.parseInt throws NumberFormatException for a maxItems value that is not a plain
        // integer.
        String max = getMaxItemsForResource(validValuesUri);

        if(max == null)
            answer = -1;
        else
            answer = Integer.parseInt(max);

        return answer;
    }

    /**
     * Get the maximum number of items allowed in a list of valid values
     * @param resourceUri the list resource uri
     * @return the maximum number of items allowed in the list, or null if not defined
     */
    public String getMaxItemsForResource(String resourceUri) {

        return getMetaObject(resourceUri, "http://nmx.ca/05/terms/maxItems");
    }


    /**
     * Set the URI of the ChoiceList that describes valid values for a resource
     * @param resourceUri
     * @param validValuesUri
     */
    public void setValidValuesForResource(String resourceUri, String validValuesUri) {

        // The list must be typed ChoiceList, or getValidValuesUri ignores it. Passing null as the
        // current value means a further validValues triple is always added, never replacing an
        // earlier one.
        setTypeForResource(validValuesUri, "http://nmx.ca/05/types/ChoiceList");
        setmeta(resourceUri, "http://nmx.ca/05/terms/validValues", null, validValuesUri);
    }


    public Collection getListItemsForResource(String resourceURI) {

        return m_data.getObjectsForSubjectAndPredicate(resourceURI, "http://www.w3.org/1999/02/22-rdf-syntax-ns#li");
    }


    /**
     * Determine if the list of valid values for a resource can be changed.
     * @param resourceUri
     * @return true if the valid values for the resource can be changed, false otherwise
     */
    public boolean canChangeValidValues(String resourceUri) {

        String listUri = getValidValuesUri(resourceUri);
        return getValueModifiable(listUri);
    }

    /**
     * Create a document for a specified resource.
     * A document is a collection of all RDF statements describing the resource.  That
     * includes all data from descendant objects, but does not include ascendant information
     * for the resource.
     *
     * @param resourceUri the resource to create a document for.
     * @return a ResourceInfo object containing the document.
     */
    public ResourceInfo getDocumentForResource(String resourceUri) {

        // A resource with no data gives an empty document.
        TurtleTriplesBundle answer = new TurtleTriplesBundle();
        addDocumentTriples(resourceUri, answer);

        return new ResourceInfo(answer);
    }

    private void addDocumentTriples(String resourceUri, TurtleTriplesBundle answer) {
        Collection triples = m_data.getTriplesWithSubject(resourceUri);
        if (triples != null) {
            Iterator i = triples.iterator();
            while (i.hasNext()) {
                Triple nextTriple = (Triple)i.next();
                answer.addTriple(nextTriple);
                // Only resource objects are followed; a literal ends the walk. A referenced
                // resource is skipped when the result already holds triples with it as subject.
                if (!(nextTriple.isLiteral())
                        && answer.getTriplesWithSubject(nextTriple.getObject()) == null) {
                    addDocumentTriples(nextTriple.getObject(), answer);
                }
            }
        }
    }


    /**
     * Add a new valid value for the choices for this resource.  If the
     * value list for the resource is not modifiable, an IllegalArgumentException is thrown
     * @param resourceUri
     * @param value
     */
    public void addValidValueToResource(String resourceUri, String value) {

        //if list is modifiable, add the item
        if(getValidValuesUri(resourceUri) != null && canChangeValidValues(resourceUri)){
            String listUri = getValidValuesUri(resourceUri);
            Collection currentValidValues = getValidValuesForResource(resourceUri);
            int max = getMaxValidValuesForResource(resourceUri);
            // A max of -1 (no maxItems) never equals a size, so the limit applies only when
            // maxItems is defined. The list can reach exactly max items: with maxItems 3, the
            // fourth add throws.
            if (currentValidValues.size() == max)
                throw new IllegalArgumentException("Maximum allowed is " + max);
            addValidValue(new Triple(listUri,
                        "http://www.w3.org/1999/02/22-rdf-syntax-ns#li", value, isLiteral(value)));
        }

        //else throw exception
        else {
            throw new IllegalArgumentException("Can't add choices to unmodifiable choice list");
        }
    }


    /**
     * Set an initial valid value for a resource.
     * If the list of valid values is modifiable the value is added to the data, otherwise
     * it is added to the meta data.
     *
     * @param resourceUri the URI of the resource to set an initial choice for.
     * @param value the initial choice value
     */
     public void initValidValueForResource(String resourceUri, String value) {

         String listUri = getValidValuesUri(resourceUri);

         // Modifiable lists keep their items in data, unmodifiable ones in metadata.
         // getValidValuesForResource checks metadata first.
         if(canChangeValidValues(resourceUri)) {
             addValidValue(new Triple(listUri,
                                        "http://www.w3.org/1999/02/22-rdf-syntax-ns#li", value, isLiteral(value)));

         }
         else {
             addMetaValidValue(new Triple(listUri,
                                        "http://www.w3.org/1999/02/22-rdf-syntax-ns#li", value, isLiteral(value)));
         }
     }

   /**
    * Delete a choice from the list of valid values.
    * If the list of valid valuse for the resource is not modifiable, or the value is the
    * only item in the list, an IllegalArgumentException is thrown.
    * @param    resourceUri a resource URI
    * @param    value      the choice to delete from the list of valid values
    * @return  true if deleted successfully, false otherwise.
    */
    public boolean deleteValidValueFromResource(String resourceUri, String value) {

        boolean answer = false;

        String listUri = getValidValuesUri(resourceUri);

        //if list is modifiable, delete the item
        boolean canDelete = canChangeValidValues(resourceUri);
        boolean lastItem = false;

        Collection currentValidValues = getValidValuesForResource(resourceUri);
        // The last remaining item cannot be deleted. The comparison trims the given value and
        // ignores case, but the triple removed below uses the value exactly as given.
        if (canDelete && currentValidValues.size() == 1) {
            if (value.trim().equalsIgnoreCase((String)currentValidValues.toArray()[0])) {
                canDelete = false;
                lastItem = true;
            }
        }

        if(canDelete) {
            answer = deleteValidValue(new Triple(listUri,
                        "http://www.w3.org/1999/02/22-rdf-syntax-ns#li", value, isLiteral(value)));
        }

        //else throw exception
        else {
            // Both refusals throw. A false return means the list was modifiable but no matching
            // triple was found in the data.
            if (lastItem) {
                throw new IllegalArgumentException("Can't delete the only item in a list");
            }
            else {
                throw new IllegalArgumentException("Can't delete choices from unmodifiable choice list");
            }
        }
        return answer;
    }

    public void markAsObsolete() {
        m_obsolete = true;
    }

    public boolean isObsolete() {
        return m_obsolete;
    }

    /**
     * Delete a resource from the data and meta data.
     * @param resourceUri the resource URI to delete from the data and meta data
     */
    public void deleteResource(String resourceUri) {

        // Removes every triple of the resource from both bundles, and from each tracker that is
        // present.
        deleteResource(m_metaData, m_metaDataChanges, resourceUri);
        deleteResource(m_data, m_dataChanges, resourceUri);

    }

    /**
     * Duplicate a resource and all its descendent resources within the RDF model
     *
     * @param existingResourceUri the resource URI to duplicate
     * @return the URI of the new resource
     */
    public String duplicateResource(String existingResourceUri) throws Exception {

        // Uniqueness of the id is checked under the root of the resource. Each descendant gets
        // its own id under its own root.
        String oldUriRoot = getUriRoot(existingResourceUri);
        String newResourceId = generateNewResourceId(oldUriRoot);
        return duplicateResource(existingResourceUri, newResourceId);
    }


/*
 * Duplicate a resource and all its descendent resources within the RDF model
 *
 * @param existingResourceUri the resource URI to duplicate
 * @return the URI of the new resource
 */
    private String duplicateResource(String existingResourceUri, String newResourceId) throws Exception {

        // The returned URI is the old resource's root plus the new id, which is the same URI the
        // recursive copy writes to.
        String oldUriRoot = getUriRoot(existingResourceUri);
        duplicateResource(existingResourceUri, oldUriRoot, newResourceId, m_data, m_dataChanges);
        return oldUriRoot + newResourceId;
    }

    public void createGroup(String groupUri) {
        Triple newTriple = new Triple(groupUri, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type",
                                        "http://nmx.ca/05/types/Group");
        addTripleToMetadata(newTriple);
    }


    /**
     * Get the resource that is contained in the given choice group.  If the given resource is not a choice
     * group, this method will return null
     * @param choiceGroupUri  the URI of a choice group
     * @return the URI of the resource contained in the choiceGroup, or null
     */
    public String getChoiceResource(String choiceGroupUri) {
        return getMetaObject(choiceGroupUri, "http://purl.org/dc/terms/hasPart");
    }


    private HashMap getMetaMap(Collection resources) {
         //create a map of meta uris and resource uris
         HashMap metaMap = new HashMap();
         Iterator i = resources.iterator();
         while (i.hasNext()) {
             String nextResourceUri = (String)i.next();
             // Keyed by meta record URI, mapping back to the resource. Resources with no meta link
             // map to themselves. When several resources share one meta record, the last one
             // iterated wins.
             metaMap.put(getMetaUriForResource(nextResourceUri),
                         nextResourceUri);
         }
         return metaMap;
     }

    /** Get resources from a container by resource type.
     * This method searches the resource with the given container URI and returns any
     * resources whose META record has the same URI as one of the given meta data URIs.
     *
     * @param resourceContainerUri - the container URI
     * @param metaTypes - the META type URIs to match.
     * @return a Collection of URIs or an empty Collection
     */
     public Collection getResourcesByMetaType(String resourceContainerUri, Collection metaTypes) {
         Collection answer = new ArrayList();

         Collection containedResources = getContainedResourcesOf(resourceContainerUri);

         HashMap metaMap = getMetaMap(containedResources);

         //look for meta resources of the given type, return the matching resources
         Iterator i = metaTypes.iterator();
         while (i.hasNext()) {
            String nextMetaResource = (String)i.next();
            Object nextHit = metaMap.get(nextMetaResource);
            if (nextHit != null) {
                answer.add(nextHit);
            }
         }

         return answer;
     }

    /** Get a resource from a container by resource type.
     * This method searches the resource with the given container URI and returns a resource whose META record
     * has the same URI as the given meta data URI.
     *
     * @param resourceContainerUri - the container URI
     * @param metaType - the META type URI to match.
     * @return a String URI or null if none was found
     */
    public String getResourceByMetaType(String resourceContainerUri, String metaType) {
        ArrayList typeCollection = new ArrayList();
        typeCollection.add(metaType);
        Collection answer = getResourcesByMetaType(resourceContainerUri, typeCollection);
        if (answer.size() > 0) {
            return answer.iterator().next().toString();
        }

        return null;
    }



    /**
     * get the URI of the actual device to display for a specified display group
     * e.g. if you have a display group describing a group of channels, one of which
     * is designated with a nmx:displayTag property, that method will return that source URI
     *
     * @param resourceUri the URI of the resource for which to get the display tag
     * @param displayGroupUri the URI of the display group for which to look for a display tag
     * @return the URI of the source to display
     */
     public String getDisplayTagUri(String resourceUri, String displayGroupUri) {
         //Get all the contained resources
         Collection containedResources = getContainedResourcesOf(resourceUri);
         HashMap metaMap = getMetaMap(containedResources);
         //now get the meta record designated by the display tag
         String displayTagMeta = getMetaObject(displayGroupUri, "http://nmx.ca/05/terms/displayTag");
         // Returns null when no contained resource uses the display tag's meta record.
         return (String)metaMap.get(displayTagMeta);
    }

    public void addChildDisplayGroup(String parentGroupUri, String displayGroupUri) {
        // Adds the child only once. The check reads under the parent's meta record, while
        // addChildGroup writes under the parent URI itself.
        if(!getChildDisplayGroupUris(parentGroupUri).contains(displayGroupUri)){
            addChildGroup(parentGroupUri, displayGroupUri);
            setTypeForResource(displayGroupUri, "http://nmx.ca/05/types/DisplayGroup");
        }
    }

    public void addChildGroup(String parentGroupUri, String childGroupUri) {
        Triple newTriple = new Triple(parentGroupUri, "http://nmx.ca/05/terms/displayGroup", childGroupUri, false);
        addTripleToMetadata(newTriple);
    }

    public Collection getChildDisplayGroupUris(String resourceUri) {
        return m_metaData.getObjectsForSubjectAndPredicate(getMetaUriForResource(resourceUri),
                                                             "http://nmx.ca/05/terms/displayGroup");
    }

    public Collection getResourceUrisForDisplayGroup(String groupUri) {
        return m_metaData.getObjectsForSubjectAndPredicate(groupUri, "http://purl.org/dc/terms/hasPart");
    }

    public Collection getContainedResourcesOf(String resourceUri) {
        return m_data.getObjectsForSubjectAndPredicate(resourceUri, "http://purl.org/dc/terms/hasPart");
    }


    public void addResourceToGroup(String resourceUri, String groupUri) {
        Triple newTriple = new Triple(groupUri, "http://purl.org/dc/terms/hasPart", resourceUri, false);
        addTripleToMetadata(newTriple);
    }

    public void deleteResourceFromGroup(String resourceUri, String groupUri) {
        Triple newTriple = new Triple(groupUri, "http://purl.org/dc/terms/hasPart", resourceUri, false);
        deleteTripleFromMetadata(newTriple);
    }

    private String getUriRoot(String Uri) {
        String noLastSlash = Uri.substring(0, Uri.length() - 1);
        return Uri.substring(0, noLastSlash.lastIndexOf("/") + 1);
    }

/*
 * Duplicate a resource and all its descendent resources within the RDF model,
 * giving the copy the URI newResourceRoot + newResourceId
 *
 * @param oldResourceUri the resource URI to duplicate
 */
    private void duplicateResource(String oldResourceUri, String newResourceRoot, String newResourceId,
                                        TurtleTriplesBundle triples, TurtleTriplesBundle changeTracker)
                                        throws Exception {

        String newResourceUri = newResourceRoot + newResourceId;

        Collection triplesToDuplicate = triples.getTriplesWithSubject(oldResourceUri);
        Iterator i = triplesToDuplicate.iterator();
        while(i.hasNext()) {
            Triple nextTriple = (Triple)i.next();
            Collection tripleObjects = triples.getTriplesWithSubject(nextTriple.getObject());
            if (tripleObjects == null) {
                Triple newTriple = new Triple(newResourceUri, nextTriple.getPredicate(), nextTriple.getObject(), nextTriple.isLiteral());
                addTriple(triples, changeTracker, newTriple);
            }
            else {
                String resourceToDuplicate = nextTriple.getObject();
                String newResource = duplicateResource(resourceToDuplicate);
                Triple newTriple = new Triple(newResourceUri, nextTriple.getPredicate(), newResource, false);
                addTriple(triples, changeTracker, newTriple);
            }
        }
    }

    /**
     * Builds an id from the milliseconds elapsed between now and a fixed calendar instant. The id
     * is accepted only if no data triple has newUriRoot + id as subject. After 20 failed attempts
     * it logs and throws.
     */
    private String generateNewResourceId(String newUriRoot) throws Exception {
        //try to generate a unique URI
        int safety = 0;
        boolean goodUriGenerated = false;
        String answer = null;

        while (!goodUriGenerated && safety < 20) {
            safety++;
            //generate a new uri
            GregorianCalendar jan12005 = new GregorianCalendar(2005, 1, 1);
            answer = String.valueOf(new Date().getTime() - jan12005.getTime().getTime());

            //see if it's unique or not
            if (m_data.getTriplesWithSubject(newUriRoot + answer) == null) {
                goodUriGenerated = true;
            }
            // Sleeps even after a unique id is found, so each call takes at least 5 ms. Between
            // attempts this makes the next id come from a later clock reading.
            Thread.sleep(5);
        }

        if (!goodUriGenerated) {
            Exception e = new Exception("Could not create a duplicate resource.");
            Log.error(this, 502, "Could not create a duplicate resource.", e);
            throw e;
        }

        return answer;
    }




    /**
     * Follows the resource's meta link first, so metadata is read from the shared meta record when
     * one exists. When the property has several values, the first one the bundle iterates over is
     * returned and no error is logged.
     */
    protected String getMetaObject(String subject, String predicate) {
        try {
            subject = getMetaUriForResource(subject);
            return m_metaData.getObjectForSubjectAndPredicate(subject, predicate);
        }
        catch (TurtleTriplesBundle.MultipleValuesException e) {
            return (String)m_metaData.getObjectsForSubjectAndPredicate(subject, predicate).iterator().next();
        }
    }


    protected String getDataObject(String subject, String predicate) {
        try {
            return m_data.getObjectForSubjectAndPredicate(subject, predicate);
        }
        catch (TurtleTriplesBundle.MultipleValuesException e) {
            // Several values are logged as an error, and then the first one iterated is returned
            // anyway.
            Log.error(this, 199,
                "Expected only one object for " + subject + predicate, e);
            return (String)m_data.getObjectsForSubjectAndPredicate(subject, predicate).iterator().next();
        }
    }


    /** Get the choice list that specifies valid valules for a resource */
    protected String getValidValuesUri(String resourceUri) {
        String answer = null;
        String validValuesUri = getMetaObject(resourceUri, "http://nmx.ca/05/terms/validValues");

        //only accept valid values represented by a choice list
        if(validValuesUri != null && isChoiceList(validValuesUri)) {
            answer = validValuesUri;
        }

        return answer;
    }


    private boolean isChoiceList(String resourceUri) {
        return "http://nmx.ca/05/types/ChoiceList".equals(getTypeForResource(resourceUri));
    }


    /**
 * Update the value of a resource that already has data.
 *
 * @param resourceUri the resource URI of the resource to update.
 * @param value a new value
 * @return false if the resource has no data, otherwise the result of setValue.
 */
    public boolean updateValue(String resourceUri, String value) {

        // A null result from getTriplesWithSubject means the subject has no triples. This check
        // makes updateValue return false instead of creating data for a resource that has none.
        Collection triples = m_data.getTriplesWithSubject(resourceUri);
        if (triples == null) return false;

        //update the data reference
        return setValue(resourceUri, value);
    }


    /**
     * Set the value for a resource.  This method will attempt to use
     * knowledge of a resource's valid values to determine if the value is
     * allowed.
     * If the object of this method is not valid for this resource, an Exception is thrown
     *
     * @param resourceUri the URI of the resource whose value to set
     * @param value the valid value to set.
     * @return true if the value is allowed for the resource
     * @exception   IllegalArgumentException is thrown if the given value is not in
     * valid values for this resource when valid values are defined.
     */
     public boolean setValue(String resourceUri, String value) {

         // Without valid values any value is accepted. With valid values the match is exact and
         // case sensitive.
         boolean canMakeChange = true;

         Collection validVals = getValidValuesForResource(resourceUri);
         if (validVals != null) {
             canMakeChange = validVals.contains(value);
         }

         if (canMakeChange) {
             setResourceValue(resourceUri, value);
         }
         else {
             // A disallowed value always throws here, so the method only ever returns true.
             // Whether the stored value actually changed is not reported.
             throw new IllegalArgumentException("Argument " + value +
                                                "is an invalid value for resource "
                                                + resourceUri);
         }
         return canMakeChange;
     }


    protected boolean isLiteral(String object){
        return !(object.startsWith("http://") || object.startsWith("/"));
    }

    private boolean setResourceValue(String resourceURI, String objectValue) {
        String currentValue = getDataObject(resourceURI, "http://www.w3.org/1999/02/22-rdf-syntax-ns#value");

        boolean needsUpdating = false;

        // When there is no current value, a new value triple is added rather than replaced.
        if (objectValue == null || currentValue == null) {
            needsUpdating = true;
            Triple newTriple = new Triple(resourceURI, "http://www.w3.org/1999/02/22-rdf-syntax-ns#value",
                                                                objectValue, isLiteral(objectValue));
            addTriple(m_data, m_dataChanges, newTriple);
        }
        else {

            //check to see if update is needed
            needsUpdating = !objectValue.equals(currentValue);

            //replace the existing value
            if (needsUpdating) {
                Triple oldTriple = new Triple(resourceURI, "http://www.w3.org/1999/02/22-rdf-syntax-ns#value",
                                                                    currentValue, currentValue == null ? true : isLiteral(currentValue));
                Triple newTriple = new Triple(resourceURI, "http://www.w3.org/1999/02/22-rdf-syntax-ns#value",
                                                                    objectValue, isLiteral(objectValue));
                updateTriple(m_data, m_dataChanges, oldTriple, newTriple);
            }
        }

        return needsUpdating;
    }

/*
 * If no meta record is defined for a resource, then this method returns the
 * resourceUri value, otherwise it returns the
 * resource given by the resource's meta property.
 */
    private String getMetaUriForResource(String resourceUri) {
        // The meta link is read from the data, not the metadata.
        String answer = getDataObject(resourceUri, "http://nmx.ca/05/terms/meta");
        if (answer == null) answer = resourceUri;
        return answer;
    }


    /**
     * The tracker is touched only when the bundle reports a successful update, so a failed update
     * leaves the recorded changes as they were.
     */
    private boolean updateTriple(TurtleTriplesBundle triples, TurtleTriplesBundle changeTracker,
                                 Triple oldTriple, Triple theTriple) {
        boolean updated = triples.updateTriple(theTriple);
        if (updated && changeTracker != null) {
            changeTracker.removeTriple(oldTriple);
            changeTracker.addTriple(theTriple);
        }
        return updated;
    }

    private void deleteResource(TurtleTriplesBundle triples, TurtleTriplesBundle changeTracker, String resourceUri) {
        triples.removeResource(resourceUri);
        if (changeTracker != null) {
            changeTracker.removeResource(resourceUri);
        }
    }


    private void addTripleToMetadata(Triple newTriple) {
        addTriple(m_metaData, m_metaDataChanges, newTriple);
    }

    private void deleteTripleFromMetadata(Triple newTriple) {
        deleteTriple(m_metaData, m_metaDataChanges, newTriple);
    }

     private void deleteTriple(TurtleTriplesBundle triples, TurtleTriplesBundle changeTracker, Triple theTriple) {
         triples.removeTriple(theTriple);
         if (changeTracker != null) {
             changeTracker.removeTriple(theTriple);
         }
     }

    private void addTriple(TurtleTriplesBundle triples, TurtleTriplesBundle changeTracker, Triple theTriple) {
        triples.addTriple(theTriple);
        if (changeTracker != null) {
            changeTracker.addTriple(theTriple);
        }
    }


    /**
     * Valid values bypass addTriple. The tracker receives the list snapshot from trackListChange
     * instead of the single triple.
     */
    protected void addValidValue(Triple theValueTriple) {
        m_data.addTriple(theValueTriple);
        trackListChange(theValueTriple);

    }

    protected void addMetaValidValue(Triple theValueTriple) {
        addTripleToMetadata(theValueTriple);
        trackListChange(theValueTriple);
    }

    protected boolean deleteValidValue(Triple theValueTriple) {
        boolean answer = false;
        // Change tracking happens only when a triple was actually removed.
        answer = m_data.removeTriple(theValueTriple);
        if (answer) {
            trackListChange(theValueTriple);
        }
        return answer;
    }


     /**
      * The tracker receives a full snapshot of the list, not a delta. Every triple of the list
      * subject is dropped from m_dataChanges, then all of the list's current triples in m_data are
      * copied back in. The snapshot always comes from m_data, even when the value was added to the
      * metadata. Nothing is tracked when m_dataChanges is null.
      */
     private void trackListChange(Triple theValueTriple) {
        //track the list change
        if (m_dataChanges != null) {
            String listUri = theValueTriple.getSubject();
            m_dataChanges.removeResource(listUri);
            m_dataChanges.addAllTriplesFrom(m_data, listUri);
        }
    }



}
