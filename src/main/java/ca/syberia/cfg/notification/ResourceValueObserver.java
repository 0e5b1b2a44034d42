package ca.syberia.cfg.notification;

import ca.syberia.field.NmxField;

/**
 * Told when the accepted value of a resource changes.
 */
public interface ResourceValueObserver {

    /**
     * @param resource the resource whose value changed
     * @param oldValue its value before, or null if it had none
     * @param newValue its value now
     */
    void resourceValueChanged(NmxField resource, NmxField oldValue, NmxField newValue);
}
