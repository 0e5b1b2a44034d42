/*
 * Declares the data archive's configuration resources and reads their current values back.
 * addResources registers an enable switch, a period in minutes limited to fixed choices, a
 * MiniSEED grouping choice, an SOH enable switch and an SOH file format choice. The static getters
 * ask ConfigServiceFinder for the value by resource name on every call and fall back to a default
 * when none is stored, so nothing is cached here. The archive directory comes from a system
 * property and the backfill time from a constant, not from configuration.
 */
package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.apollo.retrieval.store.archive.soh.ArchiveSohFormat;
import ca.syberia.apollo.retrieval.store.archive.timeseries.ArchiveTimeSeriesFormat;
import ca.syberia.cfg.ConfigSchema;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.BooleanResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

import java.io.File;

public class ResourceOwnerArchive extends ResourceOwnerLocal<ResourceOwnerFactory> {
    /**
     * The system property apollo.archive.directory, /var/archive when it is not set. Not final, so
     * it can be reassigned; getArchiveDirectory returns whatever this currently holds.
     */
    static File s_archiveDirectory = new File(System.getProperty("apollo.archive.directory", "/var/archive"));

    /**
     * Read as minutes, since the period resource uses minute units: 60 means each archive file
     * spans one hour.
     */
    static final NmxNumber DEFAULT_PERIOD = NmxNumber.get(60L);
    /**
     * Three hours in nanoseconds: 3 * 60 * 60 gives 10800 seconds, and multiplying by the long
     * 1000000000L gives 10,800,000,000,000 in long arithmetic, which does not overflow.
     */
    static final long DEFAULT_BACKFILLTIME_NANOS = 3 * 60 * 60 * 1000000000L;

    public static final NmxField NMX_TYPE_ARCHIVE = PredefinedTokens.NMX_TYPE_DATAARCHIVE;
    public static final NmxField RESOURCE_ARCHIVE = PredefinedTokens.RESOURCE_DATAARCHIVE;
    /**
     * Composite key of the archive resource and the generic enable token; isArchiveEnabled looks
     * up this name.
     */
    public static final NmxField RESOURCE_ARCHIVE_ENABLE = MultiField
            .get(RESOURCE_ARCHIVE, PredefinedTokens.RESOURCE_ENABLE);
    public static final NmxField NMX_TYPE_ARCHIVE_ENABLE_SOH = PredefinedTokens.NMX_TYPE_DATAARCHIVE_ENABLE_SOH;
    public static final NmxField RESOURCE_ARCHIVE_ENABLE_SOH = PredefinedTokens.RESOURCE_DATAARCHIVE_ENABLE_SOH;
    public static final NmxField NMX_TYPE_ARCHIVE_SOH_FORMAT = PredefinedTokens.NMX_TYPE_DATAARCHIVE_SOH_FORMAT;
    public static final NmxField RESOURCE_ARCHIVE_SOH_FORMAT = PredefinedTokens.RESOURCE_DATAARCHIVE_SOH_FORMAT;
    public static final NmxField NMX_TYPE_ARCHIVE_PERIOD = PredefinedTokens.NMX_TYPE_DATAARCHIVE_PERIOD;
    public static final NmxField RESOURCE_ARCHIVE_PERIOD = PredefinedTokens.RESOURCE_DATAARCHIVE_PERIOD;
    public static final NmxField NMX_TYPE_ARCHIVE_MINISEED_GROUPING = PredefinedTokens.NMX_TYPE_DATAARCHIVE_MINISEED_GROUPING;
    public static final NmxField RESOURCE_ARCHIVE_MINISEED_GROUPING = PredefinedTokens.RESOURCE_DATAARCHIVE_MINISEED_GROUPING;

    /**
     * Construction and initialization are separate steps; this runs the protected constructor and
     * then init(true, factory), so callers receive an initialized owner.
     */
    public static ResourceOwnerArchive create(ResourceOwnerFactory factory) {
        ResourceOwnerArchive owner = new ResourceOwnerArchive();
        owner.init(true, factory);
        return owner;
    }

    protected ResourceOwnerArchive() {
        super(RESOURCE_ARCHIVE, NMX_TYPE_ARCHIVE, -1, new Label("Data Archive"));
    }

    /**
     * Registers the five archive resources in a fixed order; the factory argument is not used
     * here.
     */
    @Override
    protected void addResources(ResourceOwnerFactory factory) {
        addEnable();
        addPeriod();
        addMiniseedGrouping();
        addEnableSoh();
        addSohFormat();
    }

    private void addEnable() {
        BooleanResource enable = new BooleanResource(RESOURCE_ARCHIVE_ENABLE, ConfigSchema.TYPE_ENABLE);
        enable.setDefaultValue(NmxBoolean.FALSE);
        enable.setLabel("Enable data archive");
        enable.setComment("Enables periodically saving files in MiniSEED format and optionally SOH");
        addConfigurableResource(enable);
    }

    private void addPeriod() {
        ConfigResource period = new ConfigResource(RESOURCE_ARCHIVE_PERIOD, NMX_TYPE_ARCHIVE_PERIOD, true);
        // The validator is named after the period resource plus the validator suffix, and only 5,
        // 10, 30, 60 and 120 are accepted; the default of 60 is among them.
        ValidValuesList validator = new ValidValuesList(NmxFieldFactory.addSuffixToUri(RESOURCE_ARCHIVE_PERIOD,
                PredefinedTokens.SUFFIX_VALIDATOR));
        validator.addValue(NmxNumber.get(5L));
        validator.addValue(NmxNumber.get(10L));
        validator.addValue(NmxNumber.get(30L));
        validator.addValue(NmxNumber.get(60L));
        validator.addValue(NmxNumber.get(120L));
        period.setValidator(validator);
        period.setDefaultValue(DEFAULT_PERIOD);
        period.setLabel("Archive period");
        period.setComment("The length of time in each archive file");
        period.setUnits(PredefinedTokens.NMX_UNIT_MINUTES);
        addConfigurableResource(period);
    }

    private void addMiniseedGrouping() {
        addConfigurableResource(createMiniSeedGrouping(RESOURCE_ARCHIVE_MINISEED_GROUPING));
    }

    /**
     * Public and static so another owner can build the same grouping resource under its own name;
     * the validator name is derived from that name, so each copy gets its own validator. Accepts
     * per-channel or all-instruments grouping and defaults to the time-series format's default
     * token.
     */
    public static ConfigResource createMiniSeedGrouping(NmxField resourceName) {
        ConfigResource resource = new ConfigResource(resourceName, NMX_TYPE_ARCHIVE_MINISEED_GROUPING, false);
        ValidValuesList validator = new ValidValuesList(NmxFieldFactory.addSuffixToUri(resourceName,
                PredefinedTokens.SUFFIX_VALIDATOR));
        validator.addValue(PredefinedTokens.NMX_MINISEED_GROUPING_PERCHANNEL);
        validator.addValue(PredefinedTokens.NMX_MINISEED_GROUPING_ALLINSTRUMENTS);
        resource.setValidator(validator);
        resource.setDefaultValue(ArchiveTimeSeriesFormat.DEFAULT.getResource());
        resource.setLabel("MiniSEED output files");
        resource.setComment("How to group channels into each MiniSEED file");
        return resource;
    }

    private void addEnableSoh() {
        BooleanResource enable = new BooleanResource(RESOURCE_ARCHIVE_ENABLE_SOH, ConfigSchema.TYPE_ENABLE);
        enable.setDefaultValue(NmxBoolean.FALSE);
        enable.setLabel("Include SOH archive");
        enable.setComment("Enables saving CSV files of standard State-of-Health values");
        addConfigurableResource(enable);
    }

    private void addSohFormat() {
        // Allowed values are the NP and CSV tokens, the same two tokens the ArchiveSohFormat
        // constants hold; the default comes from ArchiveSohFormat.DEFAULT.
        ConfigResource resource = new ConfigResource(RESOURCE_ARCHIVE_SOH_FORMAT, NMX_TYPE_ARCHIVE_SOH_FORMAT, false);
        ValidValuesList validator = new ValidValuesList(NmxFieldFactory.addSuffixToUri(RESOURCE_ARCHIVE_SOH_FORMAT,
                PredefinedTokens.SUFFIX_VALIDATOR));

        validator.addValue(PredefinedTokens.NMX_FILEFORMAT_NP);
        validator.addValue(PredefinedTokens.NMX_FILEFORMAT_CSV);
        resource.setValidator(validator);
        resource.setDefaultValue(ArchiveSohFormat.DEFAULT.getResource());
        resource.setLabel("SOH archive format");
        resource.setComment("When SOH is enabled, chooses the file format to archive SOH data");
        addConfigurableResource(resource);
    }

    /**
     * With nothing stored this reports false; a stored value is cast to NmxBoolean.
     */
    public static boolean isArchiveEnabled() {
        NmxField value = ConfigServiceFinder.get().getValueByName(RESOURCE_ARCHIVE_ENABLE);
        return value == null ? false : ((NmxBoolean) value).booleanValue();
    }

    public static boolean isArchiveSoh() {
        NmxField value = ConfigServiceFinder.get().getValueByName(RESOURCE_ARCHIVE_ENABLE_SOH);
        return value == null ? false : ((NmxBoolean) value).booleanValue();
    }

    /**
     * Unset means ArchiveSohFormat.DEFAULT; a stored token is matched against the enum's tokens,
     * and one that matches none makes valueOf throw IllegalArgumentException.
     */
    public static ArchiveSohFormat getArchiveSohFormat() {
        NmxField value = ConfigServiceFinder.get().getValueByName(RESOURCE_ARCHIVE_SOH_FORMAT);
        return value == null ? ArchiveSohFormat.DEFAULT : ArchiveSohFormat.valueOf(value);
    }

    /**
     * Same pattern as the SOH format: unset falls back to ArchiveTimeSeriesFormat.DEFAULT,
     * otherwise valueOf converts the stored token.
     */
    public static ArchiveTimeSeriesFormat getArchiveTimeSeriesFormat() {
        NmxField value = ConfigServiceFinder.get().getValueByName(RESOURCE_ARCHIVE_MINISEED_GROUPING);
        return value == null ? ArchiveTimeSeriesFormat.DEFAULT : ArchiveTimeSeriesFormat.valueOf(value);
    }

    /**
     * Returns whatever s_archiveDirectory holds at call time.
     */
    public static File getArchiveDirectory() {
        return s_archiveDirectory;
    }

    /**
     * Returns the fixed three-hour constant; configuration is not consulted.
     */
    public static long getBackfillTimeWhenEmptyNanos() {
        return DEFAULT_BACKFILLTIME_NANOS;
    }

    /**
     * Get the length of each archive file in minutes
     * 
     * @return Length of each archive file in minutes
     */
    public static int getArchivePeriodMinutes() {
        // Unset gives 60; otherwise the stored NmxNumber is narrowed to int, so a configured 120
        // returns 120.
        NmxField value = ConfigServiceFinder.get().getValueByName(RESOURCE_ARCHIVE_PERIOD);
        return value == null ? DEFAULT_PERIOD.intValue() : ((NmxNumber) value).intValue();
    }
}
