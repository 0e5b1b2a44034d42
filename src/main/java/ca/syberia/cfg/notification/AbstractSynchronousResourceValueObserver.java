package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.field.NmxField;

import java.util.List;

/**
 * Observer told of a value change while the change is being accepted, on the accepting thread, so
 * that it can add messages to the ones returned to whoever made the change.
 */
public abstract class AbstractSynchronousResourceValueObserver implements ResourceValueObserver {

    /**
     * Where addResponse puts messages during the current notification; null between them.
     */
    private List m_responses;

    /**
     * Calls resourceValueChanged with responses as the destination of addResponse.
     */
    public final synchronized void notifyValueChanged(NmxField resource, NmxField oldValue, NmxField newValue,
            List responses) {
        m_responses = responses;
        try {
            resourceValueChanged(resource, oldValue, newValue);
        } finally {
            m_responses = null;
        }
    }

    /**
     * Adds a message for the change being accepted. Outside a notification there is no one to
     * tell, so the message is dropped.
     */
    protected void addResponse(ConfigResponse response) {
        if (m_responses != null) {
            m_responses.add(response);
        }
    }
}
