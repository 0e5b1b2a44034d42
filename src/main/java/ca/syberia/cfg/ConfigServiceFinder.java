package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.util.GlobalServiceLocator;

/**
 * Facilitates finding the configuration services through the global service locator, which must
 * be a ConfigServiceLocator.
 */
public class ConfigServiceFinder {

    /**
     * The application's configuration service, or null if there is no service locator.
     */
    public static GlobalConfigService getGlobal() {
        // Casting null succeeds, so the null check below still works; a locator that is not a
        // ConfigServiceLocator throws ClassCastException here.
        ConfigServiceLocator locator = (ConfigServiceLocator) GlobalServiceLocator.getServiceLocator();
        if (locator == null) {
            return null;
        }
        return locator.getGlobalConfigService();
    }

    /**
     * The application's configuration service; as an instrument service it is this instrument's.
     */
    public static GlobalConfigService get() {
        return getGlobal();
    }

    /**
     * The configuration service of the given instrument, or null if it has none.
     */
    public static InstrumentConfigService get(InstrumentId id) {
        GlobalConfigService global = getGlobal();
        if (global == null) {
            return null;
        }
        return global.getConfigService(id);
    }

    /**
     * The value of this instrument's resource with the given name.
     */
    public static NmxField getValueByName(NmxField name) {
        return get().getValueByName(name);
    }
}
