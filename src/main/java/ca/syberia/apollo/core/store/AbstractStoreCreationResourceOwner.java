/*
 * Registers the settings that govern how a new Store is created: total size, read-only flag,
 * maximum volume size and segment size. Each becomes a configurable resource with a validator, a
 * unit and a default. addResources builds the shared observer first, then calls each add method in
 * turn. Each add method registers its resource and attaches a synchronous accept observer with the
 * instrument's configuration service, so that an accepted change yields an informational proposal
 * message. Subclasses supply the store-size validator, minimum and default, and viewing the
 * settings additionally needs the configure-settings permission.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ConfigurationRdfModel;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.notification.AbstractSynchronousResourceValueObserver;
import ca.syberia.cfg.validate.AbstractRdfDefinedValidator;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.io.SegmentAllocator;
import ca.syberia.rdf.schema.Label;
import ca.syberia.web.security.Permission;

public abstract class AbstractStoreCreationResourceOwner extends ResourceOwnerLocal<ResourceOwnerFactoryApollo> implements StoreCreationResourceOwner
{
	public static final NmxField TYPE_STORECREATION = PredefinedTokens.NMX_TYPE_STORE_CREATION;

    private static final NmxField STORE_READ_ONLY_LABEL  = PredefinedTokens.LABEL_STORE_STATUS_READ_ONLY;

    private static final NmxField STORE_SIZE_LABEL = NmxString.getLiteral("Size");
    public static final NmxField STORE_SIZE_URI  = PredefinedTokens.RESOURCE_STORE_TOTALSIZE;

    private static final NmxField STORE_SEGMENT_SIZE_LABEL =                                                                       
        NmxString.getLiteral("Segment Size");
    public static final NmxField STORE_SEGMENT_SIZE_URI  = PredefinedTokens.RESOURCE_STORE_SEGMENTSIZE;

    private static final NmxField STORE_VOLUME_SIZE_LABEL = 
        NmxString.getLiteral("Maximum Volume Size");
    public static final NmxField STORE_VOLUME_SIZE_URI  = PredefinedTokens.RESOURCE_STORE_MAXVOLUMESIZE;

    public static final NmxField STORE_RESOURCE_URI = PredefinedTokens.RESOURCE_STORE;

    protected static final String LABEL = "Store Creation";

    private static final NmxField DEFAULT_VOLUME_SIZE = NmxNumber.get(1024L);
    private static final NmxField DEFAULT_SEGMENT_SIZE = PredefinedTokens.NMX_SYSTEM_SELECTED;

    private StoreConfigResourceValueObserver m_observer;

    /**
     * Create the resource owner.
     */
    protected AbstractStoreCreationResourceOwner()
    {
        super(STORE_RESOURCE_URI, TYPE_STORECREATION, -1, new Label(LABEL));
    }

    public void addViewRdf(ConfigurationRdfModel rdf, ViewGuru guru, NmxField defaultParentGroup)
    {
        super.addViewRdf(rdf, guru, defaultParentGroup);
        
        // The base view RDF is added first, and then the view is restricted to users holding the
        // configure-settings permission.
        rdf.addPermission(this.getViewUri(), Permission.CONFIGURE_NMX_SETTINGS.getUri());
    }

    protected void addResources(ResourceOwnerFactoryApollo factory)
    {
        // Add an observer that proposes store options and changes, in the RDF view.

        m_observer = new StoreConfigResourceValueObserver();

        addStoreSize();
        addStoreReadOnly();
        addMaximumVolumeSize();
        addSegmentSize();
    }


    private NmxField addStoreSize()
    {
        // Subclasses decide which sizes are valid; the default from getDefaultStoreSize goes into
        // the same resource.
        AbstractRdfDefinedValidator validator = getStoreSizeValidator();

        ConfigResource storeSize = new ConfigResource(STORE_SIZE_URI, StoreResourceOwner.TYPE_STORE_SIZE, STORE_SIZE_LABEL,
                NmxString.getLiteral("The maximum size to be used for the Store "), NmxSchema.UNIT_MEGABYTES,
                validator, getDefaultStoreSize(), true);

        addConfigurableResource(storeSize);

        // The shared observer is attached by URI, so an accepted size change produces the "take
        // effect when a new Store is created" proposal.
        ConfigServiceFinder.get(getInstrumentId()).addSynchronousAcceptObserver(
                storeSize.getUri(), m_observer);

        return storeSize.getUri();
    }

    protected abstract AbstractRdfDefinedValidator getStoreSizeValidator();
    
    protected abstract long getMinimumValidStoreSizeAsMB();

    protected abstract NmxField getDefaultStoreSize();

    private void addStoreReadOnly()
    {
        BooleanResource ro = new BooleanResource(PredefinedTokens.RESOURCE_STORE_READONLY, StoreResourceOwner.TYPE_STORE_READONLY);

        ro.setDefaultValue(NmxBoolean.FALSE);
        ro.setLabel(STORE_READ_ONLY_LABEL);
        ro.setComment("If the Store is to be read-only");

        addConfigurableResource(ro);

        // The read-only flag gets its own observer with a different message, because this setting
        // applies to the existing Store after a restart rather than to a new one.
        ConfigServiceFinder.get(getInstrumentId()).addSynchronousAcceptObserver(
                ro.getUri(), 
                new AbstractSynchronousResourceValueObserver()
                {
                    public void resourceValueChanged(NmxField resource, NmxField oldValue, 
                            NmxField newValue)
                    {
                    	// A message is added only for a real change: false to true adds one, while
                    	// re-accepting false over false, or a null new value, adds nothing.
                    	if (newValue != null && !newValue.equals(oldValue))
                    	{
                            ConfigResponse readOnlyResponse = new ConfigResponse(ConfigResponse.MessageType.INFO, 
                                    ConfigResponse.ActivityType.PROPOSE, AbstractStoreCreationResourceOwner.this.getUri(), 
                                    LABEL, "Read only changes take effect after a commit followed by a system restart.");
                            addResponse(readOnlyResponse);
                    	}
                    }
                });
    }

    /**
     * The configured read-only setting; a value that is missing, or not true, means writable.
     */
    public boolean isStoreReadOnly()
    {
        // The setting is read by name from the instrument's configuration service, independent of
        // the resource object built in addStoreReadOnly.
        NmxField value = ConfigServiceFinder.get(getInstrumentId()).getValueByName(PredefinedTokens.RESOURCE_STORE_READONLY);
        if (value == null)
            return false;
        // A stored boolean is used directly.
        if (value.isBoolean())
            return ((NmxBoolean) value).booleanValue();
        // Any other value is parsed as text after trimming, so " TRUE " gives true while "yes" or
        // "1" gives false.
        return Boolean.valueOf(value.getString().trim()).booleanValue();
    }

    private void addMaximumVolumeSize()
    {
        ConfigResource maxVolumeSize = new ConfigResource(STORE_VOLUME_SIZE_URI,
                StoreResourceOwner.TYPE_STORE_VOLUMESIZE, STORE_VOLUME_SIZE_LABEL,
                NmxString.getLiteral("The maximum size, in MB, of each volume in the Store"), NmxSchema.UNIT_MEGABYTES,
                getVolumeSizeValidator(), DEFAULT_VOLUME_SIZE, true);

        ConfigServiceFinder.get(getInstrumentId()).addSynchronousAcceptObserver(
                maxVolumeSize.getUri(), m_observer);

        addConfigurableResource(maxVolumeSize);
    }

    private ValidValuesList getVolumeSizeValidator()
    {
        // The validator is keyed by the resource URI plus the validator suffix, and it accepts
        // only 16, 128 or 1024 MB; the default of 1024 is one of these.
        ValidValuesList volumes = new ValidValuesList(
                MultiField.get(new NmxField[] {PredefinedTokens.RESOURCE_STORE_MAXVOLUMESIZE, 
                        PredefinedTokens.SUFFIX_VALIDATOR }));

        volumes.addValue(NmxNumber.get(16L));
        volumes.addValue(NmxNumber.get(128L));
        volumes.addValue(NmxNumber.get(1024L));

        return volumes;
    }

    private NmxField addSegmentSize()
    {
        ConfigResource segmentSize = new ConfigResource(STORE_SEGMENT_SIZE_URI,
                StoreResourceOwner.TYPE_STORE_SEGMENTSIZE, STORE_SEGMENT_SIZE_LABEL, 
                NmxString.getLiteral("The size, in KB, of each segment in the Store"),
                NmxSchema.UNIT_KILOBYTES, getSegmentSizeValidator(), DEFAULT_SEGMENT_SIZE, true);

        addConfigurableResource(segmentSize);

        ConfigServiceFinder.get(getInstrumentId()).addSynchronousAcceptObserver(
                segmentSize.getUri(), m_observer);

        return segmentSize.getUri();
    }

    private ValidValuesList getSegmentSizeValidator()
    {
        ValidValuesList segments = new ValidValuesList(
                MultiField.get(new NmxField[] {PredefinedTokens.RESOURCE_STORE_SEGMENTSIZE, 
                        PredefinedTokens.SUFFIX_VALIDATOR }));

        // The system-selected token is both an allowed value and the default, leaving the choice
        // of size to the system.
        segments.addValue(PredefinedTokens.NMX_SYSTEM_SELECTED);

        int[] validSegmentSizes = SegmentAllocator.getValidSegmentSizes();
        for (int validSegmentSize : validSegmentSizes)
        {
            // Each allocator size is divided by 1024 to match the kilobyte unit, so 65536 becomes
            // 64; the long division truncates any remainder.
            segments.addValue(NmxNumber.get(validSegmentSize / 1024L));
        }

        return segments;
    }

    /**
     * This observer proposes store options and changes, in the RDF view.
     */
    final class StoreConfigResourceValueObserver extends AbstractSynchronousResourceValueObserver
    {
        @Override
        public void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue)
        {
            // The response is attributed to this owner's URI and the "Store Creation" label, so
            // all three watched settings report under one name.
            ConfigResponse message = new ConfigResponse(ConfigResponse.MessageType.INFO, 
                ConfigResponse.ActivityType.PROPOSE, AbstractStoreCreationResourceOwner.this.getUri(), 
                LABEL, "Store changes take effect\nwhen a new Store is created");

            addResponse(message);
        }
    }
}
