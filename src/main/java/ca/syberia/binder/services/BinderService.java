package ca.syberia.binder.services;

import ca.syberia.binder.api.Binder;
import ca.syberia.util.Service;

/**
 * The service that gives out the application's binder.
 */
public interface BinderService extends Service {

    /**
     * Called once the whole system has started, when the binder may use the other services.
     */
    void initAfterSystemStartupComplete();

    /**
     * @return the binder, or null if there is none
     */
    Binder getBinder();

    /**
     * @return the settings the binder is made from, or null if it is not configured
     */
    BinderConfigurationReadOnly getBinderConfiguration();

    /**
     * @return the message of the last error the binder met, or null
     */
    String getLastError();

}
