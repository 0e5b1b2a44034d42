package ca.syberia.cfg.generate.java;

import ca.syberia.cfg.ConfigResponse;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.cfg.templates.AbstractTemplateOwner;
import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

import java.util.Collection;

/**
 * A library: resources whose configurations are entries copied from a template, held by a
 * template owner (the table) that the subclass creates with the factory.
 *
 * @param <F> the type of the factory
 */
public abstract class AbstractResourceLibrary<F extends ResourceOwnerFactory> extends ResourceOwnerLocal<F> {

    /**
     * Null until addResources runs.
     */
    private AbstractTemplateOwner<F> m_table;

    protected AbstractResourceLibrary(NmxField uri, NmxField type, int typeIndex, Label label) {
        super(uri, type, typeIndex, label);
    }

    /**
     * Creates the template owner (the table) of the library.
     */
    protected abstract AbstractTemplateOwner<F> createTemplateOwner(F factory);

    /**
     * The table is created and added first, so addOtherResources can use it.
     */
    protected void addResources(F factory) {
        m_table = createTemplateOwner(factory);
        addResourceGroup(m_table);
        addOtherResources(factory);
    }

    /**
     * Lets subclasses add resources besides the table; there are none by default.
     */
    protected void addOtherResources(F factory) {
        // nothing to add by default
    }

    protected AbstractTemplateOwner<F> getTemplateOwner() {
        return m_table;
    }

    public Collection getEntries() {
        return m_table.getEntries();
    }

    public boolean hasTemplate() {
        return true;
    }

    public TemplatedEntry addTemplatedEntry(NmxField entryToCopy) {
        return m_table.addTemplatedEntry(entryToCopy);
    }

    public ConfigResponse deleteTemplatedEntry(NmxField entry) {
        return m_table.deleteTemplatedEntry(entry);
    }

    public void addObserver(ca.syberia.cfg.TemplateOwnerObserver observer) {
        m_table.addObserver(observer);
    }

    /**
     * A validator whose valid values are the entries of this library's table.
     */
    protected ValidValuesList getEntriesValidator(NmxField fullValidatorUri) {
        return new ValidValuesList(fullValidatorUri, new NmxField[] {m_table.getUri()});
    }

    /**
     * The same, for a validator of the given instrument named by its relative uri.
     */
    protected ValidValuesList getEntriesValidator(InstrumentId id, NmxField relativeValidatorUri) {
        return new ValidValuesList(id, relativeValidatorUri, new NmxField[] {m_table.getUri()});
    }
}
