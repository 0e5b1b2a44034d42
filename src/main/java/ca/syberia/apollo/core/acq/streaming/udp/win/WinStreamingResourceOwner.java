package ca.syberia.apollo.core.acq.streaming.udp.win;

import ca.syberia.apollo.core.acq.streaming.throttle.ThrottleResourceOwner;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.IpAddressResource;
import ca.syberia.cfg.generate.java.PortNumberResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class WinStreamingResourceOwner
        extends ResourceOwnerLocal<ResourceOwnerFactory> {

    /**
     * In hours; must stay inside the -12 to 13 range that addUtcOffset sets.
     */
    public static final int DEFAULT_UTC_OFFSET = 9;

    /**
     * In bytes; must stay inside the 500 to 4000 range that addMaxPacketSize sets.
     */
    public static final int DEFAULT_MAX_PACKET_SIZE = 1500;

    // default ip address comprised of byte array
    public static final byte[] DEFAULT_IP_ADDRESS_BYTES = { 127, 0, 0, 1 };

    public static final int DEFAULT_PORT_NUMBER = 32888;

    /**
     * Package-private so the helper can loop over the slots; NP_CH_LABELS must hold exactly this
     * many entries, because addWinChannelMapAndEnables indexes it by slot.
     */
    static final int NP_CHANNEL_COUNT = 6;

    /**
     * Slot i in the array carries index i + 1 in its resource name; the helper reads these same
     * names to decide whether a slot is enabled.
     */
    public static final NmxField[] NP_CH_ENABLE_URIS = createNpChannelEnableUris();

    public static final NmxField[] NP_CH_URIS = createNpChannelUris();

    /**
     * Entries line up with slots 0–5: Taurus channels 1–3, then Trident channels 1–3.
     */
    private static final NmxField[] NP_CH_LABELS = { IndexedToken.get("Taurus channel", 1),
            IndexedToken.get("Taurus channel", 2), IndexedToken.get("Taurus channel", 3),
            IndexedToken.get("Trident channel", 1), IndexedToken.get("Trident channel", 2),
            IndexedToken.get("Trident channel", 3) };

    private static NmxField[] createNpChannelEnableUris() {

        NmxField[] out = new NmxField[NP_CHANNEL_COUNT];

        for (int i = 0; i < NP_CHANNEL_COUNT; i++) {
            // Adding 1 gives names indexed 1 to 6 for slots 0 to 5; createNpChannelUris follows
            // the same scheme.
            out[i] = NmxFieldFactory.makeIndexed(PredefinedTokens.RESOURCE_WINSTREAMING_ENABLE_CHANNEL,
                    i + 1);
        }

        return out;
    }

    private static NmxField[] createNpChannelUris() {

        NmxField[] out = new NmxField[NP_CHANNEL_COUNT];

        for (int i = 0; i < NP_CHANNEL_COUNT; i++) {
            out[i] = NmxFieldFactory.makeIndexed(PredefinedTokens.RESOURCE_WINSTREAMING_CHANNELID,
                    i + 1);
        }

        return out;
    }

    public static WinStreamingResourceOwner create(
            ResourceOwnerFactory factory) {

        WinStreamingResourceOwner owner = new WinStreamingResourceOwner();
        owner.init(true, factory);

        return owner;
    }

    protected WinStreamingResourceOwner() {
        // The root name passed here is the one the helper's getEntry fetches, and the one its
        // observers attach to.
        super(
                PredefinedTokens.RESOURCE_WINSTREAMINGLIBRARY,
                PredefinedTokens.NMX_TYPE_WINSTREAMING,
                -1,
                new Label(
                        NmxString.getLiteral("WIN Streaming")));
    }

    /**
     * The scalar settings are added first, then the throttle group, and the channel pairs last.
     */
    protected void addResources(ResourceOwnerFactory factory) {
        addIsEnabled();
        addUtcOffset();
        addIpAddress();
        addPort();
        addMaxPacketSize();

        // The throttle group registers the enable and max-bit-rate names that the helper reads in
        // isThrottleEnabled and getThrottleBitRate.
        addThrottle(factory);
        addWinChannelMapAndEnables();
    }

    private void addIsEnabled() {
        // Defaults to false, so nothing is streamed until a user turns it on.
        BooleanResource isEnabled = new BooleanResource(
                PredefinedTokens.RESOURCE_WINSTREAMING_ENABLE,
                PredefinedTokens.NMX_TYPE_WINSTREAMING_ENABLE,
                NmxBoolean.FALSE);

        isEnabled.setLabel(
                NmxString.getLiteral("Stream WIN packets"));
        isEnabled
                .setComment(
                        NmxString
                                .getLiteral(
                                        "Stream the data as WIN Packets to the given ip address and port number. Disabled if running mode is Buffered."));
        addConfigurableResource(isEnabled);
    }

    private void addIpAddress() {
        IpAddressResource ipAddress = new IpAddressResource(
                PredefinedTokens.RESOURCE_WINSTREAMING_IPADDRESS,
                ConfigSchema.TYPE_IPADDRESS);
        ipAddress.setLabel(
                NmxString.getLiteral("IP address"));
        ipAddress
                .setComment(
                        NmxString
                                .getLiteral(
                                        "The IP address to send the packets to."));
        // Defaults to the loopback address 127.0.0.1.
        ipAddress.setDefaultValue(IpAddressField.get(DEFAULT_IP_ADDRESS_BYTES));
        addConfigurableResource(ipAddress);
    }

    private void addPort() {
        PortNumberResource portNumber = new PortNumberResource(
                PredefinedTokens.RESOURCE_WINSTREAMING_PORTNUMBER,
                PredefinedTokens.NMX_TYPE_NETWORK_PORT);
        portNumber.setLabel(
                NmxString.getLiteral("Port number"));
        portNumber
                .setComment(
                        NmxString
                                .getLiteral(
                                        "The port number to send the packets to."));
        portNumber.setDefaultValue(NmxNumber
                .get((long) DEFAULT_PORT_NUMBER));
        addConfigurableResource(portNumber);
    }

    private void addThrottle(ResourceOwnerFactory factory) {
        ThrottleResourceOwner throttle = new ThrottleResourceOwner(
                PredefinedTokens.RESOURCE_WINSTREAMING_THROTTLE,
                PredefinedTokens.RESOURCE_WINSTREAMING_THROTTLE_ENABLE,
                PredefinedTokens.RESOURCE_WINSTREAMING_THROTTLE_MAXBITRATE);
        throttle.init(
                factory);
        addResourceGroup(throttle);
    }

    private void addMaxPacketSize() {
        // Limits the packet size to 500–4000 bytes; the default of 1500 lies inside that range.
        final RangeValidator maxPacketSizeValidator = new RangeValidator(
                NmxFieldFactory.addSuffixToUri(
                        PredefinedTokens.NMX_TYPE_WINSTREAMING_MAX_PACKET_SIZE,
                        PredefinedTokens.SUFFIX_VALIDATOR),
                500,
                4000);

        ConfigResource maxPacketSize = new ConfigResource(
                PredefinedTokens.RESOURCE_WINSTREAMING_MAX_PACKET_SIZE_URI,
                PredefinedTokens.NMX_TYPE_WINSTREAMING_MAX_PACKET_SIZE,
                true,
                new Label(
                        NmxString.getLiteral(
                                "Max. packet bytes")));
        maxPacketSize.setComment(
                NmxString.getLiteral(
                        "WIN Streaming will break into individual channels any packets whose size exceeds this value."
                                + "The size includes the transport header, but excludes any lower-level headers such as UDP,"
                                + "IP or ethernet."));
        maxPacketSize.setValidator(
                maxPacketSizeValidator);
        maxPacketSize.setUnits(
                PredefinedTokens.NMX_UNIT_BYTES);

        maxPacketSize.setDefaultValue(
                NmxNumber.get(
                        (long) DEFAULT_MAX_PACKET_SIZE));

        addConfigurableResource(maxPacketSize);
    }

    private void addUtcOffset() {
        // Limits the offset to -12 through 13 hours, the same span as real UTC offsets at those
        // ends; the default of 9 lies inside it.
        final RangeValidator utcOffsetValidator = new RangeValidator(
                NmxFieldFactory.addSuffixToUri(
                        PredefinedTokens.NMX_TYPE_WINSTREAMING_UTC_OFFSET,
                        PredefinedTokens.SUFFIX_VALIDATOR),
                -12,
                13);

        ConfigResource utcOffset = new ConfigResource(
                PredefinedTokens.RESOURCE_WINSTREAMING_UTC_OFFSET_URI,
                PredefinedTokens.NMX_TYPE_WINSTREAMING_UTC_OFFSET,
                true,
                new Label("UTC offset"));
        utcOffset
                .setComment(
                        NmxString.getLiteral(
                                "The UTC (time) offset used to set the timestamps on the packets."));

        utcOffset.setValidator(
                utcOffsetValidator);
        utcOffset.setUnits(
                PredefinedTokens.NMX_UNIT_HOURS);

        utcOffset.setDefaultValue(
                NmxNumber.get(
                        (long) DEFAULT_UTC_OFFSET));

        addConfigurableResource(utcOffset);
    }

    private void addWinChannelMapAndEnables() {

        BooleanResource[] npChannelMapEnables = new BooleanResource[NP_CHANNEL_COUNT];
        ConfigResource[] npChannelMapArray = new ConfigResource[NP_CHANNEL_COUNT];

        // One validator is shared by all six channel-ID resources and bounds each ID to 0–65536.
        final RangeValidator channelIdValidator = new RangeValidator(
                NmxFieldFactory.addSuffixToUri(
                        PredefinedTokens.RESOURCE_WINSTREAMING_CHANNELID,
                        PredefinedTokens.SUFFIX_VALIDATOR),
                0,
                65536);

        for (int i = 0; i < NP_CHANNEL_COUNT; i++) {
            // The label number (i % 3) + 1 restarts for each instrument group, so slots 0–5 are
            // labelled 1, 2, 3, 1, 2, 3; for example i = 4 gives 4 % 3 = 1, labelled 2.
            npChannelMapEnables[i] = new BooleanResource(
                    NP_CH_ENABLE_URIS[i],
                    PredefinedTokens.NMX_TYPE_WINSTREAMING_CHANNEL_ENABLE,
                    new Label(
                                IndexedToken.get(PredefinedTokens.LABEL_ENABLE,
                                        (i % (NP_CHANNEL_COUNT / 2)) + 1, 1)));

            npChannelMapEnables[i].setComment(
                    NmxString.getLiteral(
                            "If checked, the following channel mapping will be enabled."));
            // The 1-based index matches the index in the resource name; the hard-coded 3 in the
            // default below must agree with NP_CHANNEL_COUNT / 2 and the helper's
            // FIRST_TRIDENT_CHANNEL_INDEX, or the wrong slots start enabled.
            npChannelMapEnables[i].setIndex(i + 1);
            // default enable is just WIN channels 1 to 3
            npChannelMapEnables[i].setDefaultValue(
                    NmxBoolean.get(
                            i < 3));

            npChannelMapArray[i] = new ConfigResource(
                    NP_CH_URIS[i],
                    PredefinedTokens.NMX_TYPE_WINSTREAMING_CHANNELID,
                    true,
                    new Label(NP_CH_LABELS[i]));

            npChannelMapArray[i].setComment(
                    NmxString.getLiteral(
                            "The WIN-channel ID to which this channel's data will map"));
            // Only the display unit is hexadecimal; the stored default is the plain number below.
            npChannelMapArray[i].setUnits(
                    PredefinedTokens.NMX_UNIT_HEXADECIMAL);
            npChannelMapArray[i].setIndex(
                    i + 1);
            npChannelMapArray[i].setValidator(
                    channelIdValidator);
            // Each slot defaults to WIN channel ID i + 1, so slot 0 maps to 1 and slot 5 to 6
            // until changed.
            npChannelMapArray[i].setDefaultValue(
                    NmxNumber.get(
                            i + 1));

            // Adding both inside the loop interleaves them as enable 1, ID 1, enable 2, ID 2, and
            // so on, keeping each ID right after its enable.
            addConfigurableResource(npChannelMapEnables[i]);
            // belongs to the previous channel map enable
            addConfigurableResource(npChannelMapArray[i]);
        }
    }
}
