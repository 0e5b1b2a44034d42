package ca.syberia.apollo.core.store.retrieval;

/**
 * Class containing various constants used in data retrieval.
 *
 */
public final class RetrievalConstants {

    //-------------------------------------------------------------------------//
    // Constants
    //-------------------------------------------------------------------------//

    // Names for the various data formats available
    /** MiniSEED Export Type */
    public static final String MINI_SEED = "MiniSEED";
    /** Seisan Export Type */
    public static final String SEISAN = "Seisan";
    /** Segy Export Type */
    public static final String SEGY = "Segy";

    /** MiniSEED Sorted Export Type used internally to distinguish between unsorted/sorted MiniSEED formats */
    public static final String MINI_SEED_SORTED = "MiniSEED Sorted";

    /**
     * Matches the "512" entry in AVAILABLE_DATA_FRAME_LENGTHS.
     */
    public static final int DEFAULT_MINISEED_DATA_FRAME_LENGTH = 512;

    // used in various places, the SOH pages use a different text string for selected data type
    public static final String ARCHIVE = "Archive";
    /**
     * Data-type names used in code. EVENT and CONTROLLED_SOURCE differ from the display entries in
     * AVAILABLE_DATATYPES ("Event Management", "Controlled Source"), so a display value does not
     * equal these constants.
     */
    public static final String MAINTENANCE = "Maintenance";
    public static final String EVENT = "Event";
    public static final String CONTROLLED_SOURCE = "ControlledSource";

    /**
     * Names of the MultiStore wizard pages.
     */
    public static final String MULTI_STORE_LAYOUT_PAGE =  "multiStoreLayout";
    public static final String MULTI_STORE_DATA_PAGE = "multiStoreData";
    public static final String CHANNEL_AND_FORMAT_PAGE = "multiStoreChannelAndFormat";
    public static final String EVENT_MGT_PAGE = "multiStoreEventMgt";
    public static final String ARCHIVE_FINAL_PAGE = "multiStoreArchiveFinal";
    public static final String MULTI_STORE_CONFIRM_PAGE="multiStoreConfirm";
    public static final String MULTI_STORE_ARCHIVE_MINISEED_PAGE="multiStoreArchiveMiniseed";
    public static final String MULTI_STORE_DOWNLOAD="multiStoreDownload";
    public static final String MULTI_STORE_CURRENT_CHOICES = "multiStoreCurrentChoices";
    public static final String MULTI_STORE_ARCHIVE_SEISAN_PAGE="multiStoreArchiveSeisan";
    public static final String MULTI_STORE_ARCHIVE_SEGY_PAGE="multiStoreArchiveSegy";

    // MultiStore wizard MAINTENANCE page
    public static final String MULTI_STORE_MAINTENANCE_PAGE="multiStoreChooseSohGroups";
    /**
     * Final page of the maintenance branch, reached after MULTI_STORE_MAINTENANCE_PAGE.
     */
    public static final String MULTI_STORE_MAINTENANCE_FINAL_PAGE="multiStoreSohFinal";


    // the set of various possible duration units
    public static final String[] AVAILABLE_DURATION_UNITS = {
        "Seconds", "Minutes", "Hours", "Days"
    };
    // create a few local constants...
    public static final String SECONDS = AVAILABLE_DURATION_UNITS[0];
    /**
     * These are taken by index from AVAILABLE_DURATION_UNITS, as SECONDS is at index 0, so
     * reordering that array changes what each constant holds.
     */
    public static final String MINUTES = AVAILABLE_DURATION_UNITS[1];
    public static final String HOURS = AVAILABLE_DURATION_UNITS[2];
    public static final String DAYS = AVAILABLE_DURATION_UNITS[3];

    // the different pages refer to this constant for the display name of the unit
    public static final String SHORT_DURATION_UNIT_LABEL = "shortDurationUnits";
    /**
     * SHORT_DURATION_UNIT_LABEL and this label are lookup keys, not display text.
     */
    public static final String DURATION_UNIT_LABEL = "durationUnits";

    // the set of possible MiniSEED data frame lengths
    public static final String[] AVAILABLE_DATA_FRAME_LENGTHS = {

        "256", "512", "1024", "2048", "4096", "8192"
    };

    // the different pages refer to this constant for the display name of the unit
    public static String DATA_FRAME_LENGTHS = "dataFrameLengths";

    // define what data types the customer is allowed to select from
    public static final String[] AVAILABLE_DATATYPES = {
        "Archive", "Maintenance", "Event Management", "Controlled Source"
    };

    // the set of all possible methods allowed when choosing target instruments for a data retrieval request
    public static final String IPADDRESSES = "IP Addresses";
    /**
     * AVAILABLE_IDSTRINGS is built from these two constants, so the offered choices always equal
     * them.
     */
    public static final String SERIAL_NUMBERS = "Serial Numbers";

    public static final String[] AVAILABLE_IDSTRINGS = {
        IPADDRESSES, SERIAL_NUMBERS
    };

    public static final String SUCCESS_MSG = "Data Download Started...";

    // various form state variables which must be kept track of between MultiStore wizard pages
    public static final String START_TIME = "startTime";
    /**
     * Keys for form values carried between wizard pages. Renaming one breaks every page that reads
     * it.
     */
    public static final String END_TIME = "endTime";
    public static final String START_MILLIS = "startMillis";
    public static final String DURATION = "duration";
    public static final String DURATION_UNITS = "timeDurationUnits";
    public static final String IDS = "ids";
    public static final String CHANNELS = "channels";
    public static final String DATA_FORMAT = "dataFormat";
    public static final String FILE_DURATION = "fileDuration";
    public static final String FILE_DURATION_UNITS = "fileDurationUnits";
    public static final String DESTINATION = "fileDestination";
    public static final String DATA_FRAME_LENGTH = "dataFrameLength";
    public static final String DO_SORT = "doSort";
    public static final String DATA_TYPE = "dataType";
    public static final String DATA_TYPE_IDSTRING = "dataTypeIdString";

    /**
     * Form key for the combine-stations choice, kept with the other carried form values.
     */
    public static final String DO_COMBINE_STATIONS = "combineStations";

    // MiniSEED specific inputs
    public static final String CHANNEL1 = "channel1";
    /**
     * Form keys for the three MiniSEED channel inputs.
     */
    public static final String CHANNEL2 = "channel2";
    public static final String CHANNEL3 = "channel3";

    //SEISAN specific inputs
    public static final String SCN_FILE = "scnFile";

    // attribute indicating which store is already selected
    public static final String CHOSEN_STORE = "chosenStore";


    // ***********************************************
    // MAINTENANCE PAGE
    // ***********************************************
    public static final String SOH_GROUPS = "sohGroups";

    // the default text string to 'click to view choices'
    public static final String CLICK_TO_VIEW = "Click to view ";

    // the message displayed when an empty store is viewed
    public static final String NOTHING_AVAILABLE = "[Nothing Available]";

    // ***********************************************
    // Stream source formats
    // ***********************************************

    public static final short FORMAT_ENVIRONMENT_SOH = 6;
    /**
     * Each short code pairs with the display string on the next line. AVAILABLE_SOH_GROUPS lists
     * the five SOH strings in code order 6 to 10.
     */
    public static final String FORMAT_ENVIRONMENT_SOH_STRING = "EnvironmentSOH(csv)";

    public static final short FORMAT_GPS_SATELLITE_SOH= 7;
    public static final String FORMAT_GPS_SATELLITE_SOH_STRING = "GPSSatellites(csv)";

    public static final short FORMAT_GPS_TIME_SOH= 8;
    public static final String FORMAT_GPS_TIME_SOH_STRING = "GPSTime(csv)";

    public static final short FORMAT_INSTRUMENT_SOH = 9;
    public static final String FORMAT_INSTRUMENT_SOH_STRING = "Instrument(csv)";

    public static final short FORMAT_PPC_SOH = 10;
    public static final String FORMAT_PPC_SOH_STRING = "PowerPC(csv)";

    // ***********************************************
    // Extra Source context
    // ***********************************************
    public static final short FORMAT_USER_SELECTED_CSV = 13;
    /**
     * Code 13 and its string are not part of AVAILABLE_SOH_GROUPS.
     */
    public static final String FORMAT_USER_SELECTED_STRING = "User Selected(csv)";

    // The SOH groups the user can choose from
    public static final String[] AVAILABLE_SOH_GROUPS = {
        FORMAT_ENVIRONMENT_SOH_STRING,
        FORMAT_GPS_SATELLITE_SOH_STRING,
        FORMAT_GPS_TIME_SOH_STRING,
        FORMAT_INSTRUMENT_SOH_STRING,
        FORMAT_PPC_SOH_STRING};

}
