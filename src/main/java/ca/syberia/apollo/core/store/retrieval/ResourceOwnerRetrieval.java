/*
 * Publishes the data-retrieval naming defaults as configurable resources: one network name, one
 * station name and three channel names, each seeded from a fixed default string. Instances come
 * only from create, which builds the owner and calls init(true) before handing it out. The
 * addResources override routes to addNaming, which fills the fields that the getters later read
 * through getValue().getString().
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

public class ResourceOwnerRetrieval extends ResourceOwnerLocal {

	//---------------------------------------------------------------------------------//
    // Constants
    //---------------------------------------------------------------------------------//
	public static final NmxField RETRIEVAL_URI = PredefinedTokens.RESOURCE_RETRIEVAL;
	/**
	 * Identifier tokens for each naming resource; the channel one is a base that addChannelNames
	 * combines with a one-based channel number.
	 */
	public static final NmxField NETWORK_NAME_URI = PredefinedTokens.RESOURCE_RETRIEVAL_NETWORKNAME;
	public static final NmxField STATION_NAME_URI = PredefinedTokens.RESOURCE_RETRIEVAL_STATIONNAME;
	public static final NmxField CHANNEL_NAME_URI_BASE = PredefinedTokens.RESOURCE_RETRIEVAL_CHANNELNAME;

    /**
     * Resource type tokens, paired one-to-one with the identifiers above when each ConfigResource
     * is built; TYPE_RETRIEVAL is the owner's own type.
     */
    public static final NmxField TYPE_RETRIEVAL = PredefinedTokens.NMX_TYPE_RETRIEVAL;
	public static final NmxField TYPE_RETRIEVAL_NETWORKNAME = PredefinedTokens.NMX_TYPE_RETRIEVAL_NETWORKNAME;
	public static final NmxField TYPE_RETRIEVAL_STATIONNAME = PredefinedTokens.NMX_TYPE_RETRIEVAL_STATIONNAME;
	public static final NmxField TYPE_RETRIEVAL_CHANNELNAME = PredefinedTokens.NMX_TYPE_RETRIEVAL_CHANNELNAME;


	// default naming values and their configurable resources
	private static final String DEFAULT_NETWORK_NAME = "NE";
	/**
	 * Filled by addNetworkName; getDefaultNetworkName reads this resource's current value, not
	 * DEFAULT_NETWORK_NAME.
	 */
	private ConfigResource m_networkName;
	public static final String DEFAULT_STATION_NAME = "STN01";
	private ConfigResource m_stationName;
	/**
	 * One entry per channel slot; index i seeds channel number i + 1, read in step with
	 * m_channelNames.
	 */
	private static final String [] DEFAULT_CHANNEL_NAMES = new String[] {
		"BHZ",
		"BHN",
		"BHE"
	};
	/**
	 * Sized to three in addChannelNames; the channel getters read indices 0 to 2.
	 */
	private ConfigResource [] m_channelNames;

	//---------------------------------------------------------------------------------//
	// Constructors
	//---------------------------------------------------------------------------------//
	public static ResourceOwnerRetrieval create()
	{
		// The constructor is private, so this is the only way to get an instance, and init(true)
		// runs before the caller sees it.
		ResourceOwnerRetrieval owner = new ResourceOwnerRetrieval();
		owner.init(true);
		return owner;
	}

	private ResourceOwnerRetrieval()
	{
		super(RETRIEVAL_URI, TYPE_RETRIEVAL, -1, new Label("Data Retrieval"));
	}

	//---------------------------------------------------------------------------------//
	// Initialization
	//---------------------------------------------------------------------------------//

	@Override
	protected void addResources() {

		// Every resource this owner adds comes from addNaming.
		addNaming();

	}

	//---------------------------------------------------------------------------------//
	// Getters
	//---------------------------------------------------------------------------------//

	public String getDefaultNetworkName() {
		return m_networkName.getValue().getString();
	}

	public String getDefaultStationName() {
		return m_stationName.getValue().getString();
	}

	public String getDefaultChannel1Name() {
		// Channel number n maps to array index n - 1, so channel 1 reads m_channelNames[0], seeded
		// with BHZ.
		return m_channelNames[0].getValue().getString();
	}

	public String getDefaultChannel2Name() {
		return m_channelNames[1].getValue().getString();
	}

	public String getDefaultChannel3Name() {
		return m_channelNames[2].getValue().getString();
	}

	//---------------------------------------------------------------------------------//
	// Initialisation helpers
	//---------------------------------------------------------------------------------//

	private void addNaming() {

		// This order sets the registration order: network, station, then channels 1 to 3.
		addNetworkName();
		addStationName();
		addChannelNames();

	}

	private void addNetworkName() {

		// The resource is stored in the field first; if a later step throws ValidationException,
		// addConfigurableResource is skipped and only an error is logged.
		try {

			m_networkName = new ConfigResource(NETWORK_NAME_URI, TYPE_RETRIEVAL_NETWORKNAME, true);
			m_networkName.setValueIfValid(NmxFieldFactory.load(DEFAULT_NETWORK_NAME));
			m_networkName.setLabel("Network Name");
			m_networkName.setComment("The default network name for this device.");

			// add to the resource set...
			addConfigurableResource(m_networkName);

		} catch (ValidationException e) {

			Log.error(this, 9,
					"Default value for retrieval network name is not valid: " + DEFAULT_NETWORK_NAME);

		}

	}

	private void addStationName() {

		// Same pattern as addNetworkName: registration is the last step, so a validation failure
		// leaves this resource unregistered.
		try {

			m_stationName = new ConfigResource(STATION_NAME_URI, TYPE_RETRIEVAL_STATIONNAME, true);
			m_stationName.setValueIfValid(NmxFieldFactory.load(DEFAULT_STATION_NAME));
			m_stationName.setLabel("Station Name");
			m_stationName.setComment("The default station name for this device.");

			// add to the resource set...
			addConfigurableResource(m_stationName);

		} catch (ValidationException e) {

			Log.error(this, 10,
					"Default value for station network name is not valid: " + DEFAULT_STATION_NAME);

		}

	}

	private void addChannelNames() {

		// Fixed at three to match DEFAULT_CHANNEL_NAMES and the three channel getters.
		m_channelNames = new ConfigResource[3];

		for(int i = 0; i < m_channelNames.length; i++) {

			// Slots are zero-based, channel numbers one-based; e.g. i = 1 gives number 2, a token
			// of CHANNEL_NAME_URI_BASE indexed by 2, default BHN and label "Channel 2 Name".
			int number = i + 1; // one-based

			try {

				m_channelNames[i] = new ConfigResource(new IndexedToken(CHANNEL_NAME_URI_BASE, number), TYPE_RETRIEVAL_CHANNELNAME, true);
				// The same one-based number is used as the resource index, matching the
				// IndexedToken above.
				m_channelNames[i].setIndex(number);
				m_channelNames[i].setValueIfValid(NmxFieldFactory.load(DEFAULT_CHANNEL_NAMES[i]));
				m_channelNames[i].setLabel("Channel " + (number) + " Name");
				m_channelNames[i].setComment("The default channel " + number + " name for this device.");

				// add to the resource set...
				addConfigurableResource(m_channelNames[i]);

			} catch (ValidationException e) {

				// Failures are per channel: the loop carries on, so a bad default for one channel
				// does not stop the others being registered.
				Log.error(this, 1,
						"Default value for retrieval channel " + number + " name is not valid: " + DEFAULT_CHANNEL_NAMES[i]);

			}

		}

	}

}
