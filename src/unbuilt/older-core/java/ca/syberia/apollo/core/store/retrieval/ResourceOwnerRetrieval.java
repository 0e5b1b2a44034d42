/*
 * Registers configurable naming defaults for data retrieval: one network name, one station name
 * and three channel names. Each is a ConfigResource with a label, a comment and an initial value,
 * and the getters return the current values as strings. Instances come only from create, because
 * the constructor is private; create builds the owner and then calls init(true). The resource
 * fields are filled by addResources through addNaming, so the getters need that to have run first
 * or they dereference null.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.Label;
import ca.syberia.util.Log;

public class ResourceOwnerRetrieval extends ResourceOwnerLocal {
	
	public static final NmxField RETRIEVAL_URI = PredefinedTokens.RESOURCE_RETRIEVAL;
	public static final NmxField NETWORK_NAME_URI = PredefinedTokens.RESOURCE_RETRIEVAL_NETWORKNAME;
	public static final NmxField STATION_NAME_URI = PredefinedTokens.RESOURCE_RETRIEVAL_STATIONNAME;
	public static final NmxField CHANNEL_NAME_URI_BASE = PredefinedTokens.RESOURCE_RETRIEVAL_CHANNELNAME;
	
	public static final NmxField TYPE_RETRIEVAL = PredefinedTokens.NMX_TYPE_RETRIEVAL;
	public static final NmxField TYPE_RETRIEVAL_NETWORKNAME = PredefinedTokens.NMX_TYPE_RETRIEVAL_NETWORKNAME;
	public static final NmxField TYPE_RETRIEVAL_STATIONNAME = PredefinedTokens.NMX_TYPE_RETRIEVAL_STATIONNAME;
	public static final NmxField TYPE_RETRIEVAL_CHANNELNAME = PredefinedTokens.NMX_TYPE_RETRIEVAL_CHANNELNAME;

	private static final String DEFAULT_NETWORK_NAME = "NE";
	private ConfigResource m_networkName;

	public static final String DEFAULT_STATION_NAME = "STN01";
	private ConfigResource m_stationName;
	
	/**
	 * Defaults for channels 1 to 3, in order; addChannelNames reads them with the same index it
	 * uses for m_channelNames.
	 */
	private static final String[] DEFAULT_CHANNEL_NAMES = {"BHZ", "BHN", "BHE"};
	private ConfigResource[] m_channelNames;

	
	
	
	public static ResourceOwnerRetrieval create() {
		ResourceOwnerRetrieval me =  new ResourceOwnerRetrieval();
		me.init(true);
		return me;
	}


	private ResourceOwnerRetrieval() {
		super(RETRIEVAL_URI, TYPE_RETRIEVAL, -1, new Label("Data Retrieval"));
	}

	
	protected void addResources() {
		addNaming();
	}


	public String getDefaultNetworkName(){
		return m_networkName.getValue().getString();
	}

	public String getDefaultStationName(){
		return m_stationName.getValue().getString();
	}

	/**
	 * Channel N is stored at array index N - 1, so channel 1 reads m_channelNames[0].
	 */
	public String getDefaultChannel1Name(){
		return m_channelNames[0].getValue().getString();
	}
	
	public String getDefaultChannel2Name(){
		return m_channelNames[1].getValue().getString();
	}
	
	public String getDefaultChannel3Name(){
		return m_channelNames[2].getValue().getString();
	}
		



	private void addNaming() {
		
		addNetworkName();

		addStationName();
		
		addChannelNames();		
	}

	
	private void addNetworkName() {
		try {
			// The field is assigned before the default value is validated, so if setValueIfValid
			// throws, the field still refers to a resource that addConfigurableResource never
			// received.
			m_networkName = new ConfigResource(NETWORK_NAME_URI, TYPE_RETRIEVAL_NETWORKNAME, true);
			m_networkName.setValueIfValid(new NmxString(DEFAULT_NETWORK_NAME));
			m_networkName.setLabel("Network Name");
			m_networkName.setComment("The default network name for this device.");
			addConfigurableResource(m_networkName);
		} catch(ValidationException ex) {
			Log.error(this, 9, "Default value for retrieval network name is not valid: " + DEFAULT_NETWORK_NAME);
		}
		
	}
	
	private void addStationName() {
		try {
			m_stationName = new ConfigResource(STATION_NAME_URI, TYPE_RETRIEVAL_STATIONNAME, true);
			m_stationName.setValueIfValid(new NmxString(DEFAULT_STATION_NAME));
			m_stationName.setLabel("Station Name");
			m_stationName.setComment("The default station name for this device.");
			addConfigurableResource(m_stationName);
		} catch(ValidationException ex) {
			Log.error(this, 10, "Default value for station network name is not valid: " + DEFAULT_STATION_NAME);
		}
		
	}
	
	private void addChannelNames() {
		m_channelNames = new ConfigResource[3];
		
		// Each channel has its own try block, so an invalid default skips only that channel.
		// Example: i = 0 gives chNum 1, a token from CHANNEL_NAME_URI_BASE indexed 1, the default
		// BHZ and the label "Channel 1 Name".
		for (int i=0; i<3; i++){
			int chNum = i + 1;
			try {
				m_channelNames[i] = new ConfigResource(new IndexedToken(CHANNEL_NAME_URI_BASE, chNum),
						TYPE_RETRIEVAL_CHANNELNAME, true);
				m_channelNames[i].setIndex(chNum);
				m_channelNames[i].setValueIfValid(new NmxString(DEFAULT_CHANNEL_NAMES[i]));
				m_channelNames[i].setLabel("Channel " + chNum + " Name");
				m_channelNames[i].setComment("The default channel " + chNum + " name for this device.");
				addConfigurableResource(m_channelNames[i]);
		

			} catch(ValidationException ex) {

				Log.error(this, 1, "Default value for retrieval channel " + chNum + " name is not valid: " + DEFAULT_CHANNEL_NAMES[i]);
			}
		}
			
	}
	

}
