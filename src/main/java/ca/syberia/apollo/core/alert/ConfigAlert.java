/*
 * An alert for a configuration state. It is built either from stored triples or from a state
 * token. In the token case it records the state and adds a triple whose subject is
 * RESOURCE_CONFIG_STATE and whose rdf value is that state. getState recovers the state from the
 * triples by the config-state type when it was not given, and getUserString turns the state into a
 * label.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

import java.util.Collection;

public class ConfigAlert extends SimpleAlert {

    /**
     * Filled on the first getUserString call that finds triples, then reused.
     */
    private String m_userString = null;
    private NmxField m_state;

    public ConfigAlert(long timeInMillis, Collection<Triple> triples) {
        super(timeInMillis, triples);
    }

    public ConfigAlert(long timeInMillis, NmxField configState) {
        super(timeInMillis);
        setState(configState);
        addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_CONFIG_STATE, PredefinedTokens.RDF_VALUE, configState,
                true));
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_ALERT_TYPE_CONFIG;
    }

    /**
     * @see ca.syberia.apollo.core.alert.SimpleAlert#setTriples(java.util.Collection)
     */
    @Override
    public void setTriples(Collection<Triple> triples) {
        for (Triple triple : triples) {
            addTriple(triple);
        }
    }

    /**
     * @see ca.syberia.apollo.core.alert.Alert#isDuplicate(ca.syberia.apollo.core.alert.Alert)
     */
    @Override
    public boolean isDuplicate(Alert alert) {
        // Never reports a duplicate, so each config alert counts as distinct.
        return false;
    }

    /** @return Creates and returns a user string from the triples. */
    @Override
    public String getUserString() {

        if (m_userString == null) {
            if (getTriples().size() == 0) {
                // This message is not cached, so a later call with triples still builds the real
                // string. Once built, the string is kept even if triples are added later.
                return "Config Alert has no triples.";
            }
            m_userString = "Configuration - "
                    + LabelManager.instance().getHtmlLabel(getState(), "Unknown State");

        }
        return m_userString;

    }

    private void setState(NmxField state) {
        m_state = state;

    }

    /**
     * Looks up the resource typed NMX_TYPE_CONFIG_STATE, then reads its value. If that yields
     * null, m_state stays null and the lookup runs again on the next call.
     */
    public synchronized NmxField getState() {
        if (m_state == null) {
            NmxField resource = getResource(PredefinedTokens.NMX_TYPE_CONFIG_STATE);
            NmxField value = getValue(getTriples(), resource);
            m_state = value;
        }
        return m_state;
    }

}
