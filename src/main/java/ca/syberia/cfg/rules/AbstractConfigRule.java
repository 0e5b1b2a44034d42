package ca.syberia.cfg.rules;

import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.TriplesBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A consistency rule over one instrument's configuration. Rules are checked after every proposal
 * is made and before it is accepted; a rule looks at the proposed values together with the
 * current ones and reports what it finds with addMessage.
 */
public abstract class AbstractConfigRule {

    private final InstrumentId m_instrumentId;

    /**
     * The proposal being checked and the messages reported so far; set only during a check.
     */
    private ResourceInfo m_proposal;
    private List m_messages;

    /**
     * A rule about this instrument (MyInstrumentId).
     */
    protected AbstractConfigRule() {
        this(MyInstrumentId.get());
    }

    protected AbstractConfigRule(InstrumentId instrumentId) {
        m_instrumentId = instrumentId;
    }

    /**
     * Whether the configuration, with the proposed values in place, is consistent. A rule that
     * returns false should have said why with addMessage.
     */
    protected abstract boolean isConsistent() throws ValidationException;

    public InstrumentId getInstrumentId() {
        return m_instrumentId;
    }

    protected InstrumentConfigService getConfigService() {
        return ConfigServiceFinder.get(getInstrumentId());
    }

    /**
     * Checks the proposed changes. The messages the rule adds go to messages.
     *
     * @return true if the configuration would be consistent
     */
    public final synchronized boolean check(TriplesBundle changes, List messages) throws ValidationException {
        m_proposal = new ResourceInfo(changes);
        m_messages = new ArrayList();
        try {
            return isConsistent();
        } finally {
            messages.addAll(m_messages);
            m_proposal = null;
            m_messages = null;
        }
    }

    /**
     * The value proposed for the resource (device-specific uri), or null if none is.
     */
    protected NmxField getProposedValue(NmxField resource) {
        if (m_proposal == null) {
            return null;
        }
        return m_proposal.getValue(resource);
    }

    /**
     * The value proposed for the resource, or its current value when none is proposed.
     */
    protected NmxField getProposedOrCurrentValue(NmxField resource) {
        NmxField proposed = getProposedValue(resource);
        if (proposed != null) {
            return proposed;
        }
        return getConfigService().getValue(resource);
    }

    /**
     * Like getProposedOrCurrentValue, for a resource given by its name (its uri relative to the
     * instrument).
     */
    protected NmxField getProposedOrCurrentValueByName(NmxField name) {
        return getProposedOrCurrentValue(ConfigResource.convertToDeviceSpecific(getInstrumentId(), name));
    }

    /**
     * The label of the resource, for messages.
     */
    protected String getLabel(NmxField resource) {
        return getConfigService().getRdf().getLabelString(resource);
    }

    /**
     * The label of a resource of the given instrument's configuration.
     */
    protected String getLabel(InstrumentId id, NmxField resource) {
        return ConfigServiceFinder.get(id).getRdf().getLabelString(resource);
    }

    /**
     * Reports a message about the proposal.
     */
    protected void addMessage(ConfigResponse message) {
        if (m_messages != null) {
            m_messages.add(message);
        }
    }
}
