package ca.syberia.cfg;

/**
 * The resource registry of one instrument's configuration. Applications extend it with getters
 * for the owners they need to reach directly.
 */
public interface InstrumentResourceRegistry extends ResourceRegistry {
}
