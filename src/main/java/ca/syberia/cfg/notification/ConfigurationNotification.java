package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigEventListener;

/**
 * A piece of work about a configuration change, delivered in order on the configuration
 * service's notification thread.
 */
public interface ConfigurationNotification {

    /**
     * Delivers the notification to whoever it is for.
     */
    void notifyObservers();

    /**
     * Delivers the notification to one listener.
     */
    void notifyObserver(ConfigEventListener observer);
}
