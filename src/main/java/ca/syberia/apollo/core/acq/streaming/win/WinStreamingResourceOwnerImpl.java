/*
 * Holds the Win streaming configuration as a tree of configurable resources: an enable flag,
 * destination IP address and port, a throttle group, and six channel slots, each pairing an enable
 * flag with a WIN channel ID. The slots are fixed: the first three cover Taurus time series 1 to 3
 * and the last three cover Trident time series 1 to 3. The add methods build the resources and
 * their defaults into the m_ fields, and the getters read the current values from those fields. So
 * the getters need addResources to have run first.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.acq.streaming.ThrottleResourceOwner;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.generate.java.IpAddressResource;
import ca.syberia.cfg.ResourceOwnerLocal;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

import java.util.Observer;

public class WinStreamingResourceOwnerImpl extends ResourceOwnerLocal implements
    WinStreamingResourceOwner {

  private static final String DEFAULT_IP_ADDRESS = "127.0.0.1";
  private static final String DEFAULT_PORT_NUMBER = "32004";

  /**
   * Number of source channel slots: three Taurus plus three Trident, matching NP_CH_LABELS and
   * both URI arrays.
   */
  private static final int NP_CHANNEL_COUNT = 6;
  /**
   * Zero-based slot where the Trident channels start; slots 0 to 2 are Taurus and 3 to 5 are
   * Trident.
   */
  private static final int FIRST_TRIDENT_CHANNEL_INDEX = 3;

  public static final NmxField WINSTREAMING_RESOURCE_URI = PredefinedTokens.RESOURCE_WINSTREAMINGLIBRARY;

  public static final NmxField TYPE_STREAMING = PredefinedTokens.NMX_TYPE_WINSTREAMING;
  public static final NmxField ENABLE_URI = PredefinedTokens.RESOURCE_WINSTREAMING_ENABLE;
  public static final NmxField IPADDRESS_URI = PredefinedTokens.RESOURCE_WINSTREAMING_IPADDRESS;
  public static final NmxField PORT_URI = PredefinedTokens.RESOURCE_WINSTREAMING_PORTNUMBER;
  public static final NmxField THROTTLE_URI = PredefinedTokens.RESOURCE_WINSTREAMING_THROTTLE;
  public static final NmxField THROTTLE_BIT_RATE_URI = PredefinedTokens.RESOURCE_WINSTREAMING_THROTTLE_MAXBITRATE;
  public static final NmxField THROTTLE_ENABLE_URI = PredefinedTokens.RESOURCE_WINSTREAMING_THROTTLE_ENABLE;

  /**
   * One URI per slot, built at class load; slot i gets the 1-based index i + 1.
   */
  public static final NmxField[] NP_CH_ENABLE_URIS =
    createNpChannelEnableUris(); 
  public static final NmxField[] NP_CH_URIS = createNpChannelUris();
  
  private static final String CHANNEL_ENABLE_LABEL = "Enable";
  /**
   * Display labels by slot; the order must match the band-to-slot mapping in
   * getWinChannelForNPChannel.
   */
  private static final String[] NP_CH_LABELS = {
    "Taurus Channel 1", "Taurus Channel 2", "Taurus Channel 3",
    "Trident Channel 1", "Trident Channel 2", "Trident Channel 3"
  };
  

  protected static final NmxField THROTTLE_LABEL = NmxFieldFactory.load("Throttle");
  private static final NmxField WIN_STREAMING_LABEL = NmxFieldFactory.load("Win Streaming");
  
  private BooleanResource m_isEnabled;

  private IpAddressResource m_ipAddress;

  private ConfigResource m_portNumber;

  private BooleanResource[] m_npChannelMapEnables;
  
  private ConfigResource[] m_npChannelMapArray;

  private ThrottleResourceOwner m_throttle;

  /**
   * Builds the six enable-flag URIs by indexing the shared enable-channel token from 1 to 6.
   */
  private static NmxField[] createNpChannelEnableUris() {
    NmxField[] out = new NmxField[NP_CHANNEL_COUNT];
    for (int i = 0; i < NP_CHANNEL_COUNT; i++) {
      out[i] = NmxFieldFactory.makeIndexed(
          PredefinedTokens.RESOURCE_WINSTREAMING_ENABLE_CHANNEL, i + 1
      );
    }
    return out;
  }
  
  /**
   * Builds the six channel-ID URIs the same way, indexed 1 to 6.
   */
  private static NmxField[] createNpChannelUris() {
    NmxField[] out = new NmxField[NP_CHANNEL_COUNT];
    for (int i = 0; i < NP_CHANNEL_COUNT; i++) {
      out[i] = NmxFieldFactory.makeIndexed(
          PredefinedTokens.RESOURCE_WINSTREAMING_CHANNELID, i + 1 
      );
    }
    return out;
  }
  
  /**
   * Runs init(true) on the new owner before returning it, so callers get a prepared owner.
   */
  public static WinStreamingResourceOwnerImpl create() {
    WinStreamingResourceOwnerImpl owner = new WinStreamingResourceOwnerImpl();
    owner.init(true);
    return owner;
  }

  protected WinStreamingResourceOwnerImpl() {
    super(
        WINSTREAMING_RESOURCE_URI,
        TYPE_STREAMING, 
        -1,
        new Label(WIN_STREAMING_LABEL));

  }

  /**
   * Returns the configured WIN channel for a band, or -1 if the instrument type or band is not one
   * of the six slots, or that slot is disabled. The match first gives a 1-based slot index, then
   * reads the slot at index - 1. For example, Taurus BAND_TIME_SERIES_2 gives index 2, slot 1;
   * that slot is enabled by default with value 2, so it returns 2. Trident BAND_TIME_SERIES_2
   * gives index 5, slot 4; Trident slots are disabled by default, so it returns -1.
   */
  public int getWinChannelForNPChannel(BandId NPbandId) {
    
    InstrumentId sourceId = NPbandId.getDataSource();
    NmxField bandName = NPbandId.getBandName();
    
    int index = -1;
    if (sourceId.getInstrumentType().equals(PredefinedTokens.NMX_TYPE_TAURUS)) {
      
      if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_1)) {
        index = 1;
      } else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_2)) {
        index = 2;
      } else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_3)) {
        index = 3;
      } else {
        return -1;
      }
      
    } else if (sourceId.getInstrumentType().equals(PredefinedTokens.NMX_TYPE_TRIDENT)) {
      
      if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_1)) {
        index = 4;
      } else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_2)) {
        index = 5;
      } else if (bandName.equals(PredefinedTokens.BAND_TIME_SERIES_3)) {
        index = 6;
      } else {
        return -1;
      }
      
    } else {
      return -1;
    }

    // The enable flag is checked before the mapped value, so a disabled slot returns -1 whatever
    // its stored channel ID.
    if (m_npChannelMapEnables[index - 1].getBooleanValue()) {
      return ((NmxNumber)m_npChannelMapArray[index -1].getValue()).intValue();
    } else {
      return -1;
    }
    
  } 
  
  public String getIpAddress() {
    return m_ipAddress.getValue().toString();
  }

  public int getPortNumber() {
    return ((NmxNumber) m_portNumber.getValue()).intValue();
  }

  public boolean isStreamingEnabled() {
    return m_isEnabled.getBooleanValue();
  }

  /**
   * Adds the observer to this owner and to the throttle group, so throttle changes are seen too;
   * m_throttle must already be set by addThrottle.
   */
  public void registerStreamingObserver(Observer observer) {
    this.addAllResourceObserver(observer);
    this.getThrottleResourceOwner().addAllResourceObserver(observer);
  }

  public ThrottleResourceOwner getThrottleResourceOwner() {
    return m_throttle;
  }

  public boolean isThrottleEnabled() {
    return m_throttle.isThrottleEnabled();
  }

  public long getThrottleBitRate() {
    return m_throttle.getThrottleBitRate();
  }

  /**
   * Builds the resources in a fixed order: enable, IP address, port, throttle group, then channel
   * slots. If a ValidationException escapes the channel-slot step, it is caught here, and the
   * slots not yet built are never registered.
   */
  protected void addResources() {
    
    try {
      addIsEnabled();
      addIpAddress();
      addPort();

      addThrottle();
      addWinChannelMapAndEnables();
      
    } catch (ValidationException e) {
      // should never occur
    }
    
  }

  private void addIsEnabled() {
    
    m_isEnabled = new BooleanResource(ENABLE_URI, ConfigSchema.TYPE_ENABLE);
    // Streaming starts disabled until it is configured.
    m_isEnabled.setFalse();
    m_isEnabled.setLabel("Stream Win Packets");
    m_isEnabled.setComment("Stream the data as Win Packets to the given ip address and port number. Disabled if running mode is Buffered.");
    addConfigurableResource(m_isEnabled);
    
  }

  private void addIpAddress() {
    
    // If the default address fails validation, the error is logged. Because
    // addConfigurableResource comes after setValueIfValid, the address resource is then left
    // unregistered.
    try {
      m_ipAddress = new IpAddressResource(
          IPADDRESS_URI, ConfigSchema.TYPE_IPADDRESS);
      m_ipAddress.setValueIfValid(NmxFieldFactory.load(DEFAULT_IP_ADDRESS));
      m_ipAddress.setLabel("IP Address");
      m_ipAddress.setComment("The ip address to send the packets to.");
      addConfigurableResource(m_ipAddress);
    } catch (ValidationException e) {
      Log.error(this, 193, "Default value for ip address is not valid: "
          + DEFAULT_IP_ADDRESS);
    }
    
  }

  private void addPort() {
    
    // Same pattern as addIpAddress: a rejected default port is logged, and the port resource is
    // not registered.
    try {
      m_portNumber = new ConfigResource(
          PORT_URI, ConfigSchema.TYPE_NETWORK_PORT, true);
      m_portNumber.setValueIfValid(NmxFieldFactory.load(DEFAULT_PORT_NUMBER));
      m_portNumber.setLabel("Port #");
      m_portNumber.setComment("The port number to send the packets to.");
      addConfigurableResource(m_portNumber);
    } catch (ValidationException e) {
      Log.error(this, 194, "Default value for port number is not valid: "
          + DEFAULT_PORT_NUMBER);
    }
    
  }

  private void addThrottle() {
    
    // The throttle is a separate resource owner with its own URIs. It is initialised before being
    // attached as a group, and isThrottleEnabled, getThrottleBitRate and registerStreamingObserver
    // all go through it.
    m_throttle = new ThrottleResourceOwner(
        THROTTLE_URI,
        THROTTLE_ENABLE_URI,
        THROTTLE_BIT_RATE_URI);
    m_throttle.init();
    addResourceGroup(m_throttle);

  }

  /**
   * Creates both slot arrays and, for each slot, an enable flag and a channel-ID resource. Each
   * pair is registered with the flag first, then the mapping. A ValidationException from a default
   * value stops the loop and propagates to addResources.
   */
  private void addWinChannelMapAndEnables() throws ValidationException {
    
    m_npChannelMapEnables = new BooleanResource[NP_CHANNEL_COUNT];
    m_npChannelMapArray = new ConfigResource[NP_CHANNEL_COUNT];

    for (int i = 0; i < NP_CHANNEL_COUNT; i++) {
      
      // add boolean enable 
      m_npChannelMapEnables[i] = new BooleanResource(
          NP_CH_ENABLE_URIS[i],
          ConfigSchema.TYPE_ENABLE,
          new Label(CHANNEL_ENABLE_LABEL)
      );

      m_npChannelMapEnables[i].setComment("If checked, the following channel mapping will be enabled.");
      m_npChannelMapEnables[i].setIndex(i + 1);
      // Taurus slots (i < 3) default to enabled and Trident slots to disabled.
      m_npChannelMapEnables[i].setValueIfValid(new NmxBoolean(i < FIRST_TRIDENT_CHANNEL_INDEX));
      
      // add channel mapping
      m_npChannelMapArray[i] = 
        new ConfigResource(NP_CH_URIS[i], PredefinedTokens.NMX_TYPE_WINSTREAMING_CHANNELID, true, new Label(NP_CH_LABELS[i]));
      m_npChannelMapArray[i].setComment("The WIN-channel ID to which this channel's data will map");
      m_npChannelMapArray[i].setIndex(i+1);
      // The validator URI is the channel resource URI with the validator suffix appended; the
      // bounds are 1 and 65536.
      m_npChannelMapArray[i].setValidator(new RangeValidator(
          NmxFieldFactory.addSuffixToUri(
              m_npChannelMapArray[i].getUri(),
              PredefinedTokens.SUFFIX_VALIDATOR),
              1, 65536 ));
      // The default WIN channel equals the 1-based slot number, so slot 0 maps to 1 and slot 5
      // maps to 6.
      m_npChannelMapArray[i].setValueIfValid(NmxNumber.get(i+1));
      
      addConfigurableResource(m_npChannelMapEnables[i]);
      addConfigurableResource(m_npChannelMapArray[i]);
      
    }
    
  }

  /**
   * Counts enabled slots regardless of their channel IDs; with the defaults this is 3.
   */
  public int getNumberEnabledChannels() {

    int count = 0;

    for (int i = 0; i < NP_CHANNEL_COUNT; i++) {
      if (m_npChannelMapEnables[i].getBooleanValue()) {
        count++;
      }
    }

    return count;
  }
  
  /**
   * Scans only the Trident slots 3 to 5. It returns true as soon as one is enabled, and false with
   * the defaults.
   */
  public Boolean expectTrident() {
    
    for (int i = FIRST_TRIDENT_CHANNEL_INDEX; i < NP_CHANNEL_COUNT; i++) {
      if (m_npChannelMapEnables[i].getBooleanValue()) {
        return new Boolean(true);
      }
    }
    
    return new Boolean(false);
  }
  
}
