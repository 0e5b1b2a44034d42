package ca.syberia.field;

/**
 * Constant tokens for NMX SOH power states, severities, alerts, units, terms, types
 * and data formats, each built from a numeric id, a text value and a flag.
 */
public class PredefinedTokens {

	  /**
	   * Ids start at 933 and rise by 2 with each declaration, so every id here is odd and none
	   * repeats within this class. A new token placed after the last one would continue at 1235.
	   * The flag is true exactly when the text is a full http URI and false for plain labels,
	   * resource paths and suffixes; the entries below keep that split.
	   */
	  public static final Token NMX_SOH_POWER_NO_CURRENT = new LookupToken(933, "http://nmx.ca/05/soh/power/noCurrent", true);
	  public static final Token NMX_SOH_POWER_OVER_CURRENT = new LookupToken(935, "http://nmx.ca/05/soh/power/overCurrent", true);
	  public static final Token LABEL_SOH_POWER_NO_POWER = new LookupToken(937, "No Power", false);
	  public static final Token LABEL_SOH_POWER_OK = new LookupToken(939, "Power", false);
	  public static final Token LABEL_SOH_POWER_POWERED = new LookupToken(941, "Powered", false);
	  public static final Token LABEL_SOH_POWER_NO_CURRENT = new LookupToken(943, "No Current", false);
	  public static final Token LABEL_SOH_POWER_OVER_CURRENT = new LookupToken(945, "Over Current", false);
	  /**
	   * The parent severity term comes before its three values. Their URIs extend its text with
	   * "/error", "/warning" and "/ok", but each is written out in full. Editing one literal does
	   * not change the others.
	   */
	  public static final Token NMX_TERMS_SEVERITY = new LookupToken(947, "http://nmx.ca/05/terms/severity", true);
	  public static final Token NMX_TERMS_SEVERITY_ERROR = new LookupToken(949, "http://nmx.ca/05/terms/severity/error", true);
	  public static final Token NMX_TERMS_SEVERITY_WARNING = new LookupToken(951, "http://nmx.ca/05/terms/severity/warning", true);
	  public static final Token NMX_TERMS_SEVERITY_OK = new LookupToken(953, "http://nmx.ca/05/terms/severity/ok", true);
	  public static final Token NMX_DATA_TIME_REQUEST_SENT = new LookupToken(955, "http://nmx.ca/05/data/timeRequestSent", true);
	  public static final Token NMX_TYPE_RETRANSMIT_REQUEST = new LookupToken(957, "http://nmx.ca/05/types/RetxRequest", true);
	  public static final Token NMX_MESSAGE = new LookupToken(959, "message", false);
	  public static final Token NMX_UNIT_MICROMETERS = new LookupToken(961, "http://nmx.ca/05/units/micrometers", true);
	  public static final Token NMX_UNIT_MICROAMPS = new LookupToken(963, "http://nmx.ca/05/units/microamps", true);
	  public static final Token NMX_UNIT_MICROVOLTS = new LookupToken(965, "http://nmx.ca/05/units/microvolts", true);
	  public static final Token NMX_UNIT_DAYS = new LookupToken(967, "http://nmx.ca/05/units/days", true);
	  public static final Token NMX_UNIT_HOURS = new LookupToken(969, "http://nmx.ca/05/units/hours", true);
	  public static final Token NMX_UNIT_MINUTES = new LookupToken(971, "http://nmx.ca/05/units/minutes", true);
	  public static final Token NMX_UNIT_BITS_PER_SECOND = new LookupToken(973, "http://nmx.ca/05/units/bps", true);
	  public static final Token NMX_TERMS_CONTENT_ENCODING = new LookupToken(975, "http://nmx.ca/05/terms/contentEncoding", true);
	  public static final Token NMX_CONTENT_ENCODING_ZIP = new LookupToken(977, "http://nmx.ca/05/contentEncoding/zip", true);
	  /**
	   * The OBSOLETE_ prefix is part of the stored text, not just the field name. Lookups by text
	   * have to include it.
	   */
	  public static final Token OBSOLETE_BAND_ALERT_META = new LookupToken(979, "OBSOLETE_band/alert/meta", false);
	  /**
	   * From here the alert tokens mostly come in groups of three with consecutive ids: a resource
	   * path with the flag false, a display label with the flag false, and a type URI with the
	   * flag true.
	   */
	  public static final Token RESOURCE_APOLLO_ALERT = new LookupToken(981, "controller/apollo/alert", false);
	  public static final Token LABEL_APOLLO_ALERT = new LookupToken(983, "Apollo Alert", false);
	  public static final Token NMX_TYPE_ALERT = new LookupToken(985, "http://nmx.ca/05/types/Alert", true);
	  public static final Token RESOURCE_APOLLO_ALERT_POWERUP = new LookupToken(987, "controller/apollo/alert/powerup", false);
	  public static final Token LABEL_APOLLO_ALERT_POWERUP = new LookupToken(989, "PowerUp Alert", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_POWERUP = new LookupToken(991, "http://nmx.ca/05/types/Alert/Powerup", true);
	  public static final Token LABEL_APOLLO_ALERT_POWERUP_MODE = new LookupToken(993, "PowerUp Mode", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_POWERUP_MODE = new LookupToken(995, "http://nmx.ca/05/types/Alert/Powerup/Mode", true);
	  public static final Token RESOURCE_APOLLO_ALERT_POWERDOWN = new LookupToken(997, "controller/apollo/alert/powerdown", false);
	  public static final Token LABEL_APOLLO_ALERT_POWERDOWN = new LookupToken(999, "PowerDown Alert", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_POWERDOWN = new LookupToken(1001, "http://nmx.ca/05/types/Alert/Powerdown", true);
	  public static final Token LABEL_APOLLO_ALERT_POWERDOWN_REASON = new LookupToken(1003, "PowerDown Reason", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_POWERDOWN_REASON = new LookupToken(1005, "http://nmx.ca/05/types/Alert/Powerdown/Reason", true);
	  public static final Token RESOURCE_APOLLO_ALERT_DATAGAP = new LookupToken(1007, "controller/apollo/alert/datagap", false);
	  public static final Token LABEL_APOLLO_ALERT_DATAGAP = new LookupToken(1009, "Data Gap Alert", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP = new LookupToken(1011, "http://nmx.ca/05/types/Alert/Datagap", true);
	  public static final Token RESOURCE_APOLLO_ALERT_DATAGAP_BANDID = new LookupToken(1013, "controller/apollo/alert/datagap/bandid", false);
	  public static final Token LABEL_APOLLO_ALERT_DATAGAP_BANDID = new LookupToken(1015, "Data Gap Band Id", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP_BANDID = new LookupToken(1017, "http://nmx.ca/05/types/Alert/Datagap/BandId", true);
	  public static final Token RESOURCE_APOLLO_ALERT_DATAGAP_STARTTIME = new LookupToken(1019, "controller/apollo/alert/datagap/startTime", false);
	  public static final Token LABEL_APOLLO_ALERT_DATAGAP_STARTTIME = new LookupToken(1021, "Data Gap Start Time", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTTIME = new LookupToken(1023, "http://nmx.ca/05/types/Alert/Datagap/StartTime", true);
	  public static final Token RESOURCE_APOLLO_ALERT_DATAGAP_ENDTIME = new LookupToken(1025, "controller/apollo/alert/datagap/endTime", false);
	  public static final Token LABEL_APOLLO_ALERT_DATAGAP_ENDTIME = new LookupToken(1027, "Data Gap End Time", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDTIME = new LookupToken(1029, "http://nmx.ca/05/types/Alert/Datagap/EndTime", true);
	  public static final Token RESOURCE_APOLLO_ALERT_DATAGAP_FIRSTSEQNO = new LookupToken(1031, "controller/apollo/alert/datagap/firstSeqNo", false);
	  /**
	   * The field name says STARTSEQNO, while the label and type text say First Sequence Number
	   * and FirstSeqNo. The text values are what appear in any lookup.
	   */
	  public static final Token LABEL_APOLLO_ALERT_DATAGAP_STARTSEQNO = new LookupToken(1033, "Data Gap First Sequence Number", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTSEQNO = new LookupToken(1035, "http://nmx.ca/05/types/Alert/Datagap/FirstSeqNo", true);
	  public static final Token RESOURCE_APOLLO_ALERT_DATAGAP_LASTSEQNO = new LookupToken(1037, "controller/apollo/alert/datagap/lastSeqNo", false);
	  /**
	   * The field name says ENDSEQNO, while the text says Last Sequence Number and LastSeqNo.
	   */
	  public static final Token LABEL_APOLLO_ALERT_DATAGAP_ENDSEQNO = new LookupToken(1039, "Data Gap Last Sequence Number", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDSEQNO = new LookupToken(1041, "http://nmx.ca/05/types/Alert/Datagap/LastSeqNo", true);
	  public static final Token RESOURCE_APOLLO_ALERT_CONFIG = new LookupToken(1043, "controller/apollo/alert/config", false);
	  public static final Token LABEL_APOLLO_ALERT_CONFIG = new LookupToken(1045, "Configuration Alert", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_CONFIG = new LookupToken(1047, "http://nmx.ca/05/types/Alert/Config", true);
	  public static final Token RESOURCE_CONFIG_STATE = new LookupToken(1049, "config/state", false);
	  public static final Token LABEL_CONFIG_STATE = new LookupToken(1051, "Configuration State", false);
	  public static final Token NMX_TYPE_CONFIG_STATE = new LookupToken(1053, "http://nmx.ca/05/types/Alert/Config/State", true);
	  public static final Token RESOURCE_APOLLO_ALERT_ERROR = new LookupToken(1055, "controller/apollo/alert/error", false);
	  public static final Token LABEL_APOLLO_ALERT_ERROR = new LookupToken(1057, "Error Alert", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_ERROR = new LookupToken(1059, "http://nmx.ca/05/types/Alert/Error", true);
	  public static final Token OBSOLETE_PAYLOAD_ALERT = new LookupToken(1061, "http://nmx.ca/05/OBSOLETE_payload/alerts", true);
	  /**
	   * This group puts the type URI before the label, unlike the groups above. Only the id order
	   * changes; the three tokens are still adjacent.
	   */
	  public static final Token RESOURCE_APOLLO_ALERT_DATAGAP_INFO = new LookupToken(1063, "controller/apollo/alert/datagap/info", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP_INFO = new LookupToken(1065, "http://nmx.ca/05/types/Alert/Datagap/Info", true);
	  public static final Token LABEL_APOLLO_ALERT_DATAGAP_INFO = new LookupToken(1067, "Data Gap Information", false);
	  public static final Token OBSOLETE_MEDIA_TYPE_NP = new LookupToken(1069, "OBSOLETE_application/dns.ca.nmx.np", false);
	  public static final Token NMX_TYPE_INSTRUMENT = new LookupToken(1071, "http://nmx.ca/05/types/Instrument", true);
	  public static final Token NMX_TERMS_SERIALNUMBER = new LookupToken(1073, "http://nmx.ca/05/terms/serialNumber", true);
	  public static final Token NMX_TERMS_VALIDVALUE = new LookupToken(1075, "http://nmx.ca/05/terms/validValue", true);
	  public static final Token NMX_TERMS_VALIDATOR = new LookupToken(1077, "http://nmx.ca/05/terms/validator", true);
	  public static final Token NMX_TYPE_OLDESTSEQNUM_DETAILS = new LookupToken(1079, "http://nmx.ca/05/types/OldestSequenceNumber/Details", true);
	  /**
	   * These are the standard RDF and RDF Schema identifiers. The text has to match the W3C
	   * namespaces exactly, including the # separator, to mean the same terms.
	   */
	  public static final Token RDF_SUBCLASSOF = new LookupToken(1081, "http://www.w3.org/2000/01/rdf-schema#subClassOf", true);
	  public static final Token RDF_SUBPROPERTYOF = new LookupToken(1083, "http://www.w3.org/2000/01/rdf-schema#subPropertyOf", true);
	  public static final Token RDF_SEQUENCE = new LookupToken(1085, "http://www.w3.org/1999/02/22-rdf-syntax-ns#Seq", true);
	  public static final Token RDF_COMMENT = new LookupToken(1087, "http://www.w3.org/2000/01/rdf-schema#comment", true);
	  /**
	   * URIs from here use the 06 path segment while earlier ones mostly use 05. The two segments
	   * are mixed further down, so the segment is part of each value and not a per-section
	   * constant.
	   */
	  public static final Token NMX_TERMS_MODEL = new LookupToken(1089, "http://nmx.ca/06/terms/model", true);
	  public static final Token NMX_TERMS_SORTORDER = new LookupToken(1091, "http://nmx.ca/06/terms/sortOrder", true);
	  public static final Token NMX_SORTORDER_ASCII_FORWARD = new LookupToken(1093, "http://nmx.ca/06/sortOrder/ascii/forward", true);
	  public static final Token NMX_SORTORDER_ASCII_REVERSE = new LookupToken(1095, "http://nmx.ca/06/sortOrder/ascii/reverse", true);
	  public static final Token NMX_SORTORDER_NUMERIC_FORWARD = new LookupToken(1097, "http://nmx.ca/06/sortOrder/numeric/forward", true);
	  public static final Token NMX_SORTORDER_NUMERIC_REVERSE = new LookupToken(1099, "http://nmx.ca/06/sortOrder/numeric/reverse", true);
	  public static final Token NMX_TYPE_VALIDATOR = new LookupToken(1101, "http://nmx.ca/06/types/Validator", true);
	  public static final Token NMX_TYPE_VALIDATOR_VALIDVALUES = new LookupToken(1103, "http://nmx.ca/06/types/Validator/Values", true);
	  public static final Token NMX_TYPE_VALIDATOR_IPADDRESS = new LookupToken(1105, "http://nmx.ca/06/types/Validator/IpAddress", true);
	  public static final Token NMX_TYPE_VALIDATOR_BOOLEAN = new LookupToken(1107, "http://nmx.ca/06/types/Validator/Boolean", true);
	  public static final Token NMX_TYPE_VALIDATOR_RANGE = new LookupToken(1109, "http://nmx.ca/06/types/Validator/Range", true);
	  public static final Token NMX_TYPE_GROUP = new LookupToken(1111, "http://nmx.ca/05/types/Group", true);
	  public static final Token NMX_TYPE_CLOSEDGROUP = new LookupToken(1113, "http://nmx.ca/05/types/ClosedGroup", true);
	  public static final Token NMX_TYPE_VIEW = new LookupToken(1115, "http://nmx.ca/06/types/View", true);
	  public static final Token NMX_TYPE_VIEW_COMPOSITE = new LookupToken(1117, "http://nmx.ca/06/types/View/Composite", true);
	  public static final Token NMX_TYPE_VIEW_ITEM = new LookupToken(1119, "http://nmx.ca/06/types/View/Item", true);
	  public static final Token NMX_TYPE_VIEW_COMPOSITE_TABLE = new LookupToken(1121, "http://nmx.ca/06/types/View/Composite/Table", true);
	  public static final Token NMX_TYPE_VIEW_COMPOSITE_ROW = new LookupToken(1123, "http://nmx.ca/06/types/View/Composite/Row", true);
	  public static final Token NMX_TERMS_MAXENTRIES = new LookupToken(1125, "http://nmx.ca/05/terms/maxEntries", true);
	  public static final Token NMX_INFINITE = new LookupToken(1127, "http://nmx.ca/05/infinite", true);
	  public static final Token NMX_TYPE_IPADDRESS = new LookupToken(1129, "http://nmx.ca/05/types/IpAddress", true);
	  public static final Token NMX_TYPE_ENABLE = new LookupToken(1131, "http://nmx.ca/05/types/Enable", true);
	  public static final Token NMX_TERMS_AUTHORIZEDPERMISSION = new LookupToken(1133, "http://nmx.ca/05/terms/permission", true);
	  /**
	   * The field names say MINIMUM and MAXIMUM, but the URIs are the XML Schema minInclusive and
	   * maxInclusive facets. Both bounds are therefore inclusive: with minimum 1 and maximum 10,
	   * both 1 and 10 fall inside the range.
	   */
	  public static final Token XSD_MINIMUM = new LookupToken(1135, "http://www.w3.org/2001/XMLSchema#minInclusive", true);
	  public static final Token XSD_MAXIMUM = new LookupToken(1137, "http://www.w3.org/2001/XMLSchema#maxInclusive", true);
	  /**
	   * These are the standard XML Schema datatype URIs. Only DATATYPE_IPADDRESS below uses an
	   * nmx.ca URI.
	   */
	  public static final Token DATATYPE_BOOLEAN = new LookupToken(1139, "http://www.w3.org/2001/XMLSchema#boolean", true);
	  public static final Token DATATYPE_DECIMAL = new LookupToken(1141, "http://www.w3.org/2001/XMLSchema#decimal", true);
	  public static final Token DATATYPE_STRING = new LookupToken(1143, "http://www.w3.org/2001/XMLSchema#string", true);
	  public static final Token DATATYPE_INTEGER = new LookupToken(1145, "http://www.w3.org/2001/XMLSchema#integer", true);
	  public static final Token DATATYPE_ANYURI = new LookupToken(1147, "http://www.w3.org/2001/XMLSchema#anyURI", true);
	  public static final Token DATATYPE_IPADDRESS = new LookupToken(1149, "http://nmx.ca/06/dataType/ipAddress", true);
	  public static final Token NMX_TERMS_DATATYPE = new LookupToken(1151, "http://nmx.ca/05/terms/datatype", true);
	  public static final Token NMX_TERMS_MODIFIABLE = new LookupToken(1153, "http://nmx.ca/05/terms/mod", true);
	  public static final Token NMX_TERMS_ERROR = new LookupToken(1155, "http://nmx.ca/05/terms/error", true);
	  public static final Token NMX_TERMS_INFO = new LookupToken(1157, "http://nmx.ca/05/terms/info", true);
	  public static final Token NMX_TERMS_WARNING = new LookupToken(1159, "http://nmx.ca/05/terms/warning", true);
	  public static final Token NMX_TYPE_APOLLO = new LookupToken(1161, "http://nmx.ca/05/types/Apollo", true);
	  public static final Token NMX_TYPE_VIEW_VALIDVALUES = new LookupToken(1163, "http://nmx.ca/06/types/View/ValidValues", true);
	  /**
	   * The suffixes are short fragments with the flag false. Each is stored without a leading
	   * slash.
	   */
	  public static final Token SUFFIX_TABLE = new LookupToken(1165, "table", false);
	  public static final Token SUFFIX_VIEW = new LookupToken(1167, "view", false);
	  public static final Token SUFFIX_VALIDATOR = new LookupToken(1169, "validator", false);
	  public static final Token SUFFIX_SEQUENCE = new LookupToken(1171, "seq", false);
	  /**
	   * This text is written out literally rather than built from SUFFIX_VIEW and SUFFIX_SEQUENCE.
	   * Changing either of those leaves this value as "view/seq".
	   */
	  public static final Token SUFFIX_VIEW_SEQ = new LookupToken(1173, "view/seq", false);
	  public static final Token NMX_TYPE_DATA_CONVERSION_DESCRIPTION = new LookupToken(1175, "http://nmx.ca/06/types/DataConversion/Description", true);
	  public static final Token NMX_TYPE_DATA_CONVERSION_INPUT = new LookupToken(1177, "http://nmx.ca/06/types/DataConversion/Input", true);
	  public static final Token NMX_TYPE_DATA_CONVERSION_OUTPUT = new LookupToken(1179, "http://nmx.ca/06/types/DataConversion/Output", true);
	  public static final Token NMX_TERMS_FORMAT = new LookupToken(1181, "http://nmx.ca/06/terms/format", true);
	  public static final Token NMX_TERMS_FILENAME = new LookupToken(1183, "http://nmx.ca/06/terms/filename", true);
	  public static final Token NMX_TERMS_LOCATION = new LookupToken(1185, "http://nmx.ca/06/terms/location", true);
	  public static final Token NMX_TERMS_SEED_DATA_RECORD_LENGTH = new LookupToken(1187, "http://nmx.ca/06/terms/seed/dataRecord/length", true);
	  public static final Token NMX_DATA_FORMAT_MINISEED = new LookupToken(1189, "http://nmx.ca/06/dataFormat/miniSeed", true);
	  public static final Token NMX_DATA_FORMAT_SEGY = new LookupToken(1191, "http://nmx.ca/06/dataFormat/segy", true);
	  public static final Token NMX_DATA_FORMAT_SEISAN = new LookupToken(1193, "http://nmx.ca/06/dataFormat/seisan", true);
	  /**
	   * This field must stay declared above lines 142 and 143. Java forbids reading a static field
	   * by its simple name in an initializer that appears before the field's declaration, so
	   * moving it down would not compile.
	   */
	  public static final Token RESOURCE_DATA_CONVERSION_DESCRIPTION = new LookupToken(1195, "dataConversionDescription", false);
	  /**
	   * The text is formed by string concatenation, which takes the string form of the Token
	   * object, not a literal. The result depends on how Token turns itself into a string.
	   * Changing that conversion changes the stored text of this token and the next one.
	   */
	  public static final Token RESOURCE_DATA_CONVERSION_DESCRIPTION_INPUT = new LookupToken(1197, RESOURCE_DATA_CONVERSION_DESCRIPTION + "/input", false);
	  public static final Token RESOURCE_DATA_CONVERSION_DESCRIPTION_OUTPUT = new LookupToken(1199, RESOURCE_DATA_CONVERSION_DESCRIPTION + "/output", false);
	  public static final Token NMX_UNIT_PERCENTAGE = new LookupToken(1201, "http://nmx.ca/06/units/percentage", true);
	  public static final Token NMX_TYPE_VALIDATOR_IPADDRESS_MASK = new LookupToken(1203, "http://nmx.ca/06/types/Validator/IpAddress/Mask", true);
	  public static final Token NMX_TYPE_ACTIVECHOICE = new LookupToken(1205, "http://nmx.ca/05/types/ActiveChoice", true);
	  public static final Token NMX_TERMS_TEMPLATE = new LookupToken(1207, "http://nmx.ca/06/terms/template", true);
	  public static final Token NMX_TERMS_VALIDATORVIEW = new LookupToken(1209, "http://nmx.ca/06/terms/validatorView", true);
	  /**
	   * The time range tokens are a resource name plus two terms. The terms mark whether the start
	   * and the end are inclusive, so each end can be set separately.
	   */
	  public static final Token RESOURCE_TIME_RANGE = new LookupToken(1211, "timeRange", false);
	  public static final Token NMX_TERMS_START_INCLUSIVE = new LookupToken(1213, "http://nmx.ca/06/terms/inclusiveStart", true);
	  public static final Token NMX_TERMS_END_INCLUSIVE = new LookupToken(1215, "http://nmx.ca/06/terms/inclusiveEnd", true);
	  public static final Token NMX_TYPE_URL = new LookupToken(1217, "http://nmx.ca/06/types/Url", true);
	  public static final Token NMX_TYPE_VALIDATOR_STRING = new LookupToken(1219, "http://nmx.ca/06/types/Validator/String", true);
	  public static final Token NMX_TYPE_DATA_AVAILABILITY = new LookupToken(1221, "http://nmx.ca/06/types/DataAvailabllity", true);
	  public static final Token NMX_TERMS_IS_ALL_AVAILABLE = new LookupToken(1223, "http://nmx.ca/06/terms/isAllAvailable", true);
	  /**
	   * The digitizer resource paths share the "digitizer/" prefix as literal text, not through a
	   * shared token. Renaming the prefix means editing each of these five lines.
	   */
	  public static final Token RESOURCE_DIGITIZER_SAMPLERATE = new LookupToken(1225, "digitizer/sampleRate", false);
	  public static final Token RESOURCE_DIGITIZER_OUTPUTCHANNELS = new LookupToken(1227, "digitizer/outputChannels", false);
	  public static final Token RESOURCE_DIGITIZER_DCREMOVALENABLE = new LookupToken(1229, "digitizer/dcRemovalEnable", false);
	  public static final Token RESOURCE_DIGITIZER_DCREMOVALCUTOFF = new LookupToken(1231, "digitizer/dcRemovalCutoff", false);
	  public static final Token RESOURCE_DIGITIZER_FRAMESPERPACKET = new LookupToken(1233, "digitizer/framesPerPacket", false);
}
