package ca.syberia.cfg;

/**
 * Adapter for listeners interested in only some configuration events: every event is ignored
 * unless overridden.
 */
public abstract class AbstractConfigEventListener implements ConfigEventListener {

    public void configReadyEvent() {
        // ignored unless overridden
    }

    public void configApplyEvent() {
        // ignored unless overridden
    }

    public void configCommitEvent() {
        // ignored unless overridden
    }

    public void preprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source) {
        // ignored unless overridden
    }

    public void postprocessInternalizedApply(InstrumentConfigService service, ConfigurationRdfModel source) {
        // ignored unless overridden
    }
}
