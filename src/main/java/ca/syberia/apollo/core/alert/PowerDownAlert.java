/*
 * Records a shutdown alert with an optional reason, kept in a field and, for the reason
 * constructor, also as one triple under the power-down reason resource. setTriples restores the
 * reason from triples and leaves the current value when none is found. getUserString turns the
 * reason into a label-based message, and isDuplicate never matches.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

import java.util.Collection;

public class PowerDownAlert extends SimpleAlert {

    private NmxField m_powerDownReason;
    
    public PowerDownAlert(long timeInMillis, Collection<Triple> triples) {
        // The reason stays null until setTriples or setPowerDownReason assigns it.
        super(timeInMillis, triples);
    }

    public PowerDownAlert(long timeInMillis, NmxField powerDownReason) {
        super(timeInMillis);
        setPowerDownReason(powerDownReason);
        
        addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERDOWN_REASON,
                                    PredefinedTokens.RDF_VALUE,
                                    powerDownReason, true));

    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_ALERT_TYPE_POWER_DOWN;
    }


    @Override
    public void setTriples(Collection<Triple> triples) {
        NmxField resource = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERDOWN_REASON);
        NmxField reason = getValue(triples, resource);
        if (reason != null) {
            setPowerDownReason(reason);
        }
    }

    @Override
    public String getUserString() {
        if (getPowerDownReason() == null)
            return "Shutdown - Unknown reason.";
        // getLabel turns the reason field into display text; a null reason returns the fixed
        // unknown-reason message above instead.
        return "Shutdown - " + getLabel(getPowerDownReason());
    }

    @Override
    public boolean isDuplicate(Alert alert) {
        return false;
    }

    public NmxField getPowerDownReason() {
        return m_powerDownReason;
    }

    public void setPowerDownReason(NmxField powerDownReason) {
        m_powerDownReason = powerDownReason;
    }
}
