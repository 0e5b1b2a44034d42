package ca.syberia.cfg;

/**
 * Told of the events of a configuration service.
 */
public interface ConfigEventListener {

    /**
     * The configuration has been loaded and is ready for use.
     */
    void configReadyEvent();

    /**
     * Changes were applied to the running configuration.
     */
    void configApplyEvent();

    /**
     * The configuration was committed (saved).
     */
    void configCommitEvent();

    /**
     * Called before externally expressed changes (source) are translated and applied.
     */
    void preprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source);

    /**
     * Called after externally expressed changes (source) were applied.
     */
    void postprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source);
}
