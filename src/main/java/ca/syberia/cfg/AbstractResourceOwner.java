/*
 * Supplies default behaviour for resource owners: an owner reports children, has no template, uses
 * type index -1 and adds no cross proposals. Registry and locator lookups go through the owner's
 * config service and the global service locator. The template operations throw
 * UnsupportedOperationException while hasTemplate is false. If a subclass makes hasTemplate true,
 * they return null unless they are also overridden.
 */
package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;
import ca.syberia.util.GlobalServiceLocator;

public abstract class AbstractResourceOwner extends AbstractResource implements ResourceOwner {

    public AbstractResourceOwner(NmxField uri) {
        this(uri, null);
    }

    public AbstractResourceOwner(InstrumentId id, NmxField uri) {
        this(id, uri, null);
    }

    public AbstractResourceOwner(NmxField uri, Label label) {
        super(uri, label);
    }

    public AbstractResourceOwner(InstrumentId id, NmxField uri, Label label) {
        super(id, uri, label);
    }

    /**
     * The global locator is cast, so a locator of another type fails with ClassCastException.
     */
    protected ConfigServiceLocator getConfigServiceLocator() {
        return (ConfigServiceLocator) GlobalServiceLocator.getServiceLocator();
    }

    protected InstrumentResourceRegistry getResourceRegistry() {
        return getConfigService().getResourceRegistry();
    }

    public boolean hasChildren() {
        return true;
    }

    public void addCrossProposals(ResourceInfo proposal) throws ValidationException {
        //do nothing
    }

    public int getTypeIndex() {
        return -1;
    }

    public boolean isOwner() {
        return true;
    }

    public boolean hasTemplate() {
        return false;
    }
    
    public boolean isBasedOnTemplate() {
        return false;
    }    

    /**
     * With the default hasTemplate of false this always throws, naming the entry that could not be
     * copied.
     */
    public TemplatedEntry addTemplatedEntry(NmxField templateEntryToCopy) throws UnsupportedOperationException {
        if (!hasTemplate()) {
            throw new UnsupportedOperationException("Cannot copy: " + templateEntryToCopy);
        } else {
            return null;
        }
    }

    public ConfigResponse deleteTemplatedEntry(NmxField entryToDelete) throws UnsupportedOperationException {
        if (!hasTemplate()) {
            throw new UnsupportedOperationException();
        } else {
            return null;
        }
    }

}
