/*
 * Keeps a selectable library whose active choice lives in a resource owned by the real owner a
 * subclass supplies. When a proposal changes the active choice, the values the proposal gives for
 * the chosen entry's resources are copied onto the matching template resources in the same
 * proposal. Validation fails if the choice names no entry, or if both an entry resource and its
 * template resource are given values.
 */
package ca.syberia.cfg.proxy;

import ca.syberia.cfg.ActiveLibraryResource;
import ca.syberia.cfg.ConfigResource;
import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.Resource;
import ca.syberia.cfg.ResourceInfo;
import ca.syberia.cfg.ResourceOwner;
import ca.syberia.cfg.SelectableResourceLibrary;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.cfg.ValidationException;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.schema.Label;

import java.util.Collection;
import java.util.Iterator;

/**
 * Like a library, however, only the active one is relevant.
 */
public abstract class ProxySelectableResourceLibrary extends SelectableResourceLibrary {

    public ProxySelectableResourceLibrary(final NmxField uri, final NmxField type, final int typeIndex, final Label label) {
        super(uri, type, typeIndex, label);
    }

    /**
     * Supplies the owner of the active choice resource built by createActiveChoice.
     */
    protected abstract ResourceOwner getRealActiveResourceOwner();

    protected ConfigResource createActiveChoice() {
        ResourceOwner realOwner = getRealActiveResourceOwner();
        return new ActiveLibraryResource(realOwner, getActiveChoiceRelativeUri(), TYPE_ACTIVECHOICE,
                new Label(getActiveChoiceLabel()));
    }

    @Override
    public void addCrossProposals(final ResourceInfo proposal) throws ValidationException {
        // A null value means the proposal leaves the active choice alone, and nothing is copied.
        NmxField proposedActiveChoice = proposal.getValue(getActiveChoiceResource().getUri());
        // The comparison is by value, so an equal but distinct field does not count as a change.
        if (proposedActiveChoice != null && !proposedActiveChoice.equals(getActiveChoice())) {
            TemplatedEntry entry = getEntry(proposedActiveChoice);
            if (entry == null) {
                throw new ValidationException(new StringBuffer().append("Invalid choice: ").append(proposedActiveChoice).toString());
            }
            copyEntryToProposal(proposal, entry);
        }
    }

    private void copyEntryToProposal(final ResourceInfo proposal, final TemplatedEntry entry) throws ValidationException {
        // A null collection from the entry means there is nothing to copy.
        Collection allParts = entry.getAllConfigResources();
        if (allParts != null) {
            copyPartsToProposal(proposal, allParts);
        }
    }

    /**
     * For each entry resource the proposal gives a value, that value is also set on the matching
     * template resource, and the entry resource keeps its own value. Resources with no value in
     * the proposal are skipped.
     */
    private void copyPartsToProposal(final ResourceInfo proposal, final Collection resources) throws ValidationException {
        Iterator it = resources.iterator();
        while (it.hasNext()) {
            Resource resource = (Resource) it.next();
            NmxField uri = resource.getUri();
            NmxField value = proposal.getValue(uri);
            if (value != null) {
                // The template resource is looked up through the global RDF from
                // ConfigServiceFinder. If the proposal already sets it, both were changed, and the
                // proposal is rejected rather than one value being picked.
                NmxField equivalentResource = getTemplate().getTemplateResource(ConfigServiceFinder.get().getRdf(), resource.getUri());
                if (proposal.getValue(equivalentResource) != null) {
                    throw new ValidationException("Selected Library Entry and Real Value both changed.  Don't know which one to use!");
                }
                proposal.setValue(equivalentResource, value);
            }
        }
    }
}
