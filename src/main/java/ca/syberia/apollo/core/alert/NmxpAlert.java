/*
 * Carries a free-text alert message, kept as an NmxField and, when built from a message, also
 * written as one triple under the NMXP alert resource. setTriples reads it back, keeping the
 * current message when none is found, and isDuplicate compares user strings ignoring case.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

import java.util.Collection;

public class NmxpAlert extends SimpleAlert {
    
    private NmxField m_message;

    public NmxpAlert(long timeInMillis, Collection<Triple> triples) {
        super(timeInMillis, triples);
        // Default message, kept only if the following setTriples call finds no message among the
        // triples.
        setMessage(NmxFieldFactory.loadLiteral("NmxpApert"));

        setTriples(triples);
    }

    public NmxpAlert(long timeInMillis, NmxField alertMessage) {
        super(timeInMillis);
        setMessage(alertMessage);

        addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_ALERT_NMXP,
                                    PredefinedTokens.RDF_VALUE,
                                    alertMessage, true));

    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_ALERT_TYPE_NMXP;
    }

    @Override
    public String getUserString() {
        // A null message yields the fixed text "No Message".
        return m_message == null ? "No Message" : m_message.getString();
    }

    @Override
    public boolean isDuplicate(Alert alert) {
        // For example, "Low Battery" and "low battery" count as duplicates.
        if (alert.getUserString().equalsIgnoreCase(getUserString()))
            return true;
        else
            return false;
    }

    @Override
    public void setTriples(Collection<Triple> triples) {

        NmxField resource = getResource(PredefinedTokens.NMX_TYPE_NMXP_ALERT_MESSAGE);
        NmxField message = getValue(triples, resource);
        if (message != null) {
            setMessage(message);
        }
    }

    private void setMessage(NmxField message) {
        m_message = message;
    }
}
