package ca.syberia.cfg.templates;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;

/**
 * Reads the configuration values that a service of an instrument uses, from the instrument's
 * configuration service.
 */
public abstract class AbstractResourceHelper {

    private final InstrumentId m_instrumentId;

    protected AbstractResourceHelper(InstrumentId instrumentId) {
        m_instrumentId = instrumentId;
    }

    /**
     * The configuration service of the instrument, looked up at each call.
     */
    protected InstrumentConfigService getConfigService() {
        return ConfigServiceFinder.get(m_instrumentId);
    }

    /**
     * @return the value of the instrument's resource with the given name, or null if it has none.
     */
    protected NmxField getResourceValueByName(NmxField name) {
        return getConfigService().getValueByName(name);
    }

    /**
     * Null in gives null out. Non-boolean fields are parsed from their string, so any text other
     * than "true" (ignoring case) becomes false.
     */
    protected static NmxBoolean getBoolean(NmxField field) {
        if (field == null) {
            return null;
        }
        if (field.isBoolean()) {
            return (NmxBoolean) field;
        }
        return NmxBoolean.get(Boolean.valueOf(field.getString().trim()).booleanValue());
    }

    /**
     * Null in gives null out. Non-numeric fields are parsed after trimming, as a whole number if
     * they are one; text that is no number throws NumberFormatException.
     */
    protected static NmxNumber getNumber(NmxField field) {
        if (field == null) {
            return null;
        }
        if (field.isNumber()) {
            return (NmxNumber) field;
        }
        String text = field.getString().trim();
        try {
            return NmxNumber.get(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return NmxNumber.get(Double.parseDouble(text));
        }
    }
}
