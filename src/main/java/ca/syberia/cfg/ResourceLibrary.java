package ca.syberia.cfg;

import ca.syberia.cfg.validate.ValidValuesList;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

import java.util.Collection;

/**
 * A group of resources that can be used as a library where the specific
 * configurations are copies of a template.
 * <p>
 * All resources are encapsulated inside a child resource to maintain the common
 * illusion that all configurations look similar.
 * 
 */
public abstract class ResourceLibrary extends ResourceOwnerLocal {

    /**
     * Null until addResources runs. Every delegating method below fails before then.
     */
    private TemplateOwner m_table;

    protected ResourceLibrary(NmxField relativeTableUri, NmxField type,
            int typeIndex, Label label) {
        super(relativeTableUri, type, typeIndex, label);
    }

    /**
     * Creates the instance of the TemplateOwner that implements the library.
     * <p>
     * Subclasses must override this method to return their TemplateOwner object.
     * 
     * @return the instance
     */
    protected abstract TemplateOwner createTemplateOwner();

    protected TemplateOwner getTemplateOwner() {
        return m_table;
    }

    public Collection getEntries() {
        return m_table.getEntries();
    }

    public TemplatedEntry getEntry(NmxField deviceSpecificTargetUri) {
        return m_table.getEntry(deviceSpecificTargetUri);
    }

    protected Template getTemplate() {
        return m_table.getTemplate();
    }

    public TemplatedEntry addTemplatedEntry(NmxField deviceSpecificEntryUri) {
        return m_table.addTemplatedEntry(deviceSpecificEntryUri);
    }

    public ConfigResponse deleteTemplatedEntry(
            NmxField deviceSpecificEntryUri) {
        return m_table.deleteTemplatedEntry(deviceSpecificEntryUri);
    }

    /**
     * Registers an observer with the underlying template owner.
     */
    public void addObserver(TemplateOwnerObserver observer) {
        m_table.addObserver(observer);
    }

    /**
     * Final so that the template owner is always created and registered before any subclass
     * resources are added. addOtherResources can therefore use getTemplateOwner and getTableUri.
     */
    protected final void addResources() {
        addTemplateOwner();
        addOtherResources();
    }

    /**
     * Optionally allows subclasses to add their own resources. By default, does
     * nothing.
     */
    protected void addOtherResources() {
        // nothing to do by default
    }

    private void addTemplateOwner() {
        m_table = createTemplateOwner();
        addResourceGroup(m_table);
    }

    /**
     * A new validator is built on each call, with this library's table uri as its only entry.
     */
    protected ValidValuesList getEntriesValidator(NmxField fullTableUri) {
        ValidValuesList validator =
                new ValidValuesList(fullTableUri, new NmxField[] {getTableUri()});
        return validator;
    }

    protected NmxField getTableUri() {
        return m_table.getUri();
    }
}
