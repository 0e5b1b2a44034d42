package ca.syberia.apollo.workstation.config;

import ca.syberia.util.logging.LogVerbosity;

/**
 * Reads and writes the workstation's log verbosity, log location and base directory, one getter
 * and setter each.
 */
public interface ApolloWorkstationConfigService
{
	LogVerbosity getLogVerbosityFromConfig();
	
	void setLogVerbosity(LogVerbosity level);
	
	String getLogLocation();
	
	void setLogLocation(String location);
	
	String getBaseDirectory();
	
	void setBaseDirectory(String baseDirectory);
}
