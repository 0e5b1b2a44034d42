/*
 * Log settings for this program: construction is passed straight to AppLogConfig, and two
 * configurations count as equal when verbosity matches and file name and directory match ignoring
 * case.
 */
package ca.syberia.npToNmxp;

import ca.syberia.util.AppLogConfig;

public class NpToNmxpLogConfig extends AppLogConfig {

	public NpToNmxpLogConfig(String fileName, String directoryName, String verbosityName) 
	{
		super(fileName, directoryName, verbosityName);

	}

	public boolean equals(Object obj)
	{
		if (obj instanceof NpToNmxpLogConfig == false)
		{
			return false;
		}
		NpToNmxpLogConfig aLogConfig = (NpToNmxpLogConfig) obj;
		return(getVerbosity() == aLogConfig.getVerbosity()
			&& getLogFilename().equalsIgnoreCase(aLogConfig.getLogFilename())
			&& getLogDirectory().equalsIgnoreCase(aLogConfig.getLogDirectory()));
	}

}
