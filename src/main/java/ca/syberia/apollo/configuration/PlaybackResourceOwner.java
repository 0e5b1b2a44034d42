/*
 * Builds and holds the single playback settings owner. createInstance constructs it once through
 * the private constructor, and instance() hands it out afterward. addResources goes through
 * addNaming, which creates the network name, station name and three channel name resources in that
 * order. Each one gets a default value, a label and a comment before it is registered with
 * addConfigurableResource. The public getters read those resources, so they depend on addResources
 * having run first.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.cfg.ApolloResourceOwner;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidationException;
import ca.syberia.util.Log;

/**
 * Singleton owner of the default network, station and three channel names under /playback.
 */
public class PlaybackResourceOwner extends ApolloResourceOwner
{

  private static final String DEFAULT_NETWORK_NAME = "NE";
  private Resource m_networkName;

  private static final String DEFAULT_STATION_NAME = "STN01";
  private Resource m_stationName;

  private static final String DEFAULT_CHANNEL_1_NAME = "BHZ";
  private Resource m_channel1;

  private static final String DEFAULT_CHANNEL_2_NAME = "BHN";
  private Resource m_channel2;
  
  private static final String DEFAULT_CHANNEL_3_NAME = "BHE";
  private Resource m_channel3;
  
  private Resource m_displayGroup;
  
  /**
   * Stays null until createInstance runs, and createInstance checks it through instance() to
   * refuse a second construction.
   */
  private static PlaybackResourceOwner instance;

  /**
   * Must run once before instance() returns anything but null. A second call logs and throws
   * IllegalStateException.
   */
  public static void createInstance(){
    if ( instance() == null){
       instance = new PlaybackResourceOwner();
    } else {
       Log.error(PlaybackResourceOwner.class.getSimpleName(), 1, "Can not create a second instance of PlaybackResourceOwner");
       throw new IllegalStateException( "Can not create a second instance of PlaybackResourceOwner");
    }
  }
  
  public static PlaybackResourceOwner instance()
  {
     return instance;
  }
  
  /**
   * Private, so createInstance is the only way to build the owner.
   */
  private PlaybackResourceOwner ()
  {
     // The root Resource passed to super is the parent path of all five playback resources, whose
     // URIs all start with /playback/.
     super( new Resource("/playback"), "Playback");
  }
  
  protected void addResources()
  {
    addNaming();
  }

  /**
   * Built on the first call, and the same object is returned after that, so every caller shares
   * one display group.
   */
  protected Resource getDisplayGroup()
  {
    if ( m_displayGroup == null ){
      m_displayGroup = new Resource("/display/default/PlaybackDisplayGroup");
    }
    return m_displayGroup;
  }
  
  /**
   * These getters return the current resource value, not a snapshot taken at construction.
   */
  public String getDefaultNetworkName()
  {
    // Throws NullPointerException if addResources has not assigned m_networkName yet; the other
    // four getters behave the same for their own fields.
    return m_networkName.getValue();
  }
  
  public String getDefaultStationName()
  {
    return m_stationName.getValue();
  }
  
  public String getDefaultChannel1Name()
  {
    return m_channel1.getValue();
  }
  
  public String getDefaultChannel2Name()
  {
    return m_channel2.getValue();
  }
  
  public String getDefaultChannel3Name()
  {
    return m_channel3.getValue();
  }
  
  /**
   * Each helper catches its own ValidationException, so an invalid network name default still lets
   * the station and channel names be added.
   */
  private void addNaming()
  {
    addNetworkName();
    addStationName();
    addChannelNames();
  }
  
  private void addNetworkName()
  {
    try
    {
      m_networkName = new Resource("/playback/networkName");
      // If setValueIfValid throws, the resource is not registered, but the field is already
      // assigned.
      m_networkName.setValueIfValid(DEFAULT_NETWORK_NAME);
      m_networkName.setLabel("Network Name");
      m_networkName.setComment("The default network name for this device.");
      // Registered last, after the value, label and comment are set, so the resource is fully
      // described when it is registered.
      addConfigurableResource(m_networkName);
    } catch (ValidationException e)
    {
      Log.error(this, 9, 
          "Default value for playback network name is not valid: " + 
          DEFAULT_NETWORK_NAME);
    }
  }
  
  private void addStationName() 
  {
    try
    {
      m_stationName = new Resource("/playback/stationName");
      // Follows the same steps as addNetworkName, so a ValidationException here leaves
      // m_stationName assigned but unregistered.
      m_stationName.setValueIfValid(DEFAULT_STATION_NAME);
      m_stationName.setLabel("Station Name");
      m_stationName.setComment("The default station name for this device.");
      addConfigurableResource(m_stationName);
    } catch (ValidationException e)
    {
      Log.error(this, 10, 
          "Default value for station network name is not valid: " + 
          DEFAULT_STATION_NAME);
    }
  }
  
  /**
   * Each channel has its own try block, so an invalid default for one channel still lets the
   * others be created and registered.
   */
  private void addChannelNames()
  {
    try
    {
      m_channel1 = new Resource("/playback/channel1Name");
      m_channel1.setValueIfValid(DEFAULT_CHANNEL_1_NAME);
      m_channel1.setLabel("Channel 1 Name");
      m_channel1.setComment("The default channel 1 name for this device.");
      addConfigurableResource(m_channel1);
    } catch (ValidationException e)
    {
      // The error codes 1, 2 and 3 tell which channel default failed.
      Log.error(this, 1, 
          "Default value for playback channel 1 name is not valid: " + 
          DEFAULT_CHANNEL_1_NAME);
    }
    
    try
    {
      m_channel2 = new Resource("/playback/channel2Name");
      m_channel2.setValueIfValid(DEFAULT_CHANNEL_2_NAME);
      m_channel2.setLabel("Channel 2 Name");
      m_channel2.setComment("The default channel 2 name for this device.");
      addConfigurableResource(m_channel2);
    } catch (ValidationException e)
    {
      Log.error(this, 2, 
          "Default value for playback channel 2 name is not valid: " + 
          DEFAULT_CHANNEL_2_NAME);
    }
    
    try
    {
      m_channel3 = new Resource("/playback/channel3Name");
      m_channel3.setValueIfValid(DEFAULT_CHANNEL_3_NAME);
      m_channel3.setLabel("Channel 3 Name");
      m_channel3.setComment("The default channel 3 name for this device.");
      addConfigurableResource(m_channel3);
    } catch (ValidationException e)
    {
      Log.error(this, 3, 
          "Default value for playback channel 3 name is not valid: " + 
          DEFAULT_CHANNEL_3_NAME);
    }
  }
        
   
}
