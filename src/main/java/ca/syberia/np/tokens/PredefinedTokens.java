/*
 * Builds a fixed catalogue of public static Token constants, each made by passing an odd integer
 * and a string to the LookupToken constructor. The strings are of a few kinds: media-type names,
 * RDF, RDF Schema and Dublin Core URIs, URIs on two private prefix stems, relative resource paths
 * such as band or digitizer paths, and human-readable labels. All constants are created once, in
 * declaration order, when the class is initialized. The class has no methods and no other state.
 * The private prefix strings are compile-time constants, so each concatenation that uses them is
 * also a constant expression and gives the same string as writing it out in full.
 */
package ca.syberia.np.tokens;

/**
 * The class holds only static fields and declares no constructor, so Java supplies a public
 * no-argument one and an instance carries no data. Across the class every id is odd and no id
 * repeats. Ids rise by 2 in declaration order, with one jump from 47 to 65 that leaves 49 through
 * 63 unassigned. Ids follow position in the file, not kind, so tokens of one kind can fall in
 * several id ranges. Strings, unlike ids, do repeat: several labels and three log paths appear
 * under more than one id.
 */
public class PredefinedTokens {

   /**
    * Stem ending in 04/. It is concatenated into the log-severity, GPS-status, GPS-acquisition,
    * phase-lock, door, data-range and NP retransmit-flag values, and into four of the alert-type
    * values. NP_SAMPLE_RATE, NP_NUM_SAMPLES and the two running-mode values spell the same stem
    * out as literals, which gives identical text.
    */
   private static final String NMX04 = "http://nmx.ca/04/";
   /**
    * Stem ending in 05/, and the base of NMX_TERMS and NMX_TYPES. It is used directly for the
    * power-up mode and power-down reason values, NP_BAND_ID, the time-status values, the severity
    * terms, NMX_DATA_TIME_REQUEST_SENT and NMX_TYPE_RETRANSMIT_REQUEST. Many other tokens, such as
    * the unit, type and term URIs, write the same stem as a literal instead.
    */
   private static final String NMX05 = "http://nmx.ca/05/";
   /**
    * Terms stem, NMX05 followed by terms/. Only NMX_TERMS_CHANNEL_NAME is built from it: NMX05,
    * then terms/, then channelName. That has the same shape as the literal terms below, since
    * NMX_TERMS_HASGROUP's text equals NMX_TERMS plus hasGroup.
    */
   private static final String NMX_TERMS = NMX05 + "terms/";
   /**
    * Types stem, NMX05 followed by types/. It is used by the alert, data-gap, config-state and
    * error type tokens near the end. For example, NMX_TYPES plus alert/powerup/ yields the same
    * text as a literal written in the style of NMX_TYPE_VOLTAGE: the stem plus a path ending in a
    * slash.
    */
   private static final String NMX_TYPES = NMX05 + "types/";
   
   /**
    * The first two media-type names take ids 1 and 3. The remaining media types, TYPE_TOKENS
    * through TYPE_TURTLE, come much later at 97 to 105. Within this first run, ids step by 2 from
    * 1 up to 47.
    */
   public static final Token TYPE_BRDF = new LookupToken (1, "application/dns.ca.nmx.brdf");
   public static final Token TYPE_STEIM1 = new LookupToken (3, "application/dns.ca.nmx.steim1");
   /**
    * Both NP tokens write the 04 stem as a literal and end in a slash. NP_BAND_ID, declared far
    * below, sits on the 05 stem with no trailing slash, so the NP strings do not share one prefix.
    */
   public static final Token NP_SAMPLE_RATE = new LookupToken (5, "http://nmx.ca/04/NP/sampleRate/");
   public static final Token NP_NUM_SAMPLES = new LookupToken (7, "http://nmx.ca/04/NP/numSamples/");
   /**
    * Band strings are relative paths with no scheme or host; each starts with band/ and ends with
    * a slash. The three time-series bands differ only in their digit and take ids 9, 11 and 13.
    */
   public static final Token BAND_TIME_SERIES_1 = new LookupToken (9, "band/timeSeries1/");
   public static final Token BAND_TIME_SERIES_2 = new LookupToken (11, "band/timeSeries2/");
   public static final Token BAND_TIME_SERIES_3 = new LookupToken (13, "band/timeSeries3/");
   /**
    * PAYLOAD_TIME_SERIES has no trailing slash, while the three CHANNEL_TIME_SERIES strings after
    * it do. Each channel string is the matching band string with band/ removed, so
    * band/timeSeries2/ becomes timeSeries2/.
    */
   public static final Token PAYLOAD_TIME_SERIES = new LookupToken (15, "timeSeries");
   public static final Token NMX_TERMS_CHANNEL_NAME = new LookupToken (17, NMX_TERMS + "channelName");
   public static final Token CHANNEL_TIME_SERIES_1 = new LookupToken (19, "timeSeries1/");
   public static final Token CHANNEL_TIME_SERIES_2 = new LookupToken (21, "timeSeries2/");
   public static final Token CHANNEL_TIME_SERIES_3 = new LookupToken (23, "timeSeries3/");
   /**
    * State-of-health and log bands sit under band/soh/ and band/log/, and BAND_CONFIG sits alone
    * under band/config/. Their meta counterparts are declared in a different order, so the gap
    * between a band id and its meta id varies from pair to pair.
    */
   public static final Token BAND_SOH_ARM = new LookupToken (25, "band/soh/arm/");
   public static final Token BAND_SOH_CONTROLLER = new LookupToken (27, "band/soh/controller/");
   public static final Token BAND_SOH_DSP = new LookupToken (29, "band/soh/dsp/");
   public static final Token BAND_LOG_APOLLO = new LookupToken (31, "band/log/apollo/");
   public static final Token BAND_LOG_ARM = new LookupToken (33, "band/log/arm/");
   public static final Token BAND_LOG_DSP = new LookupToken (35, "band/log/dsp/");
   public static final Token BAND_CONFIG = new LookupToken (37, "band/config/");
   /**
    * Payload SOH names are single path segments ending in a slash, with no band/ prefix. Their ids
    * run from 39 to 47, the last ids before the jump in the sequence.
    */
   public static final Token PAYLOAD_SOH_ADCS = new LookupToken (39, "adcs/");
   public static final Token PAYLOAD_SOH_GPS = new LookupToken (41, "gps/");
   public static final Token PAYLOAD_SOH_POWER = new LookupToken (43, "power/");
   public static final Token PAYLOAD_SOH_TIMING = new LookupToken (45, "timing/");
   public static final Token PAYLOAD_SOH_STORAGE = new LookupToken (47, "storage/");
   
   /**
    * Each meta token is its band string followed by meta/; for example, band/soh/arm/ plus meta/
    * gives band/soh/arm/meta/. The meta id cannot be computed from the band id. BAND_TIME_SERIES_1
    * is 9 and its meta is 65, a difference of 56, while BAND_SOH_ARM is 25 and its meta is 71, a
    * difference of 46. BAND_TRIGGER_META and BAND_ALERT_META, further down, follow the same string
    * pattern.
    */
   public static final Token BAND_TIME_SERIES_1_META = new LookupToken (65, "band/timeSeries1/meta/");
   public static final Token BAND_TIME_SERIES_2_META = new LookupToken (67, "band/timeSeries2/meta/");
   public static final Token BAND_TIME_SERIES_3_META = new LookupToken (69, "band/timeSeries3/meta/");
   public static final Token BAND_SOH_ARM_META = new LookupToken (71, "band/soh/arm/meta/");
   public static final Token BAND_LOG_APOLLO_META = new LookupToken (73, "band/log/apollo/meta/");
   public static final Token BAND_LOG_ARM_META = new LookupToken (75, "band/log/arm/meta/");
   public static final Token BAND_LOG_DSP_META = new LookupToken (77, "band/log/dsp/meta/");
   public static final Token BAND_SOH_CONTROLLER_META = new LookupToken (79, "band/soh/controller/meta/");
   public static final Token BAND_SOH_DSP_META = new LookupToken (81, "band/soh/dsp/meta/");
   public static final Token BAND_CONFIG_META = new LookupToken (83, "band/config/meta/");
   

   /**
    * Payload names mix forms: logEntry, configDocument, metadataDocument and gpsSatellite have no
    * slash, while system/ has one. Ids resume the step-of-2 run straight after BAND_CONFIG_META at
    * 83.
    */
   public static final Token PAYLOAD_LOG = new LookupToken (85, "logEntry");
   public static final Token PAYLOAD_CONFIG = new LookupToken (87, "configDocument");
   public static final Token PAYLOAD_META = new LookupToken (89, "metadataDocument");
   public static final Token PAYLOAD_SYSTEM = new LookupToken (91, "system/");
   public static final Token PAYLOAD_GPS_SATELLITE = new LookupToken (93,"gpsSatellite");
   /**
    * BAND_ALERT follows the band/ pattern, but its meta token, BAND_ALERT_META, is declared near
    * the end with id 979 rather than next to it.
    */
   public static final Token BAND_ALERT = new LookupToken (95,"band/alert/");

   /**
    * These are the remaining media-type names. TYPE_OCTET_STREAM and TYPE_RDF_XML carry the widely
    * registered names for raw bytes and RDF/XML. TYPE_TOKENS and TYPE_NMXP use the same
    * dns-prefixed form as TYPE_BRDF and TYPE_STEIM1.
    */
   public static final Token TYPE_TOKENS = new LookupToken (97, "application/dns.ca.nmx.tokens");
   public static final Token TYPE_NMXP = new LookupToken (99, "application/dns.ca.nmx.nmxp");
   public static final Token TYPE_OCTET_STREAM = new LookupToken (101, "application/octet-stream");
   public static final Token TYPE_RDF_XML = new LookupToken (103, "application/rdf+xml");
   public static final Token TYPE_TURTLE = new LookupToken (105, "application/turtle");

   /**
    * These URIs come from the RDF syntax namespace: the reification terms subject, predicate,
    * object and Statement, plus value and Bag. All share the namespace text up to the hash, and
    * the part after the hash names the term.
    */
   public static final Token RDF_VALUE = new LookupToken (107, "http://www.w3.org/1999/02/22-rdf-syntax-ns#value");
   public static final Token RDF_SUBJECT = new LookupToken (109, "http://www.w3.org/1999/02/22-rdf-syntax-ns#subject");
   public static final Token RDF_PREDICATE = new LookupToken (111, "http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate");
   public static final Token RDF_OBJECT = new LookupToken (113, "http://www.w3.org/1999/02/22-rdf-syntax-ns#object");
   public static final Token RDF_STATEMENT = new LookupToken (115, "http://www.w3.org/1999/02/22-rdf-syntax-ns#Statement");
   public static final Token RDF_BAG = new LookupToken (117, "http://www.w3.org/1999/02/22-rdf-syntax-ns#Bag");
   /**
    * This is not a complete term but the namespace plus an underscore. Appending a member number
    * gives an RDF container membership property, so 3 yields the namespace followed by _3. The
    * string here stops at the underscore.
    */
   public static final Token RDF_BAG_INDEX_PREFIX = new LookupToken (119, "http://www.w3.org/1999/02/22-rdf-syntax-ns#_");

   /**
    * RDF_LABEL is in the RDF Schema namespace, while RDF_TYPE is in the RDF syntax namespace, even
    * though both names start with RDF_. DC_DATE comes from the Dublin Core elements set, while
    * DC_HAS_PART and DC_IS_PART_OF come from the Dublin Core terms set, so the three do not share
    * a stem.
    */
   public static final Token RDF_LABEL = new LookupToken (121, "http://www.w3.org/2000/01/rdf-schema#label");
   public static final Token RDF_TYPE = new LookupToken (123, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
   public static final Token DC_DATE = new LookupToken (125, "http://purl.org/dc/elements/1.1/date");
   public static final Token DC_HAS_PART = new LookupToken (127, "http://purl.org/dc/terms/hasPart");
   public static final Token DC_IS_PART_OF = new LookupToken (129, "http://purl.org/dc/terms/isPartOf");

   /**
    * These property terms are written as literals on the 05 terms stem, with no trailing slash.
    * Each equals NMX_TERMS plus its last segment; for example, NMX_TERMS_UNITS is NMX_TERMS plus
    * units.
    */
   public static final Token NMX_TERMS_HASGROUP = new LookupToken (131, "http://nmx.ca/05/terms/hasGroup");
   public static final Token NMX_TERMS_UNITS = new LookupToken (133, "http://nmx.ca/05/terms/units");
   public static final Token NMX_TERMS_BAND = new LookupToken (135, "http://nmx.ca/05/terms/band");
   public static final Token NMX_TERMS_PAYLOAD = new LookupToken (137, "http://nmx.ca/05/terms/payload");
   public static final Token NMX_TERMS_SUBTYPE = new LookupToken (139, "http://nmx.ca/05/terms/subType");
   public static final Token NMX_TERMS_MULTIPLIER = new LookupToken (141, "http://nmx.ca/05/terms/multiplier");
   public static final Token NMX_TERMS_OFFSET = new LookupToken (143, "http://nmx.ca/05/terms/offset");

   /**
    * Type URIs for measured items sit on the 05 types stem, each ending in a slash. The resource
    * paths further down reuse many of these last segments, such as powerSupply, serial, nmxBus and
    * digitizer, but not at a fixed id offset. NMX_TYPE_POWERSUPPLY is 153 and RESOURCE_POWERSUPPLY
    * is 307, while NMX_TYPE_DIGITIZER is 161 and RESOURCE_DIGITIZER is 323, so pair them by name.
    */
   public static final Token NMX_TYPE_VOLTAGE = new LookupToken (145, "http://nmx.ca/05/types/voltage/");
   public static final Token NMX_TYPE_CURRENT = new LookupToken (147, "http://nmx.ca/05/types/current/");
   public static final Token NMX_TYPE_TEMPERATURE = new LookupToken (149, "http://nmx.ca/05/types/temperature/");
   public static final Token NMX_TYPE_TAURUS = new LookupToken (151, "http://nmx.ca/05/types/taurus/");
   public static final Token NMX_TYPE_POWERSUPPLY = new LookupToken (153, "http://nmx.ca/05/types/powerSupply/");
   public static final Token NMX_TYPE_SERIAL = new LookupToken (155, "http://nmx.ca/05/types/serial/");
   public static final Token NMX_TYPE_NMXBUS = new LookupToken (157, "http://nmx.ca/05/types/nmxBus/");
   public static final Token NMX_TYPE_NMXBUS_PORT = new LookupToken (159, "http://nmx.ca/05/types/nmxBusPort/");
   public static final Token NMX_TYPE_DIGITIZER = new LookupToken (161, "http://nmx.ca/05/types/digitizer/");
   public static final Token NMX_TYPE_APPLICATION = new LookupToken (163, "http://nmx.ca/05/types/application/");
   public static final Token NMX_TYPE_PROCESSOR = new LookupToken (165, "http://nmx.ca/05/types/processor/");

   /**
    * The log and log/entry types end in a slash, while the five field types do not. The fields are
    * listed as className, message, number, thread and severity, the same order the logEntry field
    * resources use for the digitizer cores and the controller.
    */
   public static final Token NMX_TYPE_LOG = new LookupToken (167, "http://nmx.ca/05/types/log/");
   public static final Token NMX_TYPE_LOG_ENTRY = new LookupToken (169, "http://nmx.ca/05/types/log/entry/");
   public static final Token NMX_TYPE_LOG_CLASSNAME = new LookupToken (171, "http://nmx.ca/05/types/log/className");
   public static final Token NMX_TYPE_LOG_MESSAGE = new LookupToken (173, "http://nmx.ca/05/types/log/message");
   public static final Token NMX_TYPE_LOG_NUMBER = new LookupToken (175, "http://nmx.ca/05/types/log/number");
   public static final Token NMX_TYPE_LOG_THREAD = new LookupToken (177, "http://nmx.ca/05/types/log/thread");
   public static final Token NMX_TYPE_LOG_SEVERITY = new LookupToken (179, "http://nmx.ca/05/types/log/severity");

   /**
    * The last segments phaseLock, timeUncertainty, timeError and dacCount reappear in the timing
    * resource paths under digitizer/timing/. The timing type itself is types/timing/ with no
    * digitizer part.
    */
   public static final Token NMX_TYPE_TIMING = new LookupToken (181, "http://nmx.ca/05/types/timing/");
   public static final Token NMX_TYPE_PHASELOCK = new LookupToken (183, "http://nmx.ca/05/types/phaseLock/");
   public static final Token NMX_TYPE_TIME_UNCERTAINTY = new LookupToken (185, "http://nmx.ca/05/types/timeUncertainty/");
   public static final Token NMX_TYPE_TIME_ERROR = new LookupToken (187, "http://nmx.ca/05/types/timeError/");
   public static final Token NMX_TYPE_DACCOUNT = new LookupToken (189, "http://nmx.ca/05/types/dacCount/");

   /**
    * Only NMX_TYPE_GPS sits under types/gps/. The pdop, tdop, numberOfSatellites, gpsStatus,
    * satellite, elevation, azimuth and acquisitionFlag types are direct children of types/, so a
    * prefix test on types/gps/ matches only the first token of this group.
    */
   public static final Token NMX_TYPE_GPS = new LookupToken (191, "http://nmx.ca/05/types/gps/");
   public static final Token NMX_TYPE_GPS_PDOP = new LookupToken (193, "http://nmx.ca/05/types/pdop/");
   public static final Token NMX_TYPE_GPS_TDOP = new LookupToken (195, "http://nmx.ca/05/types/tdop/");
   public static final Token NMX_TYPE_GPS_NUMBER_OF_SATELLITES = new LookupToken (197, "http://nmx.ca/05/types/numberOfSatellites/");
   public static final Token NMX_TYPE_GPS_STATUS = new LookupToken (199, "http://nmx.ca/05/types/gpsStatus/");
   public static final Token NMX_TYPE_LAST_UPDATE_TIME = new LookupToken (201, "http://nmx.ca/05/types/lastUpdateTime/");
   public static final Token NMX_TYPE_SATELLITE = new LookupToken (203, "http://nmx.ca/05/types/satellite/");
   public static final Token NMX_TYPE_SATELLITE_INFO = new LookupToken (205, "http://nmx.ca/05/types/satelliteInfo/");
   public static final Token NMX_TYPE_PRN = new LookupToken (207, "http://nmx.ca/05/types/prn/");
   public static final Token NMX_TYPE_SIGNAL_LEVEL = new LookupToken (209, "http://nmx.ca/05/types/signalLevel/");
   public static final Token NMX_TYPE_SATELLITE_ELEVATION = new LookupToken (211, "http://nmx.ca/05/types/elevation/");
   public static final Token NMX_TYPE_SATELLITE_AZIMUTH = new LookupToken (213, "http://nmx.ca/05/types/azimuth/");
   public static final Token NMX_TYPE_ACQ_FLAG = new LookupToken (215, "http://nmx.ca/05/types/acquisitionFlag/");

   /**
    * These are types for external SOH, sensor, controller and media bay. NMX_TYPE_SENSOR_SOH is
    * the sensor type plus soh/. The door state has its own doorState segment rather than sitting
    * under door/.
    */
   public static final Token NMX_TYPE_EXTERNAL_SOH = new LookupToken (217, "http://nmx.ca/05/types/externalSoh/");
   public static final Token NMX_TYPE_SENSOR = new LookupToken (219, "http://nmx.ca/05/types/sensor/");
   public static final Token NMX_TYPE_SENSOR_SOH = new LookupToken (221, "http://nmx.ca/05/types/sensor/soh/");
   public static final Token NMX_TYPE_CONTROLLER = new LookupToken (223, "http://nmx.ca/05/types/controller/");
   public static final Token NMX_TYPE_MEDIABAY = new LookupToken (225, "http://nmx.ca/05/types/mediaBay/");
   public static final Token NMX_TYPE_DOOR = new LookupToken (227, "http://nmx.ca/05/types/door/");
   public static final Token NMX_TYPE_DOOR_STATE = new LookupToken (229, "http://nmx.ca/05/types/doorState/");

   /**
    * These are acquisition-system, store and packet-stream types. The oldest-sequence type spells
    * oldestSequenceNumber in full while the constant name abbreviates it, so copy the string
    * itself when the text must match.
    */
   public static final Token NMX_TYPE_ACQ_SYSTEM = new LookupToken (231, "http://nmx.ca/05/types/acquisitonSystem/");
   public static final Token NMX_TYPE_STORE = new LookupToken (233, "http://nmx.ca/05/types/store/");
   public static final Token NMX_TYPE_STORE_DIVISION = new LookupToken (235, "http://nmx.ca/05/types/storeDivision/");
   public static final Token NMX_TYPE_SPACE_USED = new LookupToken (237, "http://nmx.ca/05/types/spaceUsed/");
   public static final Token NMX_TYPE_BYTESIZE = new LookupToken (239, "http://nmx.ca/05/types/bytesize/");
   public static final Token NMX_TYPE_PACKETSTREAM = new LookupToken (241, "http://nmx.ca/05/types/packetStream/");
   public static final Token NMX_TYPE_OLDESTSEQNUM = new LookupToken (243, "http://nmx.ca/05/types/oldestSequenceNumber/");
   public static final Token NMX_TYPE_SEQNUM = new LookupToken (245, "http://nmx.ca/05/types/sequenceNumber/");
   public static final Token NMX_TYPE_TIME = new LookupToken (247, "http://nmx.ca/05/types/time/");

   /**
    * NMX_TYPE_NAME at 255 is the last type before the units begin. The memory types are siblings
    * under types/, not children of types/memory/.
    */
   public static final Token NMX_TYPE_MEMORY = new LookupToken (249, "http://nmx.ca/05/types/memory/");
   public static final Token NMX_TYPE_FREE_MEMORY = new LookupToken (251, "http://nmx.ca/05/types/freeMemory/");
   public static final Token NMX_TYPE_TOTAL_MEMORY = new LookupToken (253, "http://nmx.ca/05/types/totalMemory/");
   public static final Token NMX_TYPE_NAME = new LookupToken (255, "http://nmx.ca/05/types/name/");

   /**
    * Unit URIs sit on the 05 units stem with no trailing slash, ids 257 to 305. Each scale of a
    * quantity is its own token; for example, volts is 257, millivolts 259 and, much later,
    * microvolts 965. Nothing here links them or records a conversion factor.
    */
   public static final Token NMX_UNIT_VOLTS = new LookupToken (257, "http://nmx.ca/05/units/volts");
   public static final Token NMX_UNIT_MILLIVOLTS = new LookupToken (259, "http://nmx.ca/05/units/millivolts");
   public static final Token NMX_UNIT_AMPS = new LookupToken (261, "http://nmx.ca/05/units/amps");
   public static final Token NMX_UNIT_MILLIAMPS = new LookupToken (263, "http://nmx.ca/05/units/milliamps");
   public static final Token NMX_UNIT_CELSIUS = new LookupToken (265, "http://nmx.ca/05/units/celciusDegrees");
   public static final Token NMX_UNIT_BYTES = new LookupToken (267, "http://nmx.ca/05/units/bytes");
   public static final Token NMX_UNIT_KILOBYTES = new LookupToken (269, "http://nmx.ca/05/units/kilobytes");
   public static final Token NMX_UNIT_MEGABYTES = new LookupToken (271, "http://nmx.ca/05/units/megabytes");
   public static final Token NMX_UNIT_GIGABYTES = new LookupToken (273, "http://nmx.ca/05/units/gigabytes");
   public static final Token NMX_UNIT_SECONDS = new LookupToken (275, "http://nmx.ca/05/units/seconds");
   public static final Token NMX_UNIT_MILLISECONDS = new LookupToken (277, "http://nmx.ca/05/units/milliseconds");
   public static final Token NMX_UNIT_MICROSECONDS = new LookupToken (279, "http://nmx.ca/05/units/microseconds");
   public static final Token NMX_UNIT_NANOSECONDS = new LookupToken (281, "http://nmx.ca/05/units/nanoseconds");
   public static final Token NMX_UNIT_HERTZ = new LookupToken (283, "http://nmx.ca/05/units/hertz");
   public static final Token NMX_UNIT_METERS = new LookupToken (285, "http://nmx.ca/05/units/meters");
   public static final Token NMX_UNIT_KILOMETERS = new LookupToken (287, "http://nmx.ca/05/units/kilometers");
   public static final Token NMX_UNIT_MILLIMETERS = new LookupToken (289, "http://nmx.ca/05/units/millimeters");
   /**
    * Casing differs among these neighbours. metersPerSecond and metersPerSecondSquared are camel
    * case, the volts-per-meter-per-second string is all lower case, and its squared form is camel
    * case again. Use each exactly as written.
    */
   public static final Token NMX_UNIT_METERS_PER_SECOND = new LookupToken (291, "http://nmx.ca/05/units/metersPerSecond"); 
   public static final Token NMX_UNIT_METERS_PER_SECOND_SQUARED = new LookupToken (293, "http://nmx.ca/05/units/metersPerSecondSquared"); 
   public static final Token NMX_UNIT_VOLTS_PER_METERS_PER_SECOND = new LookupToken (295, "http://nmx.ca/05/units/voltspermeterpersecond"); 
   public static final Token NMX_UNIT_VOLTS_PER_METERS_PER_SECOND_SQUARED = new LookupToken (297, "http://nmx.ca/05/units/voltsPerMeterPerSecondSquared"); 
   /**
    * The antenna measurement unit and decibels use the short segments amu and db rather than the
    * words in their constant names.
    */
   public static final Token NMX_UNIT_ANTENNA_MEASUREMENT_UNIT = new LookupToken (299, "http://nmx.ca/05/units/amu");
   public static final Token NMX_UNIT_DECIBELS = new LookupToken (301, "http://nmx.ca/05/units/db");
   public static final Token NMX_UNIT_DEGREES = new LookupToken (303, "http://nmx.ca/05/units/degrees");
   public static final Token NMX_UNIT_MICRODEGREES = new LookupToken (305, "http://nmx.ca/05/units/microdegrees");
   

   /**
    * Resource paths are relative, with no scheme or host, and nest by appending segments:
    * powerSupply/ plus voltage/ gives RESOURCE_POWERSUPPLY_VOLTAGE. Every id from 307 here through
    * 531 at NMX_SOH_DOOR_CLOSED has a label exactly 274 higher with the matching name. For
    * example, RESOURCE_POWERSUPPLY is 307 and LABEL_POWERSUPPLY is 581.
    */
   public static final Token RESOURCE_POWERSUPPLY = new LookupToken (307, "powerSupply/");
   public static final Token RESOURCE_POWERSUPPLY_VOLTAGE = new LookupToken (309, "powerSupply/voltage/");
   public static final Token RESOURCE_SERIAL = new LookupToken (311, "serial/");
   public static final Token RESOURCE_SERIAL_CURRENT = new LookupToken (313, "serial/current/");
   public static final Token RESOURCE_NMXBUS = new LookupToken (315, "nmxBus/");
   public static final Token RESOURCE_NMXBUS_CURRENT = new LookupToken (317, "nmxBus/current/");
   /**
    * RESOURCE_NMXBUS_PORT has no trailing slash, so its child inserts one: nmxBus/port, then
    * /voltage, gives nmxBus/port/voltage. The externalSoh, sensor/soh and GPS satellite paths
    * below also lack the slash their siblings carry.
    */
   public static final Token RESOURCE_NMXBUS_PORT = new LookupToken (319, "nmxBus/port");
   public static final Token RESOURCE_NMXBUS_PORT_VOLTAGE = new LookupToken (321, "nmxBus/port/voltage");
   public static final Token RESOURCE_DIGITIZER = new LookupToken (323, "digitizer/");
   public static final Token RESOURCE_DIGITIZER_CURRENT = new LookupToken (325, "digitizer/current/");
   public static final Token RESOURCE_DIGITIZER_TEMPERATURE = new LookupToken (327, "digitizer/temperature/");

   /**
    * The digitizer ARM log resources nest in levels: digitizer/arm/, then log/, then logEntry/,
    * then one segment per field. The DSP block below has the same shape with ids exactly 16
    * higher, so the ARM thread resource at 341 pairs with the DSP thread resource at 357.
    */
   public static final Token RESOURCE_DIGITIZER_ARM = new LookupToken (329, "digitizer/arm/");
   public static final Token RESOURCE_DIGITIZER_ARM_LOG = new LookupToken (331, "digitizer/arm/log/");
   public static final Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY = new LookupToken (333, "digitizer/arm/log/logEntry/");
   public static final Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_CLASSNAME = new LookupToken (335, "digitizer/arm/log/logEntry/className/");
   public static final Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_MESSAGE = new LookupToken (337, "digitizer/arm/log/logEntry/message/");
   public static final Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_NUMBER = new LookupToken (339, "digitizer/arm/log/logEntry/number/");
   public static final Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_THREAD = new LookupToken (341, "digitizer/arm/log/logEntry/thread/");
   public static final Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_SEVERITY = new LookupToken (343, "digitizer/arm/log/logEntry/severity/");

   /**
    * This block matches the ARM block above with arm replaced by dsp. The controller log block
    * further down repeats the same five fields under the controller path.
    */
   public static final Token RESOURCE_DIGITIZER_DSP = new LookupToken (345, "digitizer/dsp/");
   public static final Token RESOURCE_DIGITIZER_DSP_LOG = new LookupToken (347, "digitizer/dsp/log/");
   public static final Token RESOURCE_DIGITIZER_DSP_LOG_ENTRY = new LookupToken (349, "digitizer/dsp/log/logEntry/");
   public static final Token RESOURCE_DIGITIZER_DSP_LOG_ENTRY_CLASSNAME = new LookupToken (351, "digitizer/dsp/log/logEntry/className/");
   public static final Token RESOURCE_DIGITIZER_DSP_LOG_ENTRY_MESSAGE = new LookupToken (353, "digitizer/dsp/log/logEntry/message/");
   public static final Token RESOURCE_DIGITIZER_DSP_LOG_ENTRY_NUMBER = new LookupToken (355, "digitizer/dsp/log/logEntry/number/");
   public static final Token RESOURCE_DIGITIZER_DSP_LOG_ENTRY_THREAD = new LookupToken (357, "digitizer/dsp/log/logEntry/thread/");
   public static final Token RESOURCE_DIGITIZER_DSP_LOG_ENTRY_SEVERITY = new LookupToken (359, "digitizer/dsp/log/logEntry/severity/");

   /**
    * Timing resources nest under digitizer/timing/, with segment names that match the timing type
    * URIs. RESOURCE_DIGITIZER_TIMING_STATUS, declared much later, is just timeStatus/ with no
    * digitizer/timing/ prefix.
    */
   public static final Token RESOURCE_DIGITIZER_TIMING = new LookupToken (361, "digitizer/timing/");
   public static final Token RESOURCE_DIGITIZER_TIMING_PHASELOCK = new LookupToken (363, "digitizer/timing/phaseLock/");
   public static final Token RESOURCE_DIGITIZER_TIMING_UNCERTAINTY = new LookupToken (365, "digitizer/timing/timeUncertainty/");
   public static final Token RESOURCE_DIGITIZER_TIMING_ERROR = new LookupToken (367, "digitizer/timing/timeError/");
   public static final Token RESOURCE_DIGITIZER_TIMING_DACCOUNT = new LookupToken (369, "digitizer/timing/dacCount/");

   /**
    * The GPS resources sit under digitizer/gps/ even though their names omit DIGITIZER. The
    * satellite path and everything below it have no trailing slash, while the other GPS resources
    * end in one. Satellite details are therefore digitizer/gps/satellite, then /details, then /prn
    * and so on.
    */
   public static final Token RESOURCE_GPS = new LookupToken (371, "digitizer/gps/");
   public static final Token RESOURCE_GPS_TDOP = new LookupToken (373, "digitizer/gps/tdop/");
   public static final Token RESOURCE_GPS_PDOP = new LookupToken (375, "digitizer/gps/pdop/");
   public static final Token RESOURCE_GPS_NUMSATELLITES = new LookupToken (377, "digitizer/gps/numberOfSatellites/");
   public static final Token RESOURCE_GPS_STATUS = new LookupToken (379, "digitizer/gps/status/");
   public static final Token RESOURCE_GPS_LAST_UPDATE_TIME = new LookupToken (381, "digitizer/gps/lastUpdateTime/");
   public static final Token RESOURCE_GPS_SATELLITE = new LookupToken (383, "digitizer/gps/satellite");
   public static final Token RESOURCE_GPS_SATELLITE_DETAILS = new LookupToken (385, "digitizer/gps/satellite/details");
   public static final Token RESOURCE_GPS_SATELLITE_DETAILS_PRN = new LookupToken (387, "digitizer/gps/satellite/details/prn");
   public static final Token RESOURCE_GPS_SATELLITE_DETAILS_ACQFLAG = new LookupToken (389, "digitizer/gps/satellite/details/acquisitionFlag");
   public static final Token RESOURCE_GPS_SATELLITE_DETAILS_SIGNAL_LEVEL = new LookupToken (391, "digitizer/gps/satellite/details/signalLevel");
   public static final Token RESOURCE_GPS_SATELLITE_DETAILS_ELEVATION = new LookupToken (393, "digitizer/gps/satellite/details/elevation");
   public static final Token RESOURCE_GPS_SATELLITE_DETAILS_AZIMUTH = new LookupToken (395, "digitizer/gps/satellite/details/azimuth");
   public static final Token RESOURCE_GPS_SATELLITE_DETAILS_LAST_UPDATE_TIME = new LookupToken (397, "digitizer/gps/satellite/details/lastUpdateTime");

   /**
    * RESOURCE_EXTERNAL_SOH and RESOURCE_SENSOR_SOH lack a trailing slash, and their voltage
    * children add one between the segments. The controller PPC memory children nest as
    * controller/ppc/memory/ plus total/ or free/.
    */
   public static final Token RESOURCE_EXTERNAL_SOH = new LookupToken (399, "externalSoh");
   public static final Token RESOURCE_EXTERNAL_SOH_VOLTAGE = new LookupToken (401, "externalSoh/voltage");
   public static final Token RESOURCE_SENSOR = new LookupToken (403, "sensor/");
   public static final Token RESOURCE_SENSOR_CURRENT = new LookupToken (405, "sensor/current/");
   public static final Token RESOURCE_SENSOR_SOH = new LookupToken (407, "sensor/soh");
   public static final Token RESOURCE_SENSOR_SOH_VOLTAGE = new LookupToken (409, "sensor/soh/voltage");
   public static final Token RESOURCE_CONTROLLER = new LookupToken (411, "controller/");
   public static final Token RESOURCE_CONTROLLER_CURRENT = new LookupToken (413, "controller/current/");
   public static final Token RESOURCE_CONTROLLER_PPC = new LookupToken (415, "controller/ppc/");
   public static final Token RESOURCE_CONTROLLER_PPC_MEMORY = new LookupToken (417, "controller/ppc/memory/");
   public static final Token RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL = new LookupToken (419, "controller/ppc/memory/total/");
   public static final Token RESOURCE_CONTROLLER_PPC_MEMORY_FREE = new LookupToken (421, "controller/ppc/memory/free/");

   /**
    * The controller log block has the same field list as the digitizer ARM and DSP log blocks,
    * with ids from 423 to 437. CHANNEL_LOG_APOLLO, declared later, repeats the text of the log
    * path here under a different id.
    */
   public static final Token RESOURCE_CONTROLLER_APOLLO = new LookupToken (423, "controller/apollo/");
   public static final Token RESOURCE_CONTROLLER_APOLLO_LOG = new LookupToken (425, "controller/apollo/log/");
   public static final Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY = new LookupToken (427, "controller/apollo/log/logEntry/");
   public static final Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME = new LookupToken (429, "controller/apollo/log/logEntry/className/");
   public static final Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE = new LookupToken (431, "controller/apollo/log/logEntry/message/");
   public static final Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER = new LookupToken (433, "controller/apollo/log/logEntry/number/");
   public static final Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD = new LookupToken (435, "controller/apollo/log/logEntry/thread/");
   public static final Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY = new LookupToken (437, "controller/apollo/log/logEntry/severity/");

   /**
    * Packet-stream resources have no trailing slash, and their children join with a slash. The
    * oldest-sequence path goes one level deeper through details to time and seqNumber.
    */
   public static final Token RESOURCE_CONTROLLER_PACKETSTREAM = new LookupToken (439, "controller/packetStream");
   public static final Token RESOURCE_CONTROLLER_PACKETSTREAM_NAME = new LookupToken (441, "controller/packetStream/name");
   public static final Token RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO = new LookupToken (443, "controller/packetStream/oldestSeqNumber");
   public static final Token RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS = new LookupToken (445, "controller/packetStream/oldestSeqNumber/details");
   public static final Token RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_TIME = new LookupToken (447, "controller/packetStream/oldestSeqNumber/details/time");
   public static final Token RESOURCE_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_SEQNUM = new LookupToken (449, "controller/packetStream/oldestSeqNumber/details/seqNumber");

   /**
    * The store itself and its spaceUsed and size children end in a slash, while division and its
    * children do not.
    */
   public static final Token RESOURCE_CONTROLLER_STORE = new LookupToken (451, "controller/store/");
   public static final Token RESOURCE_CONTROLLER_STORE_SPACE_USED = new LookupToken (453, "controller/store/spaceUsed/");
   public static final Token RESOURCE_CONTROLLER_STORE_SIZE = new LookupToken (455, "controller/store/size/");
   public static final Token RESOURCE_CONTROLLER_STORE_DIVISION = new LookupToken (457, "controller/store/division");
   public static final Token RESOURCE_CONTROLLER_STORE_DIVISION_SPACE_USED = new LookupToken (459, "controller/store/division/spaceUsed");
   public static final Token RESOURCE_CONTROLLER_STORE_DIVISION_NAME = new LookupToken (461, "controller/store/division/name");

   /**
    * The media bay resources close the resource range. RESOURCE_MEDIABAY_DOOR_STATE at 467 pairs
    * with LABEL_MEDIABAY_DOOR_STATE at 741 under the 274 offset.
    */
   public static final Token RESOURCE_MEDIABAY = new LookupToken (463, "mediaBay/");
   public static final Token RESOURCE_MEDIABAY_DOOR = new LookupToken (465, "mediaBay/door/");
   public static final Token RESOURCE_MEDIABAY_DOOR_STATE = new LookupToken (467, "mediaBay/door/state/");

   /**
    * Log severity values are built from NMX04 and run from debug to fatal. Their labels are 274
    * ids higher in the same order, so NMX_LOG_SEVERITY_WARNING at 475 pairs with
    * LABEL_LOG_SEVERITY_WARNING at 749. The severity terms on the 05 stem near the end are
    * different strings.
    */
   public static final Token NMX_LOG_SEVERITY_DEBUG = new LookupToken (469, NMX04 + "log/severity/debug");
   public static final Token NMX_LOG_SEVERITY_VERBOSE = new LookupToken (471, NMX04 + "log/severity/verbose");
   public static final Token NMX_LOG_SEVERITY_INFO = new LookupToken (473, NMX04 + "log/severity/info");
   public static final Token NMX_LOG_SEVERITY_WARNING = new LookupToken (475, NMX04 + "log/severity/warning");
   public static final Token NMX_LOG_SEVERITY_ERROR = new LookupToken (477, NMX04 + "log/severity/error");
   public static final Token NMX_LOG_SEVERITY_FATAL = new LookupToken (479, NMX04 + "log/severity/fatal");

   /**
    * Ten GPS engine status values on the 04 stem take ids 481 to 499, and their labels take 755 to
    * 773 in the same order.
    */
   public static final Token NMX_SOH_GPS_STATUS_DOING_FIXES = new LookupToken (481, NMX04 + "soh/gps/status/doingFixes");
   public static final Token NMX_SOH_GPS_STATUS_NO_GPS_TIME = new LookupToken (483, NMX04 + "soh/gps/status/noGpsTime");
   public static final Token NMX_SOH_GPS_STATUS_NEED_INIT = new LookupToken (485, NMX04 + "soh/gps/status/needInit");
   public static final Token NMX_SOH_GPS_STATUS_PDOP_TOO_HIGH = new LookupToken (487, NMX04 + "soh/gps/status/pdopTooHigh");
   public static final Token NMX_SOH_GPS_STATUS_NO_SATELLITE = new LookupToken (489, NMX04 + "soh/gps/status/noSatellite");
   public static final Token NMX_SOH_GPS_STATUS_ONE_SATELLITE = new LookupToken (491, NMX04 + "soh/gps/status/oneSatellite");
   public static final Token NMX_SOH_GPS_STATUS_TWO_SATELLITES = new LookupToken (493, NMX04 + "soh/gps/status/twoSatellites");
   public static final Token NMX_SOH_GPS_STATUS_THREE_SATELLITES = new LookupToken (495, NMX04 + "soh/gps/status/threeSatellites");
   public static final Token NMX_SOH_GPS_STATUS_SATELLITE_UNUSABLE = new LookupToken (497, NMX04 + "soh/gps/status/satelliteUnusable");
   public static final Token NMX_SOH_GPS_STATUS_OFF = new LookupToken (499, NMX04 + "soh/gps/status/off");

   /**
    * The four acquisition-flag values take ids 501 to 507, and their labels follow at 775 to 781.
    * The never-acquired value pairs with the Not Acquired label.
    */
   public static final Token NMX_SOH_GPS_ACQ_NEVER_ACQUIRED = new LookupToken (501, NMX04 + "soh/gps/acquisition/neverAcquired");
   public static final Token NMX_SOH_GPS_ACQ_ACQUIRED = new LookupToken (503, NMX04 + "soh/gps/acquisition/acquired");
   public static final Token NMX_SOH_GPS_ACQ_SEARCH = new LookupToken (505, NMX04 + "soh/gps/acquisition/search");
   public static final Token NMX_SOH_GPS_ACQ_UNKNOWN = new LookupToken (507, NMX04 + "soh/gps/acquisition/unknown");

   /**
    * Phase-lock states on the 04 stem run from initialization through the lock levels to free
    * running, and the labels at 783 to 801 keep this order. The superfineLock segment is one word,
    * while its label splits it into Super Fine Lock.
    */
   public static final Token NMX_SOH_TIMING_PHASE_INIT = new LookupToken (509, NMX04 + "soh/timing/phaseLock/initialization");
   public static final Token NMX_SOH_TIMING_PHASE_NO_TIME = new LookupToken (511, NMX04 + "soh/timing/phaseLock/noTime");
   public static final Token NMX_SOH_TIMING_PHASE_RAW_TIME = new LookupToken (513, NMX04 + "soh/timing/phaseLock/rawTime");
   public static final Token NMX_SOH_TIMING_PHASE_APPROX_TIME = new LookupToken (515, NMX04 + "soh/timing/phaseLock/approximateTime");
   public static final Token NMX_SOH_TIMING_PHASE_MEASURING_FREQ = new LookupToken (517, NMX04 + "soh/timing/phaseLock/measuringFrequency");
   public static final Token NMX_SOH_TIMING_PHASE_NO_LOCK = new LookupToken (519, NMX04 + "soh/timing/phaseLock/noLock");
   public static final Token NMX_SOH_TIMING_PHASE_COARSE_LOCK = new LookupToken (521, NMX04 + "soh/timing/phaseLock/coarseLock");
   public static final Token NMX_SOH_TIMING_PHASE_FINE_LOCK = new LookupToken (523, NMX04 + "soh/timing/phaseLock/fineLock");
   public static final Token NMX_SOH_TIMING_PHASE_SUPER_FINE_LOCK = new LookupToken (525, NMX04 + "soh/timing/phaseLock/superfineLock");
   public static final Token NMX_SOH_TIMING_PHASE_FREE_RUNNING = new LookupToken (527, NMX04 + "soh/timing/phaseLock/freeRunning");

   /**
    * The door open and closed values end the 274-offset range: NMX_SOH_DOOR_CLOSED at 531 pairs
    * with LABEL_SOH_DOOR_CLOSED at 805.
    */
   public static final Token NMX_SOH_DOOR_OPEN = new LookupToken (529, NMX04 + "soh/door/open");
   public static final Token NMX_SOH_DOOR_CLOSED = new LookupToken (531, NMX04 + "soh/door/closed");

   /**
    * These are data-range properties for the start and end sequence numbers and times, plus the NP
    * retransmit flag, which alone ends in a slash. The 274 offset stops before this block: 533
    * plus 274 is 807, which is RESOURCE_DIGITIZER_ARM_KEY_PRESSED, not a label.
    */
   public static final Token NMX_DATA_START_SEQ_NO = new LookupToken (533, NMX04 + "data/startSeqNo");
   public static final Token NMX_DATA_END_SEQ_NO = new LookupToken (535, NMX04 + "data/endSeqNo");
   public static final Token NMX_DATA_START_TIME = new LookupToken (537, NMX04 + "data/startTime");
   public static final Token NMX_DATA_END_TIME = new LookupToken (539, NMX04 + "data/endTime");
   public static final Token NMX_NP_RETX_FLAG = new LookupToken (541, NMX04 + "NP/retxFlag/");

   /**
    * This is the power-up mode resource. Its values follow on the 05 stem, not the 04 stem used by
    * the status values above. Its label and type tokens come near the end, at ids 993 and 995.
    */
   public static final Token RESOURCE_APOLLO_ALERT_POWERUP_MODE = new LookupToken (543,"controller/apollo/alert/powerup/mode/");

   public static final Token NMX_ALERT_POWERUP_MODE_ALWAYS_ON = new LookupToken (545, NMX05 + "alert/powerup/mode/alwaysOn");
   public static final Token NMX_ALERT_POWERUP_MODE_INTERACTIVE = new LookupToken (547, NMX05 + "alert/powerup/mode/interactive");
   public static final Token NMX_ALERT_POWERUP_MODE_BUFFER_FULL = new LookupToken (549, NMX05 + "alert/powerup/mode/bufferFull");

   /**
    * This is the power-down reason resource, followed by its five reason values on the 05 stem.
    * Its label and type tokens come near the end, at ids 1003 and 1005.
    */
   public static final Token RESOURCE_APOLLO_ALERT_POWERDOWN_REASON = new LookupToken (551,"controller/apollo/alert/powerdown/reason/");

   public static final Token NMX_ALERT_POWERDOWN_REASON_UI_SHUTDOWN = new LookupToken (553, NMX05 + "alert/powerdown/reason/uiShutdown");
   public static final Token NMX_ALERT_POWERDOWN_REASON_FORCED      = new LookupToken (555, NMX05 + "alert/powerdown/reason/forcedShutdown");
   public static final Token NMX_ALERT_POWERDOWN_REASON_BUFFER_COMPLETE = new LookupToken (557, NMX05 + "alert/powerdown/reason/bufferProcessComplete");
   public static final Token NMX_ALERT_POWERDOWN_REASON_ERROR_ON_STARTUP = new LookupToken (559, NMX05 + "alert/powerdown/reason/errorStartingUp");
   public static final Token NMX_ALERT_POWERDOWN_REASON_RESTART = new LookupToken (561, NMX05 + "alert/powerdown/reason/systemRestart");

   /**
    * This is the alert-type property on the 05 terms stem, with a trailing slash. Its values do
    * not share one stem. ERROR, DATA_GAP, POWERUP and POWER_DOWN use NMX04, while
    * NMX_ALERT_TYPE_CONFIG, declared later, uses the 05 stem. A prefix test on the 04 alert/type/
    * text therefore matches four of the five.
    */
   public static final Token NMX_TERMS_ALERT_TYPE = new LookupToken (563,"http://nmx.ca/05/terms/alert/type/");
   
   public static final Token NMX_ALERT_TYPE_ERROR = new LookupToken (565, NMX04 + "alert/type/error");
   public static final Token NMX_ALERT_TYPE_DATA_GAP = new LookupToken (567,NMX04 + "alert/type/dataGap");
   public static final Token NMX_ALERT_TYPE_POWERUP    = new LookupToken (569,NMX04 + "alert/type/powerUp");
   public static final Token NMX_ALERT_TYPE_POWER_DOWN = new LookupToken (571,NMX04 + "alert/type/powerDown");

   public static final Token NP_BAND_ID  = new LookupToken (573,NMX05 + "NP/bandId");

   /**
    * Each CHANNEL_LOG string is character for character the same as a log resource declared
    * earlier. For example, digitizer/arm/log/ is RESOURCE_DIGITIZER_ARM_LOG at 331 and this token
    * at 575. The text alone therefore does not pick out one token of each pair.
    */
   public static final Token CHANNEL_LOG_ARM = new LookupToken (575, "digitizer/arm/log/");
   public static final Token CHANNEL_LOG_DSP = new LookupToken (577, "digitizer/dsp/log/");
   public static final Token CHANNEL_LOG_APOLLO = new LookupToken (579, "controller/apollo/log/");

   /**
    * These labels are plain words rather than paths or URIs, and they are not unique. Classname,
    * Log Message, Log Number, Thread and Severity appear once per log block. Last Update Time,
    * Oldest Sequence Number and Error each appear twice, and the media bay door and door-state
    * labels share one text. A label string therefore does not identify its token.
    */
   public static final Token LABEL_POWERSUPPLY = new LookupToken (581, "Power Supply");
   public static final Token LABEL_POWERSUPPLY_VOLTAGE = new LookupToken (583, "Supply Voltage");
   public static final Token LABEL_SERIAL = new LookupToken (585, "Serial Port");
   public static final Token LABEL_SERIAL_CURRENT = new LookupToken (587, "Serial Port Current");
   public static final Token LABEL_NMXBUS = new LookupToken (589, "NMX Bus");
   public static final Token LABEL_NMXBUS_CURRENT = new LookupToken (591, "NMX Bus Current");
   public static final Token LABEL_NMXBUS_PORT = new LookupToken (593, "NMX Bus Port");
   public static final Token LABEL_NMXBUS_PORT_VOLTAGE = new LookupToken (595, "NMX Bus Voltage");
   public static final Token LABEL_DIGITIZER = new LookupToken (597, "Digitizer");
   public static final Token LABEL_DIGITIZER_CURRENT = new LookupToken (599, "Digitizer Current");
   public static final Token LABEL_DIGITIZER_TEMPERATURE = new LookupToken (601, "Temperature");
   /**
    * The ARM and DSP labels at 603 to 617 and 619 to 633 mirror the resource blocks at 329 to 343
    * and 345 to 359, each 274 higher.
    */
   public static final Token LABEL_DIGITIZER_ARM = new LookupToken (603, "ARM");
   public static final Token LABEL_DIGITIZER_ARM_LOG = new LookupToken (605, "ARM Log");
   public static final Token LABEL_DIGITIZER_ARM_LOG_ENTRY = new LookupToken (607, "ARM Log Entry");
   public static final Token LABEL_DIGITIZER_ARM_LOG_ENTRY_CLASSNAME = new LookupToken (609, "Classname");
   public static final Token LABEL_DIGITIZER_ARM_LOG_ENTRY_MESSAGE = new LookupToken (611, "Log Message");
   public static final Token LABEL_DIGITIZER_ARM_LOG_ENTRY_NUMBER = new LookupToken (613, "Log Number");
   public static final Token LABEL_DIGITIZER_ARM_LOG_ENTRY_THREAD = new LookupToken (615, "Thread");
   public static final Token LABEL_DIGITIZER_ARM_LOG_ENTRY_SEVERITY = new LookupToken (617, "Severity");
   public static final Token LABEL_DIGITIZER_DSP = new LookupToken (619, "DSP");
   public static final Token LABEL_DIGITIZER_DSP_LOG = new LookupToken (621, "DSP Log");
   public static final Token LABEL_DIGITIZER_DSP_LOG_ENTRY = new LookupToken (623, "DSP Log Entry");
   public static final Token LABEL_DIGITIZER_DSP_LOG_ENTRY_CLASSNAME = new LookupToken (625, "Classname");
   public static final Token LABEL_DIGITIZER_DSP_LOG_ENTRY_MESSAGE = new LookupToken (627, "Log Message");
   public static final Token LABEL_DIGITIZER_DSP_LOG_ENTRY_NUMBER = new LookupToken (629, "Log Number");
   public static final Token LABEL_DIGITIZER_DSP_LOG_ENTRY_THREAD = new LookupToken (631, "Thread");
   public static final Token LABEL_DIGITIZER_DSP_LOG_ENTRY_SEVERITY = new LookupToken (633, "Severity");
   public static final Token LABEL_DIGITIZER_TIMING = new LookupToken (635, "Timing System");
   public static final Token LABEL_DIGITIZER_TIMING_PHASELOCK = new LookupToken (637, "PhaseLock");
   public static final Token LABEL_DIGITIZER_TIMING_UNCERTAINTY = new LookupToken (639, "Uncertainty");
   public static final Token LABEL_DIGITIZER_TIMING_ERROR = new LookupToken (641, "Error");
   public static final Token LABEL_DIGITIZER_TIMING_DACCOUNT = new LookupToken (643, "DAC Count");
   /**
    * The GPS labels, 645 to 671, pair with the GPS resources at 371 to 397, including the
    * satellite detail fields.
    */
   public static final Token LABEL_GPS = new LookupToken (645, "GPS");
   public static final Token LABEL_GPS_TDOP = new LookupToken (647, "TDOP");
   public static final Token LABEL_GPS_PDOP = new LookupToken (649, "PDOP");
   public static final Token LABEL_GPS_NUMSATELLITES = new LookupToken (651, "NumSatellites");
   public static final Token LABEL_GPS_STATUS = new LookupToken (653, "GPS Engine Status");
   public static final Token LABEL_GPS_LAST_UPDATE_TIME = new LookupToken (655, "Last Update Time");
   public static final Token LABEL_GPS_SATELLITE = new LookupToken (657, "GPS Satellite");
   public static final Token LABEL_GPS_SATELLITE_DETAILS = new LookupToken (659, "GPS Satellite Details");
   public static final Token LABEL_GPS_SATELLITE_DETAILS_PRN = new LookupToken (661, "PRN");
   public static final Token LABEL_GPS_SATELLITE_DETAILS_ACQFLAG = new LookupToken (663, "Acquisition Flag");
   public static final Token LABEL_GPS_SATELLITE_DETAILS_SIGNAL_LEVEL = new LookupToken (665, "Signal Level/");
   public static final Token LABEL_GPS_SATELLITE_DETAILS_ELEVATION = new LookupToken (667, "Satellite Elevation");
   public static final Token LABEL_GPS_SATELLITE_DETAILS_AZIMUTH = new LookupToken (669, "Satellite Azimuth");
   public static final Token LABEL_GPS_SATELLITE_DETAILS_LAST_UPDATE_TIME = new LookupToken (671, "Last Update Time");
   public static final Token LABEL_EXTERNAL_SOH = new LookupToken (673, "External SOH");
   public static final Token LABEL_EXTERNAL_SOH_VOLTAGE = new LookupToken (675, "External SOH Voltage");
   public static final Token LABEL_SENSOR = new LookupToken (677, "Sensor");
   public static final Token LABEL_SENSOR_CURRENT = new LookupToken (679, "Sensor Current");
   public static final Token LABEL_SENSOR_SOH = new LookupToken (681, "Sensor SOH");
   public static final Token LABEL_SENSOR_SOH_VOLTAGE = new LookupToken (683, "Sensor SOH Voltage");
   /**
    * The controller labels, 685 to 711, pair with the controller resources at 411 to 437, covering
    * current, PPC memory and the controller log.
    */
   public static final Token LABEL_CONTROLLER = new LookupToken (685, "Controller");
   public static final Token LABEL_CONTROLLER_CURRENT = new LookupToken (687, "Controller Current");
   public static final Token LABEL_CONTROLLER_PPC = new LookupToken (689, "PPC");
   public static final Token LABEL_CONTROLLER_PPC_MEMORY = new LookupToken (691, "PPC Memory/controller/ppc/memory/");
   public static final Token LABEL_CONTROLLER_PPC_MEMORY_TOTAL = new LookupToken (693, "PPC Total Memory");
   public static final Token LABEL_CONTROLLER_PPC_MEMORY_FREE = new LookupToken (695, "PPC Free Memory");
   public static final Token LABEL_CONTROLLER_APOLLO = new LookupToken (697, "Apollo");
   public static final Token LABEL_CONTROLLER_APOLLO_LOG = new LookupToken (699, "Apollo Log");
   public static final Token LABEL_CONTROLLER_APOLLO_LOG_ENTRY = new LookupToken (701, "Apollo Log Entry");
   public static final Token LABEL_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME = new LookupToken (703, "Classname");
   public static final Token LABEL_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE = new LookupToken (705, "Log Message");
   public static final Token LABEL_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER = new LookupToken (707, "Log Number");
   public static final Token LABEL_CONTROLLER_APOLLO_LOG_ENTRY_THREAD = new LookupToken (709, "Thread");
   public static final Token LABEL_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY = new LookupToken (711, "Severity");
   /**
    * The packet-stream labels, 713 to 723, pair with the resources at 439 to 449. The labels for
    * the oldest sequence number and its details seqNumber share the same text.
    */
   public static final Token LABEL_CONTROLLER_PACKETSTREAM = new LookupToken (713, "Packet Stream");
   public static final Token LABEL_CONTROLLER_PACKETSTREAM_NAME = new LookupToken (715, "Name");
   public static final Token LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO = new LookupToken (717, "Oldest Sequence Number");
   public static final Token LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS = new LookupToken (719, "Oldest Sequence Number Details");
   public static final Token LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_TIME = new LookupToken (721, "Oldest Sequence Number Time");
   public static final Token LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_SEQNUM = new LookupToken (723, "Oldest Sequence Number");
   /**
    * The store and media bay labels, 725 to 741, pair with the resources at 451 to 467.
    */
   public static final Token LABEL_CONTROLLER_STORE = new LookupToken (725, "Store");
   public static final Token LABEL_CONTROLLER_STORE_SPACE_USED = new LookupToken (727, "Total Space Used");
   public static final Token LABEL_CONTROLLER_STORE_SIZE = new LookupToken (729, "Store Size");
   public static final Token LABEL_CONTROLLER_STORE_DIVISION = new LookupToken (731, "Store Division");
   public static final Token LABEL_CONTROLLER_STORE_DIVISION_SPACE_USED = new LookupToken (733, "Space Used");
   public static final Token LABEL_CONTROLLER_STORE_DIVISION_NAME = new LookupToken (735, "Division Name");
   public static final Token LABEL_MEDIABAY = new LookupToken (737, "Media Bay");
   public static final Token LABEL_MEDIABAY_DOOR = new LookupToken (739, "Media Bay Door");
   public static final Token LABEL_MEDIABAY_DOOR_STATE = new LookupToken (741, "Media Bay Door");
   /**
    * The value labels from here through LABEL_SOH_DOOR_CLOSED pair with the severity, GPS,
    * acquisition, phase-lock and door values at 469 to 531, in the same order.
    */
   public static final Token LABEL_LOG_SEVERITY_DEBUG = new LookupToken (743, "Debug");
   public static final Token LABEL_LOG_SEVERITY_VERBOSE = new LookupToken (745, "Verbose");
   public static final Token LABEL_LOG_SEVERITY_INFO = new LookupToken (747, "Info");
   public static final Token LABEL_LOG_SEVERITY_WARNING = new LookupToken (749, "Warning");
   public static final Token LABEL_LOG_SEVERITY_ERROR = new LookupToken (751, "Error");
   public static final Token LABEL_LOG_SEVERITY_FATAL = new LookupToken (753, "Fatal");
   public static final Token LABEL_SOH_GPS_STATUS_DOING_FIXES = new LookupToken (755, "Doing Fixes");
   public static final Token LABEL_SOH_GPS_STATUS_NO_GPS_TIME = new LookupToken (757, "No GPS Time");
   public static final Token LABEL_SOH_GPS_STATUS_NEED_INIT = new LookupToken (759, "Need to Initialize");
   public static final Token LABEL_SOH_GPS_STATUS_PDOP_TOO_HIGH = new LookupToken (761, "PDOP Too High");
   public static final Token LABEL_SOH_GPS_STATUS_NO_SATELLITE = new LookupToken (763, "No Satellites");
   public static final Token LABEL_SOH_GPS_STATUS_ONE_SATELLITE = new LookupToken (765, "One Satellite");
   public static final Token LABEL_SOH_GPS_STATUS_TWO_SATELLITES = new LookupToken (767, "Two Satellites");
   public static final Token LABEL_SOH_GPS_STATUS_THREE_SATELLITES = new LookupToken (769, "Three Satellites");
   public static final Token LABEL_SOH_GPS_STATUS_SATELLITE_UNUSABLE = new LookupToken (771, "Satellites Unusable");
   public static final Token LABEL_SOH_GPS_STATUS_OFF = new LookupToken (773, "Off");
   public static final Token LABEL_SOH_GPS_ACQ_NEVER_ACQUIRED = new LookupToken (775, "Not Acquired");
   public static final Token LABEL_SOH_GPS_ACQ_ACQUIRED = new LookupToken (777, "Acquired");
   public static final Token LABEL_SOH_GPS_ACQ_SEARCH = new LookupToken (779, "Search");
   public static final Token LABEL_SOH_GPS_ACQ_UNKNOWN = new LookupToken (781, "Unknown");
   public static final Token LABEL_SOH_TIMING_PHASE_INIT = new LookupToken (783, "Initialization");
   public static final Token LABEL_SOH_TIMING_PHASE_NO_TIME = new LookupToken (785, "No Time");
   public static final Token LABEL_SOH_TIMING_PHASE_RAW_TIME = new LookupToken (787, "Raw Time");
   public static final Token LABEL_SOH_TIMING_PHASE_APPROX_TIME = new LookupToken (789, "Approximate Time");
   public static final Token LABEL_SOH_TIMING_PHASE_MEASURING_FREQ = new LookupToken (791, "Measuring Frequency");
   public static final Token LABEL_SOH_TIMING_PHASE_NO_LOCK = new LookupToken (793, "No Lock");
   public static final Token LABEL_SOH_TIMING_PHASE_COARSE_LOCK = new LookupToken (795, "Coarse Lock");
   public static final Token LABEL_SOH_TIMING_PHASE_FINE_LOCK = new LookupToken (797, "Fine Lock");
   public static final Token LABEL_SOH_TIMING_PHASE_SUPER_FINE_LOCK = new LookupToken (799, "Super Fine Lock");
   public static final Token LABEL_SOH_TIMING_PHASE_FREE_RUNNING = new LookupToken (801, "Free Running");
   public static final Token LABEL_SOH_DOOR_OPEN = new LookupToken (803, "Door Open");
   public static final Token LABEL_SOH_DOOR_CLOSED = new LookupToken (805, "Door Closed");
   /**
    * These four resources have no label partner and no trailing slash. runningmode and
    * serialnumber are single lower-case words with no parent path.
    */
   public static final Token RESOURCE_DIGITIZER_ARM_KEY_PRESSED = new LookupToken (807, "digitizer/arm/keyPressed");
   public static final Token RESOURCE_RUNNING_MODE = new LookupToken (809, "runningmode");
   public static final Token RESOURCE_DIGITIZER_ARM_OLDEST_PACKET_TIME = new LookupToken (811, "digitizer/arm/oldestPacketTime");
   public static final Token RESOURCE_SERIAL_NUMBER = new LookupToken (813, "serialnumber");

   /**
    * The two running-mode values are written as literals on the 04 stem. The first string ends in
    * communications, plural, while its constant name is singular.
    */
   public static final Token NMX_STATUS_RUNNING_MODE_COMMUNICATION = new LookupToken (815, "http://nmx.ca/04/status/runningmode/communications");
   public static final Token NMX_STATUS_RUNNING_MODE_BUFFERED = new LookupToken (817, "http://nmx.ca/04/status/runningmode/buffered");
   
   /**
    * This is the config alert type, on the 05 stem, unlike the four NMX04-based alert-type values.
    */
   public static final Token NMX_ALERT_TYPE_CONFIG = new LookupToken (819,"http://nmx.ca/05/alert/type/config");

   /**
    * This config-state property sits on the 05 terms stem, and its three values, commit, apply and
    * storeOpened, sit under the 05 config/state/ path. NMX_TYPE_CONFIG_STATE near the end is under
    * types/alert/config/state/, a different string.
    */
   public static final Token NMX_TERMS_CONFIG_STATE = new LookupToken (821, "http://nmx.ca/05/terms/config/state");

   public static final Token NMX_CONFIG_STATE_COMMIT = new LookupToken (823, "http://nmx.ca/05/config/state/commit");
   public static final Token NMX_CONFIG_STATE_APPLY = new LookupToken (825, "http://nmx.ca/05/config/state/apply");
   public static final Token NMX_CONFIG_STATE_STORE_OPENED = new LookupToken (827, "http://nmx.ca/05/config/state/storeOpened");
   
   /**
    * The trigger band and its meta take ids 829 and 831; the meta string is the band string plus
    * meta/.
    */
   public static final Token BAND_TRIGGER = new LookupToken (829, "band/trigger/");
   public static final Token BAND_TRIGGER_META = new LookupToken (831, "band/trigger/meta/");
   /**
    * The trigger tokens come in three runs of the same seven items: resources at 833 to 845, types
    * at 847 to 859 and labels at 861 to 873. Within a run, the type id is the resource id plus 14
    * and the label id the resource id plus 28. For example, the entry duration resource is 839,
    * its type 853 and its label 867.
    */
   public static final Token RESOURCE_DIGITIZER_TRIGGER = new LookupToken (833, "digitizer/trigger/");
   public static final Token RESOURCE_DIGITIZER_TRIGGER_ENTRY = new LookupToken (835, "digitizer/trigger/entry/");
   public static final Token RESOURCE_DIGITIZER_TRIGGER_ENTRY_START_TIME = new LookupToken (837, "digitizer/trigger/entry/startTime/");
   public static final Token RESOURCE_DIGITIZER_TRIGGER_ENTRY_DURATION = new LookupToken (839, "digitizer/trigger/entry/duration/");
   public static final Token RESOURCE_DIGITIZER_TRIGGER_ENTRY_CHANNEL = new LookupToken (841, "digitizer/trigger/entry/channel/");
   public static final Token RESOURCE_DIGITIZER_TRIGGER_ENTRY_START_STA = new LookupToken (843, "digitizer/trigger/entry/startSta/");
   public static final Token RESOURCE_DIGITIZER_TRIGGER_ENTRY_START_LTA = new LookupToken (845, "digitizer/trigger/entry/startLta/");

   /**
    * Trigger type URIs end in a slash. The field types hang directly off trigger/, whereas the
    * field resources sit under trigger/entry/.
    */
   public static final Token NMX_TYPE_TRIGGER = new LookupToken (847, "http://nmx.ca/05/types/trigger/");
   public static final Token NMX_TYPE_TRIGGER_ENTRY = new LookupToken (849, "http://nmx.ca/05/types/trigger/entry/");
   public static final Token NMX_TYPE_TRIGGER_START_TIME = new LookupToken (851, "http://nmx.ca/05/types/trigger/startTime/");
   public static final Token NMX_TYPE_TRIGGER_DURATION = new LookupToken (853, "http://nmx.ca/05/types/trigger/duration/");
   public static final Token NMX_TYPE_TRIGGER_CHANNEL = new LookupToken (855, "http://nmx.ca/05/types/trigger/channel/");
   public static final Token NMX_TYPE_TRIGGER_START_STA = new LookupToken (857, "http://nmx.ca/05/types/trigger/startSta/");
   public static final Token NMX_TYPE_TRIGGER_START_LTA = new LookupToken (859, "http://nmx.ca/05/types/trigger/startLta/");

   /**
    * The labels keep the resource and type order, so start LTA is the seventh item of each run:
    * 845, 859 and 873.
    */
   public static final Token LABEL_TRIGGER = new LookupToken (861, "Trigger");
   public static final Token LABEL_TRIGGER_ENTRY = new LookupToken (863, "Trigger Entry");
   public static final Token LABEL_TRIGGER_START_TIME = new LookupToken (865, "Start Time");
   public static final Token LABEL_TRIGGER_DURATION = new LookupToken (867, "Duration");
   public static final Token LABEL_TRIGGER_CHANNEL = new LookupToken (869, "Channel");
   public static final Token LABEL_TRIGGER_START_STA = new LookupToken (871, "STA at start");
   public static final Token LABEL_TRIGGER_START_LTA = new LookupToken (873, "LTA at start");

   /**
    * The timing status trio is declared type, resource, label at 875, 877 and 879. Its resource is
    * timeStatus/ with no parent path.
    */
   public static final Token NMX_TYPE_TIME_STATUS = new LookupToken (875, "http://nmx.ca/05/types/timeStatus/");
   public static final Token RESOURCE_DIGITIZER_TIMING_STATUS = new LookupToken (877, "timeStatus/");
   public static final Token LABEL_DIGITIZER_TIMING_STATUS = new LookupToken (879, "Timing Status");

   /**
    * The sensor status trio follows the same type, resource, label order, with ids 881, 883 and
    * 885.
    */
   public static final Token NMX_TYPE_SENSOR_STATUS = new LookupToken (881, "http://nmx.ca/05/types/sensorStatus/");
   public static final Token RESOURCE_SENSOR_STATUS = new LookupToken (883, "sensorStatus/");
   public static final Token LABEL_SENSOR_STATUS = new LookupToken (885, "Sensor Status");

   /**
    * Seven time-status values sit on the 05 stem under soh/timing/timestatus/, with timestatus in
    * lower case, while the type segment is timeStatus. Their labels are 14 ids higher, so TIME_OK
    * at 893 pairs with its label at 907.
    */
   public static final Token NMX_SOH_TIMING_STATUS_GPS_OFF = new LookupToken (887, NMX05 + "soh/timing/timestatus/gpsOff");
   public static final Token NMX_SOH_TIMING_STATUS_GPS_INIT = new LookupToken (889, NMX05 + "soh/timing/timestatus/gpsInit");
   public static final Token NMX_SOH_TIMING_STATUS_GPS_FAILED = new LookupToken (891, NMX05 + "soh/timing/timestatus/gpsFailed");
   public static final Token NMX_SOH_TIMING_STATUS_TIME_OK = new LookupToken (893, NMX05 + "soh/timing/timestatus/timeOK");
   public static final Token NMX_SOH_TIMING_STATUS_BAD_TIME = new LookupToken (895, NMX05 + "soh/timing/timestatus/badTime");
   public static final Token NMX_SOH_TIMING_STATUS_NO_ANTENNA = new LookupToken (897, NMX05 + "soh/timing/timestatus/noAntenna");
   public static final Token NMX_SOH_TIMING_STATUS_ANTENNA_SHORT = new LookupToken (899, NMX05 + "soh/timing/timestatus/antennaShort");

   public static final Token LABEL_SOH_TIMING_STATUS_GPS_OFF = new LookupToken (901, "GPS off");
   public static final Token LABEL_SOH_TIMING_STATUS_GPS_INIT = new LookupToken (903, "GPS Init");
   public static final Token LABEL_SOH_TIMING_STATUS_GPS_FAILED = new LookupToken (905, "GPS Failed");
   public static final Token LABEL_SOH_TIMING_STATUS_TIME_OK = new LookupToken (907, "Time OK");
   public static final Token LABEL_SOH_TIMING_STATUS_BAD_TIME = new LookupToken (909, "Bad Time");
   public static final Token LABEL_SOH_TIMING_STATUS_NO_ANTENNA = new LookupToken (911, "No Antenna");
   public static final Token LABEL_SOH_TIMING_STATUS_ANTENNA_SHORT = new LookupToken (913, "Antenna Short");

   /**
    * The power manager and power status trios are declared resource, label, type, the reverse of
    * the timing and sensor status order. Position within a trio therefore says nothing about kind,
    * so pair them by name.
    */
   public static final Token RESOURCE_POWER_MANAGER = new LookupToken (915, "powerManager/");
   public static final Token LABEL_POWER_MANAGER = new LookupToken (917, "Power Manager");
   public static final Token NMX_TYPE_POWER_MANAGER = new LookupToken (919, "http://nmx.ca/05/types/powerManager/");
   public static final Token RESOURCE_POWER_STATUS = new LookupToken (921, "powerStatus/");
   public static final Token LABEL_POWER_STATUS = new LookupToken (923, "Power Status");
   public static final Token NMX_TYPE_POWER_STATUS = new LookupToken (925, "http://nmx.ca/05/types/powerStatus/");
   
   /**
    * The five power values are literals on the 05 soh/power/ stem. Their labels are 10 ids higher
    * in the same order; for example, NMX_SOH_POWER_OVER_CURRENT is 935 and
    * LABEL_SOH_POWER_OVER_CURRENT is 945.
    */
   public static final Token NMX_SOH_POWER_NO_POWER_ERROR = new LookupToken (927,"http://nmx.ca/05/soh/power/noPowerError");
   public static final Token NMX_SOH_POWER_OK             = new LookupToken (929,"http://nmx.ca/05/soh/power/powerOk");
   public static final Token NMX_SOH_POWER_POWERED_ERROR  = new LookupToken (931,"http://nmx.ca/05/soh/power/poweredError");
   public static final Token NMX_SOH_POWER_NO_CURRENT     = new LookupToken (933,"http://nmx.ca/05/soh/power/noCurrent");
   public static final Token NMX_SOH_POWER_OVER_CURRENT   = new LookupToken (935,"http://nmx.ca/05/soh/power/overCurrent");

   public static final Token LABEL_SOH_POWER_NO_POWER     = new LookupToken (937, "No Power");
   public static final Token LABEL_SOH_POWER_OK           = new LookupToken (939, "Power");
   public static final Token LABEL_SOH_POWER_POWERED      = new LookupToken (941, "Powered");
   public static final Token LABEL_SOH_POWER_NO_CURRENT   = new LookupToken (943, "No Current");
   public static final Token LABEL_SOH_POWER_OVER_CURRENT = new LookupToken (945, "Over Current");

   /**
    * The three severity values nest under the property, so each is NMX_TERMS_SEVERITY followed by
    * a slash and a word. They are distinct from the six log severities on the 04 stem.
    */
   public static final Token NMX_TERMS_SEVERITY = new LookupToken (947, NMX05 + "terms/severity");
   public static final Token NMX_TERMS_SEVERITY_ERROR = new LookupToken (949, NMX05 + "terms/severity/error");
   public static final Token NMX_TERMS_SEVERITY_WARNING = new LookupToken (951, NMX05 + "terms/severity/warning");
   public static final Token NMX_TERMS_SEVERITY_OK = new LookupToken (953, NMX05 + "terms/severity/ok");

   /**
    * These two tokens sit on the 05 stem. NMX_TYPE_RETRANSMIT_REQUEST is under types/ but has no
    * trailing slash, unlike the type URIs declared earlier.
    */
   public static final Token NMX_DATA_TIME_REQUEST_SENT = new LookupToken (955, NMX05 + "data/timeRequestSent");
   public static final Token NMX_TYPE_RETRANSMIT_REQUEST = new LookupToken (957, NMX05 + "types/retxRequest");

   /**
    * NMX_MESSAGE is a bare word with no stem or slash, despite the NMX_ in its name.
    */
   public static final Token NMX_MESSAGE = new LookupToken(959, "message");
   
   /**
    * This second range of units, 961 to 973, uses the same stem and no-slash form as 257 to 305.
    * The bits-per-second unit uses the short segment bps.
    */
   public static final Token NMX_UNIT_MICROMETERS = new LookupToken (961, "http://nmx.ca/05/units/micrometers");
   public static final Token NMX_UNIT_MICROAMPS = new LookupToken (963, "http://nmx.ca/05/units/microamps");
   public static final Token NMX_UNIT_MICROVOLTS = new LookupToken (965, "http://nmx.ca/05/units/microvolts");
   public static final Token NMX_UNIT_DAYS = new LookupToken (967, "http://nmx.ca/05/units/days");
   public static final Token NMX_UNIT_HOURS = new LookupToken (969, "http://nmx.ca/05/units/hours");
   public static final Token NMX_UNIT_MINUTES = new LookupToken (971, "http://nmx.ca/05/units/minutes");
   public static final Token NMX_UNIT_BITS_PER_SECOND = new LookupToken (973, "http://nmx.ca/05/units/bps");

   /**
    * This content-encoding property is on the 05 terms stem. Its single value, zip, sits under
    * contentEncoding/ rather than terms/.
    */
   public static final Token NMX_TERMS_CONTENT_ENCODING = new LookupToken (975,"http://nmx.ca/05/terms/contentEncoding");
   public static final Token NMX_CONTENT_ENCODING_ZIP =  new LookupToken (977,"http://nmx.ca/05/contentEncoding/zip");
   
   /**
    * From here on, each alert kind has a resource under the controller alert path, a label and a
    * type on NMX_TYPES, declared in that order. A label id is then the resource id plus 2 and the
    * type id the resource id plus 4; for the power-up alert these are 987, 989 and 991.
    */
   public static final Token BAND_ALERT_META = new LookupToken (979,"band/alert/meta/");
   public static final Token RESOURCE_APOLLO_ALERT = new LookupToken (981,"controller/apollo/alert/");
   public static final Token LABEL_APOLLO_ALERT    = new LookupToken (983,"Apollo Alert");
   public static final Token NMX_TYPE_ALERT        = new LookupToken (985,"http://nmx.ca/05/types/alert/");

   /**
    * The power-up mode's resource token was declared earlier at 543, so only its label and type
    * appear here. The mode type is NMX_TYPES plus alert/powerup/mode/, one level below the
    * power-up type.
    */
   public static final Token RESOURCE_APOLLO_ALERT_POWERUP = new LookupToken (987,"controller/apollo/alert/powerup/");
   public static final Token LABEL_APOLLO_ALERT_POWERUP = new LookupToken (989,"PowerUp Alert");
   public static final Token NMX_TYPE_APOLLO_ALERT_POWERUP = new LookupToken(991, NMX_TYPES + "alert/powerup/");
   public static final Token LABEL_APOLLO_ALERT_POWERUP_MODE = new LookupToken (993,"PowerUp Mode");
   public static final Token NMX_TYPE_APOLLO_ALERT_POWERUP_MODE = new LookupToken(995, NMX_TYPES + "alert/powerup/mode/");
   
   /**
    * This block mirrors the power-up one. The power-down reason resource was declared earlier at
    * 551, and the reason type nests one level below the power-down type.
    */
   public static final Token RESOURCE_APOLLO_ALERT_POWERDOWN = new LookupToken (997,"controller/apollo/alert/powerdown/");
   public static final Token LABEL_APOLLO_ALERT_POWERDOWN = new LookupToken (999,"PowerDown Alert");
   public static final Token NMX_TYPE_APOLLO_ALERT_POWERDOWN = new LookupToken(1001, NMX_TYPES + "alert/powerdown/");
   public static final Token LABEL_APOLLO_ALERT_POWERDOWN_REASON = new LookupToken (1003,"PowerDown Reason");
   public static final Token NMX_TYPE_APOLLO_ALERT_POWERDOWN_REASON = new LookupToken(1005, NMX_TYPES + "alert/powerdown/reason/");

   /**
    * The data-gap alert has five fields, each a resource, label and type triple in that order,
    * with ids 1013 to 1041. For the sequence numbers, the resource strings and type strings say
    * firstSeqNo and lastSeqNo, while the label and type constant names say STARTSEQNO and
    * ENDSEQNO, so search by string as well as by name.
    */
   public static final Token RESOURCE_APOLLO_ALERT_DATAGAP = new LookupToken (1007,"controller/apollo/alert/datagap/");
   public static final Token LABEL_APOLLO_ALERT_DATAGAP =       new LookupToken (1009,"Data Gap Alert");
   public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP = new LookupToken(1011, NMX_TYPES + "alert/datagap/");
   public static final Token RESOURCE_APOLLO_ALERT_DATAGAP_BANDID   = new LookupToken (1013,"controller/apollo/alert/datagap/bandid/");
   public static final Token LABEL_APOLLO_ALERT_DATAGAP_BANDID = new LookupToken (1015,"Data Gap Band Id");
   public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP_BANDID = new LookupToken(1017, NMX_TYPES + "alert/datagap/bandId/");
   public static final Token RESOURCE_APOLLO_ALERT_DATAGAP_STARTTIME = new LookupToken (1019,"controller/apollo/alert/datagap/startTime/");
   public static final Token LABEL_APOLLO_ALERT_DATAGAP_STARTTIME = new LookupToken (1021,"Data Gap Start Time");
   public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTTIME = new LookupToken(1023, NMX_TYPES + "alert/datagap/startTime/");
   public static final Token RESOURCE_APOLLO_ALERT_DATAGAP_ENDTIME = new LookupToken (1025,"controller/apollo/alert/datagap/endTime/");
   public static final Token LABEL_APOLLO_ALERT_DATAGAP_ENDTIME = new LookupToken (1027,"Data Gap End Time");
   public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDTIME = new LookupToken(1029, NMX_TYPES + "alert/datagap/endTime/");
   public static final Token RESOURCE_APOLLO_ALERT_DATAGAP_FIRSTSEQNO = new LookupToken (1031,"controller/apollo/alert/datagap/firstSeqNo/");
   public static final Token LABEL_APOLLO_ALERT_DATAGAP_STARTSEQNO =   new LookupToken (1033,"Data Gap First Sequence Number");
   public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTSEQNO = new LookupToken(1035, NMX_TYPES + "alert/datagap/firstSeqNo/");
   public static final Token RESOURCE_APOLLO_ALERT_DATAGAP_LASTSEQNO   = new LookupToken (1037,"controller/apollo/alert/datagap/lastSeqNo/");
   public static final Token LABEL_APOLLO_ALERT_DATAGAP_ENDSEQNO     = new LookupToken (1039,"Data Gap Last Sequence Number");
   public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDSEQNO = new LookupToken(1041, NMX_TYPES + "alert/datagap/lastSeqNo/");

   /**
    * The config alert group takes ids 1043 to 1047 in resource, label, type order, and its type is
    * NMX_TYPES plus alert/config/.
    */
   public static final Token RESOURCE_APOLLO_ALERT_CONFIG = new LookupToken(1043,"controller/apollo/alert/config/");
   public static final Token LABEL_APOLLO_ALERT_CONFIG    = new LookupToken(1045,"Configuration Alert");
   public static final Token NMX_TYPE_APOLLO_ALERT_CONFIG = new LookupToken(1047, NMX_TYPES + "alert/config/");

   /**
    * The config-state resource is config/state/ with no controller prefix, while its type lies
    * under types/alert/config/state/.
    */
   public static final Token RESOURCE_CONFIG_STATE = new LookupToken(1049,"config/state/");
   public static final Token LABEL_CONFIG_STATE = new LookupToken(1051,"Configuration State");
   public static final Token NMX_TYPE_CONFIG_STATE = new LookupToken(1053,NMX_TYPES + "alert/config/state/");
   
   /**
    * The error alert group follows the same resource, label, type order, with ids 1055 to 1059.
    */
   public static final Token RESOURCE_APOLLO_ALERT_ERROR = new LookupToken(1055,"controller/apollo/alert/error/"); 
   public static final Token LABEL_APOLLO_ALERT_ERROR =    new LookupToken(1057,"Error Alert");
   public static final Token NMX_TYPE_APOLLO_ALERT_ERROR = new LookupToken(1059, NMX_TYPES + "alert/error/");

   /**
    * PAYLOAD_ALERT is the only payload string here that starts with a capital letter, and it is
    * plural.
    */
   public static final Token PAYLOAD_ALERT =   new LookupToken(1061,"Alerts"); 

   /**
    * The data-gap info group is declared resource, type, label, unlike the resource, label, type
    * order of the other alert groups. Its label is therefore 1067, the highest id in the class,
    * and the next free odd id is 1069.
    */
   public static final Token RESOURCE_APOLLO_ALERT_DATAGAP_INFO = new LookupToken (1063,"controller/apollo/alert/datagap/info/");
   public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP_INFO = new LookupToken(1065, NMX_TYPES + "alert/datagap/info/");
   public static final Token LABEL_APOLLO_ALERT_DATAGAP_INFO = new LookupToken(1067,"Data Gap Information");
}
