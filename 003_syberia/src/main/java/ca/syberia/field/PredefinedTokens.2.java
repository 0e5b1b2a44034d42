package ca.syberia.field;

/**
 * Predefined token constants, each built as a lookup token from a numeric id,
 * a URI, resource path or label, and a flag that is set for the URI tokens.
 */
public class PredefinedTokens {
	/**
	 * IDs run from 299 in steps of 2 in declaration order, so every ID shown is odd and distinct.
	 * This line and the one at 593 give (593 - 299) / 2 + 1 = 148 constants, and the next ID in
	 * the sequence is 595. The third argument is true only for the tokens whose text is an http
	 * URI.
	 */
	public final static Token NMX_UNIT_ANTENNA_MEASUREMENT_UNIT = new LookupToken(299L, "http://nmx.ca/05/units/amu", true);
	public final static Token NMX_UNIT_DECIBELS = new LookupToken(301L, "http://nmx.ca/05/units/db", true);
	public final static Token NMX_UNIT_DEGREES = new LookupToken(303L, "http://nmx.ca/05/units/degrees", true);
	public final static Token NMX_UNIT_MICRODEGREES = new LookupToken(305L, "http://nmx.ca/05/units/microdegrees", true);
	/**
	 * Resource paths are relative and slash-separated, with no leading slash. Each parent path
	 * appears before its children, for example "powerSupply" at 307 before "powerSupply/voltage"
	 * at 309. Their flag is false.
	 */
	public final static Token RESOURCE_POWERSUPPLY = new LookupToken(307L, "powerSupply", false);
	public final static Token RESOURCE_POWERSUPPLY_VOLTAGE = new LookupToken(309L, "powerSupply/voltage", false);
	public final static Token RESOURCE_SERIAL = new LookupToken(311L, "serial", false);
	public final static Token RESOURCE_SERIAL_CURRENT = new LookupToken(313L, "serial/current", false);
	public final static Token RESOURCE_NMXBUS = new LookupToken(315L, "nmxBus", false);
	public final static Token RESOURCE_NMXBUS_CURRENT = new LookupToken(317L, "nmxBus/current", false);
	public final static Token RESOURCE_NMXBUS_PORT = new LookupToken(319L, "nmxBus/port", false);
	public final static Token RESOURCE_NMXBUS_PORT_VOLTAGE = new LookupToken(321L, "nmxBus/port/voltage", false);
	public final static Token RESOURCE_DIGITIZER = new LookupToken(323L, "digitizer", false);
	public final static Token RESOURCE_DIGITIZER_CURRENT = new LookupToken(325L, "digitizer/current", false);
	public final static Token RESOURCE_DIGITIZER_TEMPERATURE = new LookupToken(327L, "digitizer/temperature", false);
	public final static Token RESOURCE_DIGITIZER_ARM = new LookupToken(329L, "digitizer/arm", false);
	public final static Token RESOURCE_DIGITIZER_ARM_LOG = new LookupToken(331L, "digitizer/arm/log", false);
	/**
	 * The arm, dsp and apollo logs each get a logEntry path with the same five children in the
	 * same order: className, message, number, thread and severity. A field added to one log stands
	 * apart from the other two unless it is added to all three.
	 */
	public final static Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY = new LookupToken(333L, "digitizer/arm/log/logEntry", false);
	public final static Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_CLASSNAME = new LookupToken(335L, "digitizer/arm/log/logEntry/className", false);
	public final static Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_MESSAGE = new LookupToken(337L, "digitizer/arm/log/logEntry/message", false);
	public final static Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_NUMBER = new LookupToken(339L, "digitizer/arm/log/logEntry/number", false);
	public final static Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_THREAD = new LookupToken(341L, "digitizer/arm/log/logEntry/thread", false);
	public final static Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_SEVERITY = new LookupToken(343L, "digitizer/arm/log/logEntry/severity", false);
	public final static Token RESOURCE_DIGITIZER_DSP = new LookupToken(345L, "digitizer/dsp", false);
	public final static Token RESOURCE_DIGITIZER_DSP_LOG = new LookupToken(347L, "digitizer/dsp/log", false);
	public final static Token RESOURCE_DIGITIZER_DSP_LOG_ENTRY = new LookupToken(349L, "digitizer/dsp/log/logEntry", false);
	public final static Token RESOURCE_DIGITIZER_DSP_LOG_ENTRY_CLASSNAME = new LookupToken(351L, "digitizer/dsp/log/logEntry/className", false);
	public final static Token RESOURCE_DIGITIZER_DSP_LOG_ENTRY_MESSAGE = new LookupToken(353L, "digitizer/dsp/log/logEntry/message", false);
	public final static Token RESOURCE_DIGITIZER_DSP_LOG_ENTRY_NUMBER = new LookupToken(355L, "digitizer/dsp/log/logEntry/number", false);
	public final static Token RESOURCE_DIGITIZER_DSP_LOG_ENTRY_THREAD = new LookupToken(357L, "digitizer/dsp/log/logEntry/thread", false);
	public final static Token RESOURCE_DIGITIZER_DSP_LOG_ENTRY_SEVERITY = new LookupToken(359L, "digitizer/dsp/log/logEntry/severity", false);
	/**
	 * The timing children use last segments that differ from their constant names. For example,
	 * UNCERTAINTY maps to "timeUncertainty" and DACCOUNT to "dacCount". The path text, not the
	 * constant name, is what each token holds.
	 */
	public final static Token RESOURCE_DIGITIZER_TIMING = new LookupToken(361L, "digitizer/timing", false);
	public final static Token RESOURCE_DIGITIZER_TIMING_PHASELOCK = new LookupToken(363L, "digitizer/timing/phaseLock", false);
	public final static Token RESOURCE_DIGITIZER_TIMING_UNCERTAINTY = new LookupToken(365L, "digitizer/timing/timeUncertainty", false);
	public final static Token RESOURCE_DIGITIZER_TIMING_ERROR = new LookupToken(367L, "digitizer/timing/timeError", false);
	public final static Token RESOURCE_DIGITIZER_TIMING_DACCOUNT = new LookupToken(369L, "digitizer/timing/dacCount", false);
	public final static Token RESOURCE_GPS = new LookupToken(371L, "gps", false);
	public final static Token RESOURCE_GPS_TDOP = new LookupToken(373L, "gps/tdop", false);
	public final static Token RESOURCE_GPS_PDOP = new LookupToken(375L, "gps/pdop", false);
	public final static Token RESOURCE_GPS_NUMSATELLITES = new LookupToken(377L, "gps/numberOfSatellites", false);
	public final static Token RESOURCE_GPS_STATUS = new LookupToken(379L, "gps/status", false);
	public final static Token RESOURCE_GPS_LAST_UPDATE_TIME = new LookupToken(381L, "gps/lastUpdateTime", false);
	/**
	 * The satellite subtree nests its fields under "details", one level below "gps/satellite".
	 * GPS_LAST_UPDATE_TIME and SATELLITE_DETAILS_LAST_UPDATE_TIME share a last segment but have
	 * different full paths.
	 */
	public final static Token RESOURCE_GPS_SATELLITE = new LookupToken(383L, "gps/satellite", false);
	public final static Token RESOURCE_GPS_SATELLITE_DETAILS = new LookupToken(385L, "gps/satellite/details", false);
	public final static Token RESOURCE_GPS_SATELLITE_DETAILS_PRN = new LookupToken(387L, "gps/satellite/details/prn", false);
	public final static Token RESOURCE_GPS_SATELLITE_DETAILS_ACQFLAG = new LookupToken(389L, "gps/satellite/details/acquisitionFlag", false);
	public final static Token RESOURCE_GPS_SATELLITE_DETAILS_SIGNAL_LEVEL = new LookupToken(391L, "gps/satellite/details/signalLevel", false);
	public final static Token RESOURCE_GPS_SATELLITE_DETAILS_ELEVATION = new LookupToken(393L, "gps/satellite/details/elevation", false);
	public final static Token RESOURCE_GPS_SATELLITE_DETAILS_AZIMUTH = new LookupToken(395L, "gps/satellite/details/azimuth", false);
	public final static Token RESOURCE_GPS_SATELLITE_DETAILS_LAST_UPDATE_TIME = new LookupToken(397L, "gps/satellite/details/lastUpdateTime", false);
	public final static Token RESOURCE_EXTERNAL_SOH = new LookupToken(399L, "externalSoh", false);
	public final static Token RESOURCE_EXTERNAL_SOH_VOLTAGE = new LookupToken(401L, "externalSoh/voltage", false);
	/**
	 * These sensor paths sit under "digitizer" but are declared after "externalSoh". ID order
	 * follows declaration order, not path nesting.
	 */
	public final static Token RESOURCE_DIGITIZER_SENSOR = new LookupToken(403L, "digitizer/sensor", false);
	public final static Token RESOURCE_DIGITIZER_SENSOR_CURRENT = new LookupToken(405L, "digitizer/sensor/current", false);
	public final static Token RESOURCE_DIGITIZER_SENSOR_SOH = new LookupToken(407L, "digitizer/sensor/soh", false);
	public final static Token RESOURCE_DIGITIZER_SENSOR_SOH_VOLTAGE = new LookupToken(409L, "digitizer/sensor/soh/voltage", false);
	public final static Token RESOURCE_CONTROLLER = new LookupToken(411L, "controller", false);
	public final static Token RESOURCE_CONTROLLER_CURRENT = new LookupToken(413L, "controller/current", false);
	public final static Token RESOURCE_CONTROLLER_PPC = new LookupToken(415L, "controller/ppc", false);
	public final static Token RESOURCE_CONTROLLER_PPC_MEMORY = new LookupToken(417L, "controller/ppc/memory", false);
	public final static Token RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL = new LookupToken(419L, "controller/ppc/memory/total", false);
	public final static Token RESOURCE_CONTROLLER_PPC_MEMORY_FREE = new LookupToken(421L, "controller/ppc/memory/free", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO = new LookupToken(423L, "controller/apollo", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG = new LookupToken(425L, "controller/apollo/log", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY = new LookupToken(427L, "controller/apollo/log/logEntry", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME = new LookupToken(429L, "controller/apollo/log/logEntry/className", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE = new LookupToken(431L, "controller/apollo/log/logEntry/message", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER = new LookupToken(433L, "controller/apollo/log/logEntry/number", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD = new LookupToken(435L, "controller/apollo/log/logEntry/thread", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY = new LookupToken(437L, "controller/apollo/log/logEntry/severity", false);
	public final static Token RESOURCE_CONTROLLER_PACKETSTREAM = new LookupToken(439L, "controller/packetStream", false);
	public final static Token RESOURCE_CONTROLLER_PACKETSTREAM_NAME = new LookupToken(441L, "controller/packetStream/name", false);
	/**
	 * "oldestSeqNumber" has its own "details" child carrying time and seqNumber. This is the same
	 * nesting pattern used for gps/satellite.
	 */
	public final static Token RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO = new LookupToken(443L, "controller/packetStream/oldestSeqNumber", false);
	public final static Token RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS = new LookupToken(445L, "controller/packetStream/oldestSeqNumber/details", false);
	public final static Token RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_TIME = new LookupToken(447L, "controller/packetStream/oldestSeqNumber/details/time", false);
	public final static Token RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_SEQNUM = new LookupToken(449L, "controller/packetStream/oldestSeqNumber/details/seqNumber", false);
	public final static Token RESOURCE_CONTROLLER_STORE = new LookupToken(451L, "controller/store", false);
	public final static Token RESOURCE_CONTROLLER_STORE_SPACE_USED = new LookupToken(453L, "controller/store/spaceUsed", false);
	public final static Token RESOURCE_CONTROLLER_STORE_SIZE = new LookupToken(455L, "controller/store/size", false);
	public final static Token RESOURCE_CONTROLLER_STORE_DIVISION = new LookupToken(457L, "controller/store/division", false);
	public final static Token RESOURCE_CONTROLLER_STORE_DIVISION_SPACE_USED = new LookupToken(459L, "controller/store/division/spaceUsed", false);
	public final static Token RESOURCE_CONTROLLER_STORE_DIVISION_NAME = new LookupToken(461L, "controller/store/division/name", false);
	public final static Token RESOURCE_MEDIABAY = new LookupToken(463L, "mediaBay", false);
	public final static Token RESOURCE_MEDIABAY_DOOR = new LookupToken(465L, "mediaBay/door", false);
	public final static Token RESOURCE_MEDIABAY_DOOR_STATE = new LookupToken(467L, "mediaBay/door/state", false);
	/**
	 * The severity URIs are declared from debug through fatal, so their IDs rise in that order,
	 * from 469 to 479.
	 */
	public final static Token NMX_LOG_SEVERITY_DEBUG = new LookupToken(469L, "http://nmx.ca/04/log/severity/debug", true);
	public final static Token NMX_LOG_SEVERITY_VERBOSE = new LookupToken(471L, "http://nmx.ca/04/log/severity/verbose", true);
	public final static Token NMX_LOG_SEVERITY_INFO = new LookupToken(473L, "http://nmx.ca/04/log/severity/info", true);
	public final static Token NMX_LOG_SEVERITY_WARNING = new LookupToken(475L, "http://nmx.ca/04/log/severity/warning", true);
	public final static Token NMX_LOG_SEVERITY_ERROR = new LookupToken(477L, "http://nmx.ca/04/log/severity/error", true);
	public final static Token NMX_LOG_SEVERITY_FATAL = new LookupToken(479L, "http://nmx.ca/04/log/severity/fatal", true);
	/**
	 * The GPS status values listed here are separate from the resource path "gps/status" at 379.
	 * That token is a resource path with the flag false, while these values are URIs with the flag
	 * true.
	 */
	public final static Token NMX_SOH_GPS_STATUS_DOING_FIXES = new LookupToken(481L, "http://nmx.ca/04/soh/gps/status/doingFixes", true);
	public final static Token NMX_SOH_GPS_STATUS_NO_GPS_TIME = new LookupToken(483L, "http://nmx.ca/04/soh/gps/status/noGpsTime", true);
	public final static Token NMX_SOH_GPS_STATUS_NEED_INIT = new LookupToken(485L, "http://nmx.ca/04/soh/gps/status/needInit", true);
	public final static Token NMX_SOH_GPS_STATUS_PDOP_TOO_HIGH = new LookupToken(487L, "http://nmx.ca/04/soh/gps/status/pdopTooHigh", true);
	public final static Token NMX_SOH_GPS_STATUS_NO_SATELLITE = new LookupToken(489L, "http://nmx.ca/04/soh/gps/status/noSatellite", true);
	public final static Token NMX_SOH_GPS_STATUS_ONE_SATELLITE = new LookupToken(491L, "http://nmx.ca/04/soh/gps/status/oneSatellite", true);
	public final static Token NMX_SOH_GPS_STATUS_TWO_SATELLITES = new LookupToken(493L, "http://nmx.ca/04/soh/gps/status/twoSatellites", true);
	public final static Token NMX_SOH_GPS_STATUS_THREE_SATELLITES = new LookupToken(495L, "http://nmx.ca/04/soh/gps/status/threeSatellites", true);
	public final static Token NMX_SOH_GPS_STATUS_SATELLITE_UNUSABLE = new LookupToken(497L, "http://nmx.ca/04/soh/gps/status/satelliteUnusable", true);
	public final static Token NMX_SOH_GPS_STATUS_OFF = new LookupToken(499L, "http://nmx.ca/04/soh/gps/status/off", true);
	/**
	 * These acquisition values and the resource path "gps/satellite/details/acquisitionFlag" at
	 * 389 have different text and different flags.
	 */
	public final static Token NMX_SOH_GPS_ACQ_NEVER_ACQUIRED = new LookupToken(501L, "http://nmx.ca/04/soh/gps/acquisition/neverAcquired", true);
	public final static Token NMX_SOH_GPS_ACQ_ACQUIRED = new LookupToken(503L, "http://nmx.ca/04/soh/gps/acquisition/acquired", true);
	public final static Token NMX_SOH_GPS_ACQ_SEARCH = new LookupToken(505L, "http://nmx.ca/04/soh/gps/acquisition/search", true);
	public final static Token NMX_SOH_GPS_ACQ_UNKNOWN = new LookupToken(507L, "http://nmx.ca/04/soh/gps/acquisition/unknown", true);
	/**
	 * The phase-lock state URIs run from initialization through freeRunning, with IDs 509 to 527.
	 * The resource path they sit beside is "digitizer/timing/phaseLock" at 363.
	 */
	public final static Token NMX_SOH_TIMING_PHASE_INIT = new LookupToken(509L, "http://nmx.ca/04/soh/timing/phaseLock/initialization", true);
	public final static Token NMX_SOH_TIMING_PHASE_NO_TIME = new LookupToken(511L, "http://nmx.ca/04/soh/timing/phaseLock/noTime", true);
	public final static Token NMX_SOH_TIMING_PHASE_RAW_TIME = new LookupToken(513L, "http://nmx.ca/04/soh/timing/phaseLock/rawTime", true);
	public final static Token NMX_SOH_TIMING_PHASE_APPROX_TIME = new LookupToken(515L, "http://nmx.ca/04/soh/timing/phaseLock/approximateTime", true);
	public final static Token NMX_SOH_TIMING_PHASE_MEASURING_FREQ = new LookupToken(517L, "http://nmx.ca/04/soh/timing/phaseLock/measuringFrequency", true);
	public final static Token NMX_SOH_TIMING_PHASE_NO_LOCK = new LookupToken(519L, "http://nmx.ca/04/soh/timing/phaseLock/noLock", true);
	public final static Token NMX_SOH_TIMING_PHASE_COARSE_LOCK = new LookupToken(521L, "http://nmx.ca/04/soh/timing/phaseLock/coarseLock", true);
	public final static Token NMX_SOH_TIMING_PHASE_FINE_LOCK = new LookupToken(523L, "http://nmx.ca/04/soh/timing/phaseLock/fineLock", true);
	public final static Token NMX_SOH_TIMING_PHASE_SUPER_FINE_LOCK = new LookupToken(525L, "http://nmx.ca/04/soh/timing/phaseLock/superfineLock", true);
	public final static Token NMX_SOH_TIMING_PHASE_FREE_RUNNING = new LookupToken(527L, "http://nmx.ca/04/soh/timing/phaseLock/freeRunning", true);
	/**
	 * Open and closed are the only door values declared here. The matching resource path is
	 * "mediaBay/door/state" at 467.
	 */
	public final static Token NMX_SOH_DOOR_OPEN = new LookupToken(529L, "http://nmx.ca/04/soh/door/open", true);
	public final static Token NMX_SOH_DOOR_CLOSED = new LookupToken(531L, "http://nmx.ca/04/soh/door/closed", true);
	/**
	 * The data range bounds come as start/end pairs, first for sequence numbers and then for
	 * times. Each end token's ID is the start token's ID plus 2.
	 */
	public final static Token NMX_DATA_START_SEQ_NO = new LookupToken(533L, "http://nmx.ca/04/data/startSeqNo", true);
	public final static Token NMX_DATA_END_SEQ_NO = new LookupToken(535L, "http://nmx.ca/04/data/endSeqNo", true);
	public final static Token NMX_DATA_START_TIME = new LookupToken(537L, "http://nmx.ca/04/data/startTime", true);
	public final static Token NMX_DATA_END_TIME = new LookupToken(539L, "http://nmx.ca/04/data/endTime", true);
	public final static Token NMX_NP_RETX_FLAG = new LookupToken(541L, "http://nmx.ca/04/NP/retxFlag", true);
	/**
	 * This resource path lies under "controller/apollo" but is declared far from the other apollo
	 * paths. Its three mode values follow it directly at 545 to 549.
	 */
	public final static Token RESOURCE_APOLLO_ALERT_POWERUP_MODE = new LookupToken(543L, "controller/apollo/alert/powerup/mode", false);
	public final static Token NMX_ALERT_POWERUP_MODE_COMMUNICATIONS = new LookupToken(545L, "http://nmx.ca/05/alert/powerup/mode/communications", true);
	public final static Token NMX_ALERT_POWERUP_MODE_INTERACTIVE = new LookupToken(547L, "http://nmx.ca/05/alert/powerup/mode/interactive", true);
	public final static Token NMX_ALERT_POWERUP_MODE_BUFFERED = new LookupToken(549L, "http://nmx.ca/05/alert/powerup/mode/buffered", true);
	/**
	 * The same layout is used as for power-up mode: the resource path comes first, and its reason
	 * URIs follow at 553 to 561.
	 */
	public final static Token RESOURCE_APOLLO_ALERT_POWERDOWN_REASON = new LookupToken(551L, "controller/apollo/alert/powerdown/reason", false);
	public final static Token NMX_ALERT_POWERDOWN_REASON_UI_SHUTDOWN = new LookupToken(553L, "http://nmx.ca/05/alert/powerdown/reason/uiShutdown", true);
	public final static Token NMX_ALERT_POWERDOWN_REASON_FORCED = new LookupToken(555L, "http://nmx.ca/05/alert/powerdown/reason/forcedShutdown", true);
	public final static Token NMX_ALERT_POWERDOWN_REASON_BUFFER_COMPLETE = new LookupToken(557L, "http://nmx.ca/05/alert/powerdown/reason/bufferProcessComplete", true);
	public final static Token NMX_ALERT_POWERDOWN_REASON_ERROR_ON_STARTUP = new LookupToken(559L, "http://nmx.ca/05/alert/powerdown/reason/errorStartingUp", true);
	public final static Token NMX_ALERT_POWERDOWN_REASON_RESTART = new LookupToken(561L, "http://nmx.ca/05/alert/powerdown/reason/systemRestart", true);
	/**
	 * The alert type term URI and the alert type values below it differ in the second path
	 * segment. Every URI here must match character for character, because any change gives a token
	 * with different text.
	 */
	public final static Token NMX_TERMS_ALERT_TYPE = new LookupToken(563L, "http://nmx.ca/05/terms/alert/type", true);
	public final static Token NMX_ALERT_TYPE_ERROR = new LookupToken(565L, "http://nmx.ca/04/alert/type/error", true);
	public final static Token NMX_ALERT_TYPE_DATA_GAP = new LookupToken(567L, "http://nmx.ca/04/alert/type/dataGap", true);
	public final static Token NMX_ALERT_TYPE_POWERUP = new LookupToken(569L, "http://nmx.ca/04/alert/type/powerUp", true);
	public final static Token NMX_ALERT_TYPE_POWER_DOWN = new LookupToken(571L, "http://nmx.ca/04/alert/type/powerDown", true);
	public final static Token NMX_TYPE_BAND = new LookupToken(573L, "http://nmx.ca/05/types/Band", true);
	/**
	 * This is a plain label mixed in among the URI type tokens, so its flag is false even though
	 * its neighbours are true.
	 */
	public final static Token LABEL_TIME_SERIES = new LookupToken(575L, "Time Series", false);
	public final static Token NMX_TYPE_TIME_SERIES = new LookupToken(577L, "http://nmx.ca/06/types/TimeSeries", true);
	public final static Token NMX_TERMS_LABEL_REFERENCE = new LookupToken(579L, "http://nmx.ca/06/terms/labelReference", true);
	/**
	 * The labels from here on follow the same order as the resource paths from 307: power supply,
	 * supply voltage, serial port, serial port current, NMX bus, bus current and bus port. The
	 * names pair them by hand; nothing in the code links a label to its path.
	 */
	public final static Token LABEL_POWERSUPPLY = new LookupToken(581L, "Power Supply", false);
	public final static Token LABEL_POWERSUPPLY_VOLTAGE = new LookupToken(583L, "Supply Voltage", false);
	public final static Token LABEL_SERIAL = new LookupToken(585L, "Serial Port", false);
	public final static Token LABEL_SERIAL_CURRENT = new LookupToken(587L, "Serial Port Current", false);
	public final static Token LABEL_NMXBUS = new LookupToken(589L, "NMX Bus", false);
	public final static Token LABEL_NMXBUS_CURRENT = new LookupToken(591L, "NMX Bus Current", false);
	public final static Token LABEL_NMXBUS_PORT = new LookupToken(593L, "NMX Bus Port", false);
}
