/*
 * Declares the application-wide settings the server reads and changes. These cover log verbosity
 * and location, the store base directory and subdirectory spec, and retrieval and HTTP retry
 * limits. They also cover the default network, location and channel names, licensing and project
 * limits, the SCNL table file and the status-file write frequency. In the implementation, the
 * setters stage values, and saveConfiguration commits the resource-backed ones and reapplies the
 * log level.
 */
package ca.syberia.apollo.server.configuration.application;

import ca.syberia.util.Service;

public interface ApplicationConfigurationService extends Service {

	// Application Log
	public LogVerbosity getLogVerbosity();

	public void setLogVerbosity(LogVerbosity verbosity);

	public String getLogLocation();

	public void setLogLocation(String location);

	// Store Configuration
	public String getBaseDirectory();

	public void setBaseDirectory(String directory);

	public String getSubdirSpec();

	public void setSubdirSpec(String subdirSpec);

	public int getMaxRetrievals();

	public void setMaxRetrievals(int maxRetrieves);

	public int getNumHttpRetries();

	public void setNumHttpRetries(int numRetries);

	public int getHttpRetryIntervalMillis();

	public void setHttpRetryIntervalMillis(int retryIntervalMillis);

	public String getDefaultNetworkName();

	public void setDefaultNetworkName(String networkName);

	public String getDefaultLocation();

	public void setDefaultLocation(String location);

	public String getDefaultChannel1Name();

	public void setDefaultChannel1Name(String channelName);

	public String getDefaultChannel2Name();

	public void setDefaultChannel2Name(String channelName);

	public String getDefaultChannel3Name();

	public void setDefaultChannel3Name(String channelName);
	
	/**
	 * Gives channels 1 to 3 in that order, as the three single-channel getters return them.
	 */
	public String[] getDefaultChannelNames();

	public void setLicensed(boolean licensed);

	boolean isLicensed();

	void setMaxChannelsPerProject(int maxChannels);

	int getMaxChannelsPerProject();

	void setMaxConcurrentProjectRuns(int maxConcurrentProjects);

	int getMaxConcurrentProjectRuns();

	void setMaxSavedProjects(int maxProjects);

	int getMaxSavedProjects();
	
	void setScnlTableFileName(String fileName);
	
	String getDefaultScnlTableFileName();

	/**
	 * Has no setter; the implementation reads it from a system property on each call.
	 */
	int getStatusFileWriteFrequencyMins();

	/**
	 * Commits staged changes; a failed commit surfaces as ApplicationConfigurationException.
	 */
	public void saveConfiguration() throws ApplicationConfigurationException;
}
