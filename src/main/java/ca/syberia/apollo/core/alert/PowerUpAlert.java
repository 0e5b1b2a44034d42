/*
 * Records a system start alert with an optional power-up mode, kept in a field and, for the mode
 * constructor, also as one triple under the power-up mode resource. setTriples restores the mode
 * when a value is found, getUserString builds a label-based message, and isDuplicate never
 * matches.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

import java.util.Collection;

public class PowerUpAlert extends SimpleAlert {

    private NmxField m_powerUpMode;

    public PowerUpAlert(long timeInMillis, Collection<Triple> triples) {
        // The mode stays null until setTriples or setPowerUpMode assigns it.
        super(timeInMillis, triples);
    }

    public PowerUpAlert(long timeInMillis, NmxField powerUpMode) {
        super(timeInMillis);
        setPowerUpMode(powerUpMode);

        addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_APOLLO_ALERT_POWERUP_MODE,
                                    PredefinedTokens.RDF_VALUE,
                                    powerUpMode, true));

    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_ALERT_TYPE_POWERUP;
    }

    @Override
    public void setTriples(Collection<Triple> triples) {
        NmxField resource = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_POWERUP_MODE);
        NmxField powerUpMode = getValue(triples, resource);
        if (powerUpMode != null) {
            setPowerUpMode(powerUpMode);
        }
    }

    @Override
    public String getUserString() {

        if (getPowerUpMode() == null)
            return "System start - Unknown mode.";
        // For example, a mode whose label is "Normal" gives "System start - Normal mode."
        return "System start - " + getLabel(getPowerUpMode()) + " mode.";
    }

    @Override
    public boolean isDuplicate(Alert alert) {
        return false;
    }

    public NmxField getPowerUpMode() {
        return m_powerUpMode;
    }

    public void setPowerUpMode(NmxField powerUpMode) {
        m_powerUpMode = powerUpMode;
    }
}
