package ca.syberia.apollo.workstation.config;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.util.Log;
import ca.syberia.util.logging.LogVerbosity;

/**
 * Keeps log location and base directory through static methods of ResourceOwnerSystemWorkstation.
 * Log verbosity is read from ResourceOwnerSystem under this instrument's id.
 */
public class ApolloWorkstationConfigServiceImpl implements ApolloWorkstationConfigService
{
	public ApolloWorkstationConfigServiceImpl()
	{
		// Applies the configured verbosity at construction. Both methods are final, so a subclass
		// cannot alter them while the object is still being built.
		setLogVerbosity(getLogVerbosityFromConfig());
	}

	@Override
	public String getBaseDirectory()
	{
		return ResourceOwnerSystemWorkstation.getBaseDirectory();
	}

	@Override
	public String getLogLocation()
	{
		return ResourceOwnerSystemWorkstation.getLogLocation();
	}
	
	@Override
	final public LogVerbosity getLogVerbosityFromConfig()
	{
		return LogVerbosity.get(ResourceOwnerSystem.getLogVerbosity(MyInstrumentId.get()));
	}

	@Override
	public void setBaseDirectory(String baseDirectory)
	{
		ResourceOwnerSystemWorkstation.setBaseDirectory(baseDirectory);
	}

	@Override
	public void setLogLocation(String logLocation)
	{
		ResourceOwnerSystemWorkstation.setLogLocation(logLocation);
	}

	@Override
	final public void setLogVerbosity(LogVerbosity logVerbosity)
	{
		// The same severity integer goes to the configuration and to Log, so the two stay in step.
		final int	logVerbosityInt	=	logVerbosity.getSeverity();
		
		ResourceOwnerSystem.setLogVerbosity(logVerbosityInt);
		
		Log.setVerbosity(logVerbosityInt);
	}
}
