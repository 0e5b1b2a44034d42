package ca.syberia.field;

/**
 * Namespace URI string constants and predefined Token constants for NMX,
 * Dublin Core, RDF and XML Schema vocabularies, and media types.
 */
public class PredefinedTokens
{
    public static final String NMX04 =
        "http://nmx.ca/04/";
    public static final String NMX05 =
        "http://nmx.ca/05/";
    public static final String NMX06 =
        "http://nmx.ca/06/";
    public static final String NMX07 =
        "http://nmx.ca/07/";
    public static final String NMX05TERMS =
        NMX05 + "terms/";
    public static final String NMX06TERMS =
        NMX06 + "terms/";
    public static final String NMX07TERMS =
        NMX07 + "terms/";
    public static final String NMX05TYPES =
        NMX05 + "types/";
    public static final String NMX06TYPES =
        NMX06 + "types/";
    public static final String NMX07TYPES =
        NMX07 + "types/";
    public static final String NMX05UNITS =
        NMX05 + "units/";
    public static final String NMX06UNITS =
        NMX06 + "units/";

    public static final String DC =
        "http://purl.org/dc/";
    public static final String DC_TERMS =
        DC + "terms/";
    public static final String DC_11_ELEMENTS =
        DC + "elements/1.1/";
    
    public static final String XSD =
        "http://www.w3.org/2001/XMLSchema#";
    public static final String RDF =
        "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String RDFS =
        "http://www.w3.org/2000/01/rdf-schema#";

    public static final String PROJECT_STATUS_TYPES =
        NMX07TYPES + "Project/Status/";

    /**
     * Each LookupToken gets a number, a name and a flag. Names built from a namespace base, and
     * the application/... media types, pass true. Every relative band/... and digitizer/... name
     * passes false.
     */
    public static final Token MEDIA_TYPE_BRDF =
        new LookupToken( 1,
                         "application/dns.ca.nmx.brdf",
                         true );
    /**
     * The media type numbers are scattered: 1 and 3 here, then 84, 90, 97, 99 and 101 to 105
     * further down. They are not grouped in one range.
     */
    public static final Token MEDIA_TYPE_STEIM1 =
        new LookupToken( 3,
                         "application/dns.ca.nmx.steim1",
                         true );
    public static final Token NP_SAMPLE_RATE =
        new LookupToken( 5,
                         NMX04 + "NP/sampleRate",
                         true );
    public static final Token NP_NUM_SAMPLES =
        new LookupToken( 7,
                         NMX04 + "NP/numSamples",
                         true );
    /**
     * These names are relative paths with no namespace base. Unlike the URI-based names, they do
     * not change when a version base changes.
     */
    public static final Token BAND_TIME_SERIES_1 =
        new LookupToken( 9,
                         "band/timeSeries1",
                         false );
    public static final Token BAND_TIME_SERIES_2 =
        new LookupToken( 11,
                         "band/timeSeries2",
                         false );
    public static final Token BAND_TIME_SERIES_3 =
        new LookupToken( 13,
                         "band/timeSeries3",
                         false );
    public static final Token PAYLOAD_TIME_SERIES =
        new LookupToken( 15,
                         NMX04 + "payload/timeSeries",
                         true );
    /**
     * NMX_TERMS_CHANNEL_NAME is numbered 17, among the early band and payload tokens. The other
     * NMX_TERMS_ tokens are numbered 131 to 143.
     */
    public static final Token NMX_TERMS_CHANNEL_NAME =
        new LookupToken( 17,
                         NMX05TERMS + "channelName",
                         true );
    public static final Token RESOURCE_DIGITIZER_TIME_SERIES_1 =
        new LookupToken( 19,
                         "digitizer/timeSeries1",
                         false );
    public static final Token RESOURCE_DIGITIZER_TIME_SERIES_2 =
        new LookupToken( 21,
                         "digitizer/timeSeries2",
                         false );
    public static final Token RESOURCE_DIGITIZER_TIME_SERIES_3 =
        new LookupToken( 23,
                         "digitizer/timeSeries3",
                         false );
    public static final Token BAND_SOH_ARM =
        new LookupToken( 25,
                         "band/soh/arm",
                         false );
    public static final Token BAND_SOH_CONTROLLER =
        new LookupToken( 27,
                         "band/soh/controller",
                         false );
    public static final Token BAND_SOH_DSP =
        new LookupToken( 29,
                         "band/soh/dsp",
                         false );
	public static final Token BAND_LOG_APOLLO =
        new LookupToken( 31,
                         "band/log/apollo",
                         false );
	public static final Token BAND_LOG_ARM =
        new LookupToken( 33,
                         "band/log/arm",
                         false );
	public static final Token BAND_LOG_DSP =
        new LookupToken( 35,
                         "band/log/dsp",
                         false );
	public static final Token BAND_CONFIG =
        new LookupToken( 37,
                         "band/config",
                         false );
    public static final Token PAYLOAD_SOH_ADCS =
        new LookupToken( 39,
                         NMX04 + "payload/soh/adcs",
                         true );
    public static final Token PAYLOAD_SOH_GPS =
        new LookupToken( 41,
                         NMX04 + "payload/soh/gps",
                         true );
    public static final Token PAYLOAD_SOH_POWER =
        new LookupToken( 43,
                         NMX04 + "payload/soh/power",
                         true );
    public static final Token PAYLOAD_SOH_TIMING =
        new LookupToken( 45,
                         NMX04 + "payload/soh/timing",
                         true );
    public static final Token PAYLOAD_SOH_STORAGE =
        new LookupToken( 47,
                         NMX04 + "payload/soh/storage",
                         true );
	/**
	 * The numbering changes here. Up to 47 the ids are odd and step by 2. From 64 to 97 every
	 * integer is used. From 99 the odd steps resume. No two tokens in this class share a number,
	 * so a new token needs one that none of these uses.
	 */
	public static final Token BAND_TRIGGER =
        new LookupToken( 64,
                         "band/trigger",
                         false );
	/**
	 * Every band/... token in this class has a partner whose name adds "/meta", and all the
	 * partners are numbered in the 64 to 97 block, even when the band token itself is numbered
	 * lower. For example, BAND_TIME_SERIES_1 is 9 and its meta token is 65; BAND_TRIGGER is 64 and
	 * its meta token is 66.
	 */
	public static final Token BAND_TIME_SERIES_1_META =
        new LookupToken( 65,
                         "band/timeSeries1/meta",
                         false );
	public static final Token BAND_TRIGGER_META =
        new LookupToken( 66,
                         "band/trigger/meta",
                         false );
    public static final Token BAND_TIME_SERIES_2_META =
        new LookupToken( 67,
                         "band/timeSeries2/meta",
                         false );
	public static final Token PAYLOAD_SYSTEM_INFO_STATUS =
        new LookupToken( 68,
                         NMX07 + "payload/systemInfo/status",
                         true );
    public static final Token BAND_TIME_SERIES_3_META =
        new LookupToken( 69,
                         "band/timeSeries3/meta",
                         false );
    public static final Token PAYLOAD_INSTRUMENT_LOCATION =
        new LookupToken( 70,
                         NMX06 + "payload/location",
                         true );
    public static final Token BAND_SOH_ARM_META =
        new LookupToken( 71,
                         "band/soh/arm/meta",
                         false );
    public static final Token PAYLOAD_TRIGGER =
        new LookupToken( 72,
                         NMX05 + "payload/triggerEntry",
                         true );
	public static final Token BAND_LOG_APOLLO_META =
        new LookupToken( 73,
                         "band/log/apollo/meta",
                         false );
	public static final Token PAYLOAD_SOH_PACKETSTREAM =
        new LookupToken( 74,
                         NMX06 + "payload/soh/packetStream",
                         true );
	public static final Token BAND_LOG_ARM_META =
        new LookupToken( 75,
                         "band/log/arm/meta",
                         false );
	public static final Token PAYLOAD_SOH_INSTRUMENT =
        new LookupToken( 76,
                         NMX06 + "payload/soh/instrument",
                         true );
	public static final Token BAND_LOG_DSP_META =
        new LookupToken( 77,
                         "band/log/dsp/meta",
                         false );
    public static final Token PAYLOAD_SOH_STORAGE_ON_DEMAND =
        new LookupToken( 78,
                         NMX06 + "payload/soh/controller/storage/onDemand",
                         true );
    public static final Token BAND_SOH_CONTROLLER_META =
        new LookupToken( 79,
                         "band/soh/controller/meta",
                         false );
    public static final Token PAYLOAD_INSTRU_POWER_ON_DEMAND =
        new LookupToken( 80,
                         NMX06 + "payload/soh/instrument/power/onDemand",
                         true );
	public static final Token BAND_SOH_DSP_META =
        new LookupToken( 81,
                         "band/soh/dsp/meta",
                         false );
	public static final Token PAYLOAD_SOH_TINU_ON_DEMAND =
        new LookupToken( 82,
                         NMX06 + "payload/controller/timeNumPacket/onDemand",
                         true );
	public static final Token BAND_CONFIG_META =
        new LookupToken( 83,
                         "band/config/meta",
                         false );
	/**
	 * This media type shares the "application/dns.ca.nmx.brdf" stem with MEDIA_TYPE_BRDF but has
	 * its own number, 84 rather than 1. The two are separate tokens.
	 */
	public static final Token MEDIA_TYPE_BRDF_BLOCK =
        new LookupToken( 84,
                         "application/dns.ca.nmx.brdf-block",
                         true );
	public static final Token PAYLOAD_LOG =
        new LookupToken( 85,
                         NMX04 + "payload/logEntry",
                         true );
	public static final Token BAND_ALERT_META =
        new LookupToken( 86,
                         "band/alert/meta",
                         false );
	public static final Token PAYLOAD_CONFIG =
        new LookupToken( 87,
                         NMX04 + "payload/configDocument",
                         true );
	public static final Token PAYLOAD_ALERT =
        new LookupToken( 88,
                         NMX05 + "payload/alerts",
                         true );
	public static final Token PAYLOAD_META =
        new LookupToken( 89,
                         NMX04 + "payload/metadataDocument",
                         true );
	/**
	 * This media type passes false. Every other application/... token in this class passes true.
	 */
	public static final Token MEDIA_TYPE_NP =
        new LookupToken( 90,
                         "application/dns.ca.nmx.np",
                         false );
	public static final Token PAYLOAD_SYSTEM =
        new LookupToken( 91,
                         NMX04 + "payload/system",
                         true );
    public static final Token PAYLOAD_SOH_ETHERNET =
        new LookupToken( 92,
                         NMX06 + "payload/controller/ethernet",
                         true );
    public static final Token PAYLOAD_GPS_SATELLITE =
        new LookupToken( 93,
                         NMX04 + "payload/gpsSatellite",
                         true );
    public static final Token BAND_SOH_INSTRUMENT =
        new LookupToken( 94,
                         "band/soh/instrument",
                         false );
	public static final Token BAND_ALERT =
        new LookupToken( 95,
                         "band/alert",
                         false );
	public static final Token BAND_SOH_INSTRUMENT_META =
        new LookupToken( 96,
                         "band/soh/instrument/meta",
                         false );
	/**
	 * This ends the consecutive 64 to 97 block. The next token, MEDIA_TYPE_NMXP, takes 99.
	 */
	public static final Token MEDIA_TYPE_TOKENS =
        new LookupToken( 97,
                         "application/dns.ca.nmx.tokens",
                         true );
	public static final Token MEDIA_TYPE_NMXP =
        new LookupToken( 99,
                         "application/dns.ca.nmx.nmxp",
                         true );
	/**
	 * "application/octet-stream" and "application/rdf+xml" are the standard media type names for
	 * raw bytes and RDF/XML. They have no nmx prefix, unlike the application/dns.ca.nmx.* tokens.
	 */
	public static final Token MEDIA_TYPE_OCTET_STREAM =
        new LookupToken( 101,
                         "application/octet-stream",
                         true );
	public static final Token MEDIA_TYPE_RDF_XML =
        new LookupToken( 103,
                         "application/rdf+xml",
                         true );
	public static final Token MEDIA_TYPE_TURTLE =
        new LookupToken( 105,
                         "application/turtle",
                         true );
    public static final Token RDF_VALUE =
        new LookupToken( 107,
                         RDF + "value",
                         true );
    public static final Token RDF_SUBJECT =
        new LookupToken( 109,
                         RDF + "subject",
                         true );
    public static final Token RDF_PREDICATE =
        new LookupToken( 111,
                         RDF + "predicate",
                         true );
    public static final Token RDF_OBJECT =
        new LookupToken( 113,
                         RDF + "object",
                         true );
    public static final Token RDF_STATEMENT =
        new LookupToken( 115,
                         RDF + "Statement",
                         true );
    public static final Token RDF_BAG =
        new LookupToken( 117,
                         RDF + "Bag",
                         true );
    // The RDF namespace without its trailing '#'
    public static final Token RDF_SEQ_INDEX_PREFIX =
        new LookupToken( 119,
                         RDF.substring( 0, RDF.length() - 1 ),
                         true );
    public static final Token RDF_LABEL =
        new LookupToken( 121,
                         RDFS + "label",
                         true );
    public static final Token RDF_TYPE =
        new LookupToken( 123,
                         RDF + "type",
                         true );
    public static final Token DC_DATE =
        new LookupToken( 125,
                         DC_11_ELEMENTS + "date",
                         true );
    public static final Token DC_HAS_PART =
        new LookupToken( 127,
                         DC_TERMS + "hasPart",
                         true );
    public static final Token DC_IS_PART_OF =
        new LookupToken( 129,
                         DC_TERMS + "isPartOf",
                         true );
    public static final Token NMX_TERMS_HASGROUP =
        new LookupToken( 131,
                         NMX05TERMS + "hasGroup",
                         true );
    public static final Token NMX_TERMS_UNITS =
        new LookupToken( 133,
                         NMX05TERMS + "units",
                         true );
    public static final Token NMX_TERMS_BAND =
        new LookupToken( 135,
                         NMX05TERMS + "band",
                         true );
    public static final Token NMX_TERMS_PAYLOAD =
        new LookupToken( 137,
                         NMX05TERMS + "payload",
                         true );
    public static final Token NMX_TERMS_INDEX =
        new LookupToken( 139,
                         NMX05TERMS + "index",
                         true );
    public static final Token NMX_TERMS_MULTIPLIER =
        new LookupToken( 141,
                         NMX05TERMS + "multiplier",
                         true );
    public static final Token NMX_TERMS_OFFSET =
        new LookupToken( 143,
                         NMX05TERMS + "offset",
                         true );
    /**
     * From here to NMX_TYPE_NAME, every type uses NMX05TYPES and takes odd numbers from 145 to 255
     * in declaration order.
     */
    public static final Token NMX_TYPE_VOLTAGE =
        new LookupToken( 145,
                         NMX05TYPES + "Voltage",
                         true );
    public static final Token NMX_TYPE_CURRENT =
        new LookupToken( 147,
                         NMX05TYPES + "Current",
                         true );
    public static final Token NMX_TYPE_TEMPERATURE =
        new LookupToken( 149,
                         NMX05TYPES + "Temperature",
                         true );
    public static final Token NMX_TYPE_TAURUS =
        new LookupToken( 151,
                         NMX05TYPES + "Taurus",
                         true );
    public static final Token NMX_TYPE_POWERSUPPLY =
        new LookupToken( 153,
                         NMX05TYPES + "PowerSupply",
                         true );
    public static final Token NMX_TYPE_SERIAL =
        new LookupToken( 155,
                         NMX05TYPES + "Serial",
                         true );
    public static final Token NMX_TYPE_NMXBUS =
        new LookupToken( 157,
                         NMX05TYPES + "NmxBus",
                         true );
    public static final Token NMX_TYPE_NMXBUS_PORT =
        new LookupToken( 159,
                         NMX05TYPES + "NmxBusPort",
                         true );
    public static final Token NMX_TYPE_DIGITIZER =
        new LookupToken( 161,
                         NMX05TYPES + "Digitizer",
                         true );
    public static final Token NMX_TYPE_APPLICATION =
        new LookupToken( 163,
                         NMX05TYPES + "Application",
                         true );
    public static final Token NMX_TYPE_PROCESSOR =
        new LookupToken( 165,
                         NMX05TYPES + "Processor",
                         true );
    public static final Token NMX_TYPE_LOG =
        new LookupToken( 167,
                         NMX05TYPES + "Log",
                         true );
    public static final Token NMX_TYPE_LOG_ENTRY =
        new LookupToken( 169,
                         NMX05TYPES + "Log/Entry",
                         true );
    public static final Token NMX_TYPE_LOG_CLASSNAME =
        new LookupToken( 171,
                         NMX05TYPES + "Log/ClassName",
                         true );
    public static final Token NMX_TYPE_LOG_MESSAGE =
        new LookupToken( 173,
                         NMX05TYPES + "Log/Message",
                         true );
    public static final Token NMX_TYPE_LOG_NUMBER =
        new LookupToken( 175,
                         NMX05TYPES + "Log/Number",
                         true );
    public static final Token NMX_TYPE_LOG_THREAD =
        new LookupToken( 177,
                         NMX05TYPES + "Log/Thread",
                         true );
    public static final Token NMX_TYPE_LOG_SEVERITY =
        new LookupToken( 179,
                         NMX05TYPES + "Log/Severity",
                         true );
    public static final Token NMX_TYPE_TIMING =
        new LookupToken( 181,
                         NMX05TYPES + "Timing",
                         true );
    public static final Token NMX_TYPE_PHASELOCK =
        new LookupToken( 183,
                         NMX05TYPES + "PhaseLock",
                         true );
    public static final Token NMX_TYPE_TIME_UNCERTAINTY =
        new LookupToken( 185,
                         NMX05TYPES + "TimeUncertainty",
                         true );
    public static final Token NMX_TYPE_TIME_ERROR =
        new LookupToken( 187,
                         NMX05TYPES + "TimeError",
                         true );
    public static final Token NMX_TYPE_DACCOUNT =
        new LookupToken( 189,
                         NMX05TYPES + "DacCount",
                         true );
    public static final Token NMX_TYPE_GPS =
        new LookupToken( 191,
                         NMX05TYPES + "Gps",
                         true );
    /**
     * The GPS quality types use flat names, "Pdop" and "Tdop". The status type below is
     * "GpsStatus". None of them sits under a "Gps/" path, whereas the log types are nested, as in
     * "Log/Entry".
     */
    public static final Token NMX_TYPE_GPS_PDOP =
        new LookupToken( 193,
                         NMX05TYPES + "Pdop",
                         true );
    public static final Token NMX_TYPE_GPS_TDOP =
        new LookupToken( 195,
                         NMX05TYPES + "Tdop",
                         true );
    public static final Token NMX_TYPE_GPS_NUMBER_OF_SATELLITES =
        new LookupToken( 197,
                         NMX05TYPES + "NumberOfSatellites",
                         true );
    public static final Token NMX_TYPE_GPS_STATUS =
        new LookupToken( 199,
                         NMX05TYPES + "GpsStatus",
                         true );
    public static final Token NMX_TYPE_LAST_UPDATE_TIME =
        new LookupToken( 201,
                         NMX05TYPES + "LastUpdateTime",
                         true );
    public static final Token NMX_TYPE_SATELLITE =
        new LookupToken( 203,
                         NMX05TYPES + "Satellite",
                         true );
    public static final Token NMX_TYPE_SATELLITE_INFO =
        new LookupToken( 205,
                         NMX05TYPES + "SatelliteInfo",
                         true );
    public static final Token NMX_TYPE_PRN =
        new LookupToken( 207,
                         NMX05TYPES + "Prn",
                         true );
    public static final Token NMX_TYPE_SIGNAL_LEVEL =
        new LookupToken( 209,
                         NMX05TYPES + "SignalLevel",
                         true );
    /**
     * The elevation and azimuth names are just "Elevation" and "Azimuth", with no satellite
     * segment, although the constant names include SATELLITE.
     */
    public static final Token NMX_TYPE_SATELLITE_ELEVATION =
        new LookupToken( 211,
                         NMX05TYPES + "Elevation",
                         true );
    public static final Token NMX_TYPE_SATELLITE_AZIMUTH =
        new LookupToken( 213,
                         NMX05TYPES + "Azimuth",
                         true );
    public static final Token NMX_TYPE_ACQ_FLAG =
        new LookupToken( 215,
                         NMX05TYPES + "AcquisitionFlag",
                         true );
    public static final Token NMX_TYPE_EXTERNAL_SOH =
        new LookupToken( 217,
                         NMX05TYPES + "ExternalSoh",
                         true );
    public static final Token NMX_TYPE_SENSOR =
        new LookupToken( 219,
                         NMX05TYPES + "Sensor",
                         true );
    public static final Token NMX_TYPE_SENSOR_SOH =
        new LookupToken( 221,
                         NMX05TYPES + "Sensor/Soh",
                         true );
    public static final Token NMX_TYPE_CONTROLLER =
        new LookupToken( 223,
                         NMX05TYPES + "Controller",
                         true );
    public static final Token NMX_TYPE_MEDIABAY =
        new LookupToken( 225,
                         NMX05TYPES + "MediaBay",
                         true );
    public static final Token NMX_TYPE_DOOR =
        new LookupToken( 227,
                         NMX05TYPES + "Door",
                         true );
    public static final Token NMX_TYPE_DOOR_STATE =
        new LookupToken( 229,
                         NMX05TYPES + "DoorState",
                         true );
    public static final Token NMX_TYPE_ACQ_SYSTEM =
        new LookupToken( 231,
                         NMX05TYPES + "AcquisitonSystem",
                         true );
    public static final Token NMX_TYPE_STORE =
        new LookupToken( 233,
                         NMX05TYPES + "Store",
                         true );
    public static final Token NMX_TYPE_STORE_DIVISION =
        new LookupToken( 235,
                         NMX05TYPES + "StoreDivision",
                         true );
    public static final Token NMX_TYPE_SPACE_USED =
        new LookupToken( 237,
                         NMX05TYPES + "SpaceUsed",
                         true );
    public static final Token NMX_TYPE_BYTESIZE =
        new LookupToken( 239,
                         NMX05TYPES + "ByteSize",
                         true );
    public static final Token NMX_TYPE_PACKETSTREAM =
        new LookupToken( 241,
                         NMX05TYPES + "PacketStream",
                         true );
    public static final Token NMX_TYPE_OLDESTSEQNUM =
        new LookupToken( 243,
                         NMX05TYPES + "OldestSequenceNumber",
                         true );
    public static final Token NMX_TYPE_SEQNUM =
        new LookupToken( 245,
                         NMX05TYPES + "SequenceNumber",
                         true );
    public static final Token NMX_TYPE_TIME =
        new LookupToken( 247,
                         NMX05TYPES + "Time",
                         true );
    public static final Token NMX_TYPE_MEMORY =
        new LookupToken( 249,
                         NMX05TYPES + "Memory",
                         true );
    public static final Token NMX_TYPE_FREE_MEMORY =
        new LookupToken( 251,
                         NMX05TYPES + "FreeMemory",
                         true );
    public static final Token NMX_TYPE_TOTAL_MEMORY =
        new LookupToken( 253,
                         NMX05TYPES + "TotalMemory",
                         true );
    /**
     * This is 255, the last number in this class that fits in one unsigned byte. The units
     * numbered after it run from 257 to 297.
     */
    public static final Token NMX_TYPE_NAME =
        new LookupToken( 255,
                         NMX05TYPES + "Name",
                         true );
    /**
     * The units block keeps the odd step, 257, 259 and so on up to 297. The name suffixes are
     * lower camel case, unlike the capitalised type names above.
     */
    public static final Token NMX_UNIT_VOLTS =
        new LookupToken( 257,
                         NMX05UNITS + "volts",
                         true );
    public static final Token NMX_UNIT_MILLIVOLTS =
        new LookupToken( 259,
                         NMX05UNITS + "millivolts",
                         true );
    public static final Token NMX_UNIT_AMPS =
        new LookupToken( 261,
                         NMX05UNITS + "amps",
                         true );
    public static final Token NMX_UNIT_MILLIAMPS =
        new LookupToken( 263,
                         NMX05UNITS + "milliamps",
                         true );
    /**
     * The name suffix is "celsiusDegrees", not "celsius".
     */
    public static final Token NMX_UNIT_CELSIUS =
        new LookupToken( 265,
                         NMX05UNITS + "celsiusDegrees",
                         true );
    public static final Token NMX_UNIT_BYTES =
        new LookupToken( 267,
                         NMX05UNITS + "bytes",
                         true );
    public static final Token NMX_UNIT_KILOBYTES =
        new LookupToken( 269,
                         NMX05UNITS + "kilobytes",
                         true );
    public static final Token NMX_UNIT_MEGABYTES =
        new LookupToken( 271,
                         NMX05UNITS + "megabytes",
                         true );
    public static final Token NMX_UNIT_GIGABYTES =
        new LookupToken( 273,
                         NMX05UNITS + "gigabytes",
                         true );
    public static final Token NMX_UNIT_SECONDS =
        new LookupToken( 275,
                         NMX05UNITS + "seconds",
                         true );
    public static final Token NMX_UNIT_MILLISECONDS =
        new LookupToken( 277,
                         NMX05UNITS + "milliseconds",
                         true );
    public static final Token NMX_UNIT_MICROSECONDS =
        new LookupToken( 279,
                         NMX05UNITS + "microseconds",
                         true );
    public static final Token NMX_UNIT_NANOSECONDS =
        new LookupToken( 281,
                         NMX05UNITS + "nanoseconds",
                         true );
    public static final Token NMX_UNIT_HERTZ =
        new LookupToken( 283,
                         NMX05UNITS + "hertz",
                         true );
    public static final Token NMX_UNIT_METERS =
        new LookupToken( 285,
                         NMX05UNITS + "meters",
                         true );
    public static final Token NMX_UNIT_KILOMETERS =
        new LookupToken( 287,
                         NMX05UNITS + "kilometers",
                         true );
    public static final Token NMX_UNIT_MILLIMETERS =
        new LookupToken( 289,
                         NMX05UNITS + "millimeters",
                         true );
    public static final Token NMX_UNIT_METERS_PER_SECOND =
        new LookupToken( 291,
                         NMX05UNITS + "metersPerSecond",
                         true );
    public static final Token NMX_UNIT_METERS_PER_SECOND_SQUARED =
        new LookupToken( 293,
                         NMX05UNITS + "metersPerSecondSquared",
                         true );
    public static final Token NMX_UNIT_VOLTS_PER_METER_PER_SECOND =
        new LookupToken( 295,
                         NMX05UNITS + "voltsPerMeterPerSecond",
                         true );
    public static final Token NMX_UNIT_VOLTS_PER_METER_PER_SECOND_SQUARED =
        new LookupToken( 297,
                         NMX05UNITS + "voltsPerMeterPerSecondSquared",
                         true );
}
