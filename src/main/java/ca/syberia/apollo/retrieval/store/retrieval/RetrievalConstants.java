/*
 * Shared names for the retrieval screens: page identifiers, short key names, the choices offered
 * in option lists, display text, and the Output enum. That enum pairs each output format or
 * state-of-health group with a title and a number. The class holds only static members and cannot
 * be instantiated.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

public final class RetrievalConstants {

    /**
     * Matches the "512" entry in AVAILABLE_DATA_FRAME_LENGTHS.
     */
    public static final int DEFAULT_MINISEED_DATA_FRAME_LENGTH = 512;

    public static final String ARCHIVE = "Archive";
    public static final String MAINTENANCE = "Maintenance";
    public static final String EVENT = "Event";
    public static final String CONTROLLED_SOURCE = "ControlledSource";

    public static final String MULTI_STORE_LAYOUT_PAGE = "multiStoreLayout";
    public static final String MULTI_STORE_DATA_PAGE = "multiStoreData";
    public static final String CHANNEL_AND_FORMAT_PAGE = "multiStoreChannelAndFormat";
    public static final String EVENT_MGT_PAGE = "multiStoreEventMgt";
    public static final String ARCHIVE_FINAL_PAGE = "multiStoreArchiveFinal";
    public static final String MULTI_STORE_CONFIRM_PAGE = "multiStoreConfirm";
    public static final String MULTI_STORE_ARCHIVE_MINISEED_PAGE = "multiStoreArchiveMiniseed";
    public static final String MULTI_STORE_DOWNLOAD = "multiStoreDownload";
    public static final String MULTI_STORE_CURRENT_CHOICES = "multiStoreCurrentChoices";
    public static final String MULTI_STORE_ARCHIVE_SEISAN_PAGE = "multiStoreArchiveSeisan";
    public static final String MULTI_STORE_ARCHIVE_SEGY_PAGE = "multiStoreArchiveSegy";
    public static final String MULTI_STORE_MAINTENANCE_PAGE = "multiStoreChooseSohGroups";
    public static final String MULTI_STORE_MAINTENANCE_FINAL_PAGE = "multiStoreSohFinal";

    /**
     * Taken from the text of RetrievalBean.DurationUnit when this class is initialized, so these
     * strings follow that enum's toString.
     */
    public static final String SECONDS = RetrievalBean.DurationUnit.SECONDS.toString();
    public static final String MINUTES = RetrievalBean.DurationUnit.MINUTES.toString();
    public static final String HOURS = RetrievalBean.DurationUnit.HOURS.toString();
    public static final String DAYS = RetrievalBean.DurationUnit.DAYS.toString();
    /**
     * Ordered from the shortest unit to the longest.
     */
    public static final String[] AVAILABLE_DURATION_UNITS = {SECONDS, MINUTES, HOURS, DAYS};
    public static final String SHORT_DURATION_UNIT_LABEL = "shortDurationUnits";
    public static final String DURATION_UNIT_LABEL = "durationUnits";

    /**
     * Powers of two from 256 to 8192, kept as strings for use as option values.
     */
    public static final String[] AVAILABLE_DATA_FRAME_LENGTHS = new String[]{"256", "512", "1024", "2048", "4096", "8192"};
    public static final String DATA_FRAME_LENGTHS = "dataFrameLengths";

    /**
     * Display labels, where the last two contain spaces and so do not equal EVENT or
     * CONTROLLED_SOURCE.
     */
    public static final String[] AVAILABLE_DATATYPES = new String[]{ARCHIVE, MAINTENANCE, "Event Management", "Controlled Source"};

    public static final String IPADDRESSES = "IP Addresses";
    public static final String SERIAL_NUMBERS = "Serial Numbers";
    /**
     * The two ways offered for naming the instruments.
     */
    public static final String[] AVAILABLE_IDSTRINGS = new String[]{IPADDRESSES, SERIAL_NUMBERS};

    public static final String SUCCESS_MSG = "Data Download Started...";
    public static final String START_TIME = "startTime";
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
    public static final String DO_COMBINE_STATIONS = "combineStations";
    public static final String CHANNEL1 = "channel1";
    public static final String CHANNEL2 = "channel2";
    public static final String CHANNEL3 = "channel3";
    public static final String SCN_FILE = "scnFile";
    public static final String SOH_GROUPS = "sohGroups";

    public static final String CLICK_TO_VIEW = "Click to view ";
    public static final String NOTHING_AVAILABLE = "[Nothing Available]";

    private RetrievalConstants() {
    }

    /**
     * Each constant has a display title and a number. NONE, with an empty title and -1, is what
     * both lookups return when nothing matches.
     */
    public enum Output {
        NONE("", -1), STORE("NmxStore", 1), RBF("NmxRingbuffer", 2), 
        YFILE("YFile", 3), MINISEED("MiniSEED", 4), ASCII("ASCII", 5), 
        ENVIRONMENT_SOH("Environment SOH", 6), 
        GPS_SATELLITE_SOH("GPS Satellites", 7), 
        GPS_TIME_SOH("GPS Time", 8), 
        INSTRUMENT_SOH("Instrument", 9), 
        PPC_SOH("PowerPC", 10), 
        LOG("Log", 11), 
        CONFIGURATION("Configuration", 12), 
        USER_SELECTED_CSV("User Selected", 13), 
        SEISAN("Seisan", 14), 
        TURTLE("Turtle", 15), 
        SEGY("SEGY", 16), 
        MINISEED_SORTED("MiniSEED Sorted", 17), 
        SAC("SAC", 18), 
        ACQUISITION_SOH("Acquisition", 19), 
        TDMA_RX_SLOT_SOH("TDMA Rx Slot", 20), 
        TDMA_TX_SLOT_SOH("TDMA Tx Slot", 21),
        TRIGGERS_SOH("Triggers", 22);
        
        private final String m_title;
        private final short m_number;


        Output(String title, int number) {
            m_title = title;
            // The number is narrowed to a short, and every number used here fits, from -1 up to
            // 22.
            m_number = (short)number;
        }


        public String getTitle() {
            return m_title;
        }


        /**
         * Searches linearly in declaration order. A null title matches nothing and yields NONE,
         * and an empty title matches NONE itself. Titles are compared whole, so "miniseed" returns
         * MINISEED and never MINISEED_SORTED.
         */
        public static Output getByTitleIgnoreCase(String title) {
            for (Output format : Output.values()) {
                if (format.getTitle().equalsIgnoreCase(title)) {
                    return format;
                }
            }

            return NONE;
        }

        public short getNumber() {
            return m_number;
        }


        /**
         * Also a linear search, where a number with no constant, such as 0 or 23, yields NONE, as
         * does -1.
         */
        public static Output getByNumber(int number) {
            for (Output format : Output.values()) {
                if (format.getNumber() == number) {
                    return format;
                }
            }

            return NONE;
        }

    }


    /**
     * The seven state-of-health groups offered for choice; the two TDMA slot groups, LOG and
     * CONFIGURATION are not among them.
     */
    public static final Output[] AVAILABLE_SOH_GROUPS = {Output.ENVIRONMENT_SOH,
    Output.INSTRUMENT_SOH, Output.GPS_TIME_SOH,
    Output.GPS_SATELLITE_SOH, Output.ACQUISITION_SOH,
    Output.PPC_SOH, Output.TRIGGERS_SOH};


}
