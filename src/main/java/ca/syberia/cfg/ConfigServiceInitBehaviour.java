package ca.syberia.cfg;

/**
 * Work a configuration service does once the whole system has started, and on shutdown.
 */
public interface ConfigServiceInitBehaviour {

    /**
     * @return true once the work is done
     */
    boolean initAfterSystemStartupComplete(InstrumentConfigService service);

    boolean isInitAfterSystemStartupComplete(InstrumentConfigService service);

    void configServiceShutdown();
}
