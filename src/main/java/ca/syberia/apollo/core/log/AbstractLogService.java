/*
 * Base log service that registers itself for initialization, applies the configured log verbosity
 * in init, and then follows changes to that setting. Each change arrives through
 * resourceValueChanged, which reapplies the new value to Log.
 */
package ca.syberia.apollo.core.log;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.ServiceLocator;

/**
 * {@link LogService} base class that registers for {@link Log#setVerbosity(int) log verbosity}
 * configuration notifications.  Subclasses should override
 * {@link #initAfterSystemStartupComplete()} 
 * for any initialization that can only
 * occur after system startup is complete. 
 */
public abstract class AbstractLogService
	implements LogService
{
	public AbstractLogService()
	{
		GlobalServiceLocator.registerServiceForInit(this);
	}
    
    public void init()
    {
        // Verbosity is applied before subscribing, so changes that arrive later through
        // resourceValueChanged override this starting value.
        Log.setVerbosity(getLogVerbosity());
        ConfigServiceFinder.get().addAsynchronousAcceptObserverByName(
            PredefinedTokens.RESOURCE_SYSTEM_LOGVERBOSITY, this);
    }

    public void initAfterSystemStartupComplete()
    {
    }
    
    public String getServiceName()
    {
        return "Log Service";
    }


    public abstract String getLogDirectory();

	public int getLogVerbosity()
	{
        // Falls back to Log.DEBUG when no service locator exists yet, or when reading the
        // configuration throws for any reason.
        try
        {
            ServiceLocator locator = GlobalServiceLocator.getServiceLocator();
            if (locator != null)
            {
                return ResourceOwnerSystem.getLogVerbosity(ConfigServiceFinder.getValueByName(
                    PredefinedTokens.RESOURCE_SYSTEM_LOGVERBOSITY));
            }
        }
        catch (Exception e)
        {
            // Do nothing.
        }
        return Log.DEBUG;
	}
	
	public void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue)
	{
		Log.setVerbosity(ResourceOwnerSystem.getLogVerbosity(newValue));
	}

}
