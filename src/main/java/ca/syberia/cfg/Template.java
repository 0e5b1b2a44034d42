package ca.syberia.cfg;

import ca.syberia.field.NmxField;

import java.util.List;

/**
 * Interface implemented by AbstractTemplates.
 */
public interface Template
{
    /**
     * Paired with getBaseTypeIndex below, which gives the position of this base within the saved
     * configuration.
     */
    NmxField getBaseType();
    
    /**
     * Retrieves the index number of this resource.   
     * @return the index number of this resource.
     */
    int getBaseTypeIndex();
    
    /**
     * getPartsOfResource requires this URI to appear somewhere in the parts it returns, not
     * necessarily first.
     */
    NmxField getBaseUri();

    /**
     * Entries are addressed by integer index. This form takes no base URI, while the next one
     * takes the base URI explicitly.
     */
    NmxField getEntryUri(int index);

    NmxField getEntryUri(NmxField baseUri, int index); 

    /**
     * Creates a ConfigResource from the specified entry data.
     * 
     * @param entryData
     * @param resourcePartUri the Uri of the ConfigResource being created.
     * @param index the index of the entry
     * @return the ConfigResource.
     */
    ConfigResource createConfigResource(ResourceInfo entryData, NmxField resourcePartUri, int index);

    /**
     * Creates a ResourceOwner from the specified entry data.
     * 
     * @param entryData
     * @param resourceGroupPartUri the Uri of the ConfigResource being created.
     * @param index the index of the entry
     * @return the ResourceOwner.
     */
    TemplatedEntry createResourceGroup(ResourceInfo entryData, NmxField resourceGroupPartUri, int index);
    
    /**
     * Determines into which view the entry's rdf should be issued.  
     * 
     * @param entryData the entry's configuration data (the commands).
     * @param resourcePart the Uri of the entry's model.
     * @param index the index number of the entry.
     * @return a ViewMapping indicating the context within the ViewFlower rdf.
     */
    AbstractTemplate.ViewMapping getEntryViewForResource(ResourceInfo entryData, NmxField resourcePart, int index);


    /**
     * Retrieves the parts of the entry's fully-qualified Uris that are specified by
     * this template's namespace.  This method is intended for retrieving the parts
     * represented by the baseUri and entry type, necessarily excluding resources like
     * $active.  The baseUri need not be the first entry in the list; it must be somewhere.
     * 
     * @param fullyQualifiedResource
     * @return a List of resources relative to this template's base.
     */
    List getPartsOfResource(ResourceInfo rdf, NmxField fullyQualifiedResource);
    
    /**
     * Returns the list of resources for this entire base (including the entry type).
     *  
     * @param rdf the ResourceInfo containing all templates.
     * @return the Collection of resources, never null.
     */
    List getPartsOfBase(ResourceInfo rdf);
    
    /**
     * Returns the Uri of the local template resource for this resource.  The
     * local template resource may be the same as the qualified resource if the 
     * resource is defined by the template.
     * 
     * @param entryData the entry's configuration data (the commands).
     * 
     * @param qualifiedResource a fully-qualified resource that is part of this
     *      template's document space.
     * @return the local name of the resource.
     */
    NmxField getTemplateResource(ResourceInfo entryData, NmxField qualifiedResource);

}
