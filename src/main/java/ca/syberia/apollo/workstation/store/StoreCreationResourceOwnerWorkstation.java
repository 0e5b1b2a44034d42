/*
 * Declares the configurable settings for creating a workstation store. A store directory and a
 * store file id are each registered as a ConfigResource with a label, comment and default, after
 * whatever the base class registers. The class also supplies the store size default, a 256 MB
 * minimum and a range validator for the total size. The configured directory is read back later
 * through the global config service, using the same token it was registered under.
 */
package ca.syberia.apollo.workstation.store;

import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.store.AbstractStoreCreationResourceOwner;
import ca.syberia.apollo.core.store.StoreResourceOwner;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.rdf.schema.Label;

public class StoreCreationResourceOwnerWorkstation
    extends AbstractStoreCreationResourceOwner
{
    protected static final NmxField DEFAULT_DIRECTORY = NmxFieldFactory.loadResource("store");
    private static final NmxField STORE_DIRECTORY_LABEL = NmxFieldFactory.loadResource("Directory");
    private static final NmxField STORE_DIRECTORY_COMMENT = NmxFieldFactory
            .loadResource("The directory to put the Store in.");

    private static final NmxField DEFAULT_FILE_ID = TokenConstants.BLANK_TOKEN;
    private static final NmxField STORE_FILE_ID_LABEL = NmxFieldFactory.loadResource("File ID");
    private static final NmxField STORE_FILE_ID_COMMENT = NmxFieldFactory
            .loadResource("The file Id for the store.");

    protected static final NmxField DEFAULT_SIZE_MB = NmxNumber.get(1024L);
    /**
     * Lower bound for both the size validator and getMinimumValidStoreSizeAsMB. The maximum that
     * follows works out to 1048576 × 1024 = 1,073,741,824, computed in long arithmetic because the
     * 1024L operand widens the product.
     */
    private static final NmxNumber MINIMUM_STORE_SIZE = NmxNumber.get(256L);
    /* maximum store size in MB */
    private static final NmxNumber MAXIMUM_STORE_SIZE = NmxNumber.get(1048576 * 1024L);

    public static StoreCreationResourceOwnerWorkstation create(ResourceOwnerFactoryApollo factory)
    {
        // Callers use this factory rather than the constructor, because the constructor is
        // protected and never calls init.
        StoreCreationResourceOwnerWorkstation resourceOwner = new StoreCreationResourceOwnerWorkstation();
        resourceOwner.init(true, factory);

        return resourceOwner;
    }

    protected StoreCreationResourceOwnerWorkstation()
    {
    }

    protected void addResources(ResourceOwnerFactoryApollo factory)
    {
        super.addResources(factory);

        addStoreDirectory();
        addStoreFileId();
    }

    /**
     * Return the location that the Store resides in.
     *
     * @return the configured store directory
     */
    public static NmxField getStoreLocation()
    {
        // Reads the current value from the global config service rather than from an instance, so
        // no resource owner is needed. It uses the same token that addStoreDirectory registers.
        return ConfigServiceFinder.get().getValueByName(PredefinedTokens.RESOURCE_STORE_DIRECTORY);
    }

    private void addStoreDirectory()
    {
        ConfigResource resource = new ConfigResource(PredefinedTokens.RESOURCE_STORE_DIRECTORY,
                StoreResourceOwner.TYPE_FILEDIRECTORY, true, new Label(STORE_DIRECTORY_LABEL));
        resource.setComment(STORE_DIRECTORY_COMMENT);
        // Taken from the overridable getDefaultDirectory, so a subclass can change the default
        // without touching how the resource is built.
        resource.setDefaultValue(getDefaultDirectory());

        addConfigurableResource(resource);
    }

    protected NmxField getDefaultDirectory()
    {
        return DEFAULT_DIRECTORY;
    }

    private void addStoreFileId()
    {
        ConfigResource resource = new ConfigResource(PredefinedTokens.RESOURCE_STORE_FILEID,
                StoreResourceOwner.TYPE_STORE_ID, true, new Label(STORE_FILE_ID_LABEL));
        resource.setComment(STORE_FILE_ID_COMMENT);
        // The default file id is the blank token.
        resource.setDefaultValue(DEFAULT_FILE_ID);
        addConfigurableResource(resource);
    }

    protected NmxField getDefaultStoreSize()
    {
        return DEFAULT_SIZE_MB;
    }

    protected long getMinimumValidStoreSizeAsMB()
    {
        return MINIMUM_STORE_SIZE.longValue();
    }

    @Override
    protected RangeValidator getStoreSizeValidator()
    {
        // The validator is keyed by the total-size token joined with the validator suffix. It
        // checks against the 256 minimum and the long maximum.
        return new RangeValidator(MultiField.get(new NmxField[] {PredefinedTokens.RESOURCE_STORE_TOTALSIZE,
                PredefinedTokens.SUFFIX_VALIDATOR}), MINIMUM_STORE_SIZE, MAXIMUM_STORE_SIZE);
    }
}
