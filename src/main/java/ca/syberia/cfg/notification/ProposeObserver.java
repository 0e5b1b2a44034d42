package ca.syberia.cfg.notification;

import ca.syberia.cfg.ConfigResponseList;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;

/**
 * Told of each value proposed for the resources it observes, before the change is accepted.
 */
public interface ProposeObserver {

    /**
     * @param proposal the whole proposal
     * @param resource the resource a value is proposed for
     * @param oldValue its current value, or null
     * @param newValue the proposed value
     * @param responses receives any message about the proposal
     */
    void valueProposed(RdfModelReadOnly proposal, NmxField resource, NmxField oldValue, NmxField newValue,
            ConfigResponseList responses);
}
