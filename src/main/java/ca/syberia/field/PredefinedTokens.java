/*
 * Declares the namespace base strings and the shared Token constants that serve as predefined
 * fields, all created once, in textual order, when the class is first initialised. Most tokens are
 * LookupToken instances given a number, a text and a boolean flag; in the last section many
 * absolute URIs get only a text and a flag. The String bases are compile-time constants, so texts
 * such as NMX05 + "terms/" are folded by the compiler. A few values are computed at initialisation
 * from an earlier constant instead: the RDF sequence prefix, the two data-conversion paths built
 * from a Token, and two aliases that reuse an existing token object. The numbers are laid out in
 * blocks by kind, and several blocks keep fixed offsets between related tokens, so a new token has
 * to be numbered with those blocks in mind.
 */
package ca.syberia.field;

/**
 * Namespace URI string constants and predefined Token constants for NMX,
 * Dublin Core, RDF and XML Schema vocabularies, and media types.
 */
public class PredefinedTokens
{
    /**
     * Like every String base here, this is a compile-time constant, so classes compiled against it
     * hold a copy of its value and must be recompiled if it changes. NMX04 has no derived terms/,
     * types/ or units/ constant; tokens under it append paths such as "NP/" or "payload/" directly
     * to it.
     */
    public static final String NMX04 =
        "http://nmx.ca/04/";
    /**
     * Each base ends in a slash, so appending a local name such as "Voltage" or "payload/alerts"
     * gives a complete term without adding a separator. NMX05 feeds the three NMX05 sub-bases
     * below and a few payload tokens directly.
     */
    public static final String NMX05 =
        "http://nmx.ca/05/";
    /**
     * Besides its terms, types and units bases, NMX06 is used directly by the payload tokens
     * numbered 70, 74 to 82 and 92.
     */
    public static final String NMX06 =
        "http://nmx.ca/06/";
    /**
     * Only terms and types bases are derived from NMX07; no NMX07 units base exists, so the unit
     * tokens of the last section use NMX05UNITS or NMX06UNITS. The only numbered token built on
     * NMX07 directly is the system info status payload at 68.
     */
    public static final String NMX07 =
        "http://nmx.ca/07/";
    /**
     * Because both parts are constants, the compiler folds this concatenation, and changing NMX05
     * changes this value and every token built from it in one edit. The tokens from id 299 onwards
     * write the same prefixes out as literals, so they would not follow such a change.
     */
    public static final String NMX05TERMS =
        NMX05 + "terms/";
    public static final String NMX06TERMS =
        NMX06 + "terms/";
    /**
     * Used only by the NMX_TERMS_ tokens of the last section, such as bandid and httpPort; none of
     * the numbered tokens is built from it.
     */
    public static final String NMX07TERMS =
        NMX07 + "terms/";
    /**
     * Serves the type block numbered 145 to 255 and, in the last section, three type names that
     * stand among the NMX07TYPES ones.
     */
    public static final String NMX05TYPES =
        NMX05 + "types/";
    public static final String NMX06TYPES =
        NMX06 + "types/";
    /**
     * Most type tokens of the last section append a CamelCase local name to this base, and
     * PROJECT_STATUS_TYPES extends it with a further path.
     */
    public static final String NMX07TYPES =
        NMX07 + "types/";
    /**
     * The units numbered 257 to 297 and the unnumbered watts, milliwatts and microwatts use this
     * base; the units numbered 299 to 305 and 961 to 973 spell the same prefix out as literals.
     */
    public static final String NMX05UNITS =
        NMX05 + "units/";
    /**
     * Units under this base are spelled differently from the NMX05 ones, for example metres here
     * against meters there. The two texts make two distinct tokens, so the spelling and base of a
     * unit both have to match the token meant.
     */
    public static final String NMX06UNITS =
        NMX06 + "units/";

    /**
     * Only a shared prefix: every Dublin Core token goes through DC_TERMS or DC_11_ELEMENTS, and
     * none appends to DC directly.
     */
    public static final String DC =
        "http://purl.org/dc/";
    /**
     * DC_HAS_PART and DC_IS_PART_OF sit under this base, while DC_DATE uses the elements base, so
     * the date and the part relations come from two different Dublin Core vocabularies.
     */
    public static final String DC_TERMS =
        DC + "terms/";
    public static final String DC_11_ELEMENTS =
        DC + "elements/1.1/";
    
    /**
     * Ends in '#', not '/', so local names such as "date" are appended as fragments. Only
     * DATATYPE_DATE and DATATYPE_DATE_TIME are built from it; the XML Schema facet and datatype
     * tokens numbered 1135 to 1147 spell the same prefix out.
     */
    public static final String XSD =
        "http://www.w3.org/2001/XMLSchema#";
    /**
     * Ends in '#'. RDF_SEQ_INDEX_PREFIX relies on that: it removes exactly one trailing character
     * to get the namespace without its separator, which is correct only while the last character
     * is the '#'.
     */
    public static final String RDF =
        "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    /**
     * Only RDF_LABEL is built from this base, although its constant name starts with RDF_. The
     * later subClassOf, subPropertyOf and comment tokens write the same prefix literally and would
     * not follow a change here.
     */
    public static final String RDFS =
        "http://www.w3.org/2000/01/rdf-schema#";

    /**
     * Extends NMX07TYPES by two path segments and keeps the trailing slash, so the project status
     * types append names such as "Channel" directly. Both parts are constants, so this is folded
     * at compile time too.
     */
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
    /**
     * The NP tokens sit directly under NMX04 with no terms/ segment. NMX_NP_RETX_FLAG at 541
     * extends the same NP path but writes the 04 base out as a literal rather than using NMX04.
     */
    public static final Token NP_SAMPLE_RATE =
        new LookupToken( 5,
                         NMX04 + "NP/sampleRate",
                         true );
    /**
     * Ids 5 and 7 hold the NP pair, while 1 and 3 before them are media types, so ids in this
     * early stretch are not grouped by kind.
     */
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
    /**
     * The three time series bands are 9, 11 and 13, and their meta partners are 65, 67 and 69, so
     * the step of 2 between them is kept across the two blocks.
     */
    public static final Token BAND_TIME_SERIES_2 =
        new LookupToken( 11,
                         "band/timeSeries2",
                         false );
    /**
     * Each band time series pairs with the digitizer time series of the same index 10 higher: 9
     * with 19, 11 with 21, 13 with 23.
     */
    public static final Token BAND_TIME_SERIES_3 =
        new LookupToken( 13,
                         "band/timeSeries3",
                         false );
    /**
     * A payload under NMX04 flagged true, while the band with a similar name is a relative path
     * flagged false; the flag follows the form of the text, not its topic.
     */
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
    /**
     * Relative like the band paths and flagged false. A second "digitizer/" family appears much
     * later, from 323 on, with paths such as digitizer/current; these three time series paths are
     * not part of that run.
     */
    public static final Token RESOURCE_DIGITIZER_TIME_SERIES_1 =
        new LookupToken( 19,
                         "digitizer/timeSeries1",
                         false );
    public static final Token RESOURCE_DIGITIZER_TIME_SERIES_2 =
        new LookupToken( 21,
                         "digitizer/timeSeries2",
                         false );
    /**
     * A fourth time series would need new numbers for the band, the digitizer path and the band's
     * meta partner, since 15, 25 and 70 are already taken right after each of the three runs.
     */
    public static final Token RESOURCE_DIGITIZER_TIME_SERIES_3 =
        new LookupToken( 23,
                         "digitizer/timeSeries3",
                         false );
    /**
     * Its meta partner is 71, 46 higher, while BAND_SOH_CONTROLLER (27) pairs with 79 and
     * BAND_SOH_DSP (29) with 81, 52 higher each, so the step from a band to its meta is not fixed
     * and must be read per token.
     */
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
	/**
	 * The three log bands 31, 33 and 35 pair with metas 73, 75 and 77, each exactly 42 higher,
	 * which keeps those three metas in one unbroken odd run.
	 */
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
	/**
	 * Its meta partner is 83, the last odd number of the meta run that starts at 65; the even
	 * numbers 68 to 82 between them all go to payload tokens.
	 */
	public static final Token BAND_CONFIG =
        new LookupToken( 37,
                         "band/config",
                         false );
    /**
     * The state-of-health payloads 39 to 47 all use NMX04, while the on-demand and instrument
     * payloads at 74 to 82 use NMX06, so the base is not implied by the soh/ segment.
     */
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
    /**
     * 47 is the last id of the odd run that began at 1. Of the numbers between 47 and 64, only 49
     * to 59 are used in this class, by the project status resources of the last section.
     */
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
	/**
	 * Even, unlike the other band meta tokens from 65 to 83, because BAND_TRIGGER itself is 64 and
	 * its meta takes the next integer rather than an odd slot.
	 */
	public static final Token BAND_TRIGGER_META =
        new LookupToken( 66,
                         "band/trigger/meta",
                         false );
    /**
     * 67 keeps the three time series metas on 65, 67 and 69 even though the trigger meta at 66
     * sits between the first two.
     */
    public static final Token BAND_TIME_SERIES_2_META =
        new LookupToken( 67,
                         "band/timeSeries2/meta",
                         false );
	/**
	 * The only numbered payload under NMX07; the others in this class use NMX04, NMX05 or NMX06,
	 * and the NMX07 payloads of the last section have no number.
	 */
	public static final Token PAYLOAD_SYSTEM_INFO_STATUS =
        new LookupToken( 68,
                         NMX07 + "payload/systemInfo/status",
                         true );
    public static final Token BAND_TIME_SERIES_3_META =
        new LookupToken( 69,
                         "band/timeSeries3/meta",
                         false );
    /**
     * The path is "payload/location" with no "instrument" segment, although the constant name
     * carries one; any match by text uses the path, not the name.
     */
    public static final Token PAYLOAD_INSTRUMENT_LOCATION =
        new LookupToken( 70,
                         NMX06 + "payload/location",
                         true );
    public static final Token BAND_SOH_ARM_META =
        new LookupToken( 71,
                         "band/soh/arm/meta",
                         false );
    /**
     * The text ends in "triggerEntry" under NMX05, while triggers also have the relative band
     * "band/trigger" at 64; these are separate tokens with different flags.
     */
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
    /**
     * Storage here is nested under controller/, unlike PAYLOAD_SOH_STORAGE at 47, whose path is
     * soh/storage directly under NMX04.
     */
    public static final Token PAYLOAD_SOH_STORAGE_ON_DEMAND =
        new LookupToken( 78,
                         NMX06 + "payload/soh/controller/storage/onDemand",
                         true );
    public static final Token BAND_SOH_CONTROLLER_META =
        new LookupToken( 79,
                         "band/soh/controller/meta",
                         false );
    /**
     * The constant shortens INSTRUMENT to INSTRU; the path itself spells
     * soh/instrument/power/onDemand in full.
     */
    public static final Token PAYLOAD_INSTRU_POWER_ON_DEMAND =
        new LookupToken( 80,
                         NMX06 + "payload/soh/instrument/power/onDemand",
                         true );
	public static final Token BAND_SOH_DSP_META =
        new LookupToken( 81,
                         "band/soh/dsp/meta",
                         false );
	/**
	 * The path, controller/timeNumPacket/onDemand, has no soh/ segment although the constant name
	 * starts with PAYLOAD_SOH; the same holds for PAYLOAD_SOH_ETHERNET at 92, whose path is
	 * controller/ethernet.
	 */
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
	/**
	 * The NMX04 payloads at 85, 87, 89 and 91 alternate with the band alert meta, the NMX05 alert
	 * payload and the NP media type on the even numbers 86 to 90.
	 */
	public static final Token PAYLOAD_LOG =
        new LookupToken( 85,
                         NMX04 + "payload/logEntry",
                         true );
	/**
	 * Numbered below its band, BAND_ALERT at 95; it is the only meta token in this class with a
	 * lower number than its band.
	 */
	public static final Token BAND_ALERT_META =
        new LookupToken( 86,
                         "band/alert/meta",
                         false );
	public static final Token PAYLOAD_CONFIG =
        new LookupToken( 87,
                         NMX04 + "payload/configDocument",
                         true );
	/**
	 * The text uses the plural "alerts". OBSOLETE_PAYLOAD_ALERT at 1061 places its OBSOLETE_
	 * marker after the 05 base and before "payload", so the two texts share their tail but not
	 * their middle.
	 */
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
	/**
	 * Plain "payload/system" under NMX04; the system info status at 68 sits under NMX07, so
	 * neither text is a prefix of the other.
	 */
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
    /**
     * Its meta partner, 96, is two higher; this pair and the alert pair at 95 and 86 are the band
     * tokens placed late in the consecutive block.
     */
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
	/**
	 * Every media type declared up to here has a number; the steim2 and generic-decoding media
	 * types in the last section are declared with text and flag only.
	 */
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
    /**
     * The RDF tokens 107 to 123 append local names to the RDF base, except RDF_LABEL at 121, which
     * uses RDFS; the shared RDF_ prefix of the constant names does not tell the two namespaces
     * apart.
     */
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
    /**
     * Subject, predicate and object take 109, 111 and 113, followed by Statement at 115; the local
     * names keep the RDF capitalisation, lower case for properties and upper case for classes such
     * as Statement and Bag.
     */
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
    /**
     * The only token under the elements base; its neighbours use DC_TERMS, so changing
     * DC_11_ELEMENTS moves this token alone.
     */
    public static final Token DC_DATE =
        new LookupToken( 125,
                         DC_11_ELEMENTS + "date",
                         true );
    public static final Token DC_HAS_PART =
        new LookupToken( 127,
                         DC_TERMS + "hasPart",
                         true );
    /**
     * The inverse relation of hasPart at 127 in Dublin Core terms; each direction has its own
     * token and number.
     */
    public static final Token DC_IS_PART_OF =
        new LookupToken( 129,
                         DC_TERMS + "isPartOf",
                         true );
    /**
     * First of the NMX05 terms numbered 131 to 143, seven in all. NMX_TERMS_CHANNEL_NAME, also
     * under NMX05TERMS, is numbered far apart at 17.
     */
    public static final Token NMX_TERMS_HASGROUP =
        new LookupToken( 131,
                         NMX05TERMS + "hasGroup",
                         true );
    /**
     * The units term names the property; the unit values themselves are the NMX_UNIT_ tokens from
     * 257, which use the units/ base rather than terms/.
     */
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
    /**
     * Offset at 143 closes the NMX05 terms; the next odd number, 145, opens the types block, so a
     * further term cannot join this run without renumbering.
     */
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
    /**
     * Types from 153 onwards correspond by name to resource paths declared from 307, such as
     * PowerSupply to powerSupply and Serial to serial, but no fixed offset links them: 153 to 307
     * is 154, while 155 to 311 is 156.
     */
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
    /**
     * Log types nest their fields under "Log/", so the entry and its fields extend this type's
     * local name with a further segment.
     */
    public static final Token NMX_TYPE_LOG =
        new LookupToken( 167,
                         NMX05TYPES + "Log",
                         true );
    public static final Token NMX_TYPE_LOG_ENTRY =
        new LookupToken( 169,
                         NMX05TYPES + "Log/Entry",
                         true );
    /**
     * The five field types 171 to 179 list className, message, number, thread and severity in the
     * same order as each log entry's five resource paths from 335, so the nth field type matches
     * the nth path of any log group.
     */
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
    /**
     * Severity is a type; the six NMX04 log severity URIs at 469 to 479 sit under a log/severity
     * path rather than under types/, so neither text extends the other.
     */
    public static final Token NMX_TYPE_LOG_SEVERITY =
        new LookupToken( 179,
                         NMX05TYPES + "Log/Severity",
                         true );
    /**
     * Timing and its four children 183 to 189 follow the order of the timing resource paths from
     * 361: phase lock, time uncertainty, time error and DAC count, each type 180 below its path.
     */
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
    /**
     * From Timing at 181 through Prn at 207, each type sits 180 below the resource path of the
     * same name; for example Gps is 191 and gps is 371.
     */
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
    /**
     * Tdop is 195 while gps/tdop is 373. Adding 180 to this id lands on gps/pdop at 375 instead,
     * because the types list PDOP first and the paths list TDOP first, so the 180 offset cannot
     * map these two.
     */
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
    /**
     * Here the 180 offset ends: 209 + 180 = 389 is the acquisitionFlag path, because the resource
     * block lists the acquisition flag first, while the types list it last, at 215.
     */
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
    /**
     * The matching path externalSoh is 399, 182 higher, so the gap between types and paths shifts
     * again after the satellite fields.
     */
    public static final Token NMX_TYPE_EXTERNAL_SOH =
        new LookupToken( 217,
                         NMX05TYPES + "ExternalSoh",
                         true );
    public static final Token NMX_TYPE_SENSOR =
        new LookupToken( 219,
                         NMX05TYPES + "Sensor",
                         true );
    /**
     * Nested under Sensor/ in the text, like the log types, while the GPS types are flat; its path
     * counterpart is digitizer/sensor/soh at 407.
     */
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
    /**
     * DoorState is a flat name, not Door/State; the door URIs at 529 and 531 are the open and
     * closed values that go with it.
     */
    public static final Token NMX_TYPE_DOOR_STATE =
        new LookupToken( 229,
                         NMX05TYPES + "DoorState",
                         true );
    public static final Token NMX_TYPE_ACQ_SYSTEM =
        new LookupToken( 231,
                         NMX05TYPES + "AcquisitonSystem",
                         true );
    /**
     * Store, StoreDivision, SpaceUsed and ByteSize at 233 to 239 match by meaning the
     * controller/store paths from 451, but the size path ends in "size" while this run's type says
     * ByteSize.
     */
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
    /**
     * PacketStream, OldestSequenceNumber, SequenceNumber and Time at 241 to 247 are general types
     * here, not nested under PacketStream/, so Time can describe fields outside the packet stream
     * paths from 439 as well.
     */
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
    /**
     * Memory, FreeMemory and TotalMemory list free before total, while the controller memory paths
     * at 419 and 421 list total before free.
     */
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
    /**
     * The tokens carry names only; the factor of 1000 between volts and millivolts is not recorded
     * in either of them.
     */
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
    /**
     * Bytes, kilobytes, megabytes and gigabytes take 267 to 273 in size order; nothing in these
     * names says whether kilo means 1000 or 1024.
     */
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
    /**
     * Seconds to nanoseconds run 275 to 281 in falling size; the larger time units, days, hours
     * and minutes, are numbered much later at 967 to 971.
     */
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
    /**
     * Spelled meters under NMX05UNITS. NMX_UNIT_METRES in the last section uses NMX06UNITS and the
     * spelling metres, giving a second token whose text differs from this one.
     */
    public static final Token NMX_UNIT_METERS =
        new LookupToken( 285,
                         NMX05UNITS + "meters",
                         true );
    public static final Token NMX_UNIT_KILOMETERS =
        new LookupToken( 287,
                         NMX05UNITS + "kilometers",
                         true );
    /**
     * Millimeters closes the length units at 289; micrometers is numbered much later at 961, with
     * the 05 units prefix written out literally.
     */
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
    /**
     * Has an NMX06 counterpart spelled voltsPerMetrePerSecond; the two texts differ both in the er
     * and re ending and in their base, so each is a token of its own.
     */
    public static final Token NMX_UNIT_VOLTS_PER_METER_PER_SECOND =
        new LookupToken( 295,
                         NMX05UNITS + "voltsPerMeterPerSecond",
                         true );
    /**
     * 297 ends this block, but units continue at 299 in the next section with the same 05 units
     * prefix written out literally.
     */
    public static final Token NMX_UNIT_VOLTS_PER_METER_PER_SECOND_SQUARED =
        new LookupToken( 297,
                         NMX05UNITS + "voltsPerMeterPerSecondSquared",
                         true );

/**
 * Predefined token constants, each built as a lookup token from a numeric id,
 * a URI, resource path or label, and a flag that is set for the URI tokens.
 */

	/**
	 * IDs run from 299 in steps of 2 in declaration order, so every ID shown is odd and distinct.
	 * This line and the one at 593 give (593 - 299) / 2 + 1 = 148 constants, and the next ID in
	 * the sequence is 595. The third argument is true only for the tokens whose text is an http
	 * URI.
	 */
	public final static Token NMX_UNIT_ANTENNA_MEASUREMENT_UNIT = new LookupToken(299L, "http://nmx.ca/05/units/amu", true);
	/**
	 * The text ends in the abbreviation "db", as the antenna unit at 299 ends in "amu"; the
	 * constant names are longer than the stored local names.
	 */
	public final static Token NMX_UNIT_DECIBELS = new LookupToken(301L, "http://nmx.ca/05/units/db", true);
	public final static Token NMX_UNIT_DEGREES = new LookupToken(303L, "http://nmx.ca/05/units/degrees", true);
	/**
	 * Microdegrees at 305 is the last unit before the resource paths begin at 307; the next
	 * numbered unit is micrometers at 961.
	 */
	public final static Token NMX_UNIT_MICRODEGREES = new LookupToken(305L, "http://nmx.ca/05/units/microdegrees", true);
	/**
	 * Resource paths are relative and slash-separated, with no leading slash. Each parent path
	 * appears before its children, for example "powerSupply" at 307 before "powerSupply/voltage"
	 * at 309. Their flag is false.
	 */
	public final static Token RESOURCE_POWERSUPPLY = new LookupToken(307L, "powerSupply", false);
	/**
	 * From the power supply path at 307 up to the door closed URI at 531, every path or value URI
	 * has a label exactly 274 higher. For example, this voltage path is 309 and
	 * LABEL_POWERSUPPLY_VOLTAGE is 583, and door closed at 531 pairs with "Door Closed" at 805.
	 */
	public final static Token RESOURCE_POWERSUPPLY_VOLTAGE = new LookupToken(309L, "powerSupply/voltage", false);
	public final static Token RESOURCE_SERIAL = new LookupToken(311L, "serial", false);
	public final static Token RESOURCE_SERIAL_CURRENT = new LookupToken(313L, "serial/current", false);
	public final static Token RESOURCE_NMXBUS = new LookupToken(315L, "nmxBus", false);
	public final static Token RESOURCE_NMXBUS_CURRENT = new LookupToken(317L, "nmxBus/current", false);
	/**
	 * The port is nested under nmxBus and its voltage at 321 one level deeper. By the 274 offset
	 * the port's label is 593 and the port voltage's label is 595, the first id of the following
	 * section.
	 */
	public final static Token RESOURCE_NMXBUS_PORT = new LookupToken(319L, "nmxBus/port", false);
	public final static Token RESOURCE_NMXBUS_PORT_VOLTAGE = new LookupToken(321L, "nmxBus/port/voltage", false);
	/**
	 * Root of the largest subtree. Its descendants are not contiguous: the sensor paths under it
	 * are numbered 403 to 409, and further digitizer paths appear at 807, 811, 833, 883 and 1225
	 * to 1233.
	 */
	public final static Token RESOURCE_DIGITIZER = new LookupToken(323L, "digitizer", false);
	public final static Token RESOURCE_DIGITIZER_CURRENT = new LookupToken(325L, "digitizer/current", false);
	/**
	 * The label 274 higher, at 601, is just "Temperature", without the "Digitizer" prefix that the
	 * current label at 599 carries.
	 */
	public final static Token RESOURCE_DIGITIZER_TEMPERATURE = new LookupToken(327L, "digitizer/temperature", false);
	public final static Token RESOURCE_DIGITIZER_ARM = new LookupToken(329L, "digitizer/arm", false);
	/**
	 * The log node has a single child, its logEntry at 333; the entry, not the log, carries the
	 * five fields.
	 */
	public final static Token RESOURCE_DIGITIZER_ARM_LOG = new LookupToken(331L, "digitizer/arm/log", false);
	/**
	 * The arm, dsp and apollo logs each get a logEntry path with the same five children in the
	 * same order: className, message, number, thread and severity. A field added to one log stands
	 * apart from the other two unless it is added to all three.
	 */
	public final static Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY = new LookupToken(333L, "digitizer/arm/log/logEntry", false);
	public final static Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_CLASSNAME = new LookupToken(335L, "digitizer/arm/log/logEntry/className", false);
	public final static Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_MESSAGE = new LookupToken(337L, "digitizer/arm/log/logEntry/message", false);
	/**
	 * Each log group lays out its five children at the same internal offsets: className is the
	 * entry's id plus 2 and severity the entry's id plus 10. For this group the entry is 333, so
	 * className is 335 and severity 343.
	 */
	public final static Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_NUMBER = new LookupToken(339L, "digitizer/arm/log/logEntry/number", false);
	public final static Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_THREAD = new LookupToken(341L, "digitizer/arm/log/logEntry/thread", false);
	public final static Token RESOURCE_DIGITIZER_ARM_LOG_ENTRY_SEVERITY = new LookupToken(343L, "digitizer/arm/log/logEntry/severity", false);
	/**
	 * The second log group repeats the layout of the first, 16 higher throughout: its log entry is
	 * 349 against 333, and its className 351 against 335.
	 */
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
	/**
	 * The GPS subtree lists tdop before pdop, and its status and last update time sit directly
	 * under gps, beside the satellite subtree rather than inside it.
	 */
	public final static Token RESOURCE_GPS = new LookupToken(371L, "gps", false);
	public final static Token RESOURCE_GPS_TDOP = new LookupToken(373L, "gps/tdop", false);
	public final static Token RESOURCE_GPS_PDOP = new LookupToken(375L, "gps/pdop", false);
	/**
	 * The constant says NUMSATELLITES, the path says numberOfSatellites and the label at 651 says
	 * "NumSatellites"; only the stored texts take part in a match.
	 */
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
	/**
	 * A root path, not under digitizer or controller; its only child is the voltage at 401.
	 */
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
	/**
	 * Controller descendants take the contiguous ids 413 to 461; the media bay root that follows
	 * at 463 is a separate top-level path.
	 */
	public final static Token RESOURCE_CONTROLLER = new LookupToken(411L, "controller", false);
	public final static Token RESOURCE_CONTROLLER_CURRENT = new LookupToken(413L, "controller/current", false);
	public final static Token RESOURCE_CONTROLLER_PPC = new LookupToken(415L, "controller/ppc", false);
	public final static Token RESOURCE_CONTROLLER_PPC_MEMORY = new LookupToken(417L, "controller/ppc/memory", false);
	public final static Token RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL = new LookupToken(419L, "controller/ppc/memory/total", false);
	public final static Token RESOURCE_CONTROLLER_PPC_MEMORY_FREE = new LookupToken(421L, "controller/ppc/memory/free", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO = new LookupToken(423L, "controller/apollo", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG = new LookupToken(425L, "controller/apollo/log", false);
	/**
	 * Third log entry with the shared five-field layout, 94 above the first group's entry at 333,
	 * so its className is 429 and its severity 437.
	 */
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY = new LookupToken(427L, "controller/apollo/log/logEntry", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_CLASSNAME = new LookupToken(429L, "controller/apollo/log/logEntry/className", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_MESSAGE = new LookupToken(431L, "controller/apollo/log/logEntry/message", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_NUMBER = new LookupToken(433L, "controller/apollo/log/logEntry/number", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_THREAD = new LookupToken(435L, "controller/apollo/log/logEntry/thread", false);
	public final static Token RESOURCE_CONTROLLER_APOLLO_LOG_ENTRY_SEVERITY = new LookupToken(437L, "controller/apollo/log/logEntry/severity", false);
	/**
	 * The packet stream paths 439 to 449 write packetStream in camel case. The gap filling and
	 * most recent packet time paths at 4335 to 4339 write packetstream in lower case, so their
	 * texts do not start with this one.
	 */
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
	/**
	 * The store's spaceUsed and size at 453 and 455 describe the whole store, while the division
	 * at 457 repeats spaceUsed one level down, at 459, and adds a name at 461.
	 */
	public final static Token RESOURCE_CONTROLLER_STORE = new LookupToken(451L, "controller/store", false);
	public final static Token RESOURCE_CONTROLLER_STORE_SPACE_USED = new LookupToken(453L, "controller/store/spaceUsed", false);
	public final static Token RESOURCE_CONTROLLER_STORE_SIZE = new LookupToken(455L, "controller/store/size", false);
	public final static Token RESOURCE_CONTROLLER_STORE_DIVISION = new LookupToken(457L, "controller/store/division", false);
	public final static Token RESOURCE_CONTROLLER_STORE_DIVISION_SPACE_USED = new LookupToken(459L, "controller/store/division/spaceUsed", false);
	public final static Token RESOURCE_CONTROLLER_STORE_DIVISION_NAME = new LookupToken(461L, "controller/store/division/name", false);
	/**
	 * Top-level like externalSoh and gps; the paths under it go two levels deep, the door and then
	 * its state.
	 */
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
	/**
	 * Error and fatal take 477 and 479; by the 274 offset their labels are "Error" at 751 and
	 * "Fatal" at 753.
	 */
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
	/**
	 * No, one, two and three satellites take 489 to 495 in count order, so the value for a count n
	 * from 0 to 3 is 489 + 2n; for n = 2 that is 493, the two-satellites token.
	 */
	public final static Token NMX_SOH_GPS_STATUS_ONE_SATELLITE = new LookupToken(491L, "http://nmx.ca/04/soh/gps/status/oneSatellite", true);
	public final static Token NMX_SOH_GPS_STATUS_TWO_SATELLITES = new LookupToken(493L, "http://nmx.ca/04/soh/gps/status/twoSatellites", true);
	public final static Token NMX_SOH_GPS_STATUS_THREE_SATELLITES = new LookupToken(495L, "http://nmx.ca/04/soh/gps/status/threeSatellites", true);
	public final static Token NMX_SOH_GPS_STATUS_SATELLITE_UNUSABLE = new LookupToken(497L, "http://nmx.ca/04/soh/gps/status/satelliteUnusable", true);
	/**
	 * Off closes the ten GPS status values, 481 to 499; the next id, 501, starts the acquisition
	 * values.
	 */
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
	/**
	 * The ids rise from noLock through coarseLock and fineLock to superfineLock, 519 to 525, with
	 * free running after them at 527.
	 */
	public final static Token NMX_SOH_TIMING_PHASE_COARSE_LOCK = new LookupToken(521L, "http://nmx.ca/04/soh/timing/phaseLock/coarseLock", true);
	public final static Token NMX_SOH_TIMING_PHASE_FINE_LOCK = new LookupToken(523L, "http://nmx.ca/04/soh/timing/phaseLock/fineLock", true);
	/**
	 * The text writes superfineLock as one word, while the label at 799 reads "Super Fine Lock"
	 * and the constant name splits SUPER_FINE.
	 */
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
	/**
	 * The time bounds repeat the sequence bounds' pattern one pair on: start time at 537 is start
	 * sequence number 533 plus 4.
	 */
	public final static Token NMX_DATA_START_TIME = new LookupToken(537L, "http://nmx.ca/04/data/startTime", true);
	public final static Token NMX_DATA_END_TIME = new LookupToken(539L, "http://nmx.ca/04/data/endTime", true);
	public final static Token NMX_NP_RETX_FLAG = new LookupToken(541L, "http://nmx.ca/04/NP/retxFlag", true);
	/**
	 * This resource path lies under "controller/apollo" but is declared far from the other apollo
	 * paths. Its three mode values follow it directly at 545 to 549.
	 */
	public final static Token RESOURCE_APOLLO_ALERT_POWERUP_MODE = new LookupToken(543L, "controller/apollo/alert/powerup/mode", false);
	/**
	 * Mode values live under the 05 alert/powerup/mode path. The running mode values at 815 and
	 * 817 use similar words, communications and buffered, under a 04 status path, so they are
	 * separate tokens.
	 */
	public final static Token NMX_ALERT_POWERUP_MODE_COMMUNICATIONS = new LookupToken(545L, "http://nmx.ca/05/alert/powerup/mode/communications", true);
	/**
	 * Interactive at 547 has no running mode counterpart; the running mode values cover only
	 * communications and buffered.
	 */
	public final static Token NMX_ALERT_POWERUP_MODE_INTERACTIVE = new LookupToken(547L, "http://nmx.ca/05/alert/powerup/mode/interactive", true);
	public final static Token NMX_ALERT_POWERUP_MODE_BUFFERED = new LookupToken(549L, "http://nmx.ca/05/alert/powerup/mode/buffered", true);
	/**
	 * The same layout is used as for power-up mode: the resource path comes first, and its reason
	 * URIs follow at 553 to 561.
	 */
	public final static Token RESOURCE_APOLLO_ALERT_POWERDOWN_REASON = new LookupToken(551L, "controller/apollo/alert/powerdown/reason", false);
	/**
	 * Five reasons take 553 to 561; the constant names shorten the texts, for example FORCED for
	 * forcedShutdown and RESTART for systemRestart.
	 */
	public final static Token NMX_ALERT_POWERDOWN_REASON_UI_SHUTDOWN = new LookupToken(553L, "http://nmx.ca/05/alert/powerdown/reason/uiShutdown", true);
	public final static Token NMX_ALERT_POWERDOWN_REASON_FORCED = new LookupToken(555L, "http://nmx.ca/05/alert/powerdown/reason/forcedShutdown", true);
	public final static Token NMX_ALERT_POWERDOWN_REASON_BUFFER_COMPLETE = new LookupToken(557L, "http://nmx.ca/05/alert/powerdown/reason/bufferProcessComplete", true);
	/**
	 * The constant says ERROR_ON_STARTUP while the text says errorStartingUp; a match by text
	 * needs the latter.
	 */
	public final static Token NMX_ALERT_POWERDOWN_REASON_ERROR_ON_STARTUP = new LookupToken(559L, "http://nmx.ca/05/alert/powerdown/reason/errorStartingUp", true);
	public final static Token NMX_ALERT_POWERDOWN_REASON_RESTART = new LookupToken(561L, "http://nmx.ca/05/alert/powerdown/reason/systemRestart", true);
	/**
	 * The alert type term URI and the alert type values below it differ in the second path
	 * segment. Every URI here must match character for character, because any change gives a token
	 * with different text.
	 */
	public final static Token NMX_TERMS_ALERT_TYPE = new LookupToken(563L, "http://nmx.ca/05/terms/alert/type", true);
	/**
	 * The alert type values 565 to 571 use the 04 base, while the config alert type at 819 uses 05
	 * and the alert type for nmxp in the last section uses NMX07.
	 */
	public final static Token NMX_ALERT_TYPE_ERROR = new LookupToken(565L, "http://nmx.ca/04/alert/type/error", true);
	/**
	 * The dataGap value here is camel case under alert/type, while the data gap alert paths from
	 * 1007 write datagap in lower case.
	 */
	public final static Token NMX_ALERT_TYPE_DATA_GAP = new LookupToken(567L, "http://nmx.ca/04/alert/type/dataGap", true);
	/**
	 * The value text is "powerUp" with a capital U, and the next one "powerDown", while the
	 * power-up mode path and values above write "powerup" in lower case.
	 */
	public final static Token NMX_ALERT_TYPE_POWERUP = new LookupToken(569L, "http://nmx.ca/04/alert/type/powerUp", true);
	public final static Token NMX_ALERT_TYPE_POWER_DOWN = new LookupToken(571L, "http://nmx.ca/04/alert/type/powerDown", true);
	/**
	 * Uses the 05 types prefix like the block from 145 to 255, but is numbered far from that block
	 * and writes the prefix out literally.
	 */
	public final static Token NMX_TYPE_BAND = new LookupToken(573L, "http://nmx.ca/05/types/Band", true);
	/**
	 * This is a plain label mixed in among the URI type tokens, so its flag is false even though
	 * its neighbours are true.
	 */
	public final static Token LABEL_TIME_SERIES = new LookupToken(575L, "Time Series", false);
	/**
	 * Under 06 types. It and LABEL_TIME_SERIES at 575 are adjacent, 2 apart, rather than 274 apart
	 * like the path and label pairs.
	 */
	public final static Token NMX_TYPE_TIME_SERIES = new LookupToken(577L, "http://nmx.ca/06/types/TimeSeries", true);
	/**
	 * A term under 06 terms and the last URI before the label run that starts at 581.
	 */
	public final static Token NMX_TERMS_LABEL_REFERENCE = new LookupToken(579L, "http://nmx.ca/06/terms/labelReference", true);
	/**
	 * The labels from here on follow the same order as the resource paths from 307: power supply,
	 * supply voltage, serial port, serial port current, NMX bus, bus current and bus port. The
	 * names pair them by hand; nothing in the code links a label to its path.
	 */
	public final static Token LABEL_POWERSUPPLY = new LookupToken(581L, "Power Supply", false);
	public final static Token LABEL_POWERSUPPLY_VOLTAGE = new LookupToken(583L, "Supply Voltage", false);
	/**
	 * "Serial Port" at 585 pairs with the serial path at 311, 274 lower, and "Serial Port Current"
	 * at 587 with serial/current at 313.
	 */
	public final static Token LABEL_SERIAL = new LookupToken(585L, "Serial Port", false);
	public final static Token LABEL_SERIAL_CURRENT = new LookupToken(587L, "Serial Port Current", false);
	public final static Token LABEL_NMXBUS = new LookupToken(589L, "NMX Bus", false);
	public final static Token LABEL_NMXBUS_CURRENT = new LookupToken(591L, "NMX Bus Current", false);
	/**
	 * Last label of this section. The port voltage label continues the same run at 595 in the next
	 * section, still 274 above its path at 321.
	 */
	public final static Token LABEL_NMXBUS_PORT = new LookupToken(593L, "NMX Bus Port", false);

/**
 * Shared Token constants, all static final and built once when the class loads. Each is a
 * LookupToken made from a number, a text and a boolean flag. The numbers are odd, rise by two from
 * 595 to 931, and each appears only once here. The next free one in the sequence is 933.
 */

	

	
	/**
	 * The lowest number used in this class (595). Every later token is two higher than the one
	 * before it in declaration order.
	 */
	public final static Token LABEL_NMXBUS_PORT_VOLTAGE            = new LookupToken(595 ,"NMX Bus Voltage" , false);
	

	
	/**
	 * 597 is the digitizer path's 323 plus 274; the pairing continues unbroken through the door
	 * labels at 805.
	 */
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

	/**
	 * The second group's labels 619 to 633 repeat the first group's texts for the five entry
	 * fields; only the group, log and log entry labels carry the group's own prefix.
	 */
	public final static Token LABEL_DIGITIZER_DSP           = new LookupToken(619 ,"DSP" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG       = new LookupToken(621 ,"DSP Log" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG_ENTRY = new LookupToken(623 ,"DSP Log Entry" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG_ENTRY_CLASSNAME = new LookupToken(625 ,"Classname" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG_ENTRY_MESSAGE = new LookupToken(627 ,"Log Message" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG_ENTRY_NUMBER = new LookupToken(629 ,"Log Number" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG_ENTRY_THREAD = new LookupToken(631 ,"Thread" , false);
	public final static Token LABEL_DIGITIZER_DSP_LOG_ENTRY_SEVERITY = new LookupToken(633 ,"Severity" , false);


	/**
	 * The uncertainty and error labels are single words, "Uncertainty" and "Error", shorter than
	 * their paths' timeUncertainty and timeError.
	 */
	public final static Token LABEL_DIGITIZER_TIMING           = new LookupToken(635 ,"Timing" , false);
	public final static Token LABEL_DIGITIZER_TIMING_PHASELOCK = new LookupToken(637 ,"PhaseLock" , false);
	public final static Token LABEL_DIGITIZER_TIMING_UNCERTAINTY = new LookupToken(639 ,"Uncertainty" , false);
	public final static Token LABEL_DIGITIZER_TIMING_ERROR = new LookupToken(641 ,"Error" , false);
	public final static Token LABEL_DIGITIZER_TIMING_DACCOUNT = new LookupToken(643 ,"DAC Count" , false);


	/**
	 * The GPS labels keep the path order, TDOP at 647 before PDOP at 649, so the 274 offset maps
	 * them correctly even though the types at 193 and 195 are in the other order.
	 */
	public final static Token LABEL_GPS           = new LookupToken(645 ,"GPS" , false);
	public final static Token LABEL_GPS_TDOP      = new LookupToken(647 ,"TDOP" , false);
	public final static Token LABEL_GPS_PDOP      = new LookupToken(649 ,"PDOP" , false);
	public final static Token LABEL_GPS_NUMSATELLITES = new LookupToken(651 ,"NumSatellites" , false);
	/**
	 * "GPS Engine Status" says more than the path "gps/status"; the ten status value labels follow
	 * at 755 to 773.
	 */
	public final static Token LABEL_GPS_STATUS = new LookupToken(653 ,"GPS Engine Status" , false);
	public final static Token LABEL_GPS_LAST_UPDATE_TIME = new LookupToken(655 ,"Last Update Time" , false);
	
	
	public final static Token LABEL_GPS_SATELLITE = new LookupToken(657 ,"GPS Satellite" , false);
	public final static Token LABEL_GPS_SATELLITE_DETAILS = new LookupToken(659 ,"GPS Satellite Details" , false);
	
	public final static Token LABEL_GPS_SATELLITE_DETAILS_PRN = new LookupToken(661, "PRN", false);
	public final static Token LABEL_GPS_SATELLITE_DETAILS_ACQFLAG = new LookupToken(663, "Acquisition Flag", false);
	public final static Token LABEL_GPS_SATELLITE_DETAILS_SIGNAL_LEVEL = new LookupToken(665, "Signal Level", false);
	/**
	 * The label adds "Satellite", which both the path's last segment, elevation, and the type's
	 * "Elevation" leave out.
	 */
	public final static Token LABEL_GPS_SATELLITE_DETAILS_ELEVATION = new LookupToken(667, "Satellite Elevation", false);
	public final static Token LABEL_GPS_SATELLITE_DETAILS_AZIMUTH = new LookupToken(669, "Satellite Azimuth", false);
	/**
	 * Its text is identical to LABEL_GPS_LAST_UPDATE_TIME (655). The receiver-level and
	 * per-satellite update times differ only by number.
	 */
	public final static Token LABEL_GPS_SATELLITE_DETAILS_LAST_UPDATE_TIME = new LookupToken(671, "Last Update Time", false);
	
	public final static Token LABEL_EXTERNAL_SOH = new LookupToken(673 ,"External SOH" , false);
	public final static Token LABEL_EXTERNAL_SOH_VOLTAGE = new LookupToken(675 ,"External SOH Voltage" , false);
	
	/**
	 * Labels say "Sensor", without the digitizer prefix that the paths at 403 to 409 carry.
	 */
	public final static Token LABEL_SENSOR = new LookupToken(677, "Sensor", false);
	public final static Token LABEL_SENSOR_CURRENT = new LookupToken(679, "Sensor Current", false);
	public final static Token LABEL_SENSOR_SOH = new LookupToken(681, "Sensor SOH", false);
	public final static Token LABEL_SENSOR_SOH_VOLTAGE = new LookupToken(683, "Sensor SOH Voltage", false);
	
	public final static Token LABEL_CONTROLLER = new LookupToken(685 ,"Controller" , false);
	public final static Token LABEL_CONTROLLER_CURRENT = new LookupToken(687 ,"Controller Current" , false);
	public final static Token LABEL_CONTROLLER_PPC = new LookupToken(689 ,"PPC" , false);
	/**
	 * The stored text is the whole literal, slashes included, not just "PPC Memory".
	 */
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
	/**
	 * "Name" here and RESOURCE_NAME's "name" at 4417 differ in case, so they are distinct texts as
	 * well as distinct tokens.
	 */
	public final static Token LABEL_CONTROLLER_PACKETSTREAM_NAME = new LookupToken(715, "Name", false);
	public final static Token LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO = new LookupToken(717, "Oldest Sequence Number", false);
	public final static Token LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS = new LookupToken(719, "Oldest Sequence Number Details", false);
	public final static Token LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_TIME = new LookupToken(721, "Oldest Sequence Number Time", false);
	/**
	 * Its text is identical to LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO (717). The two can only
	 * be told apart by number.
	 */
	public final static Token LABEL_CONTROLLER_PACKETSTREAM_OLDESTSEQNO_DETAILS_SEQNUM = new LookupToken(723, "Oldest Sequence Number", false);

 	/**
 	 * LABEL_STORE, declared in the last section, is this same object rather than a new token, so
 	 * it shares id 725 and the text "Store".
 	 */
 	public final static Token LABEL_CONTROLLER_STORE = new LookupToken(725, "Store", false);
 	public final static Token LABEL_CONTROLLER_STORE_SPACE_USED = new LookupToken(727, "Total Space Used", false);
 	public final static Token LABEL_CONTROLLER_STORE_SIZE = new LookupToken(729, "Store Size", false);
 	public final static Token LABEL_CONTROLLER_STORE_DIVISION = new LookupToken(731, "Store Division", false);
 	/**
 	 * The division's label drops the "Total" that the whole store's "Total Space Used" at 727
 	 * carries.
 	 */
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
    /**
     * The label is plural, "No Satellites", while the URI's local name at 489 is singular,
     * noSatellite.
     */
    public static final Token LABEL_SOH_GPS_STATUS_NO_SATELLITE = new LookupToken(763, "No Satellites", false);
    public static final Token LABEL_SOH_GPS_STATUS_ONE_SATELLITE = new LookupToken(765, "One Satellite", false);
    public static final Token LABEL_SOH_GPS_STATUS_TWO_SATELLITES = new LookupToken(767, "Two Satellites", false);
    public static final Token LABEL_SOH_GPS_STATUS_THREE_SATELLITES = new LookupToken(769, "Three Satellites", false);
    /**
     * Plural in the label, "Satellites Unusable", singular in the URI at 497, satelliteUnusable.
     */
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
    /**
     * 805 is the last id of the 274 pairing: door closed at 531 plus 274 gives 805.
     */
    public static final Token LABEL_SOH_DOOR_CLOSED = new LookupToken(805, "Door Closed", false);
    
    
    /**
     * Resource tokens use relative, slash-separated texts with the flag false. Only the prefix
     * separates them from the URI-form tokens with the same words.
     */
    public static final Token RESOURCE_DIGITIZER_ARM_KEY_PRESSED = new LookupToken(807, "digitizer/arm/keyPressed", false);
    /**
     * A top-level path with no prefix; the running mode URIs at 815 and 817 are its two values by
     * name.
     */
    public static final Token RESOURCE_RUNNING_MODE = new LookupToken(809, "runningMode", false);
    /**
     * Camel case oldestPacketTime under digitizer/arm. RESOURCE_ARM_OLDEST_PACKET_TIME at 4289 has
     * a different text, arm/oldest/packet/time, with no digitizer prefix.
     */
    public static final Token RESOURCE_DIGITIZER_ARM_OLDEST_PACKET_TIME = new LookupToken(811, "digitizer/arm/oldestPacketTime", false);
    
	
    /**
     * All lower case, "serialnumber", while the term at 1073 ends in serialNumber; the two differ
     * in case and in kind.
     */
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
    
    
    /**
     * The term comes first and its three values follow at 823 to 827; the resource and type for
     * the same state come much later at 1049 and 1053.
     */
    public static final Token NMX_TERMS_CONFIG_STATE = 
    	new LookupToken(821, "http://nmx.ca/05/terms/config/state", true);
    
    /**
     * Commit, apply and storeOpened take 823 to 827 under the 05 config/state path, one segment
     * shorter than the term's terms/config/state.
     */
    public static final Token NMX_CONFIG_STATE_COMMIT = 
    	new LookupToken(823, "http://nmx.ca/05/config/state/commit", true);
    public static final Token NMX_CONFIG_STATE_APPLY = 
    	new LookupToken(825, "http://nmx.ca/05/config/state/apply", true);
    public static final Token NMX_CONFIG_STATE_STORE_OPENED = 
    	new LookupToken(827, "http://nmx.ca/05/config/state/storeOpened", true);


    /**
     * The text starts with "obsolete/" in lower case, while the obsolete tokens at 979 and 1069
     * start with "OBSOLETE_", so the marker is spelled two ways and a search for one form misses
     * the other.
     */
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
    /**
     * Trigger types nest their fields under Trigger/, for example Trigger/StartTime, so renaming
     * the parent's local name means editing all six child literals as well.
     */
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
    /**
     * The labels read "STA at start" and "LTA at start", while the path and type end in startSta
     * and StartSta; only the spacing of 14 ties them together.
     */
    public static final Token LABEL_TRIGGER_START_STA = new LookupToken(871, "STA at start", false);
    public static final Token LABEL_TRIGGER_START_LTA = new LookupToken(873, "LTA at start", false);

    /**
     * The time-status type, resource and label take three consecutive numbers: 875, 877 and 879.
     * The sensor-status trio below follows the same pattern at 881, 883 and 885, though the two
     * resource texts are shaped differently.
     */
    public static final Token NMX_TYPE_TIME_STATUS = 
    	new LookupToken(875, "http://nmx.ca/05/types/TimeStatus", true);
    /**
     * The text is just "timeStatus", a top-level path without the digitizer/timing prefix that the
     * constant name suggests and that RESOURCE_DIGITIZER_TIMING at 361 has.
     */
    public static final Token RESOURCE_DIGITIZER_TIMING_STATUS = 
    	new LookupToken(877, "timeStatus", false);
    public static final Token LABEL_DIGITIZER_TIMING_STATUS =
    	new LookupToken(879, "Timing Status", false);
    
    public static final Token NMX_TYPE_SENSOR_STATUS = 
    	new LookupToken(881, "http://nmx.ca/05/types/SensorStatus", true);
    /**
     * Unlike timeStatus above, this text keeps the full digitizer/sensor prefix of
     * RESOURCE_DIGITIZER_SENSOR at 403.
     */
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
    /**
     * The text ends in timeOK with both letters capitalised; its label "Time OK" is at 907, 14
     * higher.
     */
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
    /**
     * The order here is resource, label, type, unlike the time and sensor status trios at 875 to
     * 885, which put the type first.
     */
    public static final Token LABEL_POWER_MANAGER = 
    	new LookupToken(917,  "Power Manager", false);
    public static final Token NMX_TYPE_POWER_MANAGER = 
    	new LookupToken(919,  "http://nmx.ca/05/types/PowerManager", true);

    public static final Token RESOURCE_POWER_STATUS = 
    	new LookupToken(921,  "powerStatus", false);
    public static final Token LABEL_POWER_STATUS = 
    	new LookupToken(923,  "Power Status", false);
    /**
     * Nested as Power/Status, while the manager type at 919 is the flat PowerManager, so renaming
     * Power/ would not touch PowerManager.
     */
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
    /**
     * 931 is the last id of this section; power states continue at 933 and 935 in the next
     * section.
     */
    public static final Token NMX_SOH_POWER_POWERED_ERROR = 
    	new LookupToken(931,  "http://nmx.ca/05/soh/power/poweredError", true);

/**
 * Constant tokens for NMX SOH power states, severities, alerts, units, terms, types
 * and data formats, each built from a numeric id, a text value and a flag.
 */


	  /**
	   * Ids start at 933 and rise by 2 with each declaration, so every id here is odd and none
	   * repeats within this class. A new token placed after the last one would continue at 1235.
	   * The flag is true exactly when the text is a full http URI and false for plain labels,
	   * resource paths and suffixes; the entries below keep that split.
	   */
	  public static final Token NMX_SOH_POWER_NO_CURRENT = new LookupToken(933, "http://nmx.ca/05/soh/power/noCurrent", true);
	  public static final Token NMX_SOH_POWER_OVER_CURRENT = new LookupToken(935, "http://nmx.ca/05/soh/power/overCurrent", true);
	  /**
	   * The five power labels 937 to 945 follow the five power URIs 927 to 935 in the same order,
	   * each 10 higher: no power error at 927 with "No Power" at 937, over current at 935 with
	   * "Over Current" at 945.
	   */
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
	  /**
	   * Under the 05 data/ path, while the start and end bounds at 533 to 539 use the 04 data/
	   * path, so data tokens are split across two bases.
	   */
	  public static final Token NMX_DATA_TIME_REQUEST_SENT = new LookupToken(955, "http://nmx.ca/05/data/timeRequestSent", true);
	  /**
	   * The text shortens the name to RetxRequest, while the constant spells RETRANSMIT out.
	   */
	  public static final Token NMX_TYPE_RETRANSMIT_REQUEST = new LookupToken(957, "http://nmx.ca/05/types/RetxRequest", true);
	  /**
	   * Despite the NMX_ prefix this is a plain relative name flagged false. RESOURCE_MESSAGE in
	   * the last section is this same object, so both constants give id 959 and the text
	   * "message".
	   */
	  public static final Token NMX_MESSAGE = new LookupToken(959, "message", false);
	  /**
	   * The units 961 to 973 write the 05 units prefix literally, so they match NMX05UNITS only by
	   * text and would not move with it.
	   */
	  public static final Token NMX_UNIT_MICROMETERS = new LookupToken(961, "http://nmx.ca/05/units/micrometers", true);
	  public static final Token NMX_UNIT_MICROAMPS = new LookupToken(963, "http://nmx.ca/05/units/microamps", true);
	  public static final Token NMX_UNIT_MICROVOLTS = new LookupToken(965, "http://nmx.ca/05/units/microvolts", true);
	  public static final Token NMX_UNIT_DAYS = new LookupToken(967, "http://nmx.ca/05/units/days", true);
	  public static final Token NMX_UNIT_HOURS = new LookupToken(969, "http://nmx.ca/05/units/hours", true);
	  public static final Token NMX_UNIT_MINUTES = new LookupToken(971, "http://nmx.ca/05/units/minutes", true);
	  public static final Token NMX_UNIT_BITS_PER_SECOND = new LookupToken(973, "http://nmx.ca/05/units/bps", true);
	  /**
	   * The term and its only declared value, zip at 977, differ in path: terms/contentEncoding
	   * against contentEncoding/zip.
	   */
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
	  /**
	   * Each trio keeps resource, label, type order on consecutive odd ids, 981, 983 and 985 here,
	   * so within a trio the label is the resource plus 2 and the type the resource plus 4.
	   */
	  public static final Token LABEL_APOLLO_ALERT = new LookupToken(983, "Apollo Alert", false);
	  /**
	   * Alert types nest children under Alert/, such as Alert/Powerup and Alert/Datagap/BandId, up
	   * to two levels below Alert.
	   */
	  public static final Token NMX_TYPE_ALERT = new LookupToken(985, "http://nmx.ca/05/types/Alert", true);
	  /**
	   * The power-up trio takes 987 to 991; its word is one lower-case word, powerup, in the path,
	   * and Powerup in the type.
	   */
	  public static final Token RESOURCE_APOLLO_ALERT_POWERUP = new LookupToken(987, "controller/apollo/alert/powerup", false);
	  public static final Token LABEL_APOLLO_ALERT_POWERUP = new LookupToken(989, "PowerUp Alert", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_POWERUP = new LookupToken(991, "http://nmx.ca/05/types/Alert/Powerup", true);
	  /**
	   * This pair has no resource in the run; the mode's resource is the path declared earlier at
	   * 543, so the label and type follow the power-up trio directly at 993 and 995.
	   */
	  public static final Token LABEL_APOLLO_ALERT_POWERUP_MODE = new LookupToken(993, "PowerUp Mode", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_POWERUP_MODE = new LookupToken(995, "http://nmx.ca/05/types/Alert/Powerup/Mode", true);
	  public static final Token RESOURCE_APOLLO_ALERT_POWERDOWN = new LookupToken(997, "controller/apollo/alert/powerdown", false);
	  public static final Token LABEL_APOLLO_ALERT_POWERDOWN = new LookupToken(999, "PowerDown Alert", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_POWERDOWN = new LookupToken(1001, "http://nmx.ca/05/types/Alert/Powerdown", true);
	  /**
	   * As with the power-up mode, the reason's resource is the earlier path at 551, leaving only
	   * a label at 1003 and a type at 1005 here.
	   */
	  public static final Token LABEL_APOLLO_ALERT_POWERDOWN_REASON = new LookupToken(1003, "PowerDown Reason", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_POWERDOWN_REASON = new LookupToken(1005, "http://nmx.ca/05/types/Alert/Powerdown/Reason", true);
	  /**
	   * The data gap trios from 1007 to 1041 cover the gap itself, then band id, start and end
	   * time, and first and last sequence number, each as resource, label and type.
	   */
	  public static final Token RESOURCE_APOLLO_ALERT_DATAGAP = new LookupToken(1007, "controller/apollo/alert/datagap", false);
	  public static final Token LABEL_APOLLO_ALERT_DATAGAP = new LookupToken(1009, "Data Gap Alert", false);
	  public static final Token NMX_TYPE_APOLLO_ALERT_DATAGAP = new LookupToken(1011, "http://nmx.ca/05/types/Alert/Datagap", true);
	  /**
	   * The resource writes bandid in lower case and the type BandId in camel case;
	   * NMX_TERMS_BANDID in the last section is a third, separate text.
	   */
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
	  /**
	   * A top-level config/state path, outside the alert subtree, although its type at 1053 nests
	   * under Alert/Config.
	   */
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
	  /**
	   * The text is MEDIA_TYPE_NP's text with OBSOLETE_ in front, and the flag is false like that
	   * token's; it is a separate token, 1069 against 90.
	   */
	  public static final Token OBSOLETE_MEDIA_TYPE_NP = new LookupToken(1069, "OBSOLETE_application/dns.ca.nmx.np", false);
	  public static final Token NMX_TYPE_INSTRUMENT = new LookupToken(1071, "http://nmx.ca/05/types/Instrument", true);
	  public static final Token NMX_TERMS_SERIALNUMBER = new LookupToken(1073, "http://nmx.ca/05/terms/serialNumber", true);
	  public static final Token NMX_TERMS_VALIDVALUE = new LookupToken(1075, "http://nmx.ca/05/terms/validValue", true);
	  /**
	   * The validValue and validator terms name properties; the validator kinds from 1101 are
	   * types, nested as Validator/ under the 06 base.
	   */
	  public static final Token NMX_TERMS_VALIDATOR = new LookupToken(1077, "http://nmx.ca/05/terms/validator", true);
	  /**
	   * Nested as OldestSequenceNumber/Details under 05 types, extending the OldestSequenceNumber
	   * type at 243 by one segment.
	   */
	  public static final Token NMX_TYPE_OLDESTSEQNUM_DETAILS = new LookupToken(1079, "http://nmx.ca/05/types/OldestSequenceNumber/Details", true);
	  /**
	   * These are the standard RDF and RDF Schema identifiers. The text has to match the W3C
	   * namespaces exactly, including the # separator, to mean the same terms.
	   */
	  public static final Token RDF_SUBCLASSOF = new LookupToken(1081, "http://www.w3.org/2000/01/rdf-schema#subClassOf", true);
	  public static final Token RDF_SUBPROPERTYOF = new LookupToken(1083, "http://www.w3.org/2000/01/rdf-schema#subPropertyOf", true);
	  /**
	   * Written out in full, so its text equals the RDF base plus "Seq", but it is not built from
	   * RDF and would not follow a change to that constant.
	   */
	  public static final Token RDF_SEQUENCE = new LookupToken(1085, "http://www.w3.org/1999/02/22-rdf-syntax-ns#Seq", true);
	  public static final Token RDF_COMMENT = new LookupToken(1087, "http://www.w3.org/2000/01/rdf-schema#comment", true);
	  /**
	   * URIs from here use the 06 path segment while earlier ones mostly use 05. The two segments
	   * are mixed further down, so the segment is part of each value and not a per-section
	   * constant.
	   */
	  public static final Token NMX_TERMS_MODEL = new LookupToken(1089, "http://nmx.ca/06/terms/model", true);
	  /**
	   * The term at 1091 and its four values at 1093 to 1099 pair each encoding, ascii and
	   * numeric, with forward and reverse, ascii first.
	   */
	  public static final Token NMX_TERMS_SORTORDER = new LookupToken(1091, "http://nmx.ca/06/terms/sortOrder", true);
	  public static final Token NMX_SORTORDER_ASCII_FORWARD = new LookupToken(1093, "http://nmx.ca/06/sortOrder/ascii/forward", true);
	  public static final Token NMX_SORTORDER_ASCII_REVERSE = new LookupToken(1095, "http://nmx.ca/06/sortOrder/ascii/reverse", true);
	  public static final Token NMX_SORTORDER_NUMERIC_FORWARD = new LookupToken(1097, "http://nmx.ca/06/sortOrder/numeric/forward", true);
	  public static final Token NMX_SORTORDER_NUMERIC_REVERSE = new LookupToken(1099, "http://nmx.ca/06/sortOrder/numeric/reverse", true);
	  /**
	   * Validator kinds nest under Validator/, for example Values at 1103 and IpAddress at 1105,
	   * whose mask at 1203 extends it once more.
	   */
	  public static final Token NMX_TYPE_VALIDATOR = new LookupToken(1101, "http://nmx.ca/06/types/Validator", true);
	  public static final Token NMX_TYPE_VALIDATOR_VALIDVALUES = new LookupToken(1103, "http://nmx.ca/06/types/Validator/Values", true);
	  public static final Token NMX_TYPE_VALIDATOR_IPADDRESS = new LookupToken(1105, "http://nmx.ca/06/types/Validator/IpAddress", true);
	  /**
	   * Validator/Boolean is an 06 type, separate from the XML Schema boolean datatype at 1139.
	   */
	  public static final Token NMX_TYPE_VALIDATOR_BOOLEAN = new LookupToken(1107, "http://nmx.ca/06/types/Validator/Boolean", true);
	  public static final Token NMX_TYPE_VALIDATOR_RANGE = new LookupToken(1109, "http://nmx.ca/06/types/Validator/Range", true);
	  /**
	   * Group and ClosedGroup at 1111 and 1113 use the 05 types prefix, while the types around
	   * them use 06.
	   */
	  public static final Token NMX_TYPE_GROUP = new LookupToken(1111, "http://nmx.ca/05/types/Group", true);
	  public static final Token NMX_TYPE_CLOSEDGROUP = new LookupToken(1113, "http://nmx.ca/05/types/ClosedGroup", true);
	  /**
	   * View types nest two levels: View/Composite at 1117 with its Table and Row children at 1121
	   * and 1123, and View/Item at 1119 between them.
	   */
	  public static final Token NMX_TYPE_VIEW = new LookupToken(1115, "http://nmx.ca/06/types/View", true);
	  public static final Token NMX_TYPE_VIEW_COMPOSITE = new LookupToken(1117, "http://nmx.ca/06/types/View/Composite", true);
	  public static final Token NMX_TYPE_VIEW_ITEM = new LookupToken(1119, "http://nmx.ca/06/types/View/Item", true);
	  public static final Token NMX_TYPE_VIEW_COMPOSITE_TABLE = new LookupToken(1121, "http://nmx.ca/06/types/View/Composite/Table", true);
	  public static final Token NMX_TYPE_VIEW_COMPOSITE_ROW = new LookupToken(1123, "http://nmx.ca/06/types/View/Composite/Row", true);
	  /**
	   * Under 05 terms; its partner minentries in the last section is all lower case under
	   * NMX07TERMS and has no number, so the two bounds differ in base and case.
	   */
	  public static final Token NMX_TERMS_MAXENTRIES = new LookupToken(1125, "http://nmx.ca/05/terms/maxEntries", true);
	  /**
	   * A value directly under the 05 base, with no terms/ or types/ segment.
	   */
	  public static final Token NMX_INFINITE = new LookupToken(1127, "http://nmx.ca/05/infinite", true);
	  /**
	   * The IpAddress type under 05, the Validator/IpAddress type at 1105 under 06 and the
	   * ipAddress datatype at 1149 are three distinct texts built on the same word.
	   */
	  public static final Token NMX_TYPE_IPADDRESS = new LookupToken(1129, "http://nmx.ca/05/types/IpAddress", true);
	  public static final Token NMX_TYPE_ENABLE = new LookupToken(1131, "http://nmx.ca/05/types/Enable", true);
	  /**
	   * The text ends in "permission"; the AUTHORIZED in the constant name has no counterpart in
	   * it.
	   */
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
	  /**
	   * The local name is the short "mod", not "modifiable".
	   */
	  public static final Token NMX_TERMS_MODIFIABLE = new LookupToken(1153, "http://nmx.ca/05/terms/mod", true);
	  /**
	   * The error, info and warning terms at 1155 to 1159 are separate from the severity term and
	   * its values at 947 to 953 in text and number.
	   */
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
	  /**
	   * The Description, Input and Output types at 1175 to 1179 nest under DataConversion/; the
	   * matching resource paths at 1195 to 1199 build input and output from the description token.
	   */
	  public static final Token NMX_TYPE_DATA_CONVERSION_DESCRIPTION = new LookupToken(1175, "http://nmx.ca/06/types/DataConversion/Description", true);
	  public static final Token NMX_TYPE_DATA_CONVERSION_INPUT = new LookupToken(1177, "http://nmx.ca/06/types/DataConversion/Input", true);
	  public static final Token NMX_TYPE_DATA_CONVERSION_OUTPUT = new LookupToken(1179, "http://nmx.ca/06/types/DataConversion/Output", true);
	  /**
	   * The format term's values are the three data formats at 1189 to 1193; the SAC format in the
	   * last section uses NMX07 and data/format rather than dataFormat.
	   */
	  public static final Token NMX_TERMS_FORMAT = new LookupToken(1181, "http://nmx.ca/06/terms/format", true);
	  public static final Token NMX_TERMS_FILENAME = new LookupToken(1183, "http://nmx.ca/06/terms/filename", true);
	  public static final Token NMX_TERMS_LOCATION = new LookupToken(1185, "http://nmx.ca/06/terms/location", true);
	  public static final Token NMX_TERMS_SEED_DATA_RECORD_LENGTH = new LookupToken(1187, "http://nmx.ca/06/terms/seed/dataRecord/length", true);
	  /**
	   * miniSeed in camel case here; the NMX07 grouping values and the archive grouping type in
	   * the last section write miniseed in lower case.
	   */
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
	  /**
	   * Percentage as a unit under 06 units, the only numbered unit outside the 05 prefix;
	   * NMX_TYPE_PERCENTAGE is a separate 07 type with the same word.
	   */
	  public static final Token NMX_UNIT_PERCENTAGE = new LookupToken(1201, "http://nmx.ca/06/units/percentage", true);
	  public static final Token NMX_TYPE_VALIDATOR_IPADDRESS_MASK = new LookupToken(1203, "http://nmx.ca/06/types/Validator/IpAddress/Mask", true);
	  /**
	   * Uses the 05 types prefix, while the types numbered just around it use 06.
	   */
	  public static final Token NMX_TYPE_ACTIVECHOICE = new LookupToken(1205, "http://nmx.ca/05/types/ActiveChoice", true);
	  public static final Token NMX_TERMS_TEMPLATE = new LookupToken(1207, "http://nmx.ca/06/terms/template", true);
	  public static final Token NMX_TERMS_VALIDATORVIEW = new LookupToken(1209, "http://nmx.ca/06/terms/validatorView", true);
	  /**
	   * The time range tokens are a resource name plus two terms. The terms mark whether the start
	   * and the end are inclusive, so each end can be set separately.
	   */
	  public static final Token RESOURCE_TIME_RANGE = new LookupToken(1211, "timeRange", false);
	  public static final Token NMX_TERMS_START_INCLUSIVE = new LookupToken(1213, "http://nmx.ca/06/terms/inclusiveStart", true);
	  /**
	   * The exclusive counterpart, NMX_TERMS_END_EXCLUSIVE, is built from NMX06TERMS in the last
	   * section and has no number, while this inclusive term has one.
	   */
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
	  /**
	   * 1233 is the last id of this section; the last section numbers from 4001 and 4147, and no
	   * token in this class takes an id between 1235 and 4000.
	   */
	  public static final Token RESOURCE_DIGITIZER_FRAMESPERPACKET = new LookupToken(1233, "digitizer/framesPerPacket", false);

    /**
     * Terms of the later vocabularies. Absolute URIs are complete and have no token number in
     * this table: each is a LookupToken with its string only, looked up by string in the default
     * dictionary and written as its string. Relative resource names, band names and labels are
     * not complete; they are joined with instrument ids into multi-fields, which hold at most 22
     * bytes, so each has a number: the project server's (project/...) from 4001, the others from
     * 4147, in steps of 2. The six that every status resource repeats (the library entry and the
     * project, store, instrument, channel and time range parts) take the free one-byte numbers
     * 49 to 59, or the deepest status resources would not fit. One absolute URI is numbered too,
     * 4685: the raw TCP receiver's data type, which the receiver's template also takes as its
     * resource name.
     */
    public static final Token BAND_NAQSINFO =
        new LookupToken( 4147, "band/naqsinfo",
                         false );
    /**
     * Each band here is followed by its meta partner at the next odd number, 4147 and 4149 for the
     * first, unlike the early band metas in the 64 to 97 block. The constants of this section are
     * declared in ASCII order of their names, which is why an id run is interrupted wherever a
     * differently numbered kind sorts between.
     */
    public static final Token BAND_NAQSINFO_META =
        new LookupToken( 4149, "band/naqsinfo/meta",
                         false );
    /**
     * band/raw is declared without a /meta partner; the next id, 4153, goes to the acquisition
     * band.
     */
    public static final Token BAND_RAW =
        new LookupToken( 4151, "band/raw",
                         false );
    public static final Token BAND_SOH_ACQUISITION =
        new LookupToken( 4153, "band/soh/acquisition",
                         false );
    public static final Token BAND_SOH_ACQUISITION_META =
        new LookupToken( 4155, "band/soh/acquisition/meta",
                         false );
    public static final Token BAND_SOH_PACKETSTREAMS =
        new LookupToken( 4157, "band/soh/packetstreams",
                         false );
    public static final Token BAND_SOH_PACKETSTREAMS_META =
        new LookupToken( 4159, "band/soh/packetstreams/meta",
                         false );
    /**
     * The store band and its meta, 4161 and 4163, end the band run; the labels begin at 4165.
     */
    public static final Token BAND_SOH_STORE =
        new LookupToken( 4161, "band/soh/store",
                         false );
    public static final Token BAND_SOH_STORE_META =
        new LookupToken( 4163, "band/soh/store/meta",
                         false );
    /**
     * The five archive status values share the NMX07 dataArchive/status/ path in camel case, while
     * the archive's resource and type, at 4351 and NMX_TYPE_DATAARCHIVE, write dataarchive in
     * lower case.
     */
    public static final Token DATAARCHIVE_STATUS_ERROR =
        new LookupToken( NMX07 + "dataArchive/status/error",
                         true );
    public static final Token DATAARCHIVE_STATUS_MEDIA_FULL =
        new LookupToken( NMX07 + "dataArchive/status/mediaFull",
                         true );
    public static final Token DATAARCHIVE_STATUS_NOT_STARTED =
        new LookupToken( NMX07 + "dataArchive/status/notStarted",
                         true );
    public static final Token DATAARCHIVE_STATUS_NO_MEDIA =
        new LookupToken( NMX07 + "dataArchive/status/noMedia",
                         true );
    public static final Token DATAARCHIVE_STATUS_OK =
        new LookupToken( NMX07 + "dataArchive/status/ok",
                         true );
    /**
     * Built from XSD, unlike the XML Schema datatypes at 1139 to 1147, which are literal and
     * numbered; this one has no number.
     */
    public static final Token DATATYPE_DATE =
        new LookupToken( XSD + "date",
                         true );
    /**
     * A plain String, not a Token, so it cannot be passed where a Token is expected, and no
     * LookupToken is created for it here.
     */
    public static final String DATATYPE_DATE_TIME =
        XSD + "dateTime";
    /**
     * From here the label ids rise by 2 in declaration order up to 4267. The labels are in ASCII
     * order of constant name, so a label placed by name order cannot also take the next id in
     * sequence without renumbering those after it.
     */
    public static final Token LABEL_ACQUISITION_STATISTICS =
        new LookupToken( 4165, "Acquisition Statistics",
                         false );
    public static final Token LABEL_ACQUISITION_STATISTICS_TIME_SERIES =
        new LookupToken( 4167, "Acquisition Statistics Time Series",
                         false );
    public static final Token LABEL_ACQUISITION_STATISTICS_TOTALS =
        new LookupToken( 4169, "Acquisition Statistics Totals",
                         false );
    public static final Token LABEL_CONTROLLER_APOLLO_VERSION =
        new LookupToken( 4171, "Controller Apollo Version",
                         false );
    public static final Token LABEL_CONTROLLER_PACKETSTREAM_GAP_FILLING_START_TIME =
        new LookupToken( 4173, "Controller Packetstream Gap Filling Start Time",
                         false );
    public static final Token LABEL_CURRENT_TIME =
        new LookupToken( 4175, "Current Time",
                         false );
    public static final Token LABEL_DATA_SOURCE_ACQUISITION_STATISTICS =
        new LookupToken( 4177, "Data Source Acquisition Statistics",
                         false );
    public static final Token LABEL_DUPLICATE_RETX_RECEIVED =
        new LookupToken( 4179, "Duplicate Retx Received",
                         false );
    /**
     * The text is the single word "Enable", the same word as the NMX_TYPE_ENABLE type's local
     * name, but as a label flagged false.
     */
    public static final Token LABEL_ENABLE =
        new LookupToken( 4181, "Enable",
                         false );
    public static final Token LABEL_MAXIMUM_LATENCY_NON_RETX_PACKETS =
        new LookupToken( 4183, "Maximum Latency Non Retx Packets",
                         false );
    public static final Token LABEL_MAXIMUM_LATENCY_RETX_PACKETS =
        new LookupToken( 4185, "Maximum Latency Retx Packets",
                         false );
    public static final Token LABEL_MINIMUM_LATENCY_NON_RETX_PACKETS =
        new LookupToken( 4187, "Minimum Latency Non Retx Packets",
                         false );
    public static final Token LABEL_MINIMUM_LATENCY_RETX_PACKETS =
        new LookupToken( 4189, "Minimum Latency Retx Packets",
                         false );
    public static final Token LABEL_NUM_TIMESERIES_PACKET =
        new LookupToken( 4191, "Num Timeseries Packet",
                         false );
    /**
     * An alias, not a new LookupToken: it refers to the object numbered 725, so no id is used here
     * and the labels go from 4191 straight to 4193. It must stay after LABEL_CONTROLLER_STORE,
     * because Java rejects reading a static field by simple name in an initializer that comes
     * before its declaration.
     */
    public static final Token LABEL_STORE = LABEL_CONTROLLER_STORE;
    public static final Token LABEL_STORE_AVG_TIME_USED =
        new LookupToken( 4193, "Store Avg Time Used",
                         false );
    public static final Token LABEL_STORE_PERCENTAGE_USED =
        new LookupToken( 4195, "Store Percentage Used",
                         false );
    /**
     * Its five value labels 4199 to 4207 read Not Ready, No Store, Read Only, Recording and
     * Reindexing, the same order as the NMX07 store status values declared further down.
     */
    public static final Token LABEL_STORE_STATUS =
        new LookupToken( 4197, "Store Status",
                         false );
    public static final Token LABEL_STORE_STATUS_NOT_READY =
        new LookupToken( 4199, "Store Status Not Ready",
                         false );
    public static final Token LABEL_STORE_STATUS_NO_STORE =
        new LookupToken( 4201, "Store Status No Store",
                         false );
    public static final Token LABEL_STORE_STATUS_READ_ONLY =
        new LookupToken( 4203, "Store Status Read Only",
                         false );
    public static final Token LABEL_STORE_STATUS_RECORDING =
        new LookupToken( 4205, "Store Status Recording",
                         false );
    public static final Token LABEL_STORE_STATUS_REINDEXING =
        new LookupToken( 4207, "Store Status Reindexing",
                         false );
    public static final Token LABEL_STORE_TIME_LEFT =
        new LookupToken( 4209, "Store Time Left",
                         false );
    public static final Token LABEL_TIME_MISSED =
        new LookupToken( 4211, "Time Missed",
                         false );
    /**
     * The Time Series labels at 4213 to 4247 mirror the plain totals labels at 4249 to 4267 by
     * name, but the lists hold 18 and 10 labels, so no fixed offset links them.
     */
    public static final Token LABEL_TIME_SERIES_BYTES_RECEIVED =
        new LookupToken( 4213, "Time Series Bytes Received",
                         false );
    public static final Token LABEL_TIME_SERIES_DATA_BYTES_RECEIVED =
        new LookupToken( 4215, "Time Series Data Bytes Received",
                         false );
    public static final Token LABEL_TIME_SERIES_DUPLICATE_RETX_RECEIVED =
        new LookupToken( 4217, "Time Series Duplicate Retx Received",
                         false );
    public static final Token LABEL_TIME_SERIES_GAPS =
        new LookupToken( 4219, "Time Series Gaps",
                         false );
    public static final Token LABEL_TIME_SERIES_MAXIMUM_LATENCY_NON_RETX =
        new LookupToken( 4221, "Time Series Maximum Latency Non Retx",
                         false );
    public static final Token LABEL_TIME_SERIES_MAXIMUM_LATENCY_RETX =
        new LookupToken( 4223, "Time Series Maximum Latency Retx",
                         false );
    public static final Token LABEL_TIME_SERIES_MINIMUM_LATENCY_NON_RETX =
        new LookupToken( 4225, "Time Series Minimum Latency Non Retx",
                         false );
    public static final Token LABEL_TIME_SERIES_MINIMUM_LATENCY_RETX =
        new LookupToken( 4227, "Time Series Minimum Latency Retx",
                         false );
    public static final Token LABEL_TIME_SERIES_PACKETS_MISSED =
        new LookupToken( 4229, "Time Series Packets Missed",
                         false );
    public static final Token LABEL_TIME_SERIES_PACKETS_RECEIVED =
        new LookupToken( 4231, "Time Series Packets Received",
                         false );
    public static final Token LABEL_TIME_SERIES_RETX_PACKETS_RECEIVED =
        new LookupToken( 4233, "Time Series Retx Packets Received",
                         false );
    public static final Token LABEL_TIME_SERIES_RETX_PACKETS_REQUESTED =
        new LookupToken( 4235, "Time Series Retx Packets Requested",
                         false );
    public static final Token LABEL_TIME_SERIES_RETX_PACKETS_RE_REQUESTED =
        new LookupToken( 4237, "Time Series Retx Packets Re Requested",
                         false );
    public static final Token LABEL_TIME_SERIES_RETX_REQUESTS =
        new LookupToken( 4239, "Time Series Retx Requests",
                         false );
    public static final Token LABEL_TIME_SERIES_TIME_MISSED =
        new LookupToken( 4241, "Time Series Time Missed",
                         false );
    public static final Token LABEL_TIME_SERIES_TOTAL_LATENCY_NON_RETX =
        new LookupToken( 4243, "Time Series Total Latency Non Retx",
                         false );
    public static final Token LABEL_TIME_SERIES_TOTAL_LATENCY_RETX =
        new LookupToken( 4245, "Time Series Total Latency Retx",
                         false );
    public static final Token LABEL_TIME_SERIES_TOTAL_SAMPLES_RECIEVED =
        new LookupToken( 4247, "Time Series Total Samples Recieved",
                         false );
    public static final Token LABEL_TOTAL_BYTES_RECEIVED =
        new LookupToken( 4249, "Total Bytes Received",
                         false );
    public static final Token LABEL_TOTAL_GAPS =
        new LookupToken( 4251, "Total Gaps",
                         false );
    public static final Token LABEL_TOTAL_LATENCY_NON_RETX_PACKETS =
        new LookupToken( 4253, "Total Latency Non Retx Packets",
                         false );
    public static final Token LABEL_TOTAL_LATENCY_RETX_PACKETS =
        new LookupToken( 4255, "Total Latency Retx Packets",
                         false );
    public static final Token LABEL_TOTAL_PACKETS_MISSED =
        new LookupToken( 4257, "Total Packets Missed",
                         false );
    public static final Token LABEL_TOTAL_PACKETS_RECEIVED =
        new LookupToken( 4259, "Total Packets Received",
                         false );
    public static final Token LABEL_TOTAL_RETX_PACKETS_RECEIVED =
        new LookupToken( 4261, "Total Retx Packets Received",
                         false );
    public static final Token LABEL_TOTAL_RETX_PACKETS_REQUESTED =
        new LookupToken( 4263, "Total Retx Packets Requested",
                         false );
    public static final Token LABEL_TOTAL_RETX_PACKETS_RE_REQUESTED =
        new LookupToken( 4265, "Total Retx Packets Re Requested",
                         false );
    public static final Token LABEL_TOTAL_RETX_REQUESTS =
        new LookupToken( 4267, "Total Retx Requests",
                         false );
    /**
     * These media types have no number, unlike MEDIA_TYPE_STEIM1 at 3, whose text they extend; the
     * link to that token is only in the spelling.
     */
    public static final Token MEDIA_TYPE_STEIM1_GENERIC_SAMPLE_DECODING =
        new LookupToken( "application/dns.ca.nmx.steim1-generic-sample-decoding",
                         true );
    public static final Token MEDIA_TYPE_STEIM2 =
        new LookupToken( "application/dns.ca.nmx.steim2",
                         true );
    public static final Token MEDIA_TYPE_STEIM2_GENERIC_SAMPLE_DECODING =
        new LookupToken( "application/dns.ca.nmx.steim2-generic-sample-decoding",
                         true );
    /**
     * An alert type under NMX07 alert/type, beside the 04 and 05 alert types at 565 to 571 and
     * 819; RESOURCE_ALERT_NMXP at 4271 is the relative path with the same word.
     */
    public static final Token NMX_ALERT_TYPE_NMXP =
        new LookupToken( NMX07 + "alert/type/nmxp",
                         true );
    public static final Token NMX_BINEX_DATA =
        new LookupToken( NMX07 + "binex/data",
                         true );
    public static final Token NMX_CALIBRATION_MODES_CURRENT =
        new LookupToken( NMX07 + "calibration/modes/current",
                         true );
    /**
     * Committed and uncommitted share their words with NMX_TYPE_CONFIG_COMMITSTATE and with
     * RESOURCE_CONFIG_COMMITSTATE at 4331.
     */
    public static final Token NMX_COMMITSTATE_COMMITTED =
        new LookupToken( NMX07 + "commitstate/committed",
                         true );
    public static final Token NMX_COMMITSTATE_UNCOMMITTED =
        new LookupToken( NMX07 + "commitstate/uncommitted",
                         true );
    public static final Token NMX_DATA_FORMAT_SAC =
        new LookupToken( NMX07 + "data/format/sac",
                         true );
    /**
     * Announcement, query and reply share the discovery/ path under NMX07; the relative discovery
     * resources are numbered from 4389.
     */
    public static final Token NMX_DISCOVERY_ANNOUNCEMENT =
        new LookupToken( NMX07 + "discovery/announcement",
                         true );
    public static final Token NMX_DISCOVERY_QUERY =
        new LookupToken( NMX07 + "discovery/query",
                         true );
    public static final Token NMX_DISCOVERY_REPLY =
        new LookupToken( NMX07 + "discovery/reply",
                         true );
    /**
     * The fileformat values csv and np are separate from the dataFormat values at 1189 to 1193 and
     * from data/format/sac, so three different format paths exist in this class.
     */
    public static final Token NMX_FILEFORMAT_CSV =
        new LookupToken( NMX07 + "fileformat/csv",
                         true );
    public static final Token NMX_FILEFORMAT_NP =
        new LookupToken( NMX07 + "fileformat/np",
                         true );
    /**
     * Three modes, automatic, quicklogin and standard, in ASCII order; their words match
     * RESOURCE_SECURITY_LOCALAUTHENTICATIONMODE at 4483 and its type.
     */
    public static final Token NMX_LOCALAUTHENTICATIONMODE_AUTOMATIC =
        new LookupToken( NMX07 + "localauthenticationmode/automatic",
                         true );
    public static final Token NMX_LOCALAUTHENTICATIONMODE_QUICKLOGIN =
        new LookupToken( NMX07 + "localauthenticationmode/quicklogin",
                         true );
    public static final Token NMX_LOCALAUTHENTICATIONMODE_STANDARD =
        new LookupToken( NMX07 + "localauthenticationmode/standard",
                         true );
    public static final Token NMX_MINISEED_GROUPING_ALLINSTRUMENTS =
        new LookupToken( NMX07 + "miniseed/grouping/allinstruments",
                         true );
    public static final Token NMX_MINISEED_GROUPING_PERCHANNEL =
        new LookupToken( NMX07 + "miniseed/grouping/perchannel",
                         true );
    public static final Token NMX_PERMISSION_CONFIGURE_NMXSETTINGS =
        new LookupToken( NMX07 + "permission/configure/nmxsettings",
                         true );
    /**
     * Placed among the NMX_ tokens by its name but numbered 4001, the first of the project
     * resources; RESOURCE_PROJECT_ALLINSTRUMENTS continues at 4003. Its type is
     * TYPE_PROJECT_DAYSOFWEEK near the end, nested as Project/DaysOfWeek.
     */
    public static final Token NMX_RESOURCE_PROJECT_DAYSOFWEEK =
        new LookupToken( 4001, "project/daysofweek",
                         false );
    public static final Token NMX_SENSORLIBRARY_CMG3 =
        new LookupToken( NMX07 + "sensorlibrary/cmg3",
                         true );
    public static final Token NMX_SENSORLIBRARY_CMG40 =
        new LookupToken( NMX07 + "sensorlibrary/cmg40",
                         true );
    /**
     * The entry sits among the sensor library values but names the entry rather than a sensor; the
     * library's own resource path is sensorlibrary at 4499.
     */
    public static final Token NMX_SENSORLIBRARY_ENTRY =
        new LookupToken( NMX07 + "sensorlibrary/entry",
                         true );
    public static final Token NMX_SENSORLIBRARY_PASSIVE =
        new LookupToken( NMX07 + "sensorlibrary/passive",
                         true );
    public static final Token NMX_SENSORLIBRARY_STS2 =
        new LookupToken( NMX07 + "sensorlibrary/sts2",
                         true );
    public static final Token NMX_SENSORLIBRARY_TITAN =
        new LookupToken( NMX07 + "sensorlibrary/titan",
                         true );
    public static final Token NMX_SENSORLIBRARY_TRILLIUM120P =
        new LookupToken( NMX07 + "sensorlibrary/trillium120p",
                         true );
    public static final Token NMX_SENSORLIBRARY_TRILLIUM120PA =
        new LookupToken( NMX07 + "sensorlibrary/trillium120pa",
                         true );
    public static final Token NMX_SENSORLIBRARY_TRILLIUM240 =
        new LookupToken( NMX07 + "sensorlibrary/trillium240",
                         true );
    public static final Token NMX_SENSORLIBRARY_TRILLIUM40 =
        new LookupToken( NMX07 + "sensorlibrary/trillium40",
                         true );
    public static final Token NMX_SENSORLIBRARY_TRILLIUMCOMPACT =
        new LookupToken( NMX07 + "sensorlibrary/trilliumcompact",
                         true );
    /**
     * Twelve control line values in ASCII order of their last word; the sensor modes lp, sp, uvw
     * and xyz further down reuse four of those words as separate mode tokens.
     */
    public static final Token NMX_SENSOR_CONTROLLINE_ASSERTLP =
        new LookupToken( NMX07 + "sensor/controlline/assertlp",
                         true );
    public static final Token NMX_SENSOR_CONTROLLINE_ASSERTSP =
        new LookupToken( NMX07 + "sensor/controlline/assertsp",
                         true );
    public static final Token NMX_SENSOR_CONTROLLINE_ASSERTUVW =
        new LookupToken( NMX07 + "sensor/controlline/assertuvw",
                         true );
    public static final Token NMX_SENSOR_CONTROLLINE_ASSERTXYZ =
        new LookupToken( NMX07 + "sensor/controlline/assertxyz",
                         true );
    public static final Token NMX_SENSOR_CONTROLLINE_CH1CALENABLE =
        new LookupToken( NMX07 + "sensor/controlline/ch1calenable",
                         true );
    public static final Token NMX_SENSOR_CONTROLLINE_CH2CALENABLE =
        new LookupToken( NMX07 + "sensor/controlline/ch2calenable",
                         true );
    public static final Token NMX_SENSOR_CONTROLLINE_CH3CALENABLE =
        new LookupToken( NMX07 + "sensor/controlline/ch3calenable",
                         true );
    public static final Token NMX_SENSOR_CONTROLLINE_MASSCENTRE =
        new LookupToken( NMX07 + "sensor/controlline/masscentre",
                         true );
    public static final Token NMX_SENSOR_CONTROLLINE_MASSLOCK =
        new LookupToken( NMX07 + "sensor/controlline/masslock",
                         true );
    public static final Token NMX_SENSOR_CONTROLLINE_MASSUNLOCK =
        new LookupToken( NMX07 + "sensor/controlline/massunlock",
                         true );
    public static final Token NMX_SENSOR_CONTROLLINE_UNUSEDASSERT =
        new LookupToken( NMX07 + "sensor/controlline/unusedassert",
                         true );
    public static final Token NMX_SENSOR_CONTROLLINE_UNUSEDDEASSERT =
        new LookupToken( NMX07 + "sensor/controlline/unuseddeassert",
                         true );
    public static final Token NMX_SENSOR_MODES_LP =
        new LookupToken( NMX07 + "sensor/modes/lp",
                         true );
    public static final Token NMX_SENSOR_MODES_SP =
        new LookupToken( NMX07 + "sensor/modes/sp",
                         true );
    public static final Token NMX_SENSOR_MODES_UVW =
        new LookupToken( NMX07 + "sensor/modes/uvw",
                         true );
    public static final Token NMX_SENSOR_MODES_XYZ =
        new LookupToken( NMX07 + "sensor/modes/xyz",
                         true );
    public static final Token NMX_STORE_FULL =
        new LookupToken( NMX07 + "store/full",
                         true );
    /**
     * Four specification types, directory, discovery, file and network, share the
     * specification/type words with the store registry paths at 4525 and 4535.
     */
    public static final Token NMX_STORE_SPECIFICATION_TYPE_DIRECTORY =
        new LookupToken( NMX07 + "store/specification/type/directory",
                         true );
    public static final Token NMX_STORE_SPECIFICATION_TYPE_DISCOVERY =
        new LookupToken( NMX07 + "store/specification/type/discovery",
                         true );
    public static final Token NMX_STORE_SPECIFICATION_TYPE_FILE =
        new LookupToken( NMX07 + "store/specification/type/file",
                         true );
    public static final Token NMX_STORE_SPECIFICATION_TYPE_NETWORK =
        new LookupToken( NMX07 + "store/specification/type/network",
                         true );
    /**
     * The text splits the state into segments, not/ready, while its label at 4199 reads "Store
     * Status Not Ready".
     */
    public static final Token NMX_STORE_STATUS_NOT_READY =
        new LookupToken( NMX07 + "store/status/not/ready",
                         true );
    public static final Token NMX_STORE_STATUS_NO_STORE =
        new LookupToken( NMX07 + "store/status/no/store",
                         true );
    public static final Token NMX_STORE_STATUS_READ_ONLY =
        new LookupToken( NMX07 + "store/status/read/only",
                         true );
    public static final Token NMX_STORE_STATUS_RECORDING =
        new LookupToken( NMX07 + "store/status/recording",
                         true );
    public static final Token NMX_STORE_STATUS_REINDEXING =
        new LookupToken( NMX07 + "store/status/reindexing",
                         true );
    /**
     * Two strategies under streamingdata/retx/strategy; the resource at 4589 and
     * NMX_TYPE_STREAMINGDATA_RETX_STRATEGY use the same words.
     */
    public static final Token NMX_STREAMINGDATA_RETX_STRATEGY_FIRSTCOMEFIRSTSERVED =
        new LookupToken( NMX07 + "streamingdata/retx/strategy/firstcomefirstserved",
                         true );
    public static final Token NMX_STREAMINGDATA_RETX_STRATEGY_ORDEREDSHORTERMCOMPLETE =
        new LookupToken( NMX07 + "streamingdata/retx/strategy/orderedshortermcomplete",
                         true );
    public static final Token NMX_SYSTEM_SELECTED =
        new LookupToken( NMX07 + "system/selected",
                         true );
    /**
     * Terms under NMX07TERMS mix lower case, such as allowfuturetime, with camel case, such as
     * bootTime; each text is stored exactly as written.
     */
    public static final Token NMX_TERMS_ALLOWFUTURETIME =
        new LookupToken( NMX07TERMS + "allowfuturetime",
                         true );
    public static final Token NMX_TERMS_BANDID =
        new LookupToken( NMX07TERMS + "bandid",
                         true );
    public static final Token NMX_TERMS_BOOT_TIME =
        new LookupToken( NMX07TERMS + "bootTime",
                         true );
    public static final Token NMX_TERMS_DESCRIBES_DATA_FROM_DATASOURCE =
        new LookupToken( NMX07TERMS + "describesDataFromDatasource",
                         true );
    /**
     * The only token built from NMX06TERMS. Its inclusive partner at 1215 writes the same prefix
     * literally and has a number, while this one has none.
     */
    public static final Token NMX_TERMS_END_EXCLUSIVE =
        new LookupToken( NMX06TERMS + "exclusiveEnd",
                         true );
    public static final Token NMX_TERMS_HTTP_PORT =
        new LookupToken( NMX07TERMS + "httpPort",
                         true );
    public static final Token NMX_TERMS_INSTRUMENT_ID =
        new LookupToken( NMX07TERMS + "instrumentId",
                         true );
    public static final Token NMX_TERMS_IPADDRESS =
        new LookupToken( NMX07TERMS + "ipaddress",
                         true );
    public static final Token NMX_TERMS_IS_ON_DEMAND =
        new LookupToken( NMX07TERMS + "isOnDemand",
                         true );
    /**
     * The length bounds maxlength and minlength are NMX07 terms, separate from the XML Schema
     * value bounds XSD_MINIMUM and XSD_MAXIMUM at 1135 and 1137.
     */
    public static final Token NMX_TERMS_MAXLENGTH =
        new LookupToken( NMX07TERMS + "maxlength",
                         true );
    public static final Token NMX_TERMS_MINENTRIES =
        new LookupToken( NMX07TERMS + "minentries",
                         true );
    public static final Token NMX_TERMS_MINLENGTH =
        new LookupToken( NMX07TERMS + "minlength",
                         true );
    /**
     * The same words form NMX_TYPE_TOTAL_NUMBER_OF_GAPS under types and the resource
     * total/number/of/gaps at 4143, so term, type and resource are three tokens.
     */
    public static final Token NMX_TERMS_TOTAL_NUMBER_OF_GAPS =
        new LookupToken( NMX07TERMS + "totalNumberOfGaps",
                         true );
    public static final Token NMX_TERMS_TOTAL_NUMBER_OF_TIME_TEARS =
        new LookupToken( NMX07TERMS + "totalNumberOfTimeTears",
                         true );
    public static final Token NMX_TERMS_VALIDVALUEPARTOWNER =
        new LookupToken( NMX07TERMS + "validvaluepartowner",
                         true );
    /**
     * Type names join the words into one CamelCase local name, such as AcquisitionStatistics,
     * while the resource at 4269 splits them into acquisition/statistics.
     */
    public static final Token NMX_TYPE_ACQUISITION_STATISTICS =
        new LookupToken( NMX07TYPES + "AcquisitionStatistics",
                         true );
    public static final Token NMX_TYPE_ACQUISITION_STATISTICS_DATA_SOURCE =
        new LookupToken( NMX07TYPES + "AcquisitionStatisticsDataSource",
                         true );
    public static final Token NMX_TYPE_ACQUISITION_STATISTICS_TIME_SERIES =
        new LookupToken( NMX07TYPES + "AcquisitionStatisticsTimeSeries",
                         true );
    public static final Token NMX_TYPE_ACQUISITION_STATISTICS_TOTALS =
        new LookupToken( NMX07TYPES + "AcquisitionStatisticsTotals",
                         true );
    public static final Token NMX_TYPE_ALL_BANDS =
        new LookupToken( NMX07TYPES + "AllBands",
                         true );
    public static final Token NMX_TYPE_ALTITUDE =
        new LookupToken( NMX07TYPES + "Altitude",
                         true );
    public static final Token NMX_TYPE_APOLLO_SYSTEM =
        new LookupToken( NMX07TYPES + "ApolloSystem",
                         true );
    public static final Token NMX_TYPE_APOLLO_UI =
        new LookupToken( NMX07TYPES + "ApolloUi",
                         true );
    public static final Token NMX_TYPE_APPLICATION_CONFIGURATION =
        new LookupToken( NMX07TYPES + "ApplicationConfiguration",
                         true );
    public static final Token NMX_TYPE_AUTOREFRESH =
        new LookupToken( NMX07TYPES + "Autorefresh",
                         true );
    public static final Token NMX_TYPE_AVAILABILITY_SUMMARY_ALL =
        new LookupToken( NMX07TYPES + "AvailabilitySummaryAll",
                         true );
    public static final Token NMX_TYPE_AVAILABILITY_SUMMARY_INTERVAL =
        new LookupToken( NMX07TYPES + "AvailabilitySummaryInterval",
                         true );
    public static final Token NMX_TYPE_AVAILABILITY_SUMMARY_INTERVAL_WIDTH =
        new LookupToken( NMX07TYPES + "AvailabilitySummaryIntervalWidth",
                         true );
    public static final Token NMX_TYPE_AVAILABILITY_SUMMARY_TIME_SERIES =
        new LookupToken( NMX07TYPES + "AvailabilitySummaryTimeSeries",
                         true );
    /**
     * Capitalised only at its first letter, Availabletimes, like several types here, while others
     * keep inner capitals, such as AvailableTimeRange below; the casing of each local name has to
     * be copied exactly.
     */
    public static final Token NMX_TYPE_AVAILABLETIMES =
        new LookupToken( NMX07TYPES + "Availabletimes",
                         true );
    public static final Token NMX_TYPE_AVAILABLE_TIME_RANGE =
        new LookupToken( NMX07TYPES + "AvailableTimeRange",
                         true );
    public static final Token NMX_TYPE_BAND_OLDEST_LIVE_PACKET_TIME =
        new LookupToken( NMX07TYPES + "BandOldestLivePacketTime",
                         true );
    public static final Token NMX_TYPE_BASEDIRECTORY =
        new LookupToken( NMX07TYPES + "Basedirectory",
                         true );
    /**
     * Binder and its eight field types append the field to Binder with one capital, such as
     * BinderApikey, while the resource paths at 4301 to 4317 use binder/ with lower-case fields.
     */
    public static final Token NMX_TYPE_BINDER =
        new LookupToken( NMX07TYPES + "Binder",
                         true );
    public static final Token NMX_TYPE_BINDER_APIKEY =
        new LookupToken( NMX07TYPES + "BinderApikey",
                         true );
    public static final Token NMX_TYPE_BINDER_BINDERTYPE =
        new LookupToken( NMX07TYPES + "BinderBindertype",
                         true );
    public static final Token NMX_TYPE_BINDER_BINDERURL =
        new LookupToken( NMX07TYPES + "BinderBinderurl",
                         true );
    public static final Token NMX_TYPE_BINDER_CACHEFILE =
        new LookupToken( NMX07TYPES + "BinderCachefile",
                         true );
    public static final Token NMX_TYPE_BINDER_ENABLED =
        new LookupToken( NMX07TYPES + "BinderEnabled",
                         true );
    public static final Token NMX_TYPE_BINDER_EXHAUSTIVESEARCH =
        new LookupToken( NMX07TYPES + "BinderExhaustivesearch",
                         true );
    public static final Token NMX_TYPE_BINDER_RANGE =
        new LookupToken( NMX07TYPES + "BinderRange",
                         true );
    public static final Token NMX_TYPE_BINDER_TIMERESOLUTION =
        new LookupToken( NMX07TYPES + "BinderTimeresolution",
                         true );
    public static final Token NMX_TYPE_BITRATE =
        new LookupToken( NMX07TYPES + "Bitrate",
                         true );
    public static final Token NMX_TYPE_BLOCK_LEVEL_CRC =
        new LookupToken( NMX07TYPES + "BlockLevelCrc",
                         true );
    public static final Token NMX_TYPE_BYTES_RECIEVED =
        new LookupToken( NMX07TYPES + "BytesRecieved",
                         true );
    public static final Token NMX_TYPE_CALIBRATIONLIBRARY =
        new LookupToken( NMX07TYPES + "Calibrationlibrary",
                         true );
    public static final Token NMX_TYPE_CALIBRATIONSYSTEM =
        new LookupToken( NMX07TYPES + "Calibrationsystem",
                         true );
    /**
     * This type uses NMX05TYPES while its neighbours use NMX07TYPES; two more such exceptions
     * appear further down this run.
     */
    public static final Token NMX_TYPE_CARINA =
        new LookupToken( NMX05TYPES + "Carina",
                         true );
    /**
     * Channel and ChannelInfo match by words the resources channel and channel/info at 4327 and
     * 4329.
     */
    public static final Token NMX_TYPE_CHANNEL =
        new LookupToken( NMX07TYPES + "Channel",
                         true );
    public static final Token NMX_TYPE_CHANNEL_INFO =
        new LookupToken( NMX07TYPES + "ChannelInfo",
                         true );
    public static final Token NMX_TYPE_CONFIG_COMMITSTATE =
        new LookupToken( NMX07TYPES + "ConfigCommitstate",
                         true );
    public static final Token NMX_TYPE_CONFIG_USED =
        new LookupToken( NMX07TYPES + "ConfigUsed",
                         true );
    public static final Token NMX_TYPE_CONTIGUOUS_PACKET_RANGE =
        new LookupToken( NMX07TYPES + "ContiguousPacketRange",
                         true );
    public static final Token NMX_TYPE_CONTROLLINETABLE =
        new LookupToken( NMX07TYPES + "Controllinetable",
                         true );
    /**
     * Another NMX05TYPES exception in the NMX07 run, so changing NMX07TYPES leaves it unchanged.
     */
    public static final Token NMX_TYPE_CYGNUS =
        new LookupToken( NMX05TYPES + "Cygnus",
                         true );
    public static final Token NMX_TYPE_DATAARCHIVE =
        new LookupToken( NMX07TYPES + "Dataarchive",
                         true );
    public static final Token NMX_TYPE_DATAARCHIVE_ENABLE_SOH =
        new LookupToken( NMX07TYPES + "DataarchiveEnableSoh",
                         true );
    public static final Token NMX_TYPE_DATAARCHIVE_MINISEED_GROUPING =
        new LookupToken( NMX07TYPES + "DataarchiveMiniseedGrouping",
                         true );
    public static final Token NMX_TYPE_DATAARCHIVE_PERIOD =
        new LookupToken( NMX07TYPES + "DataarchivePeriod",
                         true );
    public static final Token NMX_TYPE_DATAARCHIVE_SOH_FORMAT =
        new LookupToken( NMX07TYPES + "DataarchiveSohFormat",
                         true );
    /**
     * Gap counts appear under several near-identical type names, DataGaps, Gaps, NumOfGaps,
     * NumberOfGaps and TotalNumberOfGaps; each is a distinct text and token.
     */
    public static final Token NMX_TYPE_DATA_GAPS =
        new LookupToken( NMX07TYPES + "DataGaps",
                         true );
    /**
     * A Date type under NMX07TYPES, separate from the XML Schema DATATYPE_DATE and from
     * NMX_TYPE_VALIDATOR_DATE.
     */
    public static final Token NMX_TYPE_DATE =
        new LookupToken( NMX07TYPES + "Date",
                         true );
    public static final Token NMX_TYPE_DEFAULT_SCNL_TABLE_FILE_NAME =
        new LookupToken( NMX07TYPES + "DefaultScnlTableFileName",
                         true );
    public static final Token NMX_TYPE_DIGITIZER_FRONTEND =
        new LookupToken( NMX07TYPES + "DigitizerFrontend",
                         true );
    public static final Token NMX_TYPE_DIGITIZER_FRONTEND_INPUTRANGE =
        new LookupToken( NMX07TYPES + "DigitizerFrontendInputrange",
                         true );
    public static final Token NMX_TYPE_DISCOVERY =
        new LookupToken( NMX07TYPES + "Discovery",
                         true );
    public static final Token NMX_TYPE_DUPLICATE_RETX_RECEIVED =
        new LookupToken( NMX07TYPES + "DuplicateRetxReceived",
                         true );
    public static final Token NMX_TYPE_EARTH_LOCATION =
        new LookupToken( NMX07TYPES + "EarthLocation",
                         true );
    public static final Token NMX_TYPE_ETHERNET =
        new LookupToken( NMX07TYPES + "Ethernet",
                         true );
    public static final Token NMX_TYPE_GAPS =
        new LookupToken( NMX07TYPES + "Gaps",
                         true );
    public static final Token NMX_TYPE_GAP_FILLING =
        new LookupToken( NMX07TYPES + "GapFilling",
                         true );
    public static final Token NMX_TYPE_GAP_FILLING_START_TIME =
        new LookupToken( NMX07TYPES + "GapFillingStartTime",
                         true );
    public static final Token NMX_TYPE_INSTRUMENT_AVAILABILITY_SUMMARY =
        new LookupToken( NMX07TYPES + "InstrumentAvailabilitySummary",
                         true );
    /**
     * A type whose local name is Label; it is a URI token flagged true, unlike the LABEL_
     * constants, which are display texts flagged false.
     */
    public static final Token NMX_TYPE_LABEL =
        new LookupToken( NMX07TYPES + "Label",
                         true );
    public static final Token NMX_TYPE_LOGLOCATION =
        new LookupToken( NMX07TYPES + "Loglocation",
                         true );
    public static final Token NMX_TYPE_MASS =
        new LookupToken( NMX07TYPES + "Mass",
                         true );
    public static final Token NMX_TYPE_MAXIMUM_LATENCY_NON_RETX =
        new LookupToken( NMX07TYPES + "MaximumLatencyNonRetx",
                         true );
    public static final Token NMX_TYPE_MAXIMUM_LATENCY_RETX =
        new LookupToken( NMX07TYPES + "MaximumLatencyRetx",
                         true );
    public static final Token NMX_TYPE_MINIMUM_LATENCY_NON_RETX =
        new LookupToken( NMX07TYPES + "MinimumLatencyNonRetx",
                         true );
    public static final Token NMX_TYPE_MINIMUM_LATENCY_RETX =
        new LookupToken( NMX07TYPES + "MinimumLatencyRetx",
                         true );
    public static final Token NMX_TYPE_MODEM_TDMA_SLOT_RXSTATS =
        new LookupToken( NMX07TYPES + "ModemTdmaSlotRxstats",
                         true );
    public static final Token NMX_TYPE_MODEM_TDMA_SLOT_TXSTATS =
        new LookupToken( NMX07TYPES + "ModemTdmaSlotTxstats",
                         true );
    public static final Token NMX_TYPE_NETWORK_PORT =
        new LookupToken( NMX07TYPES + "NetworkPort",
                         true );
    public static final Token NMX_TYPE_NETWORK_TTL =
        new LookupToken( NMX07TYPES + "NetworkTtl",
                         true );
    public static final Token NMX_TYPE_NMXP_ALERT_MESSAGE =
        new LookupToken( NMX07TYPES + "NmxpAlertMessage",
                         true );
    /**
     * Nt and NtFragmentSize match the resources nt/enabled and nt/fragment/size at 4423 and 4425,
     * while the block level CRC at 4421 has the type BlockLevelCrc, without the Nt prefix.
     */
    public static final Token NMX_TYPE_NT =
        new LookupToken( NMX07TYPES + "Nt",
                         true );
    public static final Token NMX_TYPE_NT_FRAGMENT_SIZE =
        new LookupToken( NMX07TYPES + "NtFragmentSize",
                         true );
    public static final Token NMX_TYPE_NUMBER_OF_GAPS =
        new LookupToken( NMX07TYPES + "NumberOfGaps",
                         true );
    public static final Token NMX_TYPE_NUMBER_OF_INTERVAL_TIME_TEARS =
        new LookupToken( NMX07TYPES + "NumberOfIntervalTimeTears",
                         true );
    public static final Token NMX_TYPE_NUM_OF_GAPS =
        new LookupToken( NMX07TYPES + "NumOfGaps",
                         true );
    public static final Token NMX_TYPE_NUM_PACKET =
        new LookupToken( NMX07TYPES + "NumPacket",
                         true );
    /**
     * NwCoordinate and SeCoordinate match the resources north/west and south/east at 4419 and
     * 4513, abbreviated in the type and spelled out in the path.
     */
    public static final Token NMX_TYPE_NW_COORDINATE =
        new LookupToken( NMX07TYPES + "NwCoordinate",
                         true );
    public static final Token NMX_TYPE_OLDEST_LIVE_PACKET_TIME =
        new LookupToken( NMX07TYPES + "OldestLivePacketTime",
                         true );
    public static final Token NMX_TYPE_OVERALLAVAILABLETIME =
        new LookupToken( NMX07TYPES + "Overallavailabletime",
                         true );
    public static final Token NMX_TYPE_PACKETSTREAM_MOSTRECENTPACKETTIME =
        new LookupToken( NMX07TYPES + "PacketstreamMostrecentpackettime",
                         true );
    public static final Token NMX_TYPE_PACKETS_MISSED =
        new LookupToken( NMX07TYPES + "PacketsMissed",
                         true );
    public static final Token NMX_TYPE_PACKETS_RECEIVED =
        new LookupToken( NMX07TYPES + "PacketsReceived",
                         true );
    public static final Token NMX_TYPE_PERCENTAGE =
        new LookupToken( NMX07TYPES + "Percentage",
                         true );
    public static final Token NMX_TYPE_PERCENT_AVAILABILITY =
        new LookupToken( NMX07TYPES + "PercentAvailability",
                         true );
    /**
     * Position, Positiontimerange, Positiontimerangelist and Positiontimerangelistmap each extend
     * the previous name, like the resources at 4443 to 4449 in the same order.
     */
    public static final Token NMX_TYPE_POSITION =
        new LookupToken( NMX07TYPES + "Position",
                         true );
    public static final Token NMX_TYPE_POSITIONTIMERANGE =
        new LookupToken( NMX07TYPES + "Positiontimerange",
                         true );
    public static final Token NMX_TYPE_POSITIONTIMERANGELIST =
        new LookupToken( NMX07TYPES + "Positiontimerangelist",
                         true );
    public static final Token NMX_TYPE_POSITIONTIMERANGELISTMAP =
        new LookupToken( NMX07TYPES + "Positiontimerangelistmap",
                         true );
    /**
     * Project types join Project with the field, as in ProjectDataformat, while the project
     * resources from 4003 use project/ and split the field into segments.
     */
    public static final Token NMX_TYPE_PROJECT =
        new LookupToken( NMX07TYPES + "Project",
                         true );
    public static final Token NMX_TYPE_PROJECT_ALLINSTRUMENTS =
        new LookupToken( NMX07TYPES + "ProjectAllinstruments",
                         true );
    public static final Token NMX_TYPE_PROJECT_CHAN_SETTING_CHANNEL_SPEC =
        new LookupToken( NMX07TYPES + "ProjectChanSettingChannelSpec",
                         true );
    public static final Token NMX_TYPE_PROJECT_CHAN_SETTING_INSTRUMENT_SPEC =
        new LookupToken( NMX07TYPES + "ProjectChanSettingInstrumentSpec",
                         true );
    public static final Token NMX_TYPE_PROJECT_CHAN_SETTING_LOCATION_SPEC =
        new LookupToken( NMX07TYPES + "ProjectChanSettingLocationSpec",
                         true );
    public static final Token NMX_TYPE_PROJECT_CHAN_SETTING_NETWORK_SPEC =
        new LookupToken( NMX07TYPES + "ProjectChanSettingNetworkSpec",
                         true );
    public static final Token NMX_TYPE_PROJECT_CHAN_SETTING_STATION_SPEC =
        new LookupToken( NMX07TYPES + "ProjectChanSettingStationSpec",
                         true );
    public static final Token NMX_TYPE_PROJECT_CREATION_TIME =
        new LookupToken( NMX07TYPES + "ProjectCreationTime",
                         true );
    public static final Token NMX_TYPE_PROJECT_DATAFORMAT =
        new LookupToken( NMX07TYPES + "ProjectDataformat",
                         true );
    public static final Token NMX_TYPE_PROJECT_DATA_FORMAT_ATTR_COMBINED =
        new LookupToken( NMX07TYPES + "ProjectDataFormatAttrCombined",
                         true );
    public static final Token NMX_TYPE_PROJECT_DATA_FORMAT_ATTR_DATARECORDSIZE =
        new LookupToken( NMX07TYPES + "ProjectDataFormatAttrDatarecordsize",
                         true );
    public static final Token NMX_TYPE_PROJECT_DATA_FORMAT_ATTR_SORTED =
        new LookupToken( NMX07TYPES + "ProjectDataFormatAttrSorted",
                         true );
    public static final Token NMX_TYPE_PROJECT_DAYSCHEDULETYPE =
        new LookupToken( NMX07TYPES + "ProjectDayscheduletype",
                         true );
    public static final Token NMX_TYPE_PROJECT_DAYSOFMONTH =
        new LookupToken( NMX07TYPES + "ProjectDaysofmonth",
                         true );
    public static final Token NMX_TYPE_PROJECT_DEFAULT_CHANNEL1_NAME =
        new LookupToken( NMX07TYPES + "ProjectDefaultChannel1Name",
                         true );
    public static final Token NMX_TYPE_PROJECT_DEFAULT_CHANNEL2_NAME =
        new LookupToken( NMX07TYPES + "ProjectDefaultChannel2Name",
                         true );
    public static final Token NMX_TYPE_PROJECT_DEFAULT_CHANNEL3_NAME =
        new LookupToken( NMX07TYPES + "ProjectDefaultChannel3Name",
                         true );
    public static final Token NMX_TYPE_PROJECT_DEFAULT_LOCATION =
        new LookupToken( NMX07TYPES + "ProjectDefaultLocation",
                         true );
    public static final Token NMX_TYPE_PROJECT_DEFAULT_NETWORK_NAME =
        new LookupToken( NMX07TYPES + "ProjectDefaultNetworkName",
                         true );
    public static final Token NMX_TYPE_PROJECT_ENDTIME =
        new LookupToken( NMX07TYPES + "ProjectEndtime",
                         true );
    public static final Token NMX_TYPE_PROJECT_EXPIRATIONTIME =
        new LookupToken( NMX07TYPES + "ProjectExpirationtime",
                         true );
    public static final Token NMX_TYPE_PROJECT_FILEDURATION =
        new LookupToken( NMX07TYPES + "ProjectFileduration",
                         true );
    public static final Token NMX_TYPE_PROJECT_FILEINTERVAL =
        new LookupToken( NMX07TYPES + "ProjectFileinterval",
                         true );
    public static final Token NMX_TYPE_PROJECT_FREQUENCY =
        new LookupToken( NMX07TYPES + "ProjectFrequency",
                         true );
    public static final Token NMX_TYPE_PROJECT_HOUROFDAY =
        new LookupToken( NMX07TYPES + "ProjectHourofday",
                         true );
    public static final Token NMX_TYPE_PROJECT_INITIATIONTIME =
        new LookupToken( NMX07TYPES + "ProjectInitiationtime",
                         true );
    public static final Token NMX_TYPE_PROJECT_LIBRARY =
        new LookupToken( NMX07TYPES + "ProjectLibrary",
                         true );
    public static final Token NMX_TYPE_PROJECT_MAX_RETRIEVALS =
        new LookupToken( NMX07TYPES + "ProjectMaxRetrievals",
                         true );
    public static final Token NMX_TYPE_PROJECT_MINUTE =
        new LookupToken( NMX07TYPES + "ProjectMinute",
                         true );
    public static final Token NMX_TYPE_PROJECT_MODIFICATION_TIME =
        new LookupToken( NMX07TYPES + "ProjectModificationTime",
                         true );
    public static final Token NMX_TYPE_PROJECT_NUM_RETRIES =
        new LookupToken( NMX07TYPES + "ProjectNumRetries",
                         true );
    public static final Token NMX_TYPE_PROJECT_OUTPUTDIRECTORY =
        new LookupToken( NMX07TYPES + "ProjectOutputdirectory",
                         true );
    public static final Token NMX_TYPE_PROJECT_OUTPUT_DIRECTORY_SPEC =
        new LookupToken( NMX07TYPES + "ProjectOutputDirectorySpec",
                         true );
    public static final Token NMX_TYPE_PROJECT_POST_TRIGGER_SECS =
        new LookupToken( NMX07TYPES + "ProjectPostTriggerSecs",
                         true );
    public static final Token NMX_TYPE_PROJECT_PRE_TRIGGER_SECS =
        new LookupToken( NMX07TYPES + "ProjectPreTriggerSecs",
                         true );
    public static final Token NMX_TYPE_PROJECT_PROJECTNAME =
        new LookupToken( NMX07TYPES + "ProjectProjectname",
                         true );
    public static final Token NMX_TYPE_PROJECT_PROJECTTYPE =
        new LookupToken( NMX07TYPES + "ProjectProjecttype",
                         true );
    public static final Token NMX_TYPE_PROJECT_RETRY_INTERVAL =
        new LookupToken( NMX07TYPES + "ProjectRetryInterval",
                         true );
    public static final Token NMX_TYPE_PROJECT_SCHEDULETYPE =
        new LookupToken( NMX07TYPES + "ProjectScheduletype",
                         true );
    public static final Token NMX_TYPE_PROJECT_SCHEDULE_ENABLED =
        new LookupToken( NMX07TYPES + "ProjectScheduleEnabled",
                         true );
    public static final Token NMX_TYPE_PROJECT_SHOT_LIST =
        new LookupToken( NMX07TYPES + "ProjectShotList",
                         true );
    public static final Token NMX_TYPE_PROJECT_SNCL_TABLE_FILENAME =
        new LookupToken( NMX07TYPES + "ProjectSnclTableFilename",
                         true );
    public static final Token NMX_TYPE_PROJECT_SORT_ORDER =
        new LookupToken( NMX07TYPES + "ProjectSortOrder",
                         true );
    public static final Token NMX_TYPE_PROJECT_STARTTIME =
        new LookupToken( NMX07TYPES + "ProjectStarttime",
                         true );
    /**
     * First of the status types built from PROJECT_STATUS_TYPES. The status resources for project,
     * store, instrument, channel and time range carry the one-byte numbers 51 to 59, while these
     * types carry no number.
     */
    public static final Token NMX_TYPE_PROJECT_STATUS_CHANNEL =
        new LookupToken( PROJECT_STATUS_TYPES + "Channel",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_CHANNEL_NAME =
        new LookupToken( PROJECT_STATUS_TYPES + "ChannelName",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_COMPLETE =
        new LookupToken( PROJECT_STATUS_TYPES + "Complete",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_DOWNLOADED_RANGES =
        new LookupToken( PROJECT_STATUS_TYPES + "DownloadedRanges",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_FAILURE_RANGES =
        new LookupToken( PROJECT_STATUS_TYPES + "FailureRanges",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_INSTRUMENT =
        new LookupToken( PROJECT_STATUS_TYPES + "Instrument",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_INSTRUMENT_ID =
        new LookupToken( PROJECT_STATUS_TYPES + "InstrumentId",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_LAST_RUN_TIME =
        new LookupToken( PROJECT_STATUS_TYPES + "LastRunTime",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_MESSAGE =
        new LookupToken( PROJECT_STATUS_TYPES + "Message",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_NOTAVAILABLE_RANGES =
        new LookupToken( PROJECT_STATUS_TYPES + "NotavailableRanges",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_NUMBER_RETRIES =
        new LookupToken( PROJECT_STATUS_TYPES + "NumberRetries",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_PROJECT =
        new LookupToken( PROJECT_STATUS_TYPES + "Project",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_PROJECT_ID =
        new LookupToken( PROJECT_STATUS_TYPES + "ProjectId",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_STORE =
        new LookupToken( PROJECT_STATUS_TYPES + "Store",
                         true );
    public static final Token NMX_TYPE_PROJECT_STATUS_STORE_ID =
        new LookupToken( PROJECT_STATUS_TYPES + "StoreId",
                         true );
    /**
     * TimeRange here against the resource text project/status/timerange at 59, all lower case, so
     * the texts differ in case as well as in form.
     */
    public static final Token NMX_TYPE_PROJECT_STATUS_TIME_RANGE =
        new LookupToken( PROJECT_STATUS_TYPES + "TimeRange",
                         true );
    public static final Token NMX_TYPE_PROJECT_STORE_SPECIFICATIONS =
        new LookupToken( NMX07TYPES + "ProjectStoreSpecifications",
                         true );
    public static final Token NMX_TYPE_PROJECT_TIMEOFDAY =
        new LookupToken( NMX07TYPES + "ProjectTimeofday",
                         true );
    public static final Token NMX_TYPE_PROJECT_TIMESERIES1 =
        new LookupToken( NMX07TYPES + "ProjectTimeseries1",
                         true );
    public static final Token NMX_TYPE_PROJECT_TIMESERIES2 =
        new LookupToken( NMX07TYPES + "ProjectTimeseries2",
                         true );
    public static final Token NMX_TYPE_PROJECT_TIMESERIES3 =
        new LookupToken( NMX07TYPES + "ProjectTimeseries3",
                         true );
    public static final Token NMX_TYPE_PROJECT_TRIGGER_LIST =
        new LookupToken( NMX07TYPES + "ProjectTriggerList",
                         true );
    public static final Token NMX_TYPE_RAWDATA_CHANNELINDEX =
        new LookupToken( NMX07TYPES + "RawdataChannelindex",
                         true );
    public static final Token NMX_TYPE_RAWDATA_LOCATIONANDCHANNELPATH =
        new LookupToken( NMX07TYPES + "RawdataLocationandchannelpath",
                         true );
    /**
     * 4685 is two above VIEW_TOP's 4683, the highest id used by any other token here, although
     * this token is declared earlier.
     */
    public static final Token NMX_TYPE_RAWDATA_TYPE =
        new LookupToken( 4685, NMX07TYPES + "RawdataType",
                         true );
    /**
     * Rectangle and Region match by name map/rectangle and map/region at 4405 and 4407.
     */
    public static final Token NMX_TYPE_RECTANGLE =
        new LookupToken( NMX07TYPES + "Rectangle",
                         true );
    public static final Token NMX_TYPE_REGION =
        new LookupToken( NMX07TYPES + "Region",
                         true );
    public static final Token NMX_TYPE_REQUESTED_TIME_RANGE =
        new LookupToken( NMX07TYPES + "RequestedTimeRange",
                         true );
    public static final Token NMX_TYPE_RETRIEVAL =
        new LookupToken( NMX07TYPES + "Retrieval",
                         true );
    public static final Token NMX_TYPE_RETRIEVAL_CHANNELNAME =
        new LookupToken( NMX07TYPES + "RetrievalChannelname",
                         true );
    public static final Token NMX_TYPE_RETRIEVAL_LOCATIONNAME =
        new LookupToken( NMX07TYPES + "RetrievalLocationname",
                         true );
    public static final Token NMX_TYPE_RETRIEVAL_NETWORKNAME =
        new LookupToken( NMX07TYPES + "RetrievalNetworkname",
                         true );
    public static final Token NMX_TYPE_RETRIEVAL_RETRIEVALMARK =
        new LookupToken( NMX07TYPES + "RetrievalRetrievalmark",
                         true );
    public static final Token NMX_TYPE_RETRIEVAL_SOHCODE =
        new LookupToken( NMX07TYPES + "RetrievalSohcode",
                         true );
    public static final Token NMX_TYPE_RETRIEVAL_STATIONNAME =
        new LookupToken( NMX07TYPES + "RetrievalStationname",
                         true );
    public static final Token NMX_TYPE_RETX_PACKETS_RECEIVED =
        new LookupToken( NMX07TYPES + "RetxPacketsReceived",
                         true );
    public static final Token NMX_TYPE_RETX_PACKETS_REQUESTED =
        new LookupToken( NMX07TYPES + "RetxPacketsRequested",
                         true );
    public static final Token NMX_TYPE_RETX_PACKETS_RE_REQUESTED =
        new LookupToken( NMX07TYPES + "RetxPacketsReRequested",
                         true );
    public static final Token NMX_TYPE_RETX_REQUESTS =
        new LookupToken( NMX07TYPES + "RetxRequests",
                         true );
    public static final Token NMX_TYPE_SAMPLERATE =
        new LookupToken( NMX07TYPES + "Samplerate",
                         true );
    public static final Token NMX_TYPE_SECURITY =
        new LookupToken( NMX07TYPES + "Security",
                         true );
    public static final Token NMX_TYPE_SECURITY_LOCALAUTHENTICATIONMODE =
        new LookupToken( NMX07TYPES + "SecurityLocalauthenticationmode",
                         true );
    /**
     * There is one SeedChannelName type but three channel resources, seed/channel1 to
     * seed/channel3, at 4487 to 4491.
     */
    public static final Token NMX_TYPE_SEED_CHANNEL_NAME =
        new LookupToken( NMX07TYPES + "SeedChannelName",
                         true );
    public static final Token NMX_TYPE_SEED_LOCATION =
        new LookupToken( NMX07TYPES + "SeedLocation",
                         true );
    public static final Token NMX_TYPE_SEED_NETWORK_NAME =
        new LookupToken( NMX07TYPES + "SeedNetworkName",
                         true );
    public static final Token NMX_TYPE_SEED_STATION_NAME =
        new LookupToken( NMX07TYPES + "SeedStationName",
                         true );
    public static final Token NMX_TYPE_SENSORLIBRARY =
        new LookupToken( NMX07TYPES + "Sensorlibrary",
                         true );
    public static final Token NMX_TYPE_SENSOR_ASSERTVALUE =
        new LookupToken( NMX07TYPES + "SensorAssertvalue",
                         true );
    public static final Token NMX_TYPE_SENSOR_CALMODE =
        new LookupToken( NMX07TYPES + "SensorCalmode",
                         true );
    public static final Token NMX_TYPE_SENSOR_CONTROLLINE =
        new LookupToken( NMX07TYPES + "SensorControlline",
                         true );
    public static final Token NMX_TYPE_SENSOR_DEASSERTVALUE =
        new LookupToken( NMX07TYPES + "SensorDeassertvalue",
                         true );
    public static final Token NMX_TYPE_SENSOR_MASSPOSITIONHIGHTHRESHOLD =
        new LookupToken( NMX07TYPES + "SensorMasspositionhighthreshold",
                         true );
    public static final Token NMX_TYPE_SENSOR_MASSPOSITIONLOWTHRESHOLD =
        new LookupToken( NMX07TYPES + "SensorMasspositionlowthreshold",
                         true );
    public static final Token NMX_TYPE_SEPARATE_PACKET_RANGE =
        new LookupToken( NMX07TYPES + "SeparatePacketRange",
                         true );
    public static final Token NMX_TYPE_SE_COORDINATE =
        new LookupToken( NMX07TYPES + "SeCoordinate",
                         true );
    /**
     * Shorttermcomplete and its threshold match the resources shorttermcomplete and
     * shorttermcompletethreshold at 4507 and 4511; the enable resource at 4509 between them has no
     * type of its own here.
     */
    public static final Token NMX_TYPE_SHORTTERMCOMPLETE =
        new LookupToken( NMX07TYPES + "Shorttermcomplete",
                         true );
    public static final Token NMX_TYPE_SHORTTERMCOMPLETETHRESHOLD =
        new LookupToken( NMX07TYPES + "Shorttermcompletethreshold",
                         true );
    public static final Token NMX_TYPE_SOFTWAREGAIN =
        new LookupToken( NMX07TYPES + "Softwaregain",
                         true );
    public static final Token NMX_TYPE_SPACE_USED_STOREDIVISION =
        new LookupToken( NMX07TYPES + "SpaceUsedStoredivision",
                         true );
    public static final Token NMX_TYPE_STORE_CREATION =
        new LookupToken( NMX07TYPES + "StoreCreation",
                         true );
    public static final Token NMX_TYPE_STORE_MEDIA =
        new LookupToken( NMX07TYPES + "StoreMedia",
                         true );
    public static final Token NMX_TYPE_STORE_PERCENT_USED =
        new LookupToken( NMX07TYPES + "StorePercentUsed",
                         true );
    public static final Token NMX_TYPE_STORE_READONLY =
        new LookupToken( NMX07TYPES + "StoreReadonly",
                         true );
    public static final Token NMX_TYPE_STORE_REGISTRY =
        new LookupToken( NMX07TYPES + "StoreRegistry",
                         true );
    public static final Token NMX_TYPE_STORE_SEGMENTSIZE =
        new LookupToken( NMX07TYPES + "StoreSegmentsize",
                         true );
    public static final Token NMX_TYPE_STORE_SIZE =
        new LookupToken( NMX07TYPES + "StoreSize",
                         true );
    public static final Token NMX_TYPE_STORE_SPACE_USED =
        new LookupToken( NMX07TYPES + "StoreSpaceUsed",
                         true );
    public static final Token NMX_TYPE_STORE_SPECIFICATION =
        new LookupToken( NMX07TYPES + "StoreSpecification",
                         true );
    public static final Token NMX_TYPE_STORE_SPECIFICATION_DATE =
        new LookupToken( NMX07TYPES + "StoreSpecificationDate",
                         true );
    public static final Token NMX_TYPE_STORE_SPECIFICATION_EXPRESSION =
        new LookupToken( NMX07TYPES + "StoreSpecificationExpression",
                         true );
    public static final Token NMX_TYPE_STORE_SPECIFICATION_TYPE =
        new LookupToken( NMX07TYPES + "StoreSpecificationType",
                         true );
    public static final Token NMX_TYPE_STORE_STATUS =
        new LookupToken( NMX07TYPES + "StoreStatus",
                         true );
    public static final Token NMX_TYPE_STORE_TIME_AVG_USED =
        new LookupToken( NMX07TYPES + "StoreTimeAvgUsed",
                         true );
    public static final Token NMX_TYPE_STORE_TIME_LEFT =
        new LookupToken( NMX07TYPES + "StoreTimeLeft",
                         true );
    public static final Token NMX_TYPE_STORE_VOLUMESIZE =
        new LookupToken( NMX07TYPES + "StoreVolumesize",
                         true );
    public static final Token NMX_TYPE_STREAMING =
        new LookupToken( NMX07TYPES + "Streaming",
                         true );
    public static final Token NMX_TYPE_STREAMINGDATALIBRARY =
        new LookupToken( NMX07TYPES + "Streamingdatalibrary",
                         true );
    /**
     * The streaming enable types cover alerts, raw, soh, soh all, soh arm, soh system, subsampled
     * time series, time series and triggers; the resources at 4565 to 4601 arrange the same flags
     * under paths of other shapes, such as streamingdata/soh/enable.
     */
    public static final Token NMX_TYPE_STREAMINGDATA_ENABLE_ALERTS =
        new LookupToken( NMX07TYPES + "StreamingdataEnableAlerts",
                         true );
    public static final Token NMX_TYPE_STREAMINGDATA_ENABLE_RAW =
        new LookupToken( NMX07TYPES + "StreamingdataEnableRaw",
                         true );
    public static final Token NMX_TYPE_STREAMINGDATA_ENABLE_SOH =
        new LookupToken( NMX07TYPES + "StreamingdataEnableSoh",
                         true );
    public static final Token NMX_TYPE_STREAMINGDATA_ENABLE_SOH_ALL =
        new LookupToken( NMX07TYPES + "StreamingdataEnableSohAll",
                         true );
    public static final Token NMX_TYPE_STREAMINGDATA_ENABLE_SOH_ARM =
        new LookupToken( NMX07TYPES + "StreamingdataEnableSohArm",
                         true );
    public static final Token NMX_TYPE_STREAMINGDATA_ENABLE_SOH_SYSTEM =
        new LookupToken( NMX07TYPES + "StreamingdataEnableSohSystem",
                         true );
    public static final Token NMX_TYPE_STREAMINGDATA_ENABLE_SUBSAMPLEDTIMESERIES =
        new LookupToken( NMX07TYPES + "StreamingdataEnableSubsampledtimeseries",
                         true );
    public static final Token NMX_TYPE_STREAMINGDATA_ENABLE_TIMESERIES =
        new LookupToken( NMX07TYPES + "StreamingdataEnableTimeseries",
                         true );
    public static final Token NMX_TYPE_STREAMINGDATA_ENABLE_TRIGGERS =
        new LookupToken( NMX07TYPES + "StreamingdataEnableTriggers",
                         true );
    public static final Token NMX_TYPE_STREAMINGDATA_RETX_SHORTTERMCOMPLETE_THRESHOLD =
        new LookupToken( NMX07TYPES + "StreamingdataRetxShorttermcompleteThreshold",
                         true );
    public static final Token NMX_TYPE_STREAMINGDATA_RETX_STRATEGY =
        new LookupToken( NMX07TYPES + "StreamingdataRetxStrategy",
                         true );
    public static final Token NMX_TYPE_STREAMING_FILTERED_SCNLLIST =
        new LookupToken( NMX07TYPES + "StreamingFilteredScnllist",
                         true );
    public static final Token NMX_TYPE_TCPRECEIVER =
        new LookupToken( NMX07TYPES + "Tcpreceiver",
                         true );
    public static final Token NMX_TYPE_TCPRECEIVERLIBRARY =
        new LookupToken( NMX07TYPES + "Tcpreceiverlibrary",
                         true );
    public static final Token NMX_TYPE_TCPRECEIVERSOCKETTIMEOUT =
        new LookupToken( NMX07TYPES + "Tcpreceiversockettimeout",
                         true );
    /**
     * Twenty-one receive slot types all start with TdmaRxslot, and the eight transmit slot types
     * after them with TdmaTxslot; the two groups differ only by that infix.
     */
    public static final Token NMX_TYPE_TDMA_RXSLOT_BAD_BURSTS =
        new LookupToken( NMX07TYPES + "TdmaRxslotBadBursts",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_BAD_CRC_PKTS =
        new LookupToken( NMX07TYPES + "TdmaRxslotBadCrcPkts",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_BURSTS_LOST_LOCK =
        new LookupToken( NMX07TYPES + "TdmaRxslotBurstsLostLock",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_BURST_STATE =
        new LookupToken( NMX07TYPES + "TdmaRxslotBurstState",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_CARRIER_OFFSET =
        new LookupToken( NMX07TYPES + "TdmaRxslotCarrierOffset",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_DCL_AGC_GAIN =
        new LookupToken( NMX07TYPES + "TdmaRxslotDclAgcGain",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_DISCARDED_BYTES =
        new LookupToken( NMX07TYPES + "TdmaRxslotDiscardedBytes",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_DQT_AGC_GAIN =
        new LookupToken( NMX07TYPES + "TdmaRxslotDqtAgcGain",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_FEC_BITS_CORRECTED =
        new LookupToken( NMX07TYPES + "TdmaRxslotFecBitsCorrected",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_FEC_BLOCK_ERRORS =
        new LookupToken( NMX07TYPES + "TdmaRxslotFecBlockErrors",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_FEC_CHECKSUMS_FAILED =
        new LookupToken( NMX07TYPES + "TdmaRxslotFecChecksumsFailed",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_FEC_TOTAL_BLOCKS =
        new LookupToken( NMX07TYPES + "TdmaRxslotFecTotalBlocks",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_FILLER_BYTES =
        new LookupToken( NMX07TYPES + "TdmaRxslotFillerBytes",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_GOOD_BURSTS =
        new LookupToken( NMX07TYPES + "TdmaRxslotGoodBursts",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_LOOPBACK_PKTS =
        new LookupToken( NMX07TYPES + "TdmaRxslotLoopbackPkts",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_PACKET_ERRORS =
        new LookupToken( NMX07TYPES + "TdmaRxslotPacketErrors",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_QUEUED_PKTS =
        new LookupToken( NMX07TYPES + "TdmaRxslotQueuedPkts",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_QUEUE_ERRORS =
        new LookupToken( NMX07TYPES + "TdmaRxslotQueueErrors",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_RECEIVE_POWER =
        new LookupToken( NMX07TYPES + "TdmaRxslotReceivePower",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_SYMBOL_OFFSET =
        new LookupToken( NMX07TYPES + "TdmaRxslotSymbolOffset",
                         true );
    public static final Token NMX_TYPE_TDMA_RXSLOT_TOTAL_BYTES =
        new LookupToken( NMX07TYPES + "TdmaRxslotTotalBytes",
                         true );
    /**
     * No resource paths or labels for either slot group are declared in this class, so only their
     * type URIs exist as tokens.
     */
    public static final Token NMX_TYPE_TDMA_TXSLOT_BAD_PWR =
        new LookupToken( NMX07TYPES + "TdmaTxslotBadPwr",
                         true );
    public static final Token NMX_TYPE_TDMA_TXSLOT_DISCARDED_PKTS =
        new LookupToken( NMX07TYPES + "TdmaTxslotDiscardedPkts",
                         true );
    public static final Token NMX_TYPE_TDMA_TXSLOT_FILLER_BYTES =
        new LookupToken( NMX07TYPES + "TdmaTxslotFillerBytes",
                         true );
    public static final Token NMX_TYPE_TDMA_TXSLOT_LOST_LOCKS =
        new LookupToken( NMX07TYPES + "TdmaTxslotLostLocks",
                         true );
    public static final Token NMX_TYPE_TDMA_TXSLOT_NO_LOCKS =
        new LookupToken( NMX07TYPES + "TdmaTxslotNoLocks",
                         true );
    public static final Token NMX_TYPE_TDMA_TXSLOT_TOTAL_BURSTS =
        new LookupToken( NMX07TYPES + "TdmaTxslotTotalBursts",
                         true );
    public static final Token NMX_TYPE_TDMA_TXSLOT_TOTAL_BYTES =
        new LookupToken( NMX07TYPES + "TdmaTxslotTotalBytes",
                         true );
    public static final Token NMX_TYPE_TDMA_TXSLOT_TOTAL_PKTS =
        new LookupToken( NMX07TYPES + "TdmaTxslotTotalPkts",
                         true );
    public static final Token NMX_TYPE_TEMPLATEOWNER =
        new LookupToken( NMX07TYPES + "Templateowner",
                         true );
    public static final Token NMX_TYPE_THROTTLE =
        new LookupToken( NMX07TYPES + "Throttle",
                         true );
    public static final Token NMX_TYPE_TIMEOUT =
        new LookupToken( NMX07TYPES + "Timeout",
                         true );
    public static final Token NMX_TYPE_TIME_MISSED =
        new LookupToken( NMX07TYPES + "TimeMissed",
                         true );
    public static final Token NMX_TYPE_TOTAL_DATA_BYTES_RECEIVED =
        new LookupToken( NMX07TYPES + "TotalDataBytesReceived",
                         true );
    public static final Token NMX_TYPE_TOTAL_LATENCY_NON_RETX =
        new LookupToken( NMX07TYPES + "TotalLatencyNonRetx",
                         true );
    public static final Token NMX_TYPE_TOTAL_LATENCY_RETX =
        new LookupToken( NMX07TYPES + "TotalLatencyRetx",
                         true );
    public static final Token NMX_TYPE_TOTAL_NUMBER_OF_GAPS =
        new LookupToken( NMX07TYPES + "TotalNumberOfGaps",
                         true );
    public static final Token NMX_TYPE_TOTAL_NUMBER_OF_TIME_TEARS =
        new LookupToken( NMX07TYPES + "TotalNumberOfTimeTears",
                         true );
    public static final Token NMX_TYPE_TOTAL_SAMPLES_RECEIVED =
        new LookupToken( NMX07TYPES + "TotalSamplesReceived",
                         true );
    /**
     * The third NMX05TYPES type among the NMX07 ones.
     */
    public static final Token NMX_TYPE_TRIDENT =
        new LookupToken( NMX05TYPES + "Trident",
                         true );
    public static final Token NMX_TYPE_TRIGGER_VOTES =
        new LookupToken( NMX07TYPES + "TriggerVotes",
                         true );
    public static final Token NMX_TYPE_UDP_RECEIVER =
        new LookupToken( NMX07TYPES + "UdpReceiver",
                         true );
    public static final Token NMX_TYPE_UDP_RECEIVER_LIBRARY =
        new LookupToken( NMX07TYPES + "UdpReceiverLibrary",
                         true );
    /**
     * ValidatorDate joins its words under 07 types, while the validator kinds from 1103 nest as
     * Validator/ under 06, so the two validator families differ in base and in shape.
     */
    public static final Token NMX_TYPE_VALIDATOR_DATE =
        new LookupToken( NMX07TYPES + "ValidatorDate",
                         true );
    public static final Token NMX_TYPE_VALIDATOR_DEST_IPADDRESS =
        new LookupToken( NMX07TYPES + "ValidatorDestIpaddress",
                         true );
    public static final Token NMX_TYPE_VALIDATOR_INTERFACE_IPADDRESS =
        new LookupToken( NMX07TYPES + "ValidatorInterfaceIpaddress",
                         true );
    public static final Token NMX_TYPE_VALIDATOR_MULTICAST_IPADDRESS =
        new LookupToken( NMX07TYPES + "ValidatorMulticastIpaddress",
                         true );
    public static final Token NMX_TYPE_VERSION =
        new LookupToken( NMX07TYPES + "Version",
                         true );
    public static final Token NMX_TYPE_VIEW_COMPOSITE_TEMPLATE_OWNER =
        new LookupToken( NMX07TYPES + "ViewCompositeTemplateOwner",
                         true );
    public static final Token NMX_TYPE_VIEW_VALUEITEM =
        new LookupToken( NMX07TYPES + "ViewValueitem",
                         true );
    public static final Token NMX_TYPE_WINSTREAMING =
        new LookupToken( NMX07TYPES + "Winstreaming",
                         true );
    public static final Token NMX_TYPE_WINSTREAMING_CHANNELID =
        new LookupToken( NMX07TYPES + "WinstreamingChannelid",
                         true );
    public static final Token NMX_TYPE_WINSTREAMING_CHANNEL_ENABLE =
        new LookupToken( NMX07TYPES + "WinstreamingChannelEnable",
                         true );
    public static final Token NMX_TYPE_WINSTREAMING_ENABLE =
        new LookupToken( NMX07TYPES + "WinstreamingEnable",
                         true );
    public static final Token NMX_TYPE_WINSTREAMING_MAX_PACKET_SIZE =
        new LookupToken( NMX07TYPES + "WinstreamingMaxPacketSize",
                         true );
    public static final Token NMX_TYPE_WINSTREAMING_UTC_OFFSET =
        new LookupToken( NMX07TYPES + "WinstreamingUtcOffset",
                         true );
    /**
     * A unit under NMX06UNITS with no number; apart from percentage at 1201, every numbered unit
     * sits under the 05 units prefix.
     */
    public static final Token NMX_UNIT_HEXADECIMAL =
        new LookupToken( NMX06UNITS + "hexadecimal",
                         true );
    public static final Token NMX_UNIT_METRES =
        new LookupToken( NMX06UNITS + "metres",
                         true );
    /**
     * Watts, milliwatts and microwatts use NMX05UNITS, the base of the numbered units, although
     * they are declared among the NMX06 ones and have no number.
     */
    public static final Token NMX_UNIT_MICROWATTS =
        new LookupToken( NMX05UNITS + "microwatts",
                         true );
    public static final Token NMX_UNIT_MILLIWATTS =
        new LookupToken( NMX05UNITS + "milliwatts",
                         true );
    public static final Token NMX_UNIT_VOLTS_PER_METRE_PER_SECOND =
        new LookupToken( NMX06UNITS + "voltsPerMetrePerSecond",
                         true );
    public static final Token NMX_UNIT_VOLTS_PER_METRE_PER_SECOND_SQUARED =
        new LookupToken( NMX06UNITS + "voltsPerMetrePerSecondSquared",
                         true );
    public static final Token NMX_UNIT_VOLTS_PER_STANDARD_GRAVITY =
        new LookupToken( NMX06UNITS + "voltsPerStandardGravity",
                         true );
    public static final Token NMX_UNIT_WATTS =
        new LookupToken( NMX05UNITS + "watts",
                         true );
    /**
     * A value under the NMX07 validator/ path, separate from the 06 Validator/ types and from the
     * 07 types such as ValidatorDate.
     */
    public static final Token NMX_VALIDATOR_SHORTTERMCOMPLETETHRESHOLD =
        new LookupToken( NMX07 + "validator/shorttermcompletethreshold",
                         true );
    /**
     * The payload texts of this section use NMX07 and have no number, unlike the numbered payloads
     * 15 to 93.
     */
    public static final Token PAYLOAD_CONFIG_COMMITSTATE =
        new LookupToken( NMX07 + "payload/config/commitstate",
                         true );
    /**
     * The path splits time series into time/series; the acquisition band at 4153 is
     * band/soh/acquisition, with no time series part.
     */
    public static final Token PAYLOAD_SOH_ACQUISITION_TIME_SERIES =
        new LookupToken( NMX07 + "payload/soh/acquisition/time/series",
                         true );
    public static final Token PAYLOAD_SOH_ACQUISITION_TOTALS =
        new LookupToken( NMX07 + "payload/soh/acquisition/totals",
                         true );
    /**
     * First non-project resource. From here the ids rise by 2 in declaration order to VIEW_TOP at
     * 4683, apart from the project resources, the four ids 4139 to 4145 placed among them, and the
     * RESOURCE_MESSAGE alias, which takes none.
     */
    public static final Token RESOURCE_ACQUISITION_STATISTICS =
        new LookupToken( 4269, "acquisition/statistics",
                         false );
    public static final Token RESOURCE_ALERT_NMXP =
        new LookupToken( 4271, "alert/nmxp",
                         false );
    public static final Token RESOURCE_ALL_BANDS =
        new LookupToken( 4273, "all/bands",
                         false );
    public static final Token RESOURCE_APOLLO =
        new LookupToken( 4275, "apollo",
                         false );
    public static final Token RESOURCE_APPLICATION_CONFIGURATION =
        new LookupToken( 4277, "application/configuration",
                         false );
    /**
     * These five log entry paths list classname, message, number, severity and thread in ASCII
     * order, so severity comes before thread here, unlike the log entry paths from 335, where
     * thread precedes severity.
     */
    public static final Token RESOURCE_ARM_LOG_ENTRY_CLASSNAME =
        new LookupToken( 4279, "arm/log/entry/classname",
                         false );
    public static final Token RESOURCE_ARM_LOG_ENTRY_MESSAGE =
        new LookupToken( 4281, "arm/log/entry/message",
                         false );
    public static final Token RESOURCE_ARM_LOG_ENTRY_NUMBER =
        new LookupToken( 4283, "arm/log/entry/number",
                         false );
    public static final Token RESOURCE_ARM_LOG_ENTRY_SEVERITY =
        new LookupToken( 4285, "arm/log/entry/severity",
                         false );
    public static final Token RESOURCE_ARM_LOG_ENTRY_THREAD =
        new LookupToken( 4287, "arm/log/entry/thread",
                         false );
    public static final Token RESOURCE_ARM_OLDEST_PACKET_TIME =
        new LookupToken( 4289, "arm/oldest/packet/time",
                         false );
    /**
     * Numbered 4139 from the project range, not from the run around it: the resource before it is
     * 4289 and the one after it 4291.
     */
    public static final Token RESOURCE_AVAILABILITY_SUMMARY =
        new LookupToken( 4139, "availability/summary",
                         false );
    public static final Token RESOURCE_AVAILABILITY_SUMMARY_INTERVAL =
        new LookupToken( 4291, "availability/summary/interval",
                         false );
    public static final Token RESOURCE_AVAILABILITY_SUMMARY_INTERVAL_WIDTH =
        new LookupToken( 4293, "availability/summary/interval/width",
                         false );
    public static final Token RESOURCE_AVAILABLETIMES =
        new LookupToken( 4295, "availabletimes",
                         false );
    public static final Token RESOURCE_AVAILABLE_TIME_RANGE =
        new LookupToken( 4297, "available/time/range",
                         false );
    public static final Token RESOURCE_BAND_OLDEST_LIVE_PACKET_TIME =
        new LookupToken( 4299, "band/oldest/live/packet/time",
                         false );
    public static final Token RESOURCE_BINDER =
        new LookupToken( 4301, "binder",
                         false );
    public static final Token RESOURCE_BINDER_APIKEY =
        new LookupToken( 4303, "binder/apikey",
                         false );
    public static final Token RESOURCE_BINDER_BINDERTYPE =
        new LookupToken( 4305, "binder/bindertype",
                         false );
    public static final Token RESOURCE_BINDER_BINDERURL =
        new LookupToken( 4307, "binder/binderurl",
                         false );
    public static final Token RESOURCE_BINDER_CACHEFILE =
        new LookupToken( 4309, "binder/cachefile",
                         false );
    public static final Token RESOURCE_BINDER_ENABLED =
        new LookupToken( 4311, "binder/enabled",
                         false );
    public static final Token RESOURCE_BINDER_EXHAUSTIVESEARCH =
        new LookupToken( 4313, "binder/exhaustivesearch",
                         false );
    public static final Token RESOURCE_BINDER_RANGE =
        new LookupToken( 4315, "binder/range",
                         false );
    public static final Token RESOURCE_BINDER_TIMERESOLUTION =
        new LookupToken( 4317, "binder/timeresolution",
                         false );
    public static final Token RESOURCE_BYTES_RECEIVED =
        new LookupToken( 4319, "bytes/received",
                         false );
    /**
     * Library resources come as root, active and table: calibrationlibrary at 4321 with active at
     * 4323 and table at 4325; sensorlibrary repeats that shape at 4499 to 4503.
     */
    public static final Token RESOURCE_CALIBRATIONLIBRARY =
        new LookupToken( 4321, "calibrationlibrary",
                         false );
    public static final Token RESOURCE_CALIBRATIONLIBRARY_ACTIVE =
        new LookupToken( 4323, "calibrationlibrary/active",
                         false );
    public static final Token RESOURCE_CALIBRATIONLIBRARY_TABLE =
        new LookupToken( 4325, "calibrationlibrary/table",
                         false );
    public static final Token RESOURCE_CHANNEL =
        new LookupToken( 4327, "channel",
                         false );
    public static final Token RESOURCE_CHANNEL_INFO =
        new LookupToken( 4329, "channel/info",
                         false );
    public static final Token RESOURCE_CONFIG_COMMITSTATE =
        new LookupToken( 4331, "config/commitstate",
                         false );
    public static final Token RESOURCE_CONTROLLER_APOLLO_VERSION =
        new LookupToken( 4333, "controller/apollo/version",
                         false );
    public static final Token RESOURCE_CONTROLLER_PACKETSTREAM_GAP_FILLING =
        new LookupToken( 4335, "controller/packetstream/gap/filling",
                         false );
    public static final Token RESOURCE_CONTROLLER_PACKETSTREAM_GAP_FILLING_START_TIME =
        new LookupToken( 4337, "controller/packetstream/gap/filling/start/time",
                         false );
    public static final Token RESOURCE_CONTROLLER_PACKETSTREAM_MOSTRECENTPACKETTIME =
        new LookupToken( 4339, "controller/packetstream/mostrecentpackettime",
                         false );
    /**
     * Under controller/store, beside the camel case store paths from 451; this path and the next
     * three split their words with slashes, as in oldest/live/packet/time.
     */
    public static final Token RESOURCE_CONTROLLER_STORE_OLDEST_LIVE_PACKET_TIME =
        new LookupToken( 4341, "controller/store/oldest/live/packet/time",
                         false );
    public static final Token RESOURCE_CONTROLLER_STORE_PERCENTAGE_USED =
        new LookupToken( 4343, "controller/store/percentage/used",
                         false );
    public static final Token RESOURCE_CONTROLLER_STORE_RECORDING_STATUS =
        new LookupToken( 4345, "controller/store/recording/status",
                         false );
    public static final Token RESOURCE_CONTROLLER_STORE_TIME_LEFT =
        new LookupToken( 4347, "controller/store/time/left",
                         false );
    public static final Token RESOURCE_CURRENT_TIME =
        new LookupToken( 4349, "current/time",
                         false );
    public static final Token RESOURCE_DATAARCHIVE =
        new LookupToken( 4351, "dataarchive",
                         false );
    public static final Token RESOURCE_DATAARCHIVE_ENABLE_SOH =
        new LookupToken( 4353, "dataarchive/enable/soh",
                         false );
    public static final Token RESOURCE_DATAARCHIVE_MINISEED_GROUPING =
        new LookupToken( 4355, "dataarchive/miniseed/grouping",
                         false );
    public static final Token RESOURCE_DATAARCHIVE_PERIOD =
        new LookupToken( 4357, "dataarchive/period",
                         false );
    public static final Token RESOURCE_DATAARCHIVE_SOH_FORMAT =
        new LookupToken( 4359, "dataarchive/soh/format",
                         false );
    public static final Token RESOURCE_DATA_AVAILABILITY =
        new LookupToken( 4361, "data/availability",
                         false );
    public static final Token RESOURCE_DATA_BYTES_RECEIVED =
        new LookupToken( 4363, "data/bytes/received",
                         false );
    public static final Token RESOURCE_DATA_GAPS =
        new LookupToken( 4365, "data/gaps",
                         false );
    public static final Token RESOURCE_DIGITIZER_CALIBRATION =
        new LookupToken( 4367, "digitizer/calibration",
                         false );
    public static final Token RESOURCE_DIGITIZER_POSTDATAINTERVAL =
        new LookupToken( 4369, "digitizer/postdatainterval",
                         false );
    /**
     * The path shortens control line to ctrlline, while the type and value texts spell
     * controlline.
     */
    public static final Token RESOURCE_DIGITIZER_SENSOR_CTRLLINE =
        new LookupToken( 4371, "digitizer/sensor/ctrlline",
                         false );
    /**
     * The path says massautocentre/highthreshold while the type says
     * SensorMasspositionhighthreshold; the words differ, so neither text can be derived from the
     * other.
     */
    public static final Token RESOURCE_DIGITIZER_SENSOR_MASSAUTOCENTRE_HIGHTHRESHOLD =
        new LookupToken( 4373, "digitizer/sensor/massautocentre/highthreshold",
                         false );
    public static final Token RESOURCE_DIGITIZER_SENSOR_MASSAUTOCENTRE_LOWTHRESHOLD =
        new LookupToken( 4375, "digitizer/sensor/massautocentre/lowthreshold",
                         false );
    public static final Token RESOURCE_DIGITIZER_SENSOR_NAME =
        new LookupToken( 4377, "digitizer/sensor/name",
                         false );
    public static final Token RESOURCE_DIGITIZER_SENSOR_POWEREDBYDEFAULT =
        new LookupToken( 4379, "digitizer/sensor/poweredbydefault",
                         false );
    public static final Token RESOURCE_DIGITIZER_SENSOR_SENSITIVITYUNITS =
        new LookupToken( 4381, "digitizer/sensor/sensitivityunits",
                         false );
    public static final Token RESOURCE_DIGITIZER_SENSOR_SENSITIVITYVALUE =
        new LookupToken( 4383, "digitizer/sensor/sensitivityvalue",
                         false );
    public static final Token RESOURCE_DIGITIZER_SENSOR_SPLPMODE =
        new LookupToken( 4385, "digitizer/sensor/splpmode",
                         false );
    public static final Token RESOURCE_DIGITIZER_SENSOR_XYZUVWMODE =
        new LookupToken( 4387, "digitizer/sensor/xyzuvwmode",
                         false );
    public static final Token RESOURCE_DISCOVERY =
        new LookupToken( 4389, "discovery",
                         false );
    public static final Token RESOURCE_DISCOVERY_ENABLEDISCOVERY =
        new LookupToken( 4391, "discovery/enablediscovery",
                         false );
    public static final Token RESOURCE_DISCOVERY_IPADDRESS =
        new LookupToken( 4393, "discovery/ipaddress",
                         false );
    public static final Token RESOURCE_DISCOVERY_PORTNUMBER =
        new LookupToken( 4395, "discovery/portnumber",
                         false );
    public static final Token RESOURCE_DUPLICATE_RETX_RECEIVED =
        new LookupToken( 4397, "duplicate/retx/received",
                         false );
    public static final Token RESOURCE_ENABLE =
        new LookupToken( 4399, "enable",
                         false );
    public static final Token RESOURCE_GAPS =
        new LookupToken( 4401, "gaps",
                         false );
    public static final Token RESOURCE_ISNANOMETRICSSMARTSENSOR =
        new LookupToken( 4403, "isnanometricssmartsensor",
                         false );
    public static final Token RESOURCE_MAP_RECTANGLE =
        new LookupToken( 4405, "map/rectangle",
                         false );
    public static final Token RESOURCE_MAP_REGION =
        new LookupToken( 4407, "map/region",
                         false );
    public static final Token RESOURCE_MAXIMUM_LATENCY_NON_RETX =
        new LookupToken( 4409, "maximum/latency/non/retx",
                         false );
    public static final Token RESOURCE_MAXIMUM_LATENCY_RETX =
        new LookupToken( 4411, "maximum/latency/retx",
                         false );
    /**
     * Another alias: it names the object NMX_MESSAGE at 959, so it has no id of its own and the
     * run goes from 4411 straight to 4413. It depends on NMX_MESSAGE being declared earlier in the
     * class.
     */
    public static final Token RESOURCE_MESSAGE = NMX_MESSAGE;
    public static final Token RESOURCE_MINIMUM_LATENCY_NON_RETX =
        new LookupToken( 4413, "minimum/latency/non/retx",
                         false );
    public static final Token RESOURCE_MINIMUM_LATENCY_RETX =
        new LookupToken( 4415, "minimum/latency/retx",
                         false );
    /**
     * A bare top-level "name", distinct from the nested name paths at 441 and 461.
     */
    public static final Token RESOURCE_NAME =
        new LookupToken( 4417, "name",
                         false );
    public static final Token RESOURCE_NORTH_WEST =
        new LookupToken( 4419, "north/west",
                         false );
    public static final Token RESOURCE_NT_BLOCK_LEVEL_CRC =
        new LookupToken( 4421, "nt/block/level/crc",
                         false );
    public static final Token RESOURCE_NT_ENABLED =
        new LookupToken( 4423, "nt/enabled",
                         false );
    public static final Token RESOURCE_NT_FRAGMENT_SIZE =
        new LookupToken( 4425, "nt/fragment/size",
                         false );
    public static final Token RESOURCE_NUMBER_OF_GAPS =
        new LookupToken( 4427, "number/of/gaps",
                         false );
    public static final Token RESOURCE_NUMBER_OF_INTERVAL_TIME_TEARS =
        new LookupToken( 4429, "number/of/interval/time/tears",
                         false );
    public static final Token RESOURCE_NUM_OF_GAPS =
        new LookupToken( 4431, "num/of/gaps",
                         false );
    public static final Token RESOURCE_NUM_TIMESERIAL_PACKET =
        new LookupToken( 4433, "num/timeserial/packet",
                         false );
    /**
     * Another id from the project range, 4141, between 4433 before it and 4435 after it.
     */
    public static final Token RESOURCE_OVERALLAVAILABLETIME =
        new LookupToken( 4141, "overallavailabletime",
                         false );
    public static final Token RESOURCE_PACKETS_MISSED =
        new LookupToken( 4435, "packets/missed",
                         false );
    public static final Token RESOURCE_PACKETS_RECEIVED =
        new LookupToken( 4437, "packets/received",
                         false );
    public static final Token RESOURCE_PACKET_RANGE =
        new LookupToken( 4439, "packet/range",
                         false );
    public static final Token RESOURCE_PERCENT_AVAILABILITY =
        new LookupToken( 4441, "percent/availability",
                         false );
    public static final Token RESOURCE_POSITION =
        new LookupToken( 4443, "position",
                         false );
    public static final Token RESOURCE_POSITIONTIMERANGE =
        new LookupToken( 4445, "positiontimerange",
                         false );
    public static final Token RESOURCE_POSITIONTIMERANGELIST =
        new LookupToken( 4447, "positiontimerangelist",
                         false );
    public static final Token RESOURCE_POSITIONTIMERANGELISTMAP =
        new LookupToken( 4449, "positiontimerangelistmap",
                         false );
    /**
     * Project resources continue the run begun at 4001 and rise by 2 in declaration order to 4137,
     * except where a status part takes a one-byte number instead.
     */
    public static final Token RESOURCE_PROJECT_ALLINSTRUMENTS =
        new LookupToken( 4003, "project/allinstruments",
                         false );
    public static final Token RESOURCE_PROJECT_CHAN_SETTING_CHANNEL_SPEC =
        new LookupToken( 4005, "project/chan/setting/channel/spec",
                         false );
    public static final Token RESOURCE_PROJECT_CHAN_SETTING_INSTRUMENT_SPEC =
        new LookupToken( 4007, "project/chan/setting/instrument/spec",
                         false );
    public static final Token RESOURCE_PROJECT_CHAN_SETTING_LOCATION_SPEC =
        new LookupToken( 4009, "project/chan/setting/location/spec",
                         false );
    public static final Token RESOURCE_PROJECT_CHAN_SETTING_NETWORK_SPEC =
        new LookupToken( 4011, "project/chan/setting/network/spec",
                         false );
    public static final Token RESOURCE_PROJECT_CHAN_SETTING_STATION_SPEC =
        new LookupToken( 4013, "project/chan/setting/station/spec",
                         false );
    public static final Token RESOURCE_PROJECT_CREATION_TIME =
        new LookupToken( 4015, "project/creation/time",
                         false );
    public static final Token RESOURCE_PROJECT_DATAFORMAT =
        new LookupToken( 4017, "project/dataformat",
                         false );
    public static final Token RESOURCE_PROJECT_DATA_FORMAT_ATTR_COMBINED =
        new LookupToken( 4019, "project/data/format/attr/combined",
                         false );
    public static final Token RESOURCE_PROJECT_DATA_FORMAT_ATTR_DATARECORDSIZE =
        new LookupToken( 4021, "project/data/format/attr/datarecordsize",
                         false );
    public static final Token RESOURCE_PROJECT_DATA_FORMAT_ATTR_SORTED =
        new LookupToken( 4023, "project/data/format/attr/sorted",
                         false );
    public static final Token RESOURCE_PROJECT_DAYSCHEDULETYPE =
        new LookupToken( 4025, "project/dayscheduletype",
                         false );
    public static final Token RESOURCE_PROJECT_DAYSOFMONTH =
        new LookupToken( 4027, "project/daysofmonth",
                         false );
    public static final Token RESOURCE_PROJECT_DEFAULT_CHANNEL1_NAME =
        new LookupToken( 4029, "project/default/channel1/name",
                         false );
    public static final Token RESOURCE_PROJECT_DEFAULT_CHANNEL2_NAME =
        new LookupToken( 4031, "project/default/channel2/name",
                         false );
    public static final Token RESOURCE_PROJECT_DEFAULT_CHANNEL3_NAME =
        new LookupToken( 4033, "project/default/channel3/name",
                         false );
    public static final Token RESOURCE_PROJECT_DEFAULT_LOCATION =
        new LookupToken( 4035, "project/default/location",
                         false );
    public static final Token RESOURCE_PROJECT_DEFAULT_NETWORK_NAME =
        new LookupToken( 4037, "project/default/network/name",
                         false );
    public static final Token RESOURCE_PROJECT_DEFAULT_SCNL_TABLE_FILE_NAME =
        new LookupToken( 4039, "project/default/scnl/table/file/name",
                         false );
    public static final Token RESOURCE_PROJECT_DEFAULT_SUBDIR_SPEC =
        new LookupToken( 4041, "project/default/subdir/spec",
                         false );
    public static final Token RESOURCE_PROJECT_ENDTIME =
        new LookupToken( 4043, "project/endtime",
                         false );
    public static final Token RESOURCE_PROJECT_EXPIRATIONTIME =
        new LookupToken( 4045, "project/expirationtime",
                         false );
    public static final Token RESOURCE_PROJECT_FILEDURATION =
        new LookupToken( 4047, "project/fileduration",
                         false );
    public static final Token RESOURCE_PROJECT_FILEINTERVAL =
        new LookupToken( 4049, "project/fileinterval",
                         false );
    public static final Token RESOURCE_PROJECT_FREQUENCY =
        new LookupToken( 4051, "project/frequency",
                         false );
    public static final Token RESOURCE_PROJECT_HOUROFDAY =
        new LookupToken( 4053, "project/hourofday",
                         false );
    public static final Token RESOURCE_PROJECT_INITIATIONTIME =
        new LookupToken( 4055, "project/initiationtime",
                         false );
    /**
     * The run goes from 4057 here to 4061 two tokens on; 4059 is not used, because the table entry
     * between them is numbered 49.
     */
    public static final Token RESOURCE_PROJECT_LIBRARY =
        new LookupToken( 4057, "project/library",
                         false );
    public static final Token RESOURCE_PROJECT_LIBRARY_TABLE_ENTRY =
        new LookupToken( 49, "project/library/table/entry",
                         false );
    public static final Token RESOURCE_PROJECT_MAX_RETRIEVALS =
        new LookupToken( 4061, "project/max/retrievals",
                         false );
    public static final Token RESOURCE_PROJECT_MINUTE =
        new LookupToken( 4063, "project/minute",
                         false );
    public static final Token RESOURCE_PROJECT_MODIFICATION_TIME =
        new LookupToken( 4065, "project/modification/time",
                         false );
    public static final Token RESOURCE_PROJECT_NUM_RETRIES =
        new LookupToken( 4067, "project/num/retries",
                         false );
    public static final Token RESOURCE_PROJECT_OUTPUTDIRECTORY =
        new LookupToken( 4069, "project/outputdirectory",
                         false );
    public static final Token RESOURCE_PROJECT_OUTPUT_DIRECTORY_SPEC =
        new LookupToken( 4071, "project/output/directory/spec",
                         false );
    public static final Token RESOURCE_PROJECT_POST_TRIGGER_SECS =
        new LookupToken( 4073, "project/post/trigger/secs",
                         false );
    public static final Token RESOURCE_PROJECT_PRE_TRIGGER_SECS =
        new LookupToken( 4075, "project/pre/trigger/secs",
                         false );
    public static final Token RESOURCE_PROJECT_PROJECTNAME =
        new LookupToken( 4077, "project/projectname",
                         false );
    public static final Token RESOURCE_PROJECT_PROJECTTYPE =
        new LookupToken( 4079, "project/projecttype",
                         false );
    public static final Token RESOURCE_PROJECT_RETRY_INTERVAL =
        new LookupToken( 4081, "project/retry/interval",
                         false );
    public static final Token RESOURCE_PROJECT_SCHEDULETYPE =
        new LookupToken( 4083, "project/scheduletype",
                         false );
    public static final Token RESOURCE_PROJECT_SCHEDULE_ENABLED =
        new LookupToken( 4085, "project/schedule/enabled",
                         false );
    public static final Token RESOURCE_PROJECT_SHOT_LIST =
        new LookupToken( 4087, "project/shot/list",
                         false );
    public static final Token RESOURCE_PROJECT_SNCL_TABLE_FILENAME =
        new LookupToken( 4089, "project/sncl/table/filename",
                         false );
    public static final Token RESOURCE_PROJECT_SORT_ORDER =
        new LookupToken( 4091, "project/sort/order",
                         false );
    public static final Token RESOURCE_PROJECT_STARTTIME =
        new LookupToken( 4093, "project/starttime",
                         false );
    /**
     * Numbered 57, outside the run: the start time before it is 4093 and the channel name after it
     * is 4097, so 4095 is not used.
     */
    public static final Token RESOURCE_PROJECT_STATUS_CHANNEL =
        new LookupToken( 57, "project/status/channel",
                         false );
    public static final Token RESOURCE_PROJECT_STATUS_CHANNEL_NAME =
        new LookupToken( 4097, "project/status/channel/name",
                         false );
    public static final Token RESOURCE_PROJECT_STATUS_COMPLETE =
        new LookupToken( 4099, "project/status/complete",
                         false );
    public static final Token RESOURCE_PROJECT_STATUS_DOWNLOADED_RANGES =
        new LookupToken( 4101, "project/status/downloaded/ranges",
                         false );
    public static final Token RESOURCE_PROJECT_STATUS_FAILURE_RANGES =
        new LookupToken( 4103, "project/status/failure/ranges",
                         false );
    /**
     * Again a one-byte number between 4103 and 4107, leaving 4105 unused.
     */
    public static final Token RESOURCE_PROJECT_STATUS_INSTRUMENT =
        new LookupToken( 55, "project/status/instrument",
                         false );
    public static final Token RESOURCE_PROJECT_STATUS_INSTRUMENT_ID =
        new LookupToken( 4107, "project/status/instrument/id",
                         false );
    public static final Token RESOURCE_PROJECT_STATUS_LAST_RUN_TIME =
        new LookupToken( 4109, "project/status/last/run/time",
                         false );
    public static final Token RESOURCE_PROJECT_STATUS_MESSAGE =
        new LookupToken( 4111, "project/status/message",
                         false );
    public static final Token RESOURCE_PROJECT_STATUS_NOTAVAILABLE_RANGES =
        new LookupToken( 4113, "project/status/notavailable/ranges",
                         false );
    public static final Token RESOURCE_PROJECT_STATUS_NUMBER_RETRIES =
        new LookupToken( 4115, "project/status/number/retries",
                         false );
    /**
     * Between 4115 and 4119; 4117 is left out.
     */
    public static final Token RESOURCE_PROJECT_STATUS_PROJECT =
        new LookupToken( 51, "project/status/project",
                         false );
    public static final Token RESOURCE_PROJECT_STATUS_PROJECT_ID =
        new LookupToken( 4119, "project/status/project/id",
                         false );
    /**
     * Between 4119 and 4123; 4121 is left out.
     */
    public static final Token RESOURCE_PROJECT_STATUS_STORE =
        new LookupToken( 53, "project/status/store",
                         false );
    public static final Token RESOURCE_PROJECT_STATUS_STORE_ID =
        new LookupToken( 4123, "project/status/store/id",
                         false );
    /**
     * Between 4123 and 4127; 4125 is left out. With this token all six one-byte numbers 49 to 59
     * are in use.
     */
    public static final Token RESOURCE_PROJECT_STATUS_TIMERANGE =
        new LookupToken( 59, "project/status/timerange",
                         false );
    public static final Token RESOURCE_PROJECT_STORE_SPECIFICATIONS =
        new LookupToken( 4127, "project/store/specifications",
                         false );
    public static final Token RESOURCE_PROJECT_TIMEOFDAY =
        new LookupToken( 4129, "project/timeofday",
                         false );
    public static final Token RESOURCE_PROJECT_TIMESERIES1 =
        new LookupToken( 4131, "project/timeseries1",
                         false );
    public static final Token RESOURCE_PROJECT_TIMESERIES2 =
        new LookupToken( 4133, "project/timeseries2",
                         false );
    public static final Token RESOURCE_PROJECT_TIMESERIES3 =
        new LookupToken( 4135, "project/timeseries3",
                         false );
    /**
     * 4137 closes the project run; 4139 to 4145 go to four resources placed in the later run, and
     * 4147 starts the band tokens.
     */
    public static final Token RESOURCE_PROJECT_TRIGGER_LIST =
        new LookupToken( 4137, "project/trigger/list",
                         false );
    public static final Token RESOURCE_RAWDATA_CHANNELINDEX =
        new LookupToken( 4451, "rawdata/channelindex",
                         false );
    public static final Token RESOURCE_RAWDATA_LOCATIONANDCHANNELPATH =
        new LookupToken( 4453, "rawdata/locationandchannelpath",
                         false );
    public static final Token RESOURCE_REQUESTED_TIME_RANGE =
        new LookupToken( 4455, "requested/time/range",
                         false );
    public static final Token RESOURCE_RETRIEVAL =
        new LookupToken( 4457, "retrieval",
                         false );
    public static final Token RESOURCE_RETRIEVAL_CHANNELNAME =
        new LookupToken( 4459, "retrieval/channelname",
                         false );
    public static final Token RESOURCE_RETRIEVAL_LOCATIONNAME =
        new LookupToken( 4461, "retrieval/locationname",
                         false );
    public static final Token RESOURCE_RETRIEVAL_NETWORKNAME =
        new LookupToken( 4463, "retrieval/networkname",
                         false );
    public static final Token RESOURCE_RETRIEVAL_RETRIEVALMARK =
        new LookupToken( 4465, "retrieval/retrievalmark",
                         false );
    public static final Token RESOURCE_RETRIEVAL_SOHCODE =
        new LookupToken( 4467, "retrieval/sohcode",
                         false );
    public static final Token RESOURCE_RETRIEVAL_STATIONNAME =
        new LookupToken( 4469, "retrieval/stationname",
                         false );
    public static final Token RESOURCE_RETX_PACKETS_RECEIVED =
        new LookupToken( 4471, "retx/packets/received",
                         false );
    public static final Token RESOURCE_RETX_PACKETS_REQUESTED =
        new LookupToken( 4473, "retx/packets/requested",
                         false );
    public static final Token RESOURCE_RETX_PACKETS_RE_REQUESTED =
        new LookupToken( 4475, "retx/packets/re/requested",
                         false );
    public static final Token RESOURCE_RETX_REQUESTS =
        new LookupToken( 4477, "retx/requests",
                         false );
    /**
     * Split into sample/rate, while the digitizer's own path at 1225 is digitizer/sampleRate and
     * the NP term at 5 ends in sampleRate.
     */
    public static final Token RESOURCE_SAMPLE_RATE =
        new LookupToken( 4479, "sample/rate",
                         false );
    public static final Token RESOURCE_SECURITY =
        new LookupToken( 4481, "security",
                         false );
    public static final Token RESOURCE_SECURITY_LOCALAUTHENTICATIONMODE =
        new LookupToken( 4483, "security/localauthenticationmode",
                         false );
    public static final Token RESOURCE_SECURITY_LOGINACCOUNT =
        new LookupToken( 4485, "security/loginaccount",
                         false );
    public static final Token RESOURCE_SEED_CHANNEL1 =
        new LookupToken( 4487, "seed/channel1",
                         false );
    public static final Token RESOURCE_SEED_CHANNEL2 =
        new LookupToken( 4489, "seed/channel2",
                         false );
    public static final Token RESOURCE_SEED_CHANNEL3 =
        new LookupToken( 4491, "seed/channel3",
                         false );
    public static final Token RESOURCE_SEED_LOCATION =
        new LookupToken( 4493, "seed/location",
                         false );
    public static final Token RESOURCE_SEED_NETWORK =
        new LookupToken( 4495, "seed/network",
                         false );
    public static final Token RESOURCE_SEED_STATION =
        new LookupToken( 4497, "seed/station",
                         false );
    public static final Token RESOURCE_SENSORLIBRARY =
        new LookupToken( 4499, "sensorlibrary",
                         false );
    public static final Token RESOURCE_SENSORLIBRARY_ACTIVE =
        new LookupToken( 4501, "sensorlibrary/active",
                         false );
    public static final Token RESOURCE_SENSORLIBRARY_TABLE =
        new LookupToken( 4503, "sensorlibrary/table",
                         false );
    public static final Token RESOURCE_SEQUENCE_RANGE =
        new LookupToken( 4505, "sequence/range",
                         false );
    public static final Token RESOURCE_SHORTTERMCOMPLETE =
        new LookupToken( 4507, "shorttermcomplete",
                         false );
    public static final Token RESOURCE_SHORTTERMCOMPLETEENABLE =
        new LookupToken( 4509, "shorttermcompleteenable",
                         false );
    public static final Token RESOURCE_SHORTTERMCOMPLETETHRESHOLD =
        new LookupToken( 4511, "shorttermcompletethreshold",
                         false );
    public static final Token RESOURCE_SOUTH_EAST =
        new LookupToken( 4513, "south/east",
                         false );
    /**
     * Top-level "store" at 4515; controller/store at 451 is a different, nested path.
     */
    public static final Token RESOURCE_STORE =
        new LookupToken( 4515, "store",
                         false );
    /**
     * The store registry paths run 4517 to 4537 with an active branch and a table/entry branch,
     * and both branches end in a specification/type leaf, 4525 and 4535.
     */
    public static final Token RESOURCE_STOREREGISTRY =
        new LookupToken( 4517, "storeregistry",
                         false );
    public static final Token RESOURCE_STOREREGISTRY_ACTIVE =
        new LookupToken( 4519, "storeregistry/active",
                         false );
    public static final Token RESOURCE_STOREREGISTRY_ACTIVE_EXPRESSION =
        new LookupToken( 4521, "storeregistry/active/expression",
                         false );
    public static final Token RESOURCE_STOREREGISTRY_ACTIVE_SPECIFICATION_DATE =
        new LookupToken( 4523, "storeregistry/active/specification/date",
                         false );
    public static final Token RESOURCE_STOREREGISTRY_ACTIVE_SPECIFICATION_TYPE =
        new LookupToken( 4525, "storeregistry/active/specification/type",
                         false );
    public static final Token RESOURCE_STOREREGISTRY_TABLE_ENTRY =
        new LookupToken( 4527, "storeregistry/table/entry",
                         false );
    public static final Token RESOURCE_STOREREGISTRY_TABLE_ENTRY_DATE =
        new LookupToken( 4529, "storeregistry/table/entry/date",
                         false );
    public static final Token RESOURCE_STOREREGISTRY_TABLE_ENTRY_NAME =
        new LookupToken( 4531, "storeregistry/table/entry/name",
                         false );
    public static final Token RESOURCE_STOREREGISTRY_TABLE_ENTRY_SPECIFICATION =
        new LookupToken( 4533, "storeregistry/table/entry/specification",
                         false );
    public static final Token RESOURCE_STOREREGISTRY_TABLE_ENTRY_SPECIFICATION_TYPE =
        new LookupToken( 4535, "storeregistry/table/entry/specification/type",
                         false );
    public static final Token RESOURCE_STOREREGISTRY_TABLE_ENTRY_USED =
        new LookupToken( 4537, "storeregistry/table/entry/used",
                         false );
    public static final Token RESOURCE_STORE_AVG_TIME_USED_FOR_BAND =
        new LookupToken( 4539, "store/avg/time/used/for/band",
                         false );
    public static final Token RESOURCE_STORE_DIRECTORY =
        new LookupToken( 4541, "store/directory",
                         false );
    public static final Token RESOURCE_STORE_FILEID =
        new LookupToken( 4543, "store/fileid",
                         false );
    public static final Token RESOURCE_STORE_MAXVOLUMESIZE =
        new LookupToken( 4545, "store/maxvolumesize",
                         false );
    public static final Token RESOURCE_STORE_PERCENT_USED =
        new LookupToken( 4547, "store/percent/used",
                         false );
    public static final Token RESOURCE_STORE_READONLY =
        new LookupToken( 4549, "store/readonly",
                         false );
    public static final Token RESOURCE_STORE_SEGMENTSIZE =
        new LookupToken( 4551, "store/segmentsize",
                         false );
    public static final Token RESOURCE_STORE_SPACE_USED =
        new LookupToken( 4553, "store/space/used",
                         false );
    public static final Token RESOURCE_STORE_TOTALSIZE =
        new LookupToken( 4555, "store/totalsize",
                         false );
    public static final Token RESOURCE_STREAMINGDATA =
        new LookupToken( 4557, "streamingdata",
                         false );
    public static final Token RESOURCE_STREAMINGDATALIBRARY =
        new LookupToken( 4559, "streamingdatalibrary",
                         false );
    public static final Token RESOURCE_STREAMINGDATALIBRARY_TABLE =
        new LookupToken( 4561, "streamingdatalibrary/table",
                         false );
    public static final Token RESOURCE_STREAMINGDATALIBRARY_TABLE_ENTRY =
        new LookupToken( 4563, "streamingdatalibrary/table/entry",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_ENABLE =
        new LookupToken( 4565, "streamingdata/enable",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_ENABLE_ALERTS =
        new LookupToken( 4567, "streamingdata/enable/alerts",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_ENABLE_RAW =
        new LookupToken( 4569, "streamingdata/enable/raw",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_ENABLE_SOH_ARM =
        new LookupToken( 4571, "streamingdata/enable/soh/arm",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_ENABLE_SOH_SYSTEM =
        new LookupToken( 4573, "streamingdata/enable/soh/system",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_ENABLE_TRIGGERS =
        new LookupToken( 4575, "streamingdata/enable/triggers",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_IPADDRESS =
        new LookupToken( 4577, "streamingdata/ipaddress",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_MULTICAST_TTL =
        new LookupToken( 4579, "streamingdata/multicast/ttl",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_NAME =
        new LookupToken( 4581, "streamingdata/name",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_NT =
        new LookupToken( 4583, "streamingdata/nt",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_PORTNUMBER =
        new LookupToken( 4585, "streamingdata/portnumber",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_RETX_SHORTTERMCOMPLETE_THRESHOLD =
        new LookupToken( 4587, "streamingdata/retx/shorttermcomplete/threshold",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_RETX_STRATEGY =
        new LookupToken( 4589, "streamingdata/retx/strategy",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_SOH_ENABLE =
        new LookupToken( 4591, "streamingdata/soh/enable",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_SUBSAMPLEDTIMESERIES_ENABLE =
        new LookupToken( 4593, "streamingdata/subsampledtimeseries/enable",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_THROTTLE =
        new LookupToken( 4595, "streamingdata/throttle",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_THROTTLE_ENABLE =
        new LookupToken( 4597, "streamingdata/throttle/enable",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_THROTTLE_MAXBITRATE =
        new LookupToken( 4599, "streamingdata/throttle/maxbitrate",
                         false );
    public static final Token RESOURCE_STREAMINGDATA_TIMESERIES_ENABLE =
        new LookupToken( 4601, "streamingdata/timeseries/enable",
                         false );
    public static final Token RESOURCE_STREAMING_FILTERED_SCNLLIST =
        new LookupToken( 4603, "streaming/filtered/scnllist",
                         false );
    public static final Token RESOURCE_SYSTEM =
        new LookupToken( 4605, "system",
                         false );
    public static final Token RESOURCE_SYSTEM_BASEDIRECTORY =
        new LookupToken( 4607, "system/basedirectory",
                         false );
    public static final Token RESOURCE_SYSTEM_LOGLOCATION =
        new LookupToken( 4609, "system/loglocation",
                         false );
    public static final Token RESOURCE_SYSTEM_LOGVERBOSITY =
        new LookupToken( 4611, "system/logverbosity",
                         false );
    public static final Token RESOURCE_SYSTEM_SOFTWARE_VERSION =
        new LookupToken( 4613, "system/software/version",
                         false );
    public static final Token RESOURCE_TCPRECEIVERLIBARY_TABLE =
        new LookupToken( 4615, "tcpreceiverlibary/table",
                         false );
    public static final Token RESOURCE_TCPRECEIVERLIBRARY =
        new LookupToken( 4617, "tcpreceiverlibrary",
                         false );
    public static final Token RESOURCE_TCPRECEIVER_SERVERIPADDRESS =
        new LookupToken( 4619, "tcpreceiver/serveripaddress",
                         false );
    public static final Token RESOURCE_TCPRECEIVER_SERVERPORTNUMBER =
        new LookupToken( 4621, "tcpreceiver/serverportnumber",
                         false );
    public static final Token RESOURCE_TCPRECEIVER_SOCKETTIMEOUT =
        new LookupToken( 4623, "tcpreceiver/sockettimeout",
                         false );
    public static final Token RESOURCE_TIME_MISSED =
        new LookupToken( 4625, "time/missed",
                         false );
    public static final Token RESOURCE_TIME_SERIES =
        new LookupToken( 4627, "time/series",
                         false );
    public static final Token RESOURCE_TOTALS =
        new LookupToken( 4629, "totals",
                         false );
    public static final Token RESOURCE_TOTAL_LATENCY_NON_RETX =
        new LookupToken( 4631, "total/latency/non/retx",
                         false );
    public static final Token RESOURCE_TOTAL_LATENCY_RETX =
        new LookupToken( 4633, "total/latency/retx",
                         false );
    /**
     * 4143, and 4145 for the time tears below, are the last two project-range ids; the run
     * continues at 4635 after them.
     */
    public static final Token RESOURCE_TOTAL_NUMBER_OF_GAPS =
        new LookupToken( 4143, "total/number/of/gaps",
                         false );
    public static final Token RESOURCE_TOTAL_NUMBER_OF_TIME_TEARS =
        new LookupToken( 4145, "total/number/of/time/tears",
                         false );
    public static final Token RESOURCE_TOTAL_SAMPLES_RECIEVED =
        new LookupToken( 4635, "total/samples/recieved",
                         false );
    public static final Token RESOURCE_UDP_RECEIVER_IPADDRESS =
        new LookupToken( 4637, "udp/receiver/ipaddress",
                         false );
    public static final Token RESOURCE_UDP_RECEIVER_LIBARY_TABLE =
        new LookupToken( 4639, "udp/receiver/libary/table",
                         false );
    public static final Token RESOURCE_UDP_RECEIVER_LIBRARY =
        new LookupToken( 4641, "udp/receiver/library",
                         false );
    public static final Token RESOURCE_UDP_RECEIVER_NAME =
        new LookupToken( 4643, "udp/receiver/name",
                         false );
    public static final Token RESOURCE_UDP_RECEIVER_PORTNUMBER =
        new LookupToken( 4645, "udp/receiver/portnumber",
                         false );
    /**
     * ui and its two children, autorefresh and timeout, take 4647 to 4651; NMX_TYPE_AUTOREFRESH
     * and NMX_TYPE_TIMEOUT carry the same words.
     */
    public static final Token RESOURCE_UI =
        new LookupToken( 4647, "ui",
                         false );
    public static final Token RESOURCE_UI_AUTOREFRESH =
        new LookupToken( 4649, "ui/autorefresh",
                         false );
    public static final Token RESOURCE_UI_TIMEOUT =
        new LookupToken( 4651, "ui/timeout",
                         false );
    public static final Token RESOURCE_VALIDATOR_DATE =
        new LookupToken( 4653, "validator/date",
                         false );
    public static final Token RESOURCE_VALIDATOR_SCNLLIST =
        new LookupToken( 4655, "validator/scnllist",
                         false );
    public static final Token RESOURCE_WINSTREAMINGLIBRARY =
        new LookupToken( 4657, "winstreaminglibrary",
                         false );
    public static final Token RESOURCE_WINSTREAMING_CHANNELID =
        new LookupToken( 4659, "winstreaming/channelid",
                         false );
    public static final Token RESOURCE_WINSTREAMING_ENABLE =
        new LookupToken( 4661, "winstreaming/enable",
                         false );
    public static final Token RESOURCE_WINSTREAMING_ENABLE_CHANNEL =
        new LookupToken( 4663, "winstreaming/enable/channel",
                         false );
    public static final Token RESOURCE_WINSTREAMING_IPADDRESS =
        new LookupToken( 4665, "winstreaming/ipaddress",
                         false );
    /**
     * The path's last segment is "uri", which the UTC offset path at 4677 also ends in; the other
     * winstreaming paths do not.
     */
    public static final Token RESOURCE_WINSTREAMING_MAX_PACKET_SIZE_URI =
        new LookupToken( 4667, "winstreaming/max/packet/size/uri",
                         false );
    public static final Token RESOURCE_WINSTREAMING_PORTNUMBER =
        new LookupToken( 4669, "winstreaming/portnumber",
                         false );
    public static final Token RESOURCE_WINSTREAMING_THROTTLE =
        new LookupToken( 4671, "winstreaming/throttle",
                         false );
    public static final Token RESOURCE_WINSTREAMING_THROTTLE_ENABLE =
        new LookupToken( 4673, "winstreaming/throttle/enable",
                         false );
    public static final Token RESOURCE_WINSTREAMING_THROTTLE_MAXBITRATE =
        new LookupToken( 4675, "winstreaming/throttle/maxbitrate",
                         false );
    public static final Token RESOURCE_WINSTREAMING_UTC_OFFSET_URI =
        new LookupToken( 4677, "winstreaming/utc/offset/uri",
                         false );
    /**
     * A bare suffix like those at 1165 to 1173, but numbered in the run from 4147; 4679 follows
     * the last resource at 4677.
     */
    public static final Token SUFFIX_HTTP =
        new LookupToken( 4679, "http",
                         false );
    /**
     * The only constant here with a TYPE_ prefix rather than NMX_TYPE_; it nests as
     * Project/DaysOfWeek, while the other project types join their words, as in
     * ProjectDaysofmonth.
     */
    public static final Token TYPE_PROJECT_DAYSOFWEEK =
        new LookupToken( NMX07TYPES + "Project/DaysOfWeek",
                         true );
    /**
     * View paths are relative, view/general and view/top at 4681 and 4683, and share the word view
     * with SUFFIX_VIEW at 1167.
     */
    public static final Token VIEW_GENERAL =
        new LookupToken( 4681, "view/general",
                         false );
    /**
     * 4683 is the last id in declaration order; since 4685 is taken by the raw data type, the next
     * odd number above every id used here is 4687.
     */
    public static final Token VIEW_TOP =
        new LookupToken( 4683, "view/top",
                         false );
}
