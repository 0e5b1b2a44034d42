package ca.syberia.apollo.core.configuration;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.field.InstrumentId;
import ca.syberia.util.rules.AbstractDescriptiveCondition;

/**
 * Tests if there are uncommited configuration changes
 *
 */

public class ConfigurationUncommited extends  AbstractDescriptiveCondition {

    private final InstrumentId m_instrumentId;


    public ConfigurationUncommited(InstrumentId instrument) {

        m_instrumentId = instrument;

    }

    /**
     * Determines if there are uncommited configuration changes
     *
     * @return true if there are uncommitted configuration changes
     */
    protected boolean checkCondition() {
        // The service is looked up on every check rather than held. With no service registered the
        // condition is false, so nothing is reported as uncommitted.
        InstrumentConfigService configService = ConfigServiceFinder.get(m_instrumentId);
        if (configService == null) {
            return false;
        }
        return configService.isUncommitted();
    }

    @Override
    public String why() {
        return "There are uncommitted configuration changes";
    }

    @Override
    public String whyNot() {
        return "Any configuration changes are committed";
    }




}
