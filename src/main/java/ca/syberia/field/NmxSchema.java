/*
 * Gathers the Nmx namespace strings and the predefined fields of the Nmx data model into one
 * constant class, so callers can name schema terms through a single holder. Almost every NmxField
 * constant is a static final alias of a PredefinedTokens field, so both names refer to the same
 * object, and a new term has to be added in both classes. The two sequence-number types are
 * different: they are new NmxString objects built from spelled-out strings during class
 * initialisation. Their completeness starts unknown and is settled on the first isComplete call,
 * which parses the string. The class has no methods and no instance state, so every value is fixed
 * once initialisation finishes.
 */
package ca.syberia.field;

/**
 * Fields of the Nmx data model
 *
 **/
public class NmxSchema
{
    // predefine the namespaces
    public static final String NMX05 = "http://nmx.ca/05/";
    /**
     * Each 06 namespace repeats the path shape of its 05 counterpart and differs only in the
     * version segment.
     */
    public static final String NMX06 = "http://nmx.ca/06/";
    /**
     * The sequence-number type strings further down repeat this prefix as literal text instead of
     * building on this constant, so editing it leaves those types unchanged.
     */
    public static final String NMX05TYPES = "http://nmx.ca/05/types/";
    public static final String NMX06TYPES = "http://nmx.ca/06/types/";
    public static final String NMX05TERMS = "http://nmx.ca/05/terms/";
    public static final String NMX06TERMS = "http://nmx.ca/06/terms/";

    // Dublin Core terms
    public static final NmxField DC_DATE             = PredefinedTokens.DC_DATE;
    /**
     * These aliases point at the very objects held in PredefinedTokens, so an == comparison
     * against the PredefinedTokens field succeeds, where a rebuilt field with the same text would
     * fail.
     */
    public static final NmxField DC_ISPARTOF         = PredefinedTokens.DC_IS_PART_OF;
    public static final NmxField DC_HASPART          = PredefinedTokens.DC_HAS_PART;

    // predefined types
    public static final NmxField DATATYPE_BOOLEAN    = PredefinedTokens.DATATYPE_BOOLEAN;
    /**
     * Each datatype field is the PredefinedTokens object itself, not a copy, so whatever state
     * that object carries is shared by every user of either class.
     */
    public static final NmxField DATATYPE_DECIMAL    = PredefinedTokens.DATATYPE_DECIMAL;
    public static final NmxField DATATYPE_STRING     = PredefinedTokens.DATATYPE_STRING;
    public static final NmxField DATATYPE_INTEGER    = PredefinedTokens.DATATYPE_INTEGER;
    public static final NmxField DATATYPE_IPADDRESS  = PredefinedTokens.DATATYPE_IPADDRESS;
    public static final NmxField DATATYPE_DATE = PredefinedTokens.DATATYPE_DATE;

    // predefined terms
    public static final NmxField TERMS_MODEL         = PredefinedTokens.NMX_TERMS_MODEL;
    /**
     * TERMS_TYPEINDEX maps to NMX_TERMS_INDEX. Several names here differ from the PredefinedTokens
     * name they alias (DC_ISPARTOF, the TYPE_* and TERMS_* groups), so search by the right-hand
     * side when tracing a term.
     */
    public static final NmxField TERMS_TYPEINDEX     = PredefinedTokens.NMX_TERMS_INDEX;
    public static final NmxField TERMS_DATATYPE      = PredefinedTokens.NMX_TERMS_DATATYPE;
    public static final NmxField TERMS_MODIFIABLE    = PredefinedTokens.NMX_TERMS_MODIFIABLE;
    public static final NmxField TERMS_ERROR         = PredefinedTokens.NMX_TERMS_ERROR;
    public static final NmxField TERMS_INFO          = PredefinedTokens.NMX_TERMS_INFO;
    public static final NmxField TERMS_WARNING       = PredefinedTokens.NMX_TERMS_WARNING;

    // predefined object types
    public static final NmxField TYPE_GROUP          = PredefinedTokens.NMX_TYPE_GROUP;
    /**
     * The object-type aliases are grouped apart from the two sequence-number types below, which
     * are created locally rather than taken from PredefinedTokens.
     */
    public static final NmxField TYPE_CLOSEDGROUP    = PredefinedTokens.NMX_TYPE_CLOSEDGROUP;
    public static final NmxField TYPE_APOLLO         = PredefinedTokens.NMX_TYPE_APOLLO;
    public static final NmxField TYPE_INSTRUMENT     = PredefinedTokens.NMX_TYPE_INSTRUMENT;
    public static final NmxField TYPE_TAURUS         = PredefinedTokens.NMX_TYPE_TAURUS;
    public static final NmxField TYPE_CONTROLLER     = PredefinedTokens.NMX_TYPE_CONTROLLER;
    public static final NmxField TYPE_DIGITIZER      = PredefinedTokens.NMX_TYPE_DIGITIZER;
    public static final NmxField TYPE_URL            = PredefinedTokens.NMX_TYPE_URL;
    public static final NmxField TYPE_CARINA         = PredefinedTokens.NMX_TYPE_CARINA;
    public static final NmxField TYPE_CYGNUS         = PredefinedTokens.NMX_TYPE_CYGNUS;
    public static final NmxField TYPE_TRIDENT        = PredefinedTokens.NMX_TYPE_TRIDENT;


    /** SequenceNumber type. */
    public static final NmxField TYPE_SEQUENCENUMBER =
        new NmxString("http://nmx.ca/05/types/SequenceNumber");

    /** MetaSequenceNumber type. */
    public static final NmxField TYPE_METASEQUENCENUMBER =
        new NmxString("http://nmx.ca/05/types/MetaSequenceNumber");

    // severity terms
    public static final NmxField TERMS_SEVERITY = PredefinedTokens.NMX_TERMS_SEVERITY;
    /**
     * These are the severity term and its ERROR, WARNING and OK values. They come from different
     * PredefinedTokens names than TERMS_ERROR and TERMS_WARNING above, so the two groups are not
     * interchangeable by name.
     */
    public static final NmxField TERMS_SEVERITY_ERROR = PredefinedTokens.NMX_TERMS_SEVERITY_ERROR;
    public static final NmxField TERMS_SEVERITY_WARNING = PredefinedTokens.NMX_TERMS_SEVERITY_WARNING;
    public static final NmxField TERMS_SEVERITY_OK = PredefinedTokens.NMX_TERMS_SEVERITY_OK;

    public static final NmxField TERMS_OFFSET = PredefinedTokens.NMX_TERMS_OFFSET;
    public static final NmxField TERMS_MULTIPLIER = PredefinedTokens.NMX_TERMS_MULTIPLIER;
    public static final NmxField TERMS_UNITS = PredefinedTokens.NMX_TERMS_UNITS;

    /**
     * Like every alias here, this copies whatever PredefinedTokens holds at the moment NmxSchema
     * is initialised, and a later reassignment there would not be seen through this field.
     */
    public static final NmxField TERMS_LABEL_REFERENCE = PredefinedTokens.NMX_TERMS_LABEL_REFERENCE;


    /**
     * The unit constants cover length, frequency, data size, time, electrical, angle, temperature,
     * percentage and power units. Each is only an alias, so a new unit must exist in
     * PredefinedTokens before it can be named here.
     */
    public static final NmxField UNIT_METERS = PredefinedTokens.NMX_UNIT_METERS;
    public static final NmxField UNIT_KILOMETERS = PredefinedTokens.NMX_UNIT_KILOMETERS;
    public static final NmxField UNIT_MILLIMETERS = PredefinedTokens.NMX_UNIT_MILLIMETERS;
    public static final NmxField UNIT_MICROMETERS = PredefinedTokens.NMX_UNIT_MICROMETERS;
    public static final NmxField UNIT_HERTZ = PredefinedTokens.NMX_UNIT_HERTZ;
    public static final NmxField UNIT_METERS_PER_SECOND = PredefinedTokens.NMX_UNIT_METERS_PER_SECOND;
    public static final NmxField UNIT_METERS_PER_SECOND_SQUARED = PredefinedTokens.NMX_UNIT_METERS_PER_SECOND_SQUARED;
    public static final NmxField UNIT_BYTES = PredefinedTokens.NMX_UNIT_BYTES;
    public static final NmxField UNIT_MEGABYTES = PredefinedTokens.NMX_UNIT_MEGABYTES;
    public static final NmxField UNIT_KILOBYTES = PredefinedTokens.NMX_UNIT_KILOBYTES;
    public static final NmxField UNIT_GIGABYTES = PredefinedTokens.NMX_UNIT_GIGABYTES;
    public static final NmxField UNIT_BITS_PER_SECOND = PredefinedTokens.NMX_UNIT_BITS_PER_SECOND;
    public static final NmxField UNIT_DAYS = PredefinedTokens.NMX_UNIT_DAYS;
    public static final NmxField UNIT_HOURS = PredefinedTokens.NMX_UNIT_HOURS;
    public static final NmxField UNIT_MINUTES = PredefinedTokens.NMX_UNIT_MINUTES;
    public static final NmxField UNIT_SECONDS = PredefinedTokens.NMX_UNIT_SECONDS;
    public static final NmxField UNIT_MILLISECONDS = PredefinedTokens.NMX_UNIT_MILLISECONDS;
    public static final NmxField UNIT_MICROSECONDS = PredefinedTokens.NMX_UNIT_MICROSECONDS;
    public static final NmxField UNIT_NANOSECONDS = PredefinedTokens.NMX_UNIT_NANOSECONDS;
    public static final NmxField UNIT_VOLTS = PredefinedTokens.NMX_UNIT_VOLTS;
    public static final NmxField UNIT_MILLIVOLTS = PredefinedTokens.NMX_UNIT_MILLIVOLTS;
    public static final NmxField UNIT_MICROVOLTS = PredefinedTokens.NMX_UNIT_MICROVOLTS;
    public static final NmxField UNIT_VOLTS_PER_METER_PER_SECOND = PredefinedTokens.NMX_UNIT_VOLTS_PER_METER_PER_SECOND;
    public static final NmxField UNIT_VOLTS_PER_METER_PER_SECOND_SQUARED = PredefinedTokens.NMX_UNIT_VOLTS_PER_METER_PER_SECOND_SQUARED;
    public static final NmxField UNIT_AMPS = PredefinedTokens.NMX_UNIT_AMPS;
    public static final NmxField UNIT_MILLIAMPS = PredefinedTokens.NMX_UNIT_MILLIAMPS;
    public static final NmxField UNIT_MICROAMPS = PredefinedTokens.NMX_UNIT_MICROAMPS;
    public static final NmxField UNIT_ANTENNA_MEASUREMENT_UNIT = PredefinedTokens.NMX_UNIT_ANTENNA_MEASUREMENT_UNIT;
    public static final NmxField UNIT_DECIBELS = PredefinedTokens.NMX_UNIT_DECIBELS;
    public static final NmxField UNIT_CELSIUS = PredefinedTokens.NMX_UNIT_CELSIUS;
    public static final NmxField UNIT_DEGREES = PredefinedTokens.NMX_UNIT_DEGREES;
    public static final NmxField UNIT_MICRODEGREES = PredefinedTokens.NMX_UNIT_MICRODEGREES;
    public static final NmxField UNIT_PERCENTAGE = PredefinedTokens.NMX_UNIT_PERCENTAGE;
    public static final NmxField UNIT_WATTS = PredefinedTokens.NMX_UNIT_WATTS;
    public static final NmxField UNIT_MILLIWATTS = PredefinedTokens.NMX_UNIT_MILLIWATTS;
    public static final NmxField UNIT_MICROWATTS = PredefinedTokens.NMX_UNIT_MICROWATTS;

}
