/*
 * Builds the configuration template for a retrieval project as a TemplateCreator subclass. Each
 * setting gets a public URI token and type token taken from PredefinedTokens, plus a label string.
 * The addResources override builds one resource per setting, gives it a label, a comment and, for
 * many settings, a validator and a default, then registers it through addConfigurableResource. The
 * m_ fields keep references to the built resources, and they stay null until addResources has run.
 * The static create methods construct an instance and call init(true) before returning it.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.apollo.server.scheduling.DayOfWeekValidator;
import ca.syberia.apollo.server.scheduling.DayScheduleType;
import ca.syberia.apollo.server.scheduling.DaysOfMonthValidator;
import ca.syberia.apollo.server.scheduling.ProjectScheduleType;
import ca.syberia.apollo.server.scheduling.TimeScheduleType;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.DateResource;
import ca.syberia.cfg.ValidationException;
import ca.syberia.cfg.templates.TemplateCreator;
import ca.syberia.cfg.validate.RangeValidator;
import ca.syberia.cfg.validate.StringValidator;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.Log;

/**
 * Each setting follows the same pattern: a RELATIVE_URI token, a TYPE token and a package-private
 * label. The add method for that setting uses the first two as constructor arguments and builds
 * the validator URI from the same RELATIVE_URI token.
 */
public class ProjectTemplateCreator extends TemplateCreator {
    /**
     * The RELATIVE_URI token is always the first constructor argument of the setting's resource,
     * and the TYPE token is always the second, so changing one of these constants moves or retypes
     * exactly one resource.
     */
    public static final NmxField PROJECT_NAME_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_PROJECTNAME;
    public static final NmxField PROJECT_NAME_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_PROJECTNAME;
    /**
     * Label strings are package-private and reach the resource through setLabel, except the
     * days-of-week label, which is passed through the constructor instead.
     */
    static final String PROJECT_NAME_LABEL = "Project Name";
    /**
     * This text is used twice: as the template's own label through RETRIEVAL_PROJECT_LABEL, and as
     * the default value of the project name resource. Editing it changes both.
     */
    static final String DEFAULT_PROJECT_NAME = "Retrieval Project";

    public static final NmxField PROJECT_TYPE_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_PROJECTTYPE;
    public static final NmxField PROJECT_TYPE_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_PROJECTTYPE;
    static final String PROJECT_TYPE_LABEL = "Project Type";

    public static final NmxField CREATIONTIME_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_CREATION_TIME;
    public static final NmxField CREATIONTIME_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_CREATION_TIME;
    static final String CREATIONTIME_LABEL = "Creation Time";

    public static final NmxField MODIFICATIONTIME_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_MODIFICATION_TIME;
    public static final NmxField MODIFICATIONTIME_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_MODIFICATION_TIME;
    static final String MODIFICATIONTIME_LABEL = "Modification Time";

    public static final NmxField STARTTIME_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_STARTTIME;
    public static final NmxField STARTTIME_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_STARTTIME;
    /**
     * Start and end time get a numeric default of 0 and no validator in their add methods, so no
     * range is enforced on them here.
     */
    static final String STARTTIME_LABEL = "Start Time (nanoseconds since epoch)";

    public static final NmxField ENDTIME_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_ENDTIME;
    public static final NmxField ENDTIME_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_ENDTIME;
    static final String ENDTIME_LABEL = "End Time (nanoseconds since epoch)";

    public static final NmxField INITIATION_TIME_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_INITIATIONTIME;
    public static final NmxField INITIATION_TIME_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_INITIATIONTIME;
    static final String INITIATION_TIME_LABEL = "Initiation Time";

    public static final NmxField EXPIRATION_TIME_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_EXPIRATIONTIME;
    public static final NmxField EXPIRATION_TIME_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_EXPIRATIONTIME;
    static final String EXPIRATION_TIME_LABEL = "Expiration Time";

    public static final NmxField SNCL_TABLE_FILENAME_RELATIVE_URI =
        PredefinedTokens.RESOURCE_PROJECT_SNCL_TABLE_FILENAME;
    public static final NmxField SNCL_TABLE_FILENAME_TYPE =
        PredefinedTokens.NMX_TYPE_PROJECT_SNCL_TABLE_FILENAME;
    static final String SNCL_TABLE_FILENAME_LABEL = "Station table filename";

    public static final NmxField SCHEDULE_ENABLED_URI = PredefinedTokens.RESOURCE_PROJECT_SCHEDULE_ENABLED;
    public static final NmxField SCHEDULE_ENABLED_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_SCHEDULE_ENABLED;
    static final String SCHEDULE_ENABLED_LABEL = "Schedule Enabled";

    public static final NmxField SCHEDULE_TYPE_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_SCHEDULETYPE;
    public static final NmxField SCHEDULE_TYPE_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_SCHEDULETYPE;
    static final String SCHEDULE_TYPE_LABEL = "Schedule Type";

    public static final NmxField FREQUENCY_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_FREQUENCY;
    public static final NmxField FREQUENCY_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_FREQUENCY;
    static final String FREQUENCY_LABEL = "Frequency (Hours)";

    public static final NmxField HOUR_OF_DAY_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_HOUROFDAY;
    public static final NmxField HOUR_OF_DAY_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_HOUROFDAY;
    static final String HOUR_OF_DAY_LABEL = "Hour of Day";

    public static final NmxField MINUTE_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_MINUTE;
    public static final NmxField MINUTE_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_MINUTE;
    static final String MINUTE_LABEL = "Minute";

    public static final NmxField DAYS_OF_WEEK_RELATIVE_URI = PredefinedTokens.NMX_RESOURCE_PROJECT_DAYSOFWEEK;
    public static final NmxField DAYS_OF_WEEK_TYPE = PredefinedTokens.TYPE_PROJECT_DAYSOFWEEK;
    static final String DAYS_OF_WEEK_LABEL = "Days of Week";

    public static final NmxField DAYS_OF_MONTH_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_DAYSOFMONTH;
    public static final NmxField DAYS_OF_MONTH_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_DAYSOFMONTH;
    static final String DAYS_OF_MONTH_LABEL = "Days of Month";

    public static final NmxField TIME_SCHEDULE_TYPE_RELATIVE_URI =
        PredefinedTokens.RESOURCE_PROJECT_TIMEOFDAY;
    public static final NmxField TYPE_TIME_SCHEDULE_TYPE =
        PredefinedTokens.NMX_TYPE_PROJECT_TIMEOFDAY;
    static final String TIME_OF_DAY_TYPE_LABEL =
        "Time of Day Type";

    public static final NmxField DAY_SCHEDULE_TYPE_RELATIVE_URI =
        PredefinedTokens.RESOURCE_PROJECT_DAYSCHEDULETYPE;
    public static final NmxField TYPE_DAY_SCHEDULE_TYPE =
        PredefinedTokens.NMX_TYPE_PROJECT_DAYSCHEDULETYPE;
    static final String DAY_SCHEDULE_TYPE_LABEL =
        "Day Schedule";

    /**
     * Both constructors pass this token as the template's type, so every instance, whatever its
     * base, carries the same type.
     */
    public static final NmxField TYPE_RETRIEVAL_PROJECT = PredefinedTokens.NMX_TYPE_PROJECT;

    public static final NmxField DURATION_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_FILEDURATION;
    public static final NmxField DURATION_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_FILEDURATION;
    static final String DURATION_LABEL = "File Duration (nanoseconds)";

    public static final NmxField FILE_INTERVAL_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_FILEINTERVAL;
    public static final NmxField FILE_INTERVAL_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_FILEINTERVAL;
    static final String FILE_INTERVAL_LABEL = "File Interval (min)";

    public static final NmxField ALL_INSTRUMENTS_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_ALLINSTRUMENTS;
    public static final NmxField ALL_INSTRUMENTS_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_ALLINSTRUMENTS;
    static final String ALL_INSTRUMENTS_LABEL = "All Channels";
    
    public static final NmxField TIME_SERIES1_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_TIMESERIES1;
    public static final NmxField TIME_SERIES1_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_TIMESERIES1;
    static final String TIME_SERIES1_LABEL = "Time Series 1";
   
    public static final NmxField TIME_SERIES2_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_TIMESERIES2;
    public static final NmxField TIME_SERIES2_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_TIMESERIES2;
    static final String TIME_SERIES2_LABEL = "Time Series 2";

    public static final NmxField TIME_SERIES3_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_TIMESERIES3;
    public static final NmxField TIME_SERIES3_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_TIMESERIES3;
    static final String TIME_SERIES3_LABEL = "Time Series 3";

    public static final NmxField NETWORK_SPEC_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_CHAN_SETTING_NETWORK_SPEC;
    public static final NmxField NETWORK_SPEC_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_CHAN_SETTING_NETWORK_SPEC;
    static final String NETWORK_SPEC_LABEL = "Network Specification";

    public static final NmxField STATION_SPEC_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_CHAN_SETTING_STATION_SPEC;
    public static final NmxField STATION_SPEC_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_CHAN_SETTING_STATION_SPEC;
    static final String STATION_SPEC_LABEL = "Station Specification";

    public static final NmxField LOCATION_SPEC_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_CHAN_SETTING_LOCATION_SPEC;
    public static final NmxField LOCATION_SPEC_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_CHAN_SETTING_LOCATION_SPEC;
    static final String LOCATION_SPEC_LABEL = "Location Specification";

    public static final NmxField CHANNEL_SPEC_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_CHAN_SETTING_CHANNEL_SPEC;
    public static final NmxField CHANNEL_SPEC_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_CHAN_SETTING_CHANNEL_SPEC;
    static final String CHANNEL_SPEC_LABEL = "Channel Specification";

    public static final NmxField INSTRUMENT_SPEC_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_CHAN_SETTING_INSTRUMENT_SPEC;
    public static final NmxField INSTRUMENT_SPEC_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_CHAN_SETTING_INSTRUMENT_SPEC;
    static final String INSTRUMENT_SPEC_LABEL = "Instrument Specification";

    public static final NmxField DATA_FORMAT_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_DATAFORMAT;
    public static final NmxField DATA_FORMAT_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_DATAFORMAT;
    static final String DATA_FORMAT_LABEL = "Data Format";

    /**
     * The three data format attributes (record size, sorted, combined) are built by their own add
     * methods, which addResources calls last, after the store specifications.
     */
    public  static final NmxField DATA_FORMAT_ATTR_DATARECORDSIZE_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_DATA_FORMAT_ATTR_DATARECORDSIZE;
    public static final NmxField DATA_FORMAT_ATTR_DATARECORDSIZE_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_DATA_FORMAT_ATTR_DATARECORDSIZE;
    static final String DATA_FORMAT_ATTR_DATARECORDSIZE_LABEL = "Data Record Size";

    public  static final NmxField DATA_FORMAT_ATTR_SORTED_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_DATA_FORMAT_ATTR_SORTED;
    public static final NmxField DATA_FORMAT_ATTR_SORTED_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_DATA_FORMAT_ATTR_SORTED;
    static final String DATA_FORMAT_ATTR_SORTED_LABEL = "Sorted Indicator";

    public  static final NmxField DATA_FORMAT_ATTR_COMBINED_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_DATA_FORMAT_ATTR_COMBINED;
    public static final NmxField DATA_FORMAT_ATTR_COMBINED_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_DATA_FORMAT_ATTR_COMBINED;
    static final String DATA_FORMAT_ATTR_COMBINED_LABEL = "Combined Indicator";

    public static final NmxField OUTPUT_DIRECTORY_BASE_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_OUTPUTDIRECTORY;
    public static final NmxField OUTPUT_DIRECTORY_BASE_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_OUTPUTDIRECTORY;
    static final String OUTPUT_DIRECTORY_LABEL = "Output Directory Base";

    public static final NmxField OUTPUT_DIRECTORY_SPEC_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_OUTPUT_DIRECTORY_SPEC;
    public static final NmxField OUTPUT_DIRECTORY_SPEC_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_OUTPUT_DIRECTORY_SPEC;
    static final String OUTPUT_DIRECTORY_SPEC_LABEL = "Output Directory Spec";

    public static final NmxField POST_TRIGGER_SECS_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_POST_TRIGGER_SECS;
    public static final NmxField POST_TRIGGER_SECS_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_POST_TRIGGER_SECS;
    static final String POST_TRIGGER_SECS_LABEL = "Post Trigger Seconds";

    public static final NmxField PRE_TRIGGER_SECS_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_PRE_TRIGGER_SECS;
    public static final NmxField PRE_TRIGGER_SECS_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_PRE_TRIGGER_SECS;
    static final String PRE_TRIGGER_SECS_LABEL = "Pre Trigger Seconds";

    public static final NmxField TRIGGER_LIST_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_TRIGGER_LIST;
    public static final NmxField TRIGGER_LIST_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_TRIGGER_LIST;
    static final String TRIGGER_LIST_LABEL = "Trigger List";  

    public static final NmxField SHOT_LIST_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_SHOT_LIST;
    public static final NmxField SHOT_LIST_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_SHOT_LIST;
    static final String SHOT_LIST_LABEL = "Shot List";

    public static final NmxField SORT_ORDER_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_SORT_ORDER;
    public static final NmxField SORT_ORDER_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_SORT_ORDER;
    static final String SORT_ORDER_LABEL = "Sort Order";

    public static final NmxField STORE_SPECIFICATIONS_RELATIVE_URI = PredefinedTokens.RESOURCE_PROJECT_STORE_SPECIFICATIONS;
    public static final NmxField STORE_SPECIFICATIONS_TYPE = PredefinedTokens.NMX_TYPE_PROJECT_STORE_SPECIFICATIONS;
    static final String STORE_SPECIFICATIONS_LABEL = "Store Specifications";

    /**
     * Wraps the default project name so both constructors can pass it to a Label. The template
     * label therefore always matches the initial project name value.
     */
    private static final NmxField RETRIEVAL_PROJECT_LABEL =
        new NmxString(DEFAULT_PROJECT_NAME);

    /**
     * Each of these fields is assigned only inside its matching add method. All of them remain
     * null on an instance until addResources has run.
     */
    private ConfigResource m_projectName;
    private ConfigResource m_projectType;
    private ConfigResource m_creationTime;
    private ConfigResource m_modificationTime;
    private ConfigResource m_scnlTableFileName;
    
    private ConfigResource m_storeSpecifications;
    
    /**
     * These four hold the channel selection flags built in addChannelSettings. No explicit boolean
     * value is set on any of them, unlike the schedule, sorted and combined flags.
     */
    private BooleanResource m_allChannels;
    private BooleanResource m_channel1;
    private BooleanResource m_channel2;
    private BooleanResource m_channel3;
    
    private ConfigResource m_networkSpec;
    private ConfigResource m_stationSpec;
    private ConfigResource m_locationSpec;
    private ConfigResource m_channelSpec;
    private ConfigResource m_instrumentSpec;
    private ConfigResource m_dataFormat;
    private ConfigResource m_dataRecordSize;
    private BooleanResource m_sorted;
    private BooleanResource m_combined;
    private ConfigResource m_outputDirectory;
    private ConfigResource m_outputDirectorySpec;
    private ConfigResource m_startTime;
    private ConfigResource m_endTime;
    private ConfigResource m_duration;
    private ConfigResource m_fileIntervalTime;
    private BooleanResource m_scheduleEnabled;
    private ConfigResource m_scheduleType;
    private ConfigResource m_timeOfDayType;
    private ConfigResource m_frequency;
    private ConfigResource m_hourOfDay;
    private ConfigResource m_minute;
    private ConfigResource m_daysOfWeek;
    private ConfigResource m_daysOfMonth;
    private ConfigResource m_dayScheduleType;

    private ConfigResource m_preTriggerSecs;
    private ConfigResource m_postTriggerSecs;

    private ConfigResource m_triggerList;
    private ConfigResource m_shotList;
    private ConfigResource m_sortOrder;

    /**
     * Builds an instance on the library table entry base and calls init(true) before handing it
     * out. Code that calls the public constructor directly gets an object on which init has not
     * yet been called.
     */
    public static ProjectTemplateCreator create() {
        ProjectTemplateCreator rtc = new ProjectTemplateCreator();
        rtc.init(true);
        return rtc;
    }

    /**
     * Same as the no-argument factory, but the caller chooses the base token. The type, the -1
     * argument and the label are unchanged.
     */
    public static ProjectTemplateCreator create(NmxField base) {
        ProjectTemplateCreator rtc = new ProjectTemplateCreator(base);
        rtc.init(true);
        return rtc;
    }

    /**
     * Uses PredefinedTokens.RESOURCE_PROJECT_LIBRARY_TABLE_ENTRY as the base. The other three
     * superclass arguments are identical in both constructors.
     */
    public ProjectTemplateCreator() {
        super(
            PredefinedTokens.RESOURCE_PROJECT_LIBRARY_TABLE_ENTRY,
            TYPE_RETRIEVAL_PROJECT,
            -1,
            new Label(RETRIEVAL_PROJECT_LABEL));

    }

    /**
     * Lets the caller place the template under any base token. Nothing else in the template
     * depends on which base is chosen.
     */
    public ProjectTemplateCreator(NmxField base) {
        super(
            base,
            TYPE_RETRIEVAL_PROJECT,
            -1,
            new Label(RETRIEVAL_PROJECT_LABEL));
    }

    /**
     * Builds and registers every project resource by calling the add methods one after another, so
     * resources are registered in exactly this order. The factory parameter is not read here; each
     * add method calls addConfigurableResource itself.
     */
    protected void addResources(ResourceOwnerFactory factory) {
        addProjectName();
        addProjectType();
        addCreationTime();
        addModificationTime();
        addStartTime();
        addEndTime();
        addDuration();
        addFileInterval();
        // Registers the all-channels flag, the three per-series flags and the five name filters in
        // one step, between the file interval and the data format.
        addChannelSettings();
        addDataFormatChoices();
        addOutputDirectory();
        addOutputDirectorySpec();
        addScnlTableFileName();
        // The scheduling block: enabled flag, schedule type, day schedule type, time-of-day type,
        // then frequency, hour, minute and the two day lists.
        addScheduleEnabled();
        addScheduleType();
        addDayScheduleType();
        addTimeOfDayType();
        addFrequency();
        addHourOfDay();
        addMinute();
        addDaysOfWeek();
        addDaysOfMonth();
        // Trigger and shot settings come after scheduling and before sort order and store
        // specifications.
        addPreTriggerSecs();
        addPostTriggerSecs();
        addTriggerList();
        addShotList();
        addSortOrder();
        addStoreSpecifications();
        // The record size, sorted and combined attributes are registered last, after
        // storeSpecifications, rather than next to the data format choice they belong to.
        addDataRecordSize();
        addSorted();
        addCombined();
    }
    
    /**
     * Creates nine resources. The four boolean channel flags come first, then five filter
     * resources for network, station, location, channel and instrument. None of the nine gets a
     * validator or a default value here.
     */
    private void addChannelSettings(){
    	m_allChannels = new BooleanResource(
                ALL_INSTRUMENTS_RELATIVE_URI,
                ALL_INSTRUMENTS_TYPE);
    	m_allChannels.setLabel(ALL_INSTRUMENTS_LABEL);
    	m_allChannels.setComment("Select ALL channels for download.");
    	addConfigurableResource(m_allChannels);
    	
    	// The three time-series flags differ only in their URI, type and label constants; their
    	// comment text is shared. Adding a fourth series means adding a field, the constants and
    	// another block like these.
    	m_channel1 = new BooleanResource(
                TIME_SERIES1_RELATIVE_URI,
                TIME_SERIES1_TYPE);
        m_channel1.setLabel(TIME_SERIES1_LABEL);
        m_channel1.setComment("Select channel to download.");
        addConfigurableResource(m_channel1);

        m_channel2 = new BooleanResource(
                TIME_SERIES2_RELATIVE_URI,
                TIME_SERIES2_TYPE);
        m_channel2.setLabel(TIME_SERIES2_LABEL);
        m_channel2.setComment("Select channel to download.");
        addConfigurableResource(m_channel2);
        
        m_channel3 = new BooleanResource(
                TIME_SERIES3_RELATIVE_URI,
                TIME_SERIES3_TYPE);
        m_channel3.setLabel(TIME_SERIES3_LABEL);
        m_channel3.setComment("Select channel to download.");
        addConfigurableResource(m_channel3);
        
        // The filter resources are plain ConfigResource objects with the third argument true and
        // no validator or default, so whatever value they later hold is not checked by this class.
        m_networkSpec = new ConfigResource(
        		NETWORK_SPEC_RELATIVE_URI,
        		NETWORK_SPEC_TYPE, true);
        m_networkSpec.setLabel(NETWORK_SPEC_LABEL);
        m_networkSpec.setComment("Filter channels by Network Name");
        addConfigurableResource(m_networkSpec);
        
        m_stationSpec = new ConfigResource(
        		STATION_SPEC_RELATIVE_URI,
        		STATION_SPEC_TYPE, true);
        m_stationSpec.setLabel(STATION_SPEC_LABEL);
        m_stationSpec.setComment("Filter channels by Station Name");
        addConfigurableResource(m_stationSpec);
        
        m_locationSpec = new ConfigResource(
        		LOCATION_SPEC_RELATIVE_URI,
        		LOCATION_SPEC_TYPE, true);
        m_locationSpec.setLabel(LOCATION_SPEC_LABEL);
        m_locationSpec.setComment("Filter channels by Location Name");
        addConfigurableResource(m_locationSpec);
        
        m_channelSpec = new ConfigResource(
        		CHANNEL_SPEC_RELATIVE_URI,
        		CHANNEL_SPEC_TYPE, true);
        m_channelSpec.setLabel(CHANNEL_SPEC_LABEL);
        m_channelSpec.setComment("Filter channels by Channel Name");
        addConfigurableResource(m_channelSpec);
        
        m_instrumentSpec = new ConfigResource(
        		INSTRUMENT_SPEC_RELATIVE_URI,
        		INSTRUMENT_SPEC_TYPE, true);
        m_instrumentSpec.setLabel(INSTRUMENT_SPEC_LABEL);
        m_instrumentSpec.setComment("Filter channels by Instrument Name");
        addConfigurableResource(m_instrumentSpec);
    }

    /**
     * Builds the project name resource. The validator is attached before the default is set, so
     * the default goes through the same check as any later value.
     */
    private void addProjectName() {
        m_projectName = new ConfigResource(
            PROJECT_NAME_RELATIVE_URI,
            PROJECT_NAME_TYPE,
            true);

        m_projectName.setLabel(PROJECT_NAME_LABEL);
        m_projectName.setComment( "Define a project name.");
        // The validator URI comes from getValidatorUri on the project name URI, unlike the list
        // validators below, which build it as a MultiField of the URI and SUFFIX_VALIDATOR.
        StringValidator validator =  new StringValidator(
            getValidatorUri(PROJECT_NAME_RELATIVE_URI),
            ".*");
        // A minimum length of 0 means an empty name is not rejected for its length. The ".*"
        // pattern sets no content restriction of its own.
        validator.setMinLength(0);
        validator.setModifiable(true);
        m_projectName.setValidator(validator);

        // If the default is rejected, the catch logs it under code 1 and the resource is still
        // registered below. A bad default therefore never stops the template from being built.
        try {
            m_projectName.setValueIfValid(
                new NmxString(DEFAULT_PROJECT_NAME));
        } catch (ValidationException ve) {
            Log.error(this, 1, "Default value for project name name is not valid: "
                      + DEFAULT_PROJECT_NAME);
        }

        // Registration happens after the default attempt whether or not it succeeded.
        addConfigurableResource(m_projectName);
    }

    /**
     * Builds the project type choice. The validator is set first so that the ONE_TIME default is
     * checked against the allowed list.
     */
    private void addProjectType() {
        m_projectType = new ConfigResource(
            PROJECT_TYPE_RELATIVE_URI,
            PROJECT_TYPE_TYPE,
            true);
        m_projectType.setValidator( getProjectTypeValidator() );
        m_projectType.setLabel( PROJECT_TYPE_LABEL);
        m_projectType.setComment(
            new NmxString( "Project types; choose 1"));

        try {
            // The stored value is the enum constant's name as a string, for example
            // ProjectType.ONE_TIME becomes "ONE_TIME". Renaming the constant changes the stored
            // text.
            m_projectType.setValueIfValid(
                new NmxString(ProjectType.ONE_TIME.name()));
        } catch (ValidationException ve) {
            // Log code 2. Each default-setting catch in this class passes its own number, from 1
            // to 9, so each one can be told apart in the log.
            Log.error(this, 2, "Default value for project type is not valid: "
                      + new NmxString(ProjectType.ONE_TIME.name()));
        }

        addConfigurableResource(m_projectType);
    }

    /**
     * Returns a list validator that accepts only the five ProjectType names added here. For
     * example "ARCHIVE" passes and "archive" is not in the list. A new project type has to be
     * added here as well as in the enum before it can be stored.
     */
    private ValidValuesList getProjectTypeValidator() {
        ValidValuesList rtn = new ValidValuesList(
            new MultiField(new NmxField[] {
                PROJECT_TYPE_RELATIVE_URI, PredefinedTokens.SUFFIX_VALIDATOR}));

        rtn.addValue(new NmxString(ProjectType.ONE_TIME.name()));
        rtn.addValue(new NmxString(ProjectType.ARCHIVE.name()));
        rtn.addValue(new NmxString(ProjectType.SHOTS.name()));
        rtn.addValue(new NmxString(ProjectType.TRIGGERS.name()));
        rtn.addValue(new NmxString(ProjectType.EVENTS.name()));
        return rtn;
    }

    /**
     * Builds the creation time as a DateResource tied to MyInstrumentId.get(). DateResource is
     * assignable to the ConfigResource field, so the rest of the class treats it like any other
     * resource.
     */
    private void addCreationTime() {
        m_creationTime = new DateResource(
            MyInstrumentId.get(),
            CREATIONTIME_RELATIVE_URI,
            CREATIONTIME_TYPE);

            m_creationTime.setLabel(CREATIONTIME_LABEL);
            m_creationTime.setComment(
                "Date Format: YYYY-MM-DD HH:mm:SS or in seconds since 1970 (UTC)");

        try {
            // The default is the number 0, set through setValueIfValid. A rejection is logged
            // under code 3, and the resource is still registered.
            m_creationTime.setValueIfValid(new NmxNumber(0));
        } catch (ValidationException ve) {
            Log.error(this, 3, "Default value (0) for creation time is not valid");
        }

        addConfigurableResource(m_creationTime);
    }

    /**
     * Mirrors addCreationTime with the modification constants. A failed default of 0 is logged
     * under code 4.
     */
    private void addModificationTime() {
        m_modificationTime = new DateResource(
            MyInstrumentId.get(),
            MODIFICATIONTIME_RELATIVE_URI,
            MODIFICATIONTIME_TYPE);

        m_modificationTime.setLabel(MODIFICATIONTIME_LABEL);
        m_modificationTime.setComment(
            "Date Format: YYYY-MM-DD HH:mm:SS or in seconds since 1970 (UTC)");

        try {
            m_modificationTime.setValueIfValid(new NmxNumber(0));
        } catch (ValidationException ve) {
            Log.error(this, 4, "Default value (0) for modification time is not valid");
        }

        addConfigurableResource(m_modificationTime);
    }

    /**
     * Builds the station table filename resource with a label and comment only; there is no
     * validator and no default.
     */
    private void addScnlTableFileName() {
        m_scnlTableFileName = new ConfigResource(
        		SNCL_TABLE_FILENAME_RELATIVE_URI,
        		SNCL_TABLE_FILENAME_TYPE,
        		true);

        m_scnlTableFileName.setLabel(SNCL_TABLE_FILENAME_LABEL);
        m_scnlTableFileName.setComment( "SNCL table file name");
        addConfigurableResource(m_scnlTableFileName);
    }

    /**
     * Output base directory resource, with no validator or default here, so any path text is left
     * to later checks outside this class.
     */
    private void addOutputDirectory() {
        m_outputDirectory = new ConfigResource(
            OUTPUT_DIRECTORY_BASE_RELATIVE_URI,
            OUTPUT_DIRECTORY_BASE_TYPE,
            true);

        m_outputDirectory.setLabel(OUTPUT_DIRECTORY_LABEL);
        m_outputDirectory.setComment( "Base directory for downloaded data");
        addConfigurableResource(m_outputDirectory);
    }

    /**
     * Built the same way as the base directory. The two are registered one right after the other
     * in addResources.
     */
    private void addOutputDirectorySpec() {
        m_outputDirectorySpec = new ConfigResource(
            OUTPUT_DIRECTORY_SPEC_RELATIVE_URI,
            OUTPUT_DIRECTORY_SPEC_TYPE,
            true);

        m_outputDirectorySpec.setLabel(OUTPUT_DIRECTORY_SPEC_LABEL);
        m_outputDirectorySpec.setComment( "Subdirectory specification relative to the output directory base for downloaded data");
        addConfigurableResource(m_outputDirectorySpec);
    }

    /**
     * Builds the data format choice. The validator comes first, then the MINISEED default is
     * applied through setValueIfValid, with code 5 logged if it is rejected.
     */
    private void addDataFormatChoices() {
        m_dataFormat = new ConfigResource(
            DATA_FORMAT_RELATIVE_URI,
            DATA_FORMAT_TYPE,
            true);
        m_dataFormat.setValidator( getDataFormatValidator() );
        m_dataFormat.setLabel( DATA_FORMAT_LABEL);
        m_dataFormat.setComment(
            new NmxString( "Format for retrieved data; choose 1"));

        try {
            m_dataFormat.setValueIfValid(
                new NmxString(OutputDataFormatType.MINISEED.name()));
        } catch (ValidationException ve) {
            Log.error(this, 5, "Default value for data format is not valid: "
                      + new NmxString(OutputDataFormatType.MINISEED.name()));
        }

        addConfigurableResource(m_dataFormat);
    }

    /**
     * Accepts only the four OutputDataFormatType names MINISEED, SEISAN, SEGY and STORE, stored as
     * enum name strings. The default chosen in addDataFormatChoices is the first entry.
     */
    private ValidValuesList getDataFormatValidator() {
        ValidValuesList rtn = new ValidValuesList(
            new MultiField(new NmxField[] {
                DATA_FORMAT_RELATIVE_URI, PredefinedTokens.SUFFIX_VALIDATOR}));

        rtn.addValue(new NmxString(OutputDataFormatType.MINISEED.name()));
        rtn.addValue(new NmxString(OutputDataFormatType.SEISAN.name()));
        rtn.addValue(new NmxString(OutputDataFormatType.SEGY.name()));
        rtn.addValue(new NmxString(OutputDataFormatType.STORE.name()));

        return rtn;
    }

    /**
     * The default of 0 is passed through the constructor rather than setValueIfValid, so no
     * ValidationException handling is needed. The empty Label in the constructor is replaced right
     * after by setLabel.
     */
    private void addStartTime() {
        m_startTime = new ConfigResource(
            STARTTIME_RELATIVE_URI,
            STARTTIME_TYPE,
            new NmxNumber(0),
            true,
            new Label(""));

        m_startTime.setLabel(STARTTIME_LABEL);
        m_startTime.setComment( "Time in nanoseconds since January 1, 1970 (UTC)");
        addConfigurableResource(m_startTime);
    }

    /**
     * Same construction as the start time: a constructor default of 0, an empty Label that is
     * overwritten, and no validator.
     */
    private void addEndTime() {
        m_endTime = new ConfigResource(
            ENDTIME_RELATIVE_URI,
            ENDTIME_TYPE,
            new NmxNumber(0),
            true,
            new Label(""));

            m_endTime.setLabel(ENDTIME_LABEL);
            m_endTime.setComment(
                "Time in nanoseconds since January 1, 1970 (UTC)");
        addConfigurableResource(m_endTime);
    }

    /**
     * The only boolean flag in the class set to true by default. The sorted and combined flags are
     * set to false, and the channel flags are not set at all.
     */
    private void addScheduleEnabled() {
        m_scheduleEnabled = new BooleanResource( 
            SCHEDULE_ENABLED_URI,
            SCHEDULE_ENABLED_TYPE);
        m_scheduleEnabled.setBooleanValue(true);
        m_scheduleEnabled.setLabel(SCHEDULE_ENABLED_LABEL);
        m_scheduleEnabled.setComment(
            "Whether scheduling should be used (else project is run manually)");

        addConfigurableResource(m_scheduleEnabled);
    }

    /**
     * Builds the schedule type with AUTOMATIC as the default, checked against the two-value list.
     * A rejection is logged under code 6.
     */
    private void addScheduleType() {
        m_scheduleType = new ConfigResource(
            SCHEDULE_TYPE_RELATIVE_URI,
            SCHEDULE_TYPE_TYPE,
            true);
        m_scheduleType.setValidator( getScheduleTypeValidator() );
        m_scheduleType.setLabel( SCHEDULE_TYPE_LABEL);
        m_scheduleType.setComment( new NmxString( "Schedule types; choose 1"));
        try {
            m_scheduleType.setValueIfValid(
                new NmxString(ProjectScheduleType.AUTOMATIC.name()));
        } catch (ValidationException ve) {
            Log.error(this, 6, "Default value for schedule type is not valid: "
                      + new NmxString(ProjectScheduleType.AUTOMATIC.name()));
        }

        addConfigurableResource(m_scheduleType);
    }

    /**
     * Only AUTOMATIC and MANUAL pass. The value is compared as an enum name string, so "AUTOMATIC"
     * passes and "Auto" is rejected.
     */
    private ValidValuesList getScheduleTypeValidator() {
        ValidValuesList rtn = new ValidValuesList(
            new MultiField(new NmxField[] {
                SCHEDULE_TYPE_RELATIVE_URI, PredefinedTokens.SUFFIX_VALIDATOR}));

        rtn.addValue(new NmxString(ProjectScheduleType.AUTOMATIC.name()));
        rtn.addValue(new NmxString(ProjectScheduleType.MANUAL.name()));

        return rtn;
    }

    /**
     * Day schedule choice, defaulting to DAYS_OF_WEEK. The validator is set before the default,
     * and a rejection is logged under code 7.
     */
    private void addDayScheduleType() {
        m_dayScheduleType = new ConfigResource(
            DAY_SCHEDULE_TYPE_RELATIVE_URI,
            TYPE_DAY_SCHEDULE_TYPE,
            true);

        m_dayScheduleType.setValidator( getDayScheduleTypeValidator());
        m_dayScheduleType.setLabel(DAY_SCHEDULE_TYPE_LABEL);
        m_dayScheduleType.setComment(
            new NmxString( "Day schedule types; choose 1"));
        try {
            m_dayScheduleType.setValueIfValid(
                new NmxString(DayScheduleType.DAYS_OF_WEEK.name()));
        } catch (ValidationException ve) {
            Log.error(this, 7, "Default value for day schedule type is not valid: "
                      + new NmxString(DayScheduleType.DAYS_OF_WEEK.name()));
        }

        addConfigurableResource(m_dayScheduleType);
    }

    /**
     * Accepts DAYS_OF_WEEK, DAYS_OF_MONTH and UNDEFINED. The default is the first of the three.
     */
    private ValidValuesList getDayScheduleTypeValidator() {
        ValidValuesList rtn = new ValidValuesList(
            new MultiField(new NmxField[] {
                DAY_SCHEDULE_TYPE_RELATIVE_URI, PredefinedTokens.SUFFIX_VALIDATOR}));

        rtn.addValue(new NmxString(DayScheduleType.DAYS_OF_WEEK.name()));
        rtn.addValue(new NmxString(DayScheduleType.DAYS_OF_MONTH.name()));
        rtn.addValue(new NmxString(DayScheduleType.UNDEFINED.name()));

        return rtn;
    }

    /**
     * Time-of-day type, defaulting to NONSPECIFIC. The validator is attached first, and a
     * rejection is logged under code 8.
     */
    private void addTimeOfDayType() {
        m_timeOfDayType = new ConfigResource(
            TIME_SCHEDULE_TYPE_RELATIVE_URI,
            TYPE_TIME_SCHEDULE_TYPE,
            true);

        m_timeOfDayType.setValidator( getTimeOfDayTypeValidator());
        m_timeOfDayType.setLabel(TIME_OF_DAY_TYPE_LABEL);
        m_timeOfDayType.setComment(
            new NmxString( "Time of day types; choose 1"));
        try {
            m_timeOfDayType.setValueIfValid(
                new NmxString(TimeScheduleType.NONSPECIFIC.name()));
        } catch (ValidationException ve) {
            Log.error(this, 8, "Default value for time of day type is not valid: "
                      + new NmxString(TimeScheduleType.NONSPECIFIC.name()));
        }

        addConfigurableResource(m_timeOfDayType);
    }

    /**
     * Accepts NONSPECIFIC, SPECIFIC_TIME and SPECIFIC_FREQUENCY as enum name strings.
     */
    private ValidValuesList getTimeOfDayTypeValidator() {
        ValidValuesList rtn = new ValidValuesList(
            new MultiField(new NmxField[] {
                TIME_SCHEDULE_TYPE_RELATIVE_URI, PredefinedTokens.SUFFIX_VALIDATOR}));

        rtn.addValue(new NmxString(TimeScheduleType.NONSPECIFIC.name()));
        rtn.addValue(new NmxString(TimeScheduleType.SPECIFIC_TIME.name()));
        rtn.addValue(new NmxString(TimeScheduleType.SPECIFIC_FREQUENCY.name()));

        return rtn;
    }

    /**
     * The default of 3600 is passed through the constructor, before the range validator exists, so
     * it does not go through setValueIfValid. It does lie inside the range set below.
     */
    private void addFrequency() {
        m_frequency = new ConfigResource(
            FREQUENCY_RELATIVE_URI,
            FREQUENCY_TYPE,
            new NmxNumber(3600),
            true,
            new Label(""));

        m_frequency.setLabel(FREQUENCY_LABEL);
        m_frequency.setComment(
            "Scheduled time interval (in seconds) between successive retrievals.");
        // The lower bound is 1, so 0 and negative values are rejected. Any int-sized positive
        // value up to Integer.MAX_VALUE passes, for example 1 or 3600.
        RangeValidator validator = new RangeValidator(
            getValidatorUri(FREQUENCY_RELATIVE_URI), 1, Integer.MAX_VALUE);
        m_frequency.setValidator(validator);
        addConfigurableResource(m_frequency);
    }

    /**
     * Default 0, with a range validator from 0 to 23. For example 23 passes and 24 is rejected.
     */
    private void addHourOfDay() {
        m_hourOfDay = new ConfigResource(
            HOUR_OF_DAY_RELATIVE_URI,
            HOUR_OF_DAY_TYPE,
            new NmxNumber(0),
            true,
            new Label(""));

        m_hourOfDay.setLabel(HOUR_OF_DAY_LABEL);
        m_hourOfDay.setComment(
            "Hour of day for which successive retrievals are scheduled");
        RangeValidator validator = new RangeValidator(
            getValidatorUri(HOUR_OF_DAY_RELATIVE_URI),
            0,
            23);
        m_hourOfDay.setValidator(validator);
        addConfigurableResource(m_hourOfDay);
    }

    /**
     * Default 0, with a range validator from 0 to 59. For example 59 passes and 60 is rejected.
     */
    private void addMinute() {
        m_minute = new ConfigResource(
            MINUTE_RELATIVE_URI,
            MINUTE_TYPE,
            new NmxNumber(0),
            true,
            new Label(""));

        m_minute.setLabel(MINUTE_LABEL);
        m_minute.setComment(
            "Minute of hour for which successive retrievals are scheduled");
        RangeValidator validator = new RangeValidator(
                getValidatorUri(MINUTE_RELATIVE_URI),
                0,
                59);
        m_minute.setValidator(validator);
        addConfigurableResource(m_minute);
    }

    /**
     * Here the label goes through the constructor's Label rather than setLabel. The value is
     * checked by DayOfWeekValidator from the scheduling package instead of a RangeValidator. The
     * default is the number 0.
     */
    private void addDaysOfWeek() {
        m_daysOfWeek = new ConfigResource(
            DAYS_OF_WEEK_RELATIVE_URI,
            DAYS_OF_WEEK_TYPE,
            new NmxNumber(0),
            true,
            new Label(DAYS_OF_WEEK_LABEL));

        m_daysOfWeek.setValidator(new DayOfWeekValidator());
        m_daysOfWeek.setComment( new NmxString
            ("Days of week on which to run retrieval"));
        addConfigurableResource(m_daysOfWeek);
    }

    /**
     * The default is an empty NmxString passed through the constructor. DaysOfMonthValidator is
     * attached only afterwards, so that default is never put through setValueIfValid.
     */
    private void addDaysOfMonth() {
        m_daysOfMonth = new ConfigResource(
            DAYS_OF_MONTH_RELATIVE_URI,
            DAYS_OF_MONTH_TYPE,
             new NmxString(""),
            true,
            new Label(""));

        m_daysOfMonth.setLabel(DAYS_OF_MONTH_LABEL);
        m_daysOfMonth.setComment( "Days of month on which to run retrieval");
        m_daysOfMonth.setValidator(new DaysOfMonthValidator());
        addConfigurableResource(m_daysOfMonth);
    }

    /**
     * Uses long bounds from 0L to Long.MAX_VALUE, so nanosecond durations beyond the int range are
     * accepted and negative durations are rejected. The default of 0 sits on the lower bound.
     */
    private void addDuration() {
        m_duration = new ConfigResource(
            DURATION_RELATIVE_URI,
            DURATION_TYPE,
            new NmxNumber(0),
            true,
            new Label(""));

        m_duration.setLabel(DURATION_LABEL);
        m_duration.setComment(
            "Duration in nanoseconds of data to retrieve for project.");
        RangeValidator validator = new RangeValidator(
            getValidatorUri(DURATION_RELATIVE_URI),
            0L,
            Long.MAX_VALUE);
        m_duration.setValidator(validator);
        addConfigurableResource(m_duration);
    }

    /**
     * Uses the same long range from 0 to Long.MAX_VALUE as the duration, with a constructor
     * default of 0.
     */
    private void addFileInterval() {
        m_fileIntervalTime = new ConfigResource(
            FILE_INTERVAL_RELATIVE_URI,
            FILE_INTERVAL_TYPE,
            new NmxNumber(0),
            true,
            new Label(""));

        m_fileIntervalTime.setLabel(FILE_INTERVAL_LABEL);
        m_fileIntervalTime.setComment(
            "Time interval to put in each file.");
        RangeValidator validator = new RangeValidator(
            getValidatorUri(FILE_INTERVAL_RELATIVE_URI),
            0L,
            Long.MAX_VALUE);
        m_fileIntervalTime.setValidator(validator);
        addConfigurableResource(m_fileIntervalTime);
    }

    /**
     * Uses int bounds from 0 to Integer.MAX_VALUE with a default of 0. A negative offset such as
     * -5 is rejected.
     */
    private void addPreTriggerSecs() {
        m_preTriggerSecs = new ConfigResource(
            PRE_TRIGGER_SECS_RELATIVE_URI,
            PRE_TRIGGER_SECS_TYPE,
            new NmxNumber(0),
            true,
            new Label(""));

        m_preTriggerSecs.setLabel(PRE_TRIGGER_SECS_LABEL);
        m_preTriggerSecs.setComment(
            "Time (in seconds) prior to the trigger to retrieve");
        RangeValidator validator = new RangeValidator(
            getValidatorUri(PRE_TRIGGER_SECS_RELATIVE_URI),
            0,
            Integer.MAX_VALUE);
        m_preTriggerSecs.setValidator(validator);
        addConfigurableResource(m_preTriggerSecs);
    }

    /**
     * Same bounds and default as the pre-trigger seconds. Each of the two has its own validator
     * URI built from its own relative URI.
     */
    private void addPostTriggerSecs() {
        m_postTriggerSecs = new ConfigResource(
            POST_TRIGGER_SECS_RELATIVE_URI,
            POST_TRIGGER_SECS_TYPE,
            new NmxNumber(0),
            true,
            new Label(""));

        m_postTriggerSecs.setLabel(POST_TRIGGER_SECS_LABEL);
        m_postTriggerSecs.setComment(
            "Time (in seconds) after to the trigger to retrieve");
        RangeValidator validator = new RangeValidator(
            getValidatorUri(POST_TRIGGER_SECS_RELATIVE_URI),
            0,
            Integer.MAX_VALUE);
        m_postTriggerSecs.setValidator(validator);
        addConfigurableResource(m_postTriggerSecs);
    }

    /**
     * The default is an empty string and no validator is attached. The list's text format is not
     * checked by this class.
     */
    private void addTriggerList() {
        m_triggerList = new ConfigResource(
            TRIGGER_LIST_RELATIVE_URI,
            TRIGGER_LIST_TYPE,
            new NmxString(""),
            true,
            new Label(""));

        m_triggerList.setLabel(TRIGGER_LIST_LABEL);
        m_triggerList.setComment(
            "List of trigger times");
        addConfigurableResource(m_triggerList);
    }

    /**
     * Built the same way as the trigger list: an empty string default, a label and comment, and no
     * validator.
     */
    private void addShotList() {
        m_shotList = new ConfigResource(
            SHOT_LIST_RELATIVE_URI,
            SHOT_LIST_TYPE,
            new NmxString(""),
            true,
            new Label(""));

        m_shotList.setLabel(SHOT_LIST_LABEL);
        m_shotList.setComment("List of shot times");
        addConfigurableResource(m_shotList);
    }

    /**
     * Sort order choice, defaulting to STATION_NAME. The default is checked against the list, and
     * a rejection is logged under code 9.
     */
    private void addSortOrder() {
        m_sortOrder = new ConfigResource(
            SORT_ORDER_RELATIVE_URI,
            SORT_ORDER_TYPE,
            true);
        m_sortOrder.setValidator( getSortOrderValidator() );
        m_sortOrder.setLabel( SORT_ORDER_LABEL);
        m_sortOrder.setComment( new NmxString( "Sort Order; Choose 1"));
        try {
            m_sortOrder.setValueIfValid(
                new NmxString(SortOrderType.STATION_NAME.name()));
        } catch (ValidationException ve) {
            Log.error(this, 9, "Default value for sort order is not valid: "
                      + new NmxString(SortOrderType.STATION_NAME.name()));
        }

        addConfigurableResource(m_sortOrder);
    }

    /**
     * Only SERIAL_NUMBER and STATION_NAME pass. The default used in addSortOrder is the second
     * entry.
     */
    private ValidValuesList getSortOrderValidator() {
        ValidValuesList rtn = new ValidValuesList(
            new MultiField(new NmxField[] {
                SORT_ORDER_RELATIVE_URI, PredefinedTokens.SUFFIX_VALIDATOR}));

        rtn.addValue(new NmxString(SortOrderType.SERIAL_NUMBER.name()));
        rtn.addValue(new NmxString(SortOrderType.STATION_NAME.name()));

        return rtn;
    }

    /**
     * The default is an empty string and no validator is attached, so the stored specification
     * list is kept as given.
     */
    private void addStoreSpecifications() {
        m_storeSpecifications = new ConfigResource(
            STORE_SPECIFICATIONS_RELATIVE_URI,
            STORE_SPECIFICATIONS_TYPE,
            new NmxString(""),
            true,
            new Label(""));

        m_storeSpecifications.setLabel(STORE_SPECIFICATIONS_LABEL);
        m_storeSpecifications.setComment(
            "List of store specifications");
        addConfigurableResource(m_storeSpecifications);
    }

    /**
     * The default of 1024 is passed through the constructor. It is one of the five sizes the
     * validator accepts.
     */
    private void addDataRecordSize() {
        m_dataRecordSize = new ConfigResource(
            DATA_FORMAT_ATTR_DATARECORDSIZE_RELATIVE_URI,
            DATA_FORMAT_ATTR_DATARECORDSIZE_TYPE,
            new NmxNumber(1024),
            true,
            new Label(""));

        m_dataRecordSize.setLabel(DATA_FORMAT_ATTR_DATARECORDSIZE_LABEL);
        m_dataRecordSize.setComment("MiniSeed data record size");
        m_dataRecordSize.setValidator(getDataRecordSizeValidator());
        addConfigurableResource(m_dataRecordSize);
    }

    /**
     * Accepts exactly 512, 1024, 2048, 4096 and 8192 as NmxNumber values. For example 1000 is
     * rejected even though it lies between two allowed sizes.
     */
    private ValidValuesList getDataRecordSizeValidator() {
        ValidValuesList rtn = new ValidValuesList(
            new MultiField(new NmxField[] {
                DATA_FORMAT_ATTR_DATARECORDSIZE_RELATIVE_URI,
                PredefinedTokens.SUFFIX_VALIDATOR}));

        rtn.addValue(new NmxNumber(512));
        rtn.addValue(new NmxNumber(1024));
        rtn.addValue(new NmxNumber(2048));
        rtn.addValue(new NmxNumber(4096));
        rtn.addValue(new NmxNumber(8192));

        return rtn;
    }

    /**
     * Boolean attribute set to false by default, registered just before the combined flag.
     */
    private void addSorted() {
        m_sorted = new BooleanResource(
            DATA_FORMAT_ATTR_SORTED_RELATIVE_URI,
            DATA_FORMAT_ATTR_SORTED_TYPE);
        m_sorted.setBooleanValue(false);
        m_sorted.setLabel(DATA_FORMAT_ATTR_SORTED_LABEL);
        m_sorted.setComment( "Whether data should be sorted or not");
        addConfigurableResource(m_sorted);
    }

    /**
     * Boolean attribute set to false by default. It is the final resource registered by
     * addResources.
     */
    private void addCombined() {
        m_combined = new BooleanResource(
            DATA_FORMAT_ATTR_COMBINED_RELATIVE_URI,
            DATA_FORMAT_ATTR_COMBINED_TYPE);
        m_combined.setBooleanValue(false);
        m_combined.setLabel(DATA_FORMAT_ATTR_COMBINED_LABEL);
        m_combined.setComment(
            "Whether data should be combined into a single file or not");
        addConfigurableResource(m_combined);
    }
}
