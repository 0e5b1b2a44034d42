/*
 * Holds the WIN streaming settings as configurable resources and answers queries on them: an
 * on/off switch, a destination IP address and port, a throttle sub-group, and six channel-ID
 * mappings. create builds an instance and calls init(true); the getters read fields that only
 * addResources assigns. An observer passed to registerStreamingObserver is attached both to these
 * resources and to the throttle group, so a change to either one reaches it.
 * getWinChannelForNPChannel turns a band's instrument type and time-series band into a slot from 1
 * to 6 and returns the WIN channel ID configured for that slot.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.acq.streaming.ThrottleResourceOwner;
import ca.syberia.cfg.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.IpAddressResource;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.Label;
import ca.syberia.util.Log;

import java.util.Observer;

/**
 * This class gives access to the WIN streaming configuration parameters.
 * It is a subclass of <code>ResourceOwnerLocal</code> holding the enable-streaming switch,
 * the ip address, the port number, the throttle and the mapping of NP channels
 * to WIN channel IDs.
 */
public class WinStreamingResourceOwnerImpl
extends ResourceOwnerLocal	implements WinStreamingResourceOwner {


	/**
	 * The defaults are loaded through NmxFieldFactory when the resources are built. Each one must
	 * pass its resource's validation, or the resource is not registered.
	 */
	private final static String DEFAULT_IP_ADDRESS = "127.0.0.1";
	private final static String DEFAULT_PORT_NUMBER = "32004";
	/**
	 * This is the number of mapped input channels: three time-series bands for each of two
	 * instrument types. The URI, label and resource arrays all have this length.
	 */
	private final static int NP_CHANNEL_COUNT=6;

	public final static NmxField WINSTREAMING_RESOURCE_URI = PredefinedTokens.RESOURCE_WINSTREAMINGLIBRARY;
	public final static NmxField TYPE_STREAMING = PredefinedTokens.NMX_TYPE_WINSTREAMING;

	public final static NmxField ENABLE_URI = PredefinedTokens.RESOURCE_WINSTREAMING_ENABLE;
	public final static NmxField IPADDRESS_URI = PredefinedTokens.RESOURCE_WINSTREAMING_IPADDRESS;
	public final static NmxField PORT_URI = PredefinedTokens.RESOURCE_WINSTREAMING_PORTNUMBER;

	public final static NmxField THROTTLE_URI = PredefinedTokens.RESOURCE_WINSTREAMING_THROTTLE;
	public final static NmxField THROTTLE_BIT_RATE_URI = PredefinedTokens.RESOURCE_WINSTREAMING_THROTTLE_MAXBITRATE;
	public final static NmxField THROTTLE_ENABLE_URI = PredefinedTokens.RESOURCE_WINSTREAMING_THROTTLE_ENABLE;

    public final static NmxField[] npChannelUris = createNpChannelUris();
    /**
     * The order must match the slot numbering in getWinChannelForNPChannel: Taurus bands 1 to 3
     * come first, then Trident bands 1 to 3.
     */
    public static final String[] npChannelLabels = new String[] {
        "Taurus Channel 1", "Taurus Channel 2", "Taurus Channel 3",
        "Trident Channel 1", "Trident Channel 2", "Trident Channel 3"
        };

	protected final static NmxField THROTTLE_LABEL = NmxFieldFactory.load("Throttle");
	private final static NmxField WIN_STREAMING_LABEL = NmxFieldFactory.load("Win Streaming");

	private BooleanResource m_isEnabled;
	private IpAddressResource m_ipAddress;
	private ConfigResource m_portNumber;
	/**
	 * Element i holds the WIN channel ID resource for slot i+1. It is filled by addWinChannelMap.
	 */
	private ConfigResource [] npChannelMapArray;
	private ThrottleResourceOwner m_throttle;

	private static NmxField[] createNpChannelUris()
    {
        NmxField[] out = new NmxField[NP_CHANNEL_COUNT];
        for (int i=0; i<NP_CHANNEL_COUNT; i++)
        {
            // The indices run from 1 to 6, so they match the slot numbers used by
            // getWinChannelForNPChannel and by the setIndex calls in addWinChannelMap.
            out[i] = new IndexedToken(PredefinedTokens.RESOURCE_WINSTREAMING_CHANNELID, i+1); // index starts at 1
        }
        return out;
    }

	/**
	 * Factory method to create a single instance of this resource owner
	 * class.
	 * @return WinStreamingResourceOwnerImpl
	 */
	public static WinStreamingResourceOwnerImpl create() {

		// The constructor assigns none of the resource fields, because they are set by
		// addResources. Use this method rather than the bare constructor.
		WinStreamingResourceOwnerImpl owner = new WinStreamingResourceOwnerImpl();
		owner.init(true);
		return owner;

	}

	/**
	 * Default Constructor
	 */
	protected WinStreamingResourceOwnerImpl() {
		super(	WINSTREAMING_RESOURCE_URI,
			TYPE_STREAMING, -1,
			new Label(WIN_STREAMING_LABEL));
	}

	/**
	 * @see ca.syberia.apollo.core.acq.streaming.win.WinStreamingResourceOwner#getWinChannelForNPChannel(ca.syberia.field.BandId)
	 */
	public int getWinChannelForNPChannel(BandId NPbandId)
	{
		InstrumentId sourceId = NPbandId.getDataSource();
		NmxField bandName = NPbandId.getBandName();
		int index = -1;

		// Taurus series 1 to 3 give slots 1 to 3, and Trident series 1 to 3 give slots 4 to 6. Any
		// other band or instrument type returns -1 without reading the configuration. Example:
		// Trident BAND_TIME_SERIES_2 gives slot 5, which reads npChannelMapArray[4], whose default
		// value is 5.
		if (sourceId.getInstrumentType().equals(PredefinedTokens.NMX_TYPE_TAURUS))
		{
			if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_1))index = 1;
			else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_2))index = 2;
			else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_3))index = 3;
			else return -1;
		}
		else if (sourceId.getInstrumentType().equals(PredefinedTokens.NMX_TYPE_TRIDENT))
		{
			if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_1))index = 4;
			else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_2))index = 5;
			else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_3))index = 6;
			else return -1;
		}
		else return -1;

		// The slot is 1-based, so one is subtracted to get the array index. The cast relies on the
		// stored value being an NmxNumber, as set by addWinChannelMap.
		return ((NmxNumber) npChannelMapArray[index-1].getValue()).intValue();
	}

	public String getIpAddress() {
		return m_ipAddress.getValue().toString();
	}

	public int getPortNumber() {
		return ((NmxNumber) m_portNumber.getValue()).intValue();
	}

	public boolean isStreamingEnabled() {
		boolean ret = m_isEnabled.getBooleanValue();
		return ret;
	}

	/**
	 * Registering on both this owner and the throttle group means that changes to the switch,
	 * address, port, channel map or throttle all notify the observer.
	 */
	public void registerStreamingObserver(Observer o) {
		addAllResourceObserver(o);
		getThrottleResourceOwner().addAllResourceObserver(o);
	}

	public ThrottleResourceOwner getThrottleResourceOwner() {
		return m_throttle;
	}

	public boolean isThrottleEnabled() {
		return m_throttle.isThrottleEnabled();
	}

	public long getThrottleBitRate()  {
		return m_throttle.getThrottleBitRate();
	}

	protected void addResources() {
			// Only addWinChannelMap declares ValidationException. It is caught here and not
			// logged, and it comes last, so the earlier resources are already registered by then.
			try {
			addIsEnabled();
			addIpAddress();
			addPort();
			addThrottle();
			addWinChannelMap();
		} catch (ValidationException vEx) {}

	}

	private void addIsEnabled() {

		m_isEnabled = new BooleanResource(ENABLE_URI, ConfigSchema.TYPE_ENABLE);
		// Streaming starts switched off until it is configured.
		m_isEnabled.setFalse();
		m_isEnabled.setLabel("Stream Win Packets");
		m_isEnabled.setComment("Stream the data as Win Packets to the given ip address and port number. Disabled if running mode is Buffered.");
		addConfigurableResource(m_isEnabled);

	}

	private void addIpAddress() {

		try {
			m_ipAddress = new IpAddressResource(IPADDRESS_URI, ConfigSchema.TYPE_IPADDRESS);
			// If the default fails validation, the catch logs it and addConfigurableResource is
			// never reached for this resource.
			m_ipAddress.setValueIfValid(NmxFieldFactory.load(DEFAULT_IP_ADDRESS));
			m_ipAddress.setLabel("IP Address");
			m_ipAddress.setComment("The ip address to send the packets to.");
			addConfigurableResource(m_ipAddress);
		} catch (ValidationException e) {
			Log.error(this, 193, "Default value for ip address is not valid: " + DEFAULT_IP_ADDRESS);
		}
	}

	private void addPort() {

		try {
			// The port is stored as a general ConfigResource typed as a network port, which
			// getPortNumber later casts to NmxNumber.
			m_portNumber = new ConfigResource(PORT_URI, ConfigSchema.TYPE_NETWORK_PORT, true);
			m_portNumber.setValueIfValid(NmxFieldFactory.load(DEFAULT_PORT_NUMBER));
			m_portNumber.setLabel("Port #");
			m_portNumber.setComment("The port number to send the packets to.");
			addConfigurableResource(m_portNumber);
		} catch (ValidationException e) {
			Log.error(this, 194, "Default value for port number is not valid: " + DEFAULT_PORT_NUMBER);
		}
	}

	private void addThrottle() {

		// The throttle settings form their own group, registered with addResourceGroup rather than
		// as single resources. Its init is called before the group is added.
		m_throttle = new ThrottleResourceOwner(THROTTLE_URI, THROTTLE_ENABLE_URI, THROTTLE_BIT_RATE_URI);
		m_throttle.init();
		addResourceGroup(m_throttle);

	}

    private void addWinChannelMap() throws ValidationException {
        npChannelMapArray = new ConfigResource[NP_CHANNEL_COUNT];
        for (int i = 0; i < NP_CHANNEL_COUNT; i++) {
            this.npChannelMapArray[i] = new ConfigResource(npChannelUris[i],
                    PredefinedTokens.NMX_TYPE_WINSTREAMING_CHANNELID,
                    true,
                    new Label(npChannelLabels[i]));
            this.npChannelMapArray[i].setComment("The WIN-channel ID to which this channel's data will map");
            this.npChannelMapArray[i].setIndex(i+1); // First one has index 1
            // Each channel's validator has bounds 1 and 65536. The validator's URI is the channel
            // URI with the validator suffix added.
            this.npChannelMapArray[i].setValidator(new RangeValidator(
                    NmxFieldFactory.addSuffixToUri(npChannelMapArray[i].getUri(), PredefinedTokens.SUFFIX_VALIDATOR),
                    1, 65536));
            // By default slot i+1 maps to WIN channel i+1, so unconfigured channels keep their own
            // number. A value that fails validation throws ValidationException up to addResources.
            this.npChannelMapArray[i].setValueIfValid(new NmxNumber(i+1));
            addConfigurableResource(npChannelMapArray[i]);
        }
    }

}
