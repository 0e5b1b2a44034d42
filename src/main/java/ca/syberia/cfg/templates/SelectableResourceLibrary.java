package ca.syberia.cfg.templates;

/**
 * Marks a library one of whose entries is selected as the active choice of another resource,
 * whose valid values are the library's entries.
 */
public interface SelectableResourceLibrary {
}
