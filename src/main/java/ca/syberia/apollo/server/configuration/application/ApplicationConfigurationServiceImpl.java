/*
 * Implements the application configuration service over two resource owners. The project
 * configuration owner holds the log location, store, retrieval and default-name settings, while
 * the system owner, found through the general registry, holds log verbosity. Most accessors pass
 * straight through to the project owner. saveConfiguration commits both owners and then reapplies
 * the stored verbosity to the live log. Licensing and project limits are plain fields kept only in
 * memory, and the constructor needs the config service and its registry for this instrument to be
 * available.
 */
package ca.syberia.apollo.server.configuration.application;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.apollo.core.configuration.registry.GeneralResourceRegistry;
import ca.syberia.cfg.CommitException;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.util.Log;

public class ApplicationConfigurationServiceImpl implements
        ApplicationConfigurationService {

    private static final String SERVICE_NAME = "Application Configuration Service";
    private static final String WRITE_STATUS_FILE_FREQUENCY_MINS = "WRITE_STATUS_FILE_FREQUENCY_MINS";
    private static final int DEFAULT_STATUS_FILE_WRITE_FREQUENCY_MINS = 5;

    /**
     * Obtained once from ResourceOwnerApolloProjectConfiguration.get(); every store, retrieval and
     * naming accessor delegates to it.
     */
    private final ResourceOwnerApolloProjectConfiguration m_resourceOwner;
    /**
     * Looked up once in the constructor; if the registry holds no system owner, this is null and
     * the constructor's setLogVerbosity call throws NullPointerException.
     */
    private final ResourceOwnerSystem m_resourceOwnerSystem;
    private boolean m_licensed;

    /**
     * These starting values, 3, 1 and 1, hold until a setter is called, and saveConfiguration
     * never commits them.
     */
    private int m_maxChannelsPerProject = 3;
    private int m_maxConcurrentProjectRuns = 1;
    private int m_maxSavedProjects = 1;

    public ApplicationConfigurationServiceImpl() {
        m_resourceOwner = ResourceOwnerApolloProjectConfiguration.get();
        m_resourceOwnerSystem = ((GeneralResourceRegistry) ConfigServiceFinder
                .get().getResourceRegistry(MyInstrumentId.get()))
                .getSystemResourceOwner();
        // The stored integer is mapped to an enum and back, so a stored value with no matching
        // level throws IllegalArgumentException and construction fails.
        setLogVerbosity(getLogVerbosity()); // sets log verbosity from config
        // file to server
    }

    /**
     * Reads through the static ResourceOwnerSystem lookup for this instrument rather than
     * m_resourceOwnerSystem; a stored 2 maps to INFO.
     */
    public LogVerbosity getLogVerbosity() {
        int verbosityAsInt = ResourceOwnerSystem.getLogVerbosity(MyInstrumentId.get());
        return LogVerbosity.parseLogVerbosity(verbosityAsInt);
    }

    /**
     * Updates the system owner first and only then the live Log. If the owner rejects the value,
     * the IllegalArgumentException is rethrown with the display name, such as "Unsupported log
     * verbosity -- Info", and Log is left unchanged.
     */
    public void setLogVerbosity(LogVerbosity verbosity) {
        int logVerbosityAsInt = verbosity.getLogVerbosityAsInteger().intValue();
        try {
            m_resourceOwnerSystem.setLogVerbosity(logVerbosityAsInt);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(
                    "Unsupported log verbosity -- " + verbosity);
        }
        Log.setVerbosity(logVerbosityAsInt);
    }

    public String getLogLocation() {
        return m_resourceOwner.getLogLocation();
    }

    public void setLogLocation(String location) {
        m_resourceOwner.setLogLocation(location);
    }

    public String getBaseDirectory() {
        return m_resourceOwner.getBaseDirectory();
    }

    public void setBaseDirectory(String directory) {
        m_resourceOwner.setBaseDirectory(directory);
    }

    public String getSubdirSpec() {
        return m_resourceOwner.getSubdirSpec();
    }

    public void setSubdirSpec(String subdirSpec) {
        m_resourceOwner.setSubdirSpec(subdirSpec);
    }

    public int getMaxRetrievals() {
        return m_resourceOwner.getMaxRetrievals();
    }

    public void setMaxRetrievals(int maxRetrievals) {
        m_resourceOwner.setMaxRetrievals(maxRetrievals);
    }

    public int getNumHttpRetries() {
        return m_resourceOwner.getNumHttpRetries();
    }

    public void setNumHttpRetries(int numHttpRetries) {
        m_resourceOwner.setNumHttpRetries(numHttpRetries);
    }

    public int getHttpRetryIntervalMillis() {
        return m_resourceOwner.getHttpRetryInterval();
    }

    public void setHttpRetryIntervalMillis(int intervalMillis) {
        m_resourceOwner.setHttpRetryInterval(intervalMillis);
    }

    public String getDefaultNetworkName() {
        return m_resourceOwner.getDefaultNetworkName();
    }

    public void setDefaultNetworkName(String networkName) {
        m_resourceOwner.setDefaultNetworkName(networkName);
    }

    public String getDefaultLocation() {
        return m_resourceOwner.getDefaultLocation();
    }

    public void setDefaultLocation(String location) {
        m_resourceOwner.setDefaultLocation(location);
    }

    public String getDefaultChannel1Name() {
        return m_resourceOwner.getDefaultChannel1Name();
    }

    public void setDefaultChannel1Name(String channelName) {
        m_resourceOwner.setDefaultChannel1Name(channelName);
    }

    public String getDefaultChannel2Name() {
        return m_resourceOwner.getDefaultChannel2Name();
    }

    public void setDefaultChannel2Name(String channelName) {
        m_resourceOwner.setDefaultChannel2Name(channelName);
    }

    public String getDefaultChannel3Name() {
        return m_resourceOwner.getDefaultChannel3Name();
    }

    public void setDefaultChannel3Name(String channelName) {
        m_resourceOwner.setDefaultChannel3Name(channelName);
    }
    
    public String getDefaultScnlTableFileName() {
        return m_resourceOwner.getDefaultScnlTableFileName();
    }
    
    public void setScnlTableFileName(String fileName) {
	m_resourceOwner.setDefaultScnlTableFileName(fileName);
    }

    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * All setup happens in the constructor.
     */
    public void init() {
    }

    public void saveConfiguration() throws ApplicationConfigurationException {
        try {
            // Commits the project owner before the system owner; if the first commit throws, the
            // second is skipped and Log is not touched. After both succeed, Log is reset from the
            // stored verbosity.
            ConfigServiceFinder.get().commitChanges(m_resourceOwner);
            ConfigServiceFinder.get().commitChanges(m_resourceOwnerSystem);
            Log.setVerbosity(getLogVerbosity().getLogVerbosityAsInteger()
                    .intValue());
        } catch (CommitException e) {
            throw new ApplicationConfigurationException(
                    "Error saving the application configuration", e);
        }
    }

    /**
     * Always three entries, holding whatever the three channel getters return.
     */
    public String[] getDefaultChannelNames() {
        String[] channelNames = new String[3];
        channelNames[0] = getDefaultChannel1Name();
        channelNames[1] = getDefaultChannel2Name();
        channelNames[2] = getDefaultChannel3Name();
        return channelNames;
    }

    public void setLicensed(boolean licensed) {
        m_licensed = licensed;
    }

    public boolean isLicensed() {
        return m_licensed;
    }

    public void setMaxChannelsPerProject(int maxChannelsPerProject) {
        m_maxChannelsPerProject = maxChannelsPerProject;

    }

    public int getMaxChannelsPerProject() {
        return m_maxChannelsPerProject;
    }

    public void setMaxConcurrentProjectRuns(int maxConcurrentProjectRuns) {
        m_maxConcurrentProjectRuns = maxConcurrentProjectRuns;
    }

    public int getMaxConcurrentProjectRuns() {
        return m_maxConcurrentProjectRuns;
    }

    public void setMaxSavedProjects(int maxSavedProjects) {

        m_maxSavedProjects = maxSavedProjects;
    }

    public int getMaxSavedProjects() {
        return m_maxSavedProjects;
    }

    /**
     * Reads the JVM system property on every call. If it is unset or not a valid integer, 5 is
     * used; -DWRITE_STATUS_FILE_FREQUENCY_MINS=15 gives 15.
     */
    public int getStatusFileWriteFrequencyMins() {
        return Integer.getInteger(WRITE_STATUS_FILE_FREQUENCY_MINS,
                DEFAULT_STATUS_FILE_WRITE_FREQUENCY_MINS);
    }
}
