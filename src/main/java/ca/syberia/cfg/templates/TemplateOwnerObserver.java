package ca.syberia.cfg.templates;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.RdfModelReadOnly;

/**
 * Told of the entries of a template owner (a library table): added, deleted, and newly put to
 * use (held by the accepted configuration: loaded with it, or accepted after they were added).
 */
public interface TemplateOwnerObserver {

    void entryAdded(NmxField owner, NmxField entry);

    /**
     * @param rdf the configuration as it was before the entry was deleted
     */
    void entryDeleted(NmxField owner, NmxField entry, RdfModelReadOnly rdf);

    void newEntryToUse(NmxField owner, NmxField entry);
}
