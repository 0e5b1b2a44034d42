/*
 * Builds the "Channel Naming" configuration group for a retrieval device: network, station,
 * location, channel, subsampled channel and SOH codes, plus a retrieval mark. addResources is the
 * entry point, and it runs the add steps in a fixed order. Channel code resources are built once
 * as arrays indexed by channel number minus one. Channels 1-3 go straight into this owner, while
 * channels 4-6 and 7-9 go into nested owners, one for each attached Trident. Static helpers read
 * the configured codes back through the config service and fall back to the defaults declared
 * here.
 */
package ca.syberia.apollo.retrieval.store;

import ca.syberia.apollo.core.configuration.ViewGuruApollo;
import ca.syberia.apollo.retrieval.binder.RetrievalBinderService;
import ca.syberia.binder.services.BinderServiceLocator;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.ViewGuru;
import ca.syberia.cfg.AbstractResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.DateResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.validate.StringValidator;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.GlobalServiceLocator;

public abstract class ResourceOwnerRetrieval
        extends ResourceOwnerLocal<ResourceOwnerFactory>
{
    /**
     * Subsampled channel n gets resource index 100 + n. For example, subsampled channel 2 is index
     * 102, while regular channel 2 is index 2.
     */
    public static final int SUBSAMPLED_CHANNEL_OFFSET = 100;
    private static final int MAX_NETWORK_LENGTH = 2;
    private static final int MAX_STATION_LENGTH = 5;
    private static final int MAX_LOCATION_LENGTH = 2;
    private static final int MAX_CHANNEL_LENGTH = 3;
    private static final String NETWORK_REGEX = "[A-Za-z0-9]*";
    private static final String OTHER_REGEX = "[A-Z0-9]*";


    public static final NmxField DEFAULT_NETWORK_CODE = NmxString.getLiteral("XX");
    public static final NmxField DEFAULT_STATION_CODE = NmxString.getLiteral("STN01");

    /**
     * Indexed by location resource index minus one. Unindexed resources (index -1) use entry 0.
     */
    public static final NmxField[] DEFAULT_LOCATION_CODES =
    {
        TokenConstants.BLANK_TOKEN,
        TokenConstants.BLANK_TOKEN,
        TokenConstants.BLANK_TOKEN
    };
    /**
     * One SOH default for each location group: entry 0 is this device, and entries 1 and 2 are the
     * first and second external Trident.
     */
    public static final NmxField[] DEFAULT_SOH_CODES =
    {
        NmxFieldFactory.loadLiteral("D0.SOH"),
        NmxFieldFactory.loadLiteral("D1.SOH"),
        NmxFieldFactory.loadLiteral("D2.SOH")
    };

    /**
     * Indexed by channel number minus one for channels 1-9, with three channels for each group.
     */
    public static final NmxField[] DEFAULT_CHANNEL_CODES =
    {
        NmxString.getLiteral("HHZ"),
        NmxString.getLiteral("HHN"),
        NmxString.getLiteral("HHE"),
        NmxString.getLiteral("HNZ"),
        NmxString.getLiteral("HNN"),
        NmxString.getLiteral("HNE"),
        NmxString.getLiteral("HLZ"),
        NmxString.getLiteral("HLN"),
        NmxString.getLiteral("HLE"),
    };

    /**
     * Indexed in the same way as DEFAULT_CHANNEL_CODES, but for the subsampled channel numbers at
     * SUBSAMPLED_CHANNEL_OFFSET + n.
     */
    public static final NmxField[] DEFAULT_SUBSAMPLE_CHANNEL_CODES =
    {
        NmxString.getLiteral("LHZ"),
        NmxString.getLiteral("LHN"),
        NmxString.getLiteral("LHE"),
        NmxString.getLiteral("LNZ"),
        NmxString.getLiteral("LNN"),
        NmxString.getLiteral("LNE"),
        NmxString.getLiteral("LLZ"),
        NmxString.getLiteral("LLN"),
        NmxString.getLiteral("LLE"),
    };    

    private static final String LABEL_1_TO_3 = "(1-3)";
    private static final String COMMENT_1_TO_3 = " for this device";
    private static final String COMMENT_4_TO_6 =
            " for the first attached Trident305\n(lower serial number), if there is one";
    private static final String COMMENT_7_TO_9 =
            " for the second attached Trident305\n(higher serial number), if there are two";


    protected ResourceOwnerRetrieval()
    {
        // Index -1 marks this owner as the unindexed top-level group. Nested Trident owners use
        // indices 2 and 3.
        super(PredefinedTokens.RESOURCE_RETRIEVAL, PredefinedTokens.NMX_TYPE_RETRIEVAL,
                -1, new Label("Channel Naming"));
    }


    protected void addResources(ResourceOwnerFactory factory)
    {
        addNetworkCode();
        addStationCode();
        // Takes the factory because the nested external Trident owners are initialised with it.
        addChannelAndLocationNaming(factory);
        addRetrievalMark();
    }

    protected void addChannelAndLocationNaming(ResourceOwnerFactory factory)
    {
        // Both arrays stay null when there are no time series channels. The guard below then skips
        // the external Trident step, since its count test also fails.
        ConfigResource[] channelCodes = null;
        ConfigResource[] subsampleChannelCodes = null;

        if (getNumTimeSeriesChannels() > 0)
        {
            channelCodes = getTimeSeriesChannelCodeResources(0, "", DEFAULT_CHANNEL_CODES);
            subsampleChannelCodes =
                    getTimeSeriesChannelCodeResources(SUBSAMPLED_CHANNEL_OFFSET, "Subsampled ", DEFAULT_SUBSAMPLE_CHANNEL_CODES);
            
            // Only digitizers get the unindexed location code and channels 1-3 here. Other
            // instruments still receive the SOH code below and, with more than three channels, the
            // Trident groups.
            if (InstrumentId.isDigitizer(getInstrumentId()))
            {
                // Create and add location code resource.
                addConfigurableResource(createTimeSeriesLocationCode(PredefinedTokens.RESOURCE_RETRIEVAL_LOCATIONNAME, -1,
                        LABEL_1_TO_3, COMMENT_1_TO_3));

                // Add the channel codes of this device (channels 1-3).
                for (int i = 0; i < 3; i++)
                {
                    // Array slots 0-2 hold channels 1-3.
                    addConfigurableResource(channelCodes[i]);
                }
                for (int i = 0; i < 3; i++)
                {
                    addConfigurableResource(subsampleChannelCodes[i]);
                }
            }
        }
        // Create and add SOH code resource.
        String labelPrefix = getInstrumentId().getModelString();
        // Index -1 selects DEFAULT_SOH_CODES[0] and leaves the resource unindexed. The label
        // prefix is the model string with its first letter capitalised by createSohCode.
        ConfigResource sohCode = createSohCode(PredefinedTokens.RESOURCE_RETRIEVAL_SOHCODE, -1,
                labelPrefix, COMMENT_1_TO_3);
        addConfigurableResource(sohCode);

        // Set channel naming for externally connected Tridents.
        if (getNumTimeSeriesChannels() > 3)
        {
            // Trident numbers 2 and 3 become the resource indices of the nested groups, covering
            // channels 4-6 and 7-9.
            addChannelNamingForExternalTrident(factory, channelCodes, subsampleChannelCodes, 2);
            addChannelNamingForExternalTrident(factory, channelCodes, subsampleChannelCodes, 3);
        }
    }


    private void addNetworkCode()
    {
        ConfigResource networkCode =
            new ConfigResource(PredefinedTokens.RESOURCE_RETRIEVAL_NETWORKNAME,
                               PredefinedTokens.NMX_TYPE_RETRIEVAL_NETWORKNAME,
                               true);
        // Allows letters of either case and digits, up to two characters.
        networkCode.setValidator(getNetworkCodeValidator());
        networkCode.setLabel("Network code");
        networkCode.setComment("The network code for this device");
        networkCode.setDefaultValue(DEFAULT_NETWORK_CODE);
        addConfigurableResource(networkCode);
    }


    private void addStationCode()
    {
        ConfigResource stationCode =
            new ConfigResource(PredefinedTokens.RESOURCE_RETRIEVAL_STATIONNAME,
                               PredefinedTokens.NMX_TYPE_RETRIEVAL_STATIONNAME,
                               true);
        // Allows uppercase letters and digits, one to five characters.
        stationCode.setValidator(getStationCodeValidator());
        stationCode.setLabel("Station code");
        stationCode.setComment("The station code for this device");
        stationCode.setDefaultValue(DEFAULT_STATION_CODE);
        addConfigurableResource(stationCode);
    }


    /** Creates a config resource for a potentially indexed time series location code.
     *  @param name - the name of the resource
     *  @param index - the index of the resource
     *  @param label - the suffix of the label to give to the resource
     *  @param comment - the suffix of the comment to give to the resource
     *  @return ConfigResource - the newly minted config resource */
    final ConfigResource createTimeSeriesLocationCode(NmxField name, int index,
                                                      String label, String comment)
    {
        // Index -1 maps to default slot 0, and index n > 0 maps to slot n - 1. For example, index
        // 3 uses DEFAULT_LOCATION_CODES[2]. Index 0 also maps to slot -1 and would throw, so
        // callers pass either -1 or 1-3.
        ConfigResource locationCode = new ConfigResource(name, PredefinedTokens.NMX_TYPE_RETRIEVAL_LOCATIONNAME,
                            DEFAULT_LOCATION_CODES[index < 0 ? 0 : index - 1], true,
                            new Label("Time series location code " + label));

        // Only positive indices are recorded, which keeps the top-level location code unindexed.
        if (index > 0)
        {
            locationCode.setIndex(index);
        }

        locationCode.setValidator(getLocationCodeValidator());
        locationCode.setComment("The time series location code" + comment);
        return locationCode;
    }


    /** Creates a config resource for a potentially indexed SOH code.
     *  @param name - the name of the resource
     *  @param index - the index of the resource
     *  @param label - the prefix of the label to give to the resource
     *  @param comment - the suffix of the comment to give to the resource
     *  @return ConfigResource - the newly minted config resource */
    final ConfigResource createSohCode(NmxField name, int index, String label, String comment)
    {
        // The label must be non-empty, because substring(0, 1) throws on an empty string. Only the
        // first character is uppercased, so "abc" becomes "Abc" and the label reads "Abc SOH
        // code".
        label = label.substring(0, 1).toUpperCase() + label.substring(1);

        ConfigResource resource  = new ConfigResource(name, PredefinedTokens.NMX_TYPE_RETRIEVAL_SOHCODE,
                DEFAULT_SOH_CODES[index < 0 ? 0 : index - 1], true, new Label(label + " SOH code"));
        if (index > 0)
        {
            resource.setIndex(index);
        }
        resource.setValidator(getSohCodeValidator());
        resource.setComment("SOH Location.Channel Code(s)" + comment);
        return resource;
    }


    /** Returns the resource name of the indexed channel code.
     * @param channelIndex - the index of the underlying binder channel
     * @return NmxField - the resource name of the channel index */
    public static NmxField getChannelResourceName(int channelIndex)
    {
        // Regular and subsampled channels share this base name and differ only by index, for
        // example 2 against 102.
        return IndexedToken.get(PredefinedTokens.RESOURCE_RETRIEVAL_CHANNELNAME, channelIndex);
    }


    /** Returns the resource name of the indexed location code.
     * @param channelIndex - the index of the underlying binder channel
     * @return NmxField - the resource name of the location index */
    public static NmxField getLocationResourceName(int channelIndex)
    {
        // The binder reports a zero-based location group. Group 0 maps to the unindexed top-level
        // name, and group k maps to index k + 1. For example, group 1 maps to index 2, which
        // matches the first Trident's location resource.
        int locationIndex = getBinderService().getLocationIndex(channelIndex);
        return locationIndex == 0 ? PredefinedTokens.RESOURCE_RETRIEVAL_LOCATIONNAME :
            IndexedToken.get(PredefinedTokens.RESOURCE_RETRIEVAL_LOCATIONNAME, locationIndex + 1);
    }


    private static RetrievalBinderService getBinderService()
    {
        // Both casts assume that the global locator is a BinderServiceLocator and that it holds a
        // RetrievalBinderService. Otherwise a ClassCastException is thrown.
        return (RetrievalBinderService)
                ((BinderServiceLocator) GlobalServiceLocator.getServiceLocator()).getBinderService();
    }


    protected ConfigResource[] getTimeSeriesChannelCodeResources(final int offset,
                                                                 String label,
                                                                 NmxField[] defaults)
    {
        StringValidator channelCodeValidator = getChannelCodeValidator();
        String comment = null;
        // With the default first channel of 1, the length equals the channel count. Each slot i
        // holds channel i + 1, so a subclass that overrides the first channel leaves the lower
        // slots null.
        ConfigResource[] resources = new ConfigResource[getFirstTimeSeriesChannel() + getNumTimeSeriesChannels() - 1];
        int channelNumber = 0;
        int i = getFirstTimeSeriesChannel() - 1;
        while (i < resources.length)
        {
            // Slot i with offset 100 gives channel number 100 + i + 1. For example, slot 4 gives
            // 105, which is indexed as 105 but labelled as "Channel 5".
            channelNumber = offset + i + 1;
            ConfigResource resource = new ConfigResource(getChannelResourceName(channelNumber),
                            PredefinedTokens.NMX_TYPE_RETRIEVAL_CHANNELNAME, true);
            resource.setIndex(channelNumber);
            resource.setValidator(channelCodeValidator);
            // Removing the offset leaves the device-relative number that is shown in the label and
            // comment.
            channelNumber -= offset;
            resource.setLabel(label + "Channel " + channelNumber + " code");
            // Slots 0-2 describe this device, and slots 3-5 and 6-8 describe the first and second
            // Trident. Channel numbers are rebased so that each Trident counts from 1: slot 4 is
            // channel 5, which is shown as 2 of the first Trident.
            if (i < 3)
            {
                comment = channelNumber + " for this device";
            }
            else if (i < 6)
            {
                comment = channelNumber - 3 +
                        " for the first attached Trident305\n(lower serial number), if there is one";
            }
            else
            {
                comment = channelNumber - 6 +
                        " for the second attached Trident305\n(higher serial number), if there are two";
            }
            resource.setComment("The " + label + "channel code" + comment);
            // The defaults array must be at least as long as the resources array, or this throws.
            resource.setDefaultValue(defaults[i]);
            resources[i] = resource;
            i++;
        }
        return resources;
    }


    /** Returns the first time series channel number.
     * @return int - the first time series channel number */
    protected int getFirstTimeSeriesChannel()
    {
        // Subclasses may override this, and the array sizing and loop start in
        // getTimeSeriesChannelCodeResources follow it.
        return 1;
    }


    /** Returns the number of time series channels to add resources for.
     * @return int - the number of time series channels */
    protected abstract int getNumTimeSeriesChannels();


    private StringValidator getNetworkCodeValidator()
    {
        StringValidator validator =
            new StringValidator(AbstractResource.getValidatorUri(PredefinedTokens.RESOURCE_RETRIEVAL_NETWORKNAME),
                                NETWORK_REGEX);
        validator.setMaxLength(MAX_NETWORK_LENGTH);
        return validator;
    }

    private StringValidator getStationCodeValidator()
    {
        StringValidator validator =
            new StringValidator(AbstractResource.getValidatorUri(PredefinedTokens.RESOURCE_RETRIEVAL_STATIONNAME),
                                OTHER_REGEX);
        validator.setMaxLength(MAX_STATION_LENGTH);
        validator.setMinLength(1);
        return validator;
    }

    private StringValidator getLocationCodeValidator()
    {
        StringValidator validator =
            new StringValidator(AbstractResource.getValidatorUri(PredefinedTokens.RESOURCE_RETRIEVAL_LOCATIONNAME),
                                OTHER_REGEX);
        validator.setMaxLength(MAX_LOCATION_LENGTH);
        return validator;
    }

    private StringValidator getSohCodeValidator()
    {
        return new StringValidator(AbstractResource.getValidatorUri(PredefinedTokens.RESOURCE_RETRIEVAL_SOHCODE),
                    "(([*\\w ]{1,2}?\\.[*\\w ]{1,3}?)|([*\\w ]{1,3}?))");
    }

    protected StringValidator getChannelCodeValidator()
    {
        StringValidator validator =
            new StringValidator(AbstractResource.getValidatorUri(PredefinedTokens.RESOURCE_RETRIEVAL_CHANNELNAME),
                                OTHER_REGEX);
        // Channel codes are one to three uppercase letters or digits. For example, "HHZ" fits the
        // maximum length.
        validator.setMaxLength(MAX_CHANNEL_LENGTH);
        validator.setMinLength(1);
        return validator;
    }


    /** Adds resources for naming external Tridents.
     * @param factory - the resource owner factory
     * @param channelCodeResources - the channel code resources
     * @param subsampleChannelCodeResources - the sub-sampled channel code resources
     * @param tridentNumber - 2,3 for external Tridents 1,2 respectively */
    private void addChannelNamingForExternalTrident(ResourceOwnerFactory factory,
            ConfigResource[] channelCodeResources, ConfigResource[] subsampleChannelCodeResources, final int tridentNumber)
    {

        String label;
        String comment;
        // Trident 2 covers channels 4-6, and Trident 3 covers channels 7-9. Both arrays must
        // therefore reach index firstChannelIndex + 1.
        int firstChannelIndex = tridentNumber == 2 ? 4 : 7;
        final int resourceIndex = tridentNumber;

        final NmxField first;
        if (tridentNumber == 2)
        {
            // With resourceIndex 2 this yields "First Trident 305". In the other branch,
            // resourceIndex 3 yields "Second".
            first = NmxFieldFactory.loadLiteral((resourceIndex - 1 == 1 ? "First" : "Second") + " Trident 305");
            // For Trident 2 this gives "(4-6)", and for Trident 3 it gives "(7-9)".
            label = "(" + firstChannelIndex + "-" + (firstChannelIndex + 2) + ")";
            comment = COMMENT_4_TO_6;
        }
        else
        {
            first = NmxFieldFactory.loadLiteral((resourceIndex - 1 == 1 ? "First" : "Second") + " Trident 305");
            label = "(" + firstChannelIndex + "-" + (firstChannelIndex + 2) + ")";
            comment = COMMENT_7_TO_9;
        }


        // A nested anonymous owner that is indexed by the Trident number, with its type combining
        // retrieval and channel. Its addResources captures label, comment, first and the shared
        // arrays.
        ResourceOwnerLocal<ResourceOwnerFactory> owner =
            new ResourceOwnerLocal<ResourceOwnerFactory>(IndexedToken.get(PredefinedTokens.RESOURCE_RETRIEVAL,
                                                                          resourceIndex),
                                                         MultiField.get(PredefinedTokens.NMX_TYPE_RETRIEVAL,
                                                                        PredefinedTokens.RESOURCE_CHANNEL),
                                                         resourceIndex,
                                                         new Label(first))
        {
            protected void addResources(ResourceOwnerFactory f)
            {
                // Create and add location code resource.
                addConfigurableResource(createTimeSeriesLocationCode(IndexedToken.get(PredefinedTokens.RESOURCE_RETRIEVAL_LOCATIONNAME,
                                                                                   resourceIndex),
                                                                  resourceIndex, label, comment));

                // Add channel code resources.
                int startIndex = firstChannelIndex;
                for (int i = startIndex; i < startIndex + 3; i++)
                {
                    // Channel number i is stored at slot i - 1. For example, channels 4-6 read
                    // slots 3-5, so the same resource objects built by the outer owner are reused
                    // here rather than rebuilt.
                    addConfigurableResource(channelCodeResources[i - 1]);
                }

                // Add sub-sampled channel code resources.
                for (int i = startIndex; i < startIndex + 3; i++)
                {
                    addConfigurableResource(subsampleChannelCodeResources[i - 1]);
                }

                // Create and add SOH code resource.
                addConfigurableResource(createSohCode(IndexedToken.get(PredefinedTokens.RESOURCE_RETRIEVAL_SOHCODE,
                        resourceIndex), resourceIndex, first.toString(), comment));
            }
        };
        owner.setComment("Channel codes " + comment);
        // The owner is initialised with the factory before being registered as a resource group of
        // this owner.
        owner.init(true, factory);
        addResourceGroup(owner);
    }


    private void addRetrievalMark()
    {
        DateResource retrievalMark = new DateResource(MyInstrumentId.get(),
                                                      PredefinedTokens.RESOURCE_RETRIEVAL_RETRIEVALMARK,
                                                      PredefinedTokens.NMX_TYPE_RETRIEVAL_RETRIEVALMARK);
        retrievalMark.setLabel("Retrieval mark");
        retrievalMark.setComment("The time at which an ApolloProject field archive will start the next download");
        addConfigurableResource(retrievalMark);
        // The cast requires the config service's view guru to be a ViewGuruApollo. The mark's view
        // URI is then mapped into the general view composite with the value 99.
        ViewGuru viewGuru = getConfigService().getViewGuru();
        NmxField generalView = ((ViewGuruApollo)viewGuru).getGeneralViewComposite();
        viewGuru.addUriMapping(retrievalMark.getViewUri(), generalView, 99);
    }


    private static String getCode(NmxField field, NmxField defaultValue)
    {
        // When no value has been configured under this name, the getter returns null and the
        // default's string is used instead.
        NmxField value = ConfigServiceFinder.get().getValueByName(field);
        if (value == null)
        {
            return defaultValue.getString();
        }
        else
        {
            return value.getString();
        }
    }

    /** Static helper method for relevant resource name.
     * @return String */
    public static String getDefaultStationCode()
    {
        return getCode(PredefinedTokens.RESOURCE_RETRIEVAL_STATIONNAME, DEFAULT_STATION_CODE);
    }

    /** Static helper method for relevant resource name.
     * @return String */
    public static String getDefaultNetworkCode()
    {
        return getCode(PredefinedTokens.RESOURCE_RETRIEVAL_NETWORKNAME, DEFAULT_NETWORK_CODE);
    }

    /** Static helper method for relevant resource name.
     * @return String */
    public static String getDefaultLocationCodes()
    {
        // Reads only the unindexed top-level location code, so Trident location codes are not
        // covered.
        return getCode(PredefinedTokens.RESOURCE_RETRIEVAL_LOCATIONNAME, DEFAULT_LOCATION_CODES[0]);
    }

    /** Static helper method for relevant resource name.
     * @return String */
    public static String getDefaultChannel1Code()
    {
        return getDefaultChannelCode(1);
    }

    /** Static helper method for relevant resource name.
     * @return String */
    public static String getDefaultChannel2Code()
    {
        return getDefaultChannelCode(2);
    }

    /** Static helper method for relevant resource name.
     * @return String */
    public static String getDefaultChannel3Code()
    {
        return getDefaultChannelCode(3);
    }

    /** Static helper method for relevant resource name.
     * @param number - the index of the channel.
     * @return String */
    public static String getDefaultChannelCode(int number)
    {
        NmxField defaultValue;
        if (number > SUBSAMPLED_CHANNEL_OFFSET)
        {
            // Numbers 101-109 map to subsampled slots 0-8. For example, 102 gives slot 1, which is
            // "LHN" when nothing is configured.
            defaultValue = DEFAULT_SUBSAMPLE_CHANNEL_CODES[number - 1 - SUBSAMPLED_CHANNEL_OFFSET];
        }
        else
        {
            // Numbers 1-9 map to slots 0-8, so 3 gives "HHE" by default. Numbers outside 1-9 and
            // 101-109 throw ArrayIndexOutOfBoundsException.
            defaultValue = DEFAULT_CHANNEL_CODES[number - 1];
        }
        return getCode(getChannelResourceName(number), defaultValue);
    }

}
