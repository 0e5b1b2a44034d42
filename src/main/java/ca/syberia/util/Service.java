package ca.syberia.util;

/**
 * Defines an application-wide service.  The init() method should
 * use the GlobalServiceLocator to get any other services that it requires.
 */
public interface Service {
	/**
	 * This method should get any services it needs to initialize from the
	 * GlobalServiceLocator, and perform all required initialization
	 * based on that.
	 */
    void init();
    
    /**
     * Returns the arbitrary name of the Service.  Useful when debugging
     * and in Classes which capture and display Service statistics.
     */
    String getServiceName();

    /**
     * Called once the whole system has started, for the work a service can
     * only do then.  A service with no such work just notes the call.
     */
    default void initAfterSystemStartupComplete() {
        if (Log.isDebug())
            Log.debug(getServiceName(), 0, "Nothing to do after system startup");
    }
    
}
