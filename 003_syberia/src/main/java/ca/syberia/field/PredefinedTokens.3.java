package ca.syberia.field;

/**
 * Shared Token constants, all static final and built once when the class loads. Each is a
 * LookupToken made from a number, a text and a boolean flag. The numbers are odd, rise by two from
 * 595 to 931, and each appears only once here. The next free one in the sequence is 933.
 */
public class PredefinedTokens
{
	

	
	/**
	 * The lowest number used in this class (595). Every later token is two higher than the one
	 * before it in declaration order.
	 */
	public final static Token LABEL_NMXBUS_PORT_VOLTAGE            = new LookupToken(595 ,"NMX Bus Voltage" , false);
	

	
	public final static Token LABEL_DIGITIZER           = new LookupToken(597 ,"Digitizer" , false);
	public final static Token LABEL_DIGITIZER_CURRENT           = new LookupToken(599 ,"Digitizer Current" , false);
    public static final Token LABEL_DIGITIZER_TEMPERATURE = new LookupToken(601, "Temperature", false);

	public final static Token LABEL_DIGITIZER_ARM     = new LookupToken(603 ,"ARM" , false);
	public final static Token LABEL_DIGITIZER_ARM_LOG = new LookupToken(605 ,"ARM Log" , false);
	public final static Token LABEL_DIGITIZER_ARM_LOG_ENTRY = new LookupToken(607 ,"ARM Log Entry" , false);
	/**
	 * The entry fields Classname, Log Message, Log Number, Thread and Severity use the same texts
	 * in the ARM, DSP and Apollo log groups, so only the number tells them apart. The three groups
	 * list the fields in the same order, so matching fields keep fixed offsets. Classname is 609
	 * for ARM, 16 higher (625) for DSP and 78 higher again (703) for Apollo.
	 */
	public final static Token LABEL_DIGITIZER_ARM_LOG_ENTRY_CLASSNAME = new LookupToken(609 ,"Classname" , false);
	public final static Token LABEL_DIGITIZER_ARM_LOG_ENTRY_MESSAGE = new LookupToken(611 ,"Log Message" , false);
	public final static Token LABEL_DIGITIZER_ARM_LOG_ENTRY_NUMBER = new LookupToken(613 ,"Log Number" , false);
	public final static Token LABEL_DIGITIZER_ARM_LOG_ENTRY_THREAD = new LookupToken(615 ,"Thread" , false);
	public final static Token LABEL_DIGITIZER_ARM_LOG_ENTRY_SEVERITY = new LookupToken(617 ,"Severity" , false);

	public final static Token LABEL_DIGITIZER_DSP           = new LookupToken(619 ,"DSP" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG       = new LookupToken(621 ,"DSP Log" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG_ENTRY = new LookupToken(623 ,"DSP Log Entry" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG_ENTRY_CLASSNAME = new LookupToken(625 ,"Classname" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG_ENTRY_MESSAGE = new LookupToken(627 ,"Log Message" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG_ENTRY_NUMBER = new LookupToken(629 ,"Log Number" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG_ENTRY_THREAD = new LookupToken(631 ,"Thread" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG_ENTRY_SEVERITY = new LookupToken(633 ,"Severity" , false);


	public final static Token LABEL_DIGITIZER_TIMING           = new LookupToken(635 ,"Timing" , false);
	public final static Token LABEL_DIGITIZER_TIMING_PHASELOCK = new LookupToken(637 ,"PhaseLock" , false);
	public final static Token LABEL_DIGITIZER_TIMING_UNCERTAINTY = new LookupToken(639 ,"Uncertainty" , false);
	public final static Token LABEL_DIGITIZER_TIMING_ERROR = new LookupToken(641 ,"Error" , false);
	public final static Token LABEL_DIGITIZER_TIMING_DACCOUNT = new LookupToken(643 ,"DAC Count" , false);


	public final static Token LABEL_GPS           = new LookupToken(645 ,"GPS" , false);
	public final static Token LABEL_GPS_TDOP      = new LookupToken(647 ,"TDOP" , false);
	public final static Token LABEL_GPS_PDOP      = new LookupToken(649 ,"PDOP" , false);
	public final static Token LABEL_GPS_NUMSATELLITES = new LookupToken(651 ,"NumSatellites" , false);
	public final static Token LABEL_GPS_STATUS = new LookupToken(653 ,"GPS Engine Status" , false);
	public final static Token LABEL_GPS_LAST_UPDATE_TIME = new LookupToken(655 ,"Last Update Time" , false);
	
	
	public final static Token LABEL_GPS_SATELLITE = new LookupToken(657 ,"GPS Satellite" , false);
	public final static Token LABEL_GPS_SATELLITE_DETAILS = new LookupToken(659 ,"GPS Satellite Details" , false);
	
	public final static Token LABEL_GPS_SATELLITE_DETAILS_PRN = new LookupToken(661, "PRN", false);
	public final static Token LABEL_GPS_SATELLITE_DETAILS_ACQFLAG = new LookupToken(663, "Acquisition Flag", false);
	public final static Token LABEL_GPS_SATELLITE_DETAILS_SIGNAL_LEVEL = new LookupToken(665, "Signal Level", false);
	public final static Token LABEL_GPS_SATELLITE_DETAILS_ELEVATION = new LookupToken(667, "Satellite Elevation", false);
	public final static Token LABEL_GPS_SATELLITE_DETAILS_AZIMUTH = new LookupToken(669, "Satellite Azimuth", false);
	/**
	 * Its text is identical to LABEL_GPS_LAST_UPDATE_TIME (655). The receiver-level and
	 * per-satellite update times differ only by number.
	 */
	public final static Token LABEL_GPS_SATELLITE_DETAILS_LAST_UPDATE_TIME = new LookupToken(671, "Last Update Time", false);
	
	public final static Token LABEL_EXTERNAL_SOH = new LookupToken(673 ,"External SOH" , false);
	public final static Token LABEL_EXTERNAL_SOH_VOLTAGE = new LookupToken(675 ,"External SOH Voltage" , false);
	
	public final static Token LABEL_SENSOR = new LookupToken(677, "Sensor", false);
	public final static Token LABEL_SENSOR_CURRENT = new LookupToken(679, "Sensor Current", false);
	public final static Token LABEL_SENSOR_SOH = new LookupToken(681, "Sensor SOH", false);
	public final static Token LABEL_SENSOR_SOH_VOLTAGE = new LookupToken(683, "Sensor SOH Voltage", false);
	
	public final static Token LABEL_CONTROLLER = new LookupToken(685 ,"Controller" , false);
	public final static Token LABEL_CONTROLLER_CURRENT = new LookupToken(687 ,"Controller Current" , false);
	public final static Token LABEL_CONTROLLER_PPC = new LookupToken(689 ,"PPC" , false);
	public final static Token LABEL_CONTROLLER_PPC_MEMORY = new LookupToken(691 ,"PPC Memory/controller/ppc/memory" , false);
	public final static Token LABEL_CONTROLLER_PPC_MEMORY_TOTAL = new LookupToken(693 ,"PPC Total Memory" , false);
	public final static Token LABEL_CONTROLLER_PPC_MEMORY_FREE = new LookupToken(695 ,"PPC Free Memory" , false);

	public final static Token LABEL_CONTROLLER_APOLLO = new LookupToken(697 ,"Apollo" , false);
	public final static Token LABEL_CONTROLLER_APOLLO_LOG = new LookupToken(699 ,"Apollo Log" , false);
	public final static Token LABEL_CONTROLLER_APOLLO_LOG_ENTRY = new LookupToken(701 ,"Apollo Log Entry" , false);
	public final static Token LABEL_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME = new LookupToken(703 ,"Classname" , false);
	public final static Token LABEL_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE = new LookupToken(705 ,"Log Message" , false);
	public final static Token LABEL_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER = new LookupToken(707 ,"Log Number" , false);
	public final static Token LABEL_CONTROLLER_APOLLO_LOG_ENTRY_THREAD = new LookupToken(709 ,"Thread" , false);
	public final static Token LABEL_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY = new LookupToken(711 ,"Severity" , false);
	
	public final static Token LABEL_CONTROLLER_PACKETSTREAM = new LookupToken(713, "Packet Stream", false);
	public final static Token LABEL_CONTROLLER_PACKETSTREAM_NAME = new LookupToken(715, "Name", false);
	public final static Token LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO = new LookupToken(717, "Oldest Sequence Number", false);
	public final static Token LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS = new LookupToken(719, "Oldest Sequence Number Details", false);
	public final static Token LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_TIME = new LookupToken(721, "Oldest Sequence Number Time", false);
	/**
	 * Its text is identical to LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO (717). The two can only
	 * be told apart by number.
	 */
	public final static Token LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_SEQNUM = new LookupToken(723, "Oldest Sequence Number", false);

 	public final static Token LABEL_CONTROLLER_STORE = new LookupToken(725, "Store", false);
 	public final static Token LABEL_CONTROLLER_STORE_SPACE_USED = new LookupToken(727, "Total Space Used", false);
 	public final static Token LABEL_CONTROLLER_STORE_SIZE = new LookupToken(729, "Store Size", false);
 	public final static Token LABEL_CONTROLLER_STORE_DIVISION = new LookupToken(731, "Store Division", false);
 	public final static Token LABEL_CONTROLLER_STORE_DIVISION_SPACE_USED = new LookupToken(733, "Space Used", false);
 	public final static Token LABEL_CONTROLLER_STORE_DIVISION_NAME = new LookupToken(735, "Division Name", false);


    public static final Token LABEL_MEDIABAY = new LookupToken(737, "Media Bay", false);
    public static final Token LABEL_MEDIABAY_DOOR = new LookupToken(739, "Media Bay Door", false);
    /**
     * This text is identical to LABEL_MEDIABAY_DOOR (739), so the door and its state differ only
     * by number.
     */
    public static final Token LABEL_MEDIABAY_DOOR_STATE = new LookupToken(741, "Media Bay Door", false);

    /**
     * The six severity texts rise in number from Debug (743) to Fatal (753) in the order listed.
     */
    public static final Token LABEL_LOG_SEVERITY_DEBUG = new LookupToken(743, "Debug", false);
    public static final Token LABEL_LOG_SEVERITY_VERBOSE = new LookupToken(745, "Verbose", false);
    public static final Token LABEL_LOG_SEVERITY_INFO = new LookupToken(747, "Info", false);
    public static final Token LABEL_LOG_SEVERITY_WARNING = new LookupToken(749, "Warning", false);
    /**
     * "Error" is also the text of LABEL_DIGITIZER_TIMING_ERROR (641), so a match on text alone
     * would hit both.
     */
    public static final Token LABEL_LOG_SEVERITY_ERROR = new LookupToken(751, "Error", false);
    public static final Token LABEL_LOG_SEVERITY_FATAL = new LookupToken(753, "Fatal", false);

    /**
     * GPS engine states. The satellite-count states cover zero to three only, and any higher count
     * has no token of its own.
     */
    public static final Token LABEL_SOH_GPS_STATUS_DOING_FIXES = new LookupToken(755, "Doing Fixes", false);
    public static final Token LABEL_SOH_GPS_STATUS_NO_GPS_TIME = new LookupToken(757, "No GPS Time", false);
    public static final Token LABEL_SOH_GPS_STATUS_NEED_INIT = new LookupToken(759, "Need to Initialize", false);
    public static final Token LABEL_SOH_GPS_STATUS_PDOP_TOO_HIGH = new LookupToken(761, "PDOP Too High", false);
    public static final Token LABEL_SOH_GPS_STATUS_NO_SATELLITE = new LookupToken(763, "No Satellites", false);
    public static final Token LABEL_SOH_GPS_STATUS_ONE_SATELLITE = new LookupToken(765, "One Satellite", false);
    public static final Token LABEL_SOH_GPS_STATUS_TWO_SATELLITES = new LookupToken(767, "Two Satellites", false);
    public static final Token LABEL_SOH_GPS_STATUS_THREE_SATELLITES = new LookupToken(769, "Three Satellites", false);
    public static final Token LABEL_SOH_GPS_STATUS_SATELLITE_UNUSABLE = new LookupToken(771, "Satellites Unusable", false);
    public static final Token LABEL_SOH_GPS_STATUS_OFF = new LookupToken(773, "Off", false);

    /**
     * Acquisition states include an explicit Unknown (781) next to the three named ones.
     */
    public static final Token LABEL_SOH_GPS_ACQ_NEVER_ACQUIRED = new LookupToken(775, "Not Acquired", false);
    public static final Token LABEL_SOH_GPS_ACQ_ACQUIRED = new LookupToken(777, "Acquired", false);
    public static final Token LABEL_SOH_GPS_ACQ_SEARCH = new LookupToken(779, "Search", false);
    public static final Token LABEL_SOH_GPS_ACQ_UNKNOWN = new LookupToken(781, "Unknown", false);
    
    /**
     * Timing phase states from initialization through the lock levels to free running, numbered
     * 783 to 801 in the listed order.
     */
    public static final Token LABEL_SOH_TIMING_PHASE_INIT = new LookupToken(783, "Initialization", false);
    public static final Token LABEL_SOH_TIMING_PHASE_NO_TIME = new LookupToken(785, "No Time", false);
    public static final Token LABEL_SOH_TIMING_PHASE_RAW_TIME = new LookupToken(787, "Raw Time", false);
    public static final Token LABEL_SOH_TIMING_PHASE_APPROX_TIME = new LookupToken(789, "Approximate Time", false);
    public static final Token LABEL_SOH_TIMING_PHASE_MEASURING_FREQ = new LookupToken(791, "Measuring Frequency", false);
    public static final Token LABEL_SOH_TIMING_PHASE_NO_LOCK = new LookupToken(793, "No Lock", false);
    public static final Token LABEL_SOH_TIMING_PHASE_COARSE_LOCK = new LookupToken(795, "Coarse Lock", false);
    public static final Token LABEL_SOH_TIMING_PHASE_FINE_LOCK = new LookupToken(797, "Fine Lock", false);
    public static final Token LABEL_SOH_TIMING_PHASE_SUPER_FINE_LOCK = new LookupToken(799, "Super Fine Lock", false);
    public static final Token LABEL_SOH_TIMING_PHASE_FREE_RUNNING = new LookupToken(801, "Free Running", false);
    
    /**
     * The door state labels. Their texts differ from the Media Bay Door labels above, which share
     * a text with each other.
     */
    public static final Token LABEL_SOH_DOOR_OPEN = new LookupToken(803, "Door Open", false);
    public static final Token LABEL_SOH_DOOR_CLOSED = new LookupToken(805, "Door Closed", false);
    
    
    /**
     * Resource tokens use relative, slash-separated texts with the flag false. Only the prefix
     * separates them from the URI-form tokens with the same words.
     */
    public static final Token RESOURCE_DIGITIZER_ARM_KEY_PRESSED = new LookupToken(807, "digitizer/arm/keyPressed", false);
    public static final Token RESOURCE_RUNNING_MODE = new LookupToken(809, "runningMode", false);
    public static final Token RESOURCE_DIGITIZER_ARM_OLDEST_PACKET_TIME = new LookupToken(811, "digitizer/arm/oldestPacketTime", false);
    
	
    public static final Token RESOURCE_SERIAL_NUMBER = new LookupToken(813, "serialnumber", false);
    
    

    /**
     * In this class the flag is true for every token whose text is a full URI, and false for every
     * label and resource path. A new URI-form token breaks that pattern if it is given false.
     */
    public static final Token NMX_STATUS_RUNNING_MODE_COMMUNICATION = 
    	new LookupToken(815, "http://nmx.ca/04/status/runningmode/communications", true);
    public static final Token NMX_STATUS_RUNNING_MODE_BUFFERED = 
	new LookupToken(817, "http://nmx.ca/04/status/runningmode/buffered", true);

    
    public static final Token NMX_ALERT_TYPE_CONFIG = 
    	new LookupToken(819, "http://nmx.ca/05/alert/type/config", true);
    
    
    public static final Token NMX_TERMS_CONFIG_STATE = 
    	new LookupToken(821, "http://nmx.ca/05/terms/config/state", true);
    
    public static final Token NMX_CONFIG_STATE_COMMIT = 
    	new LookupToken(823, "http://nmx.ca/05/config/state/commit", true);
    public static final Token NMX_CONFIG_STATE_APPLY = 
    	new LookupToken(825, "http://nmx.ca/05/config/state/apply", true);
    public static final Token NMX_CONFIG_STATE_STORE_OPENED = 
    	new LookupToken(827, "http://nmx.ca/05/config/state/storeOpened", true);


    public final static Token OBSOLETE_BAND_TRIGGER = new LookupToken(829, "obsolete/band/trigger", false);
    public final static Token OBSOLETE_BAND_TRIGGER_META = new LookupToken(831, "obsolete/band/trigger/meta", false);
    /**
     * The trigger tokens come as three groups of seven with the fields in the same order: resource
     * paths 833 to 845, URI types 847 to 859, and labels 861 to 873. Matching fields sit 14 apart.
     * Start time, for example, is 837, 851 and 865. Adding or reordering a field in one group
     * shifts that pairing unless all three change together.
     */
    public final static Token RESOURCE_DIGITIZER_TRIGGER = new LookupToken(833, "digitizer/trigger", false);
    public final static Token RESOURCE_DIGITIZER_TRIGGER_ENTRY = new LookupToken(835, "digitizer/trigger/entry", false);
    public final static Token RESOURCE_DIGITIZER_TRIGGER_ENTRY_START_TIME = new LookupToken(837, "digitizer/trigger/entry/startTime", false);
    public final static Token RESOURCE_DIGITIZER_TRIGGER_ENTRY_DURATION = new LookupToken(839, "digitizer/trigger/entry/duration", false);
    public final static Token RESOURCE_DIGITIZER_TRIGGER_ENTRY_CHANNEL = new LookupToken(841, "digitizer/trigger/entry/channel", false);
    public final static Token RESOURCE_DIGITIZER_TRIGGER_ENTRY_START_STA = new LookupToken(843, "digitizer/trigger/entry/startSta", false);
    public final static Token RESOURCE_DIGITIZER_TRIGGER_ENTRY_START_LTA = new LookupToken(845, "digitizer/trigger/entry/startLta", false);
    public final static Token NMX_TYPE_TRIGGER = new LookupToken(847, "http://nmx.ca/05/types/Trigger", true);
    public final static Token NMX_TYPE_TRIGGER_ENTRY = new LookupToken(849, "http://nmx.ca/05/types/Trigger/Entry", true);
    public final static Token NMX_TYPE_TRIGGER_START_TIME = new LookupToken(851, "http://nmx.ca/05/types/Trigger/StartTime", true);
    public final static Token NMX_TYPE_TRIGGER_DURATION = new LookupToken(853, "http://nmx.ca/05/types/Trigger/Duration", true);
    public final static Token NMX_TYPE_TRIGGER_CHANNEL = new LookupToken(855, "http://nmx.ca/05/types/Trigger/Channel", true);
    public final static Token NMX_TYPE_TRIGGER_START_STA = new LookupToken(857, "http://nmx.ca/05/types/Trigger/StartSta", true);
    public final static Token NMX_TYPE_TRIGGER_START_LTA = new LookupToken(859, "http://nmx.ca/05/types/Trigger/StartLta", true);
    public static final Token LABEL_TRIGGER = new LookupToken(861, "Trigger", false);
    public static final Token LABEL_TRIGGER_ENTRY = new LookupToken(863, "Trigger Entry", false);
    public static final Token LABEL_TRIGGER_START_TIME = new LookupToken(865, "Start Time", false);
    public static final Token LABEL_TRIGGER_DURATION = new LookupToken(867, "Duration", false);
    public static final Token LABEL_TRIGGER_CHANNEL = new LookupToken(869, "Channel", false);
    public static final Token LABEL_TRIGGER_START_STA = new LookupToken(871, "STA at start", false);
    public static final Token LABEL_TRIGGER_START_LTA = new LookupToken(873, "LTA at start", false);

    /**
     * The time-status type, resource and label take three consecutive numbers: 875, 877 and 879.
     * The sensor-status trio below follows the same pattern at 881, 883 and 885, though the two
     * resource texts are shaped differently.
     */
    public static final Token NMX_TYPE_TIME_STATUS = 
    	new LookupToken(875, "http://nmx.ca/05/types/TimeStatus", true);
    public static final Token RESOURCE_DIGITIZER_TIMING_STATUS = 
    	new LookupToken(877, "timeStatus", false);
    public static final Token LABEL_DIGITIZER_TIMING_STATUS =
    	new LookupToken(879, "Timing Status", false);
    
    public static final Token NMX_TYPE_SENSOR_STATUS = 
    	new LookupToken(881, "http://nmx.ca/05/types/SensorStatus", true);
    public static final Token RESOURCE_DIGITIZER_SENSOR_STATUS = 
    	new LookupToken(883, "digitizer/sensor/status", false);
    public static final Token LABEL_SENSOR_STATUS =
    	new LookupToken(885, "Sensor Status", false);

    
    
    
    
    /**
     * The seven URI timing states (887 to 899) and their labels (901 to 913) list the states in
     * the same order, 14 apart. GPS off is 887 with label 901, and antenna short is 899 with label
     * 913.
     */
    public static final Token NMX_SOH_TIMING_STATUS_GPS_OFF =
    	new LookupToken(887, "http://nmx.ca/05/soh/timing/timestatus/gpsOff", true);
    public static final Token NMX_SOH_TIMING_STATUS_GPS_INIT =
    	new LookupToken(889, "http://nmx.ca/05/soh/timing/timestatus/gpsInit", true);
    public static final Token NMX_SOH_TIMING_STATUS_GPS_FAILED =
    	new LookupToken(891, "http://nmx.ca/05/soh/timing/timestatus/gpsFailed", true);
    public static final Token NMX_SOH_TIMING_STATUS_TIME_OK =
    	new LookupToken(893, "http://nmx.ca/05/soh/timing/timestatus/timeOK", true);
    public static final Token NMX_SOH_TIMING_STATUS_BAD_TIME =
    	new LookupToken(895, "http://nmx.ca/05/soh/timing/timestatus/badTime", true);
    public static final Token NMX_SOH_TIMING_STATUS_NO_ANTENNA =
    	new LookupToken(897, "http://nmx.ca/05/soh/timing/timestatus/noAntenna", true);
    public static final Token NMX_SOH_TIMING_STATUS_ANTENNA_SHORT =
    	new LookupToken(899, "http://nmx.ca/05/soh/timing/timestatus/antennaShort", true);
    
    /**
     * Each label here pairs with the URI state 14 below it and must stay in the same order.
     */
    public static final Token LABEL_SOH_TIMING_STATUS_GPS_OFF =
    	new LookupToken(901, "GPS off", false);
    public static final Token LABEL_SOH_TIMING_STATUS_GPS_INIT =
    	new LookupToken(903, "GPS Init", false);
    public static final Token LABEL_SOH_TIMING_STATUS_GPS_FAILED =
    	new LookupToken(905, "GPS Failed", false);
    public static final Token LABEL_SOH_TIMING_STATUS_TIME_OK =
    	new LookupToken(907, "Time OK", false);
    public static final Token LABEL_SOH_TIMING_STATUS_BAD_TIME =
    	new LookupToken(909, "Bad Time", false);
    public static final Token LABEL_SOH_TIMING_STATUS_NO_ANTENNA =
    	new LookupToken(911, "No Antenna", false);
    public static final Token LABEL_SOH_TIMING_STATUS_ANTENNA_SHORT =
    	new LookupToken(913, "Antenna Short", false);

    /**
     * The power manager and power status each get a resource, a label and a type, in that order,
     * on consecutive numbers: 915, 917 and 919, then 921, 923 and 925.
     */
    public static final Token RESOURCE_POWER_MANAGER = 
    	new LookupToken(915,  "powerManager", false);
    public static final Token LABEL_POWER_MANAGER = 
    	new LookupToken(917,  "Power Manager", false);
    public static final Token NMX_TYPE_POWER_MANAGER = 
    	new LookupToken(919,  "http://nmx.ca/05/types/PowerManager", true);

    public static final Token RESOURCE_POWER_STATUS = 
    	new LookupToken(921,  "powerStatus", false);
    public static final Token LABEL_POWER_STATUS = 
    	new LookupToken(923,  "Power Status", false);
    public static final Token NMX_TYPE_POWER_STATUS = 
    	new LookupToken(925,  "http://nmx.ca/05/types/Power/Status", true);
    
    /**
     * The three power states are URI-form only. Unlike the timing states, no label tokens are
     * defined for them in this class.
     */
    public static final Token NMX_SOH_POWER_NO_POWER_ERROR = 
    	new LookupToken(927,  "http://nmx.ca/05/soh/power/noPowerError", true);
    public static final Token NMX_SOH_POWER_OK = 
    	new LookupToken(929,  "http://nmx.ca/05/soh/power/powerOk", true);
    public static final Token NMX_SOH_POWER_POWERED_ERROR = 
    	new LookupToken(931,  "http://nmx.ca/05/soh/power/poweredError", true);
    
    

    
}
