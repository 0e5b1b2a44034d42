package ca.syberia.cfg;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.MetaBundle;

import java.util.Collection;

/**
 * Resource that owns a collection of child resources.
 * <p>
 * spec:
 * <UL>
 * <LI>A child resource must have all of its data encoded within the parent
 * resource.
 * 
 */
public interface ResourceOwner extends Resource {

    /**
     * Gets the data for this composite field tree (that encapsulates all the
     * data required to install in a device).
     * <p>
     * Data values are determined (and populated) by each of the missing metadata
     * fields and then recursively retrieved from all of its children containers
     * (each child container is responsible for determining its own data values).
     * 
     * @return the data
     */
    public MetaBundle getData();

    public MetaBundle getDataForAll();

    /**
     * Gets the metadata for this composite field tree.
     * <p>
     * Only non-data metadata is returned, i.e., anything stored as part of a
     * *Field object.
     * <p>
     * Note that metadata is determined each time this method is called. This is
     * done because each container is responsible for its metadata and each may
     * be dynamic. I.e. someone may invoke setLabel() on a container at any
     * random time.
     * 
     * @return the metadata
     */
    public MetaBundle getMetadata();

    /**
     * Start application process.
     * <p>
     * When a group of related resources that span multiple ResourceOwners
     * (probably in direct) are to be included in a transaction, this method
     * conventionally indicates the start of that process.
     * <p>
     * In many cases, this method could be ignored. It only need be used (and is
     * normally so isolated in the same class) when something needs to be done
     * at the start of the transaction, i.e., the group of resources needs to
     * know the portions of the group that have changed.
     */
    public void initApplyTransaction();

    /**
     * Receives the whole proposal so that an owner can check values spanning several children.
     * Simple resources such as ConfigResource implement this as a no-op.
     */
    public void addCrossProposals(ResourceInfo proposedMeta)
            throws ValidationException;

    public Collection getResourceUris();

    /**
     * Information needed to create a new instance of adminisrative object.
     * 
     * <p>
     * If the ResourceOwner is based on a template, that template provides all of
     * the information needed to create a new object for this ResourceOwner. This
     * method determines whether this ResourceOwner has such a template.
     * 
     * @return true if it has a template
     */
    public boolean hasTemplate();

    /**
     * Adds the given entry as a potential instance of the admistrative object
     * represented by this ResourceOwner.
     * <p>
     * Only applies to ResourceOwners that implement the notion of a template.
     * Those ResourceOwners that do, must implement this method.
     * 
     * @param newTargetUri
     *            uri of the new instance
     * @return the newly added TemplatedEntry
     * 
     * @throws UnsupportedOperationException
     *             if not
     */
    public TemplatedEntry addTemplatedEntry(NmxField newTargetUri)
            throws UnsupportedOperationException;

    /**
     * Removes the instance from this ResourceOwner.
     * 
     * @param entryToDeleteUri
     *            to remove
     * @throws UnsupportedOperationException
     *             if this ResourceOwner does not imlement templates
     * @return a ConfigResponse object representing the status of the response
     */
    public ConfigResponse deleteTemplatedEntry(NmxField entryToDeleteUri)
            throws UnsupportedOperationException;
}
