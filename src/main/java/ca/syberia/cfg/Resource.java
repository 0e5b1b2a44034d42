package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.rdf.MetaBundle;

import java.util.List;

/**
 * A configurable part of an instrument: either a single value (ConfigResource) or an owner of
 * other resources (ResourceOwner).
 * <p>
 * A change goes through four steps: propose takes the new value out of a proposal, verify checks
 * it, accept makes it the running value and commit saves it.
 */
public interface Resource {

    /**
     * The device-specific uri of this resource.
     */
    NmxField getUri();

    /**
     * The NetMAX type of this resource.
     */
    NmxField getType();

    /**
     * Which one of its type this resource is, or -1 when it has no index.
     */
    int getTypeIndex();

    InstrumentId getInstrumentId();

    /**
     * The user-friendly name of this resource; never null, empty when it has no label.
     */
    String getLabelString();

    /**
     * The view uri of this resource, or null when it has no view of its own.
     */
    NmxField getViewUri();

    boolean isOwner();

    boolean hasChildren();

    boolean isBasedOnTemplate();

    /**
     * Adds this resource's metadata and data to rdf, linked as a part of parentResourceUri when
     * that is not null.
     */
    void addRdf(ResourceInfo rdf, NmxField parentResourceUri) throws Exception;

    /**
     * Adds the view entries of this resource to rdf, under defaultParentView unless the view guru
     * maps it elsewhere.
     */
    void addViewRdf(ResourceInfo rdf, ViewGuru viewGuru, NmxField defaultParentView);

    /**
     * Translates externally expressed values (found by type and index) into triples about this
     * resource's own uri.
     */
    void internalize(MetaBundle external, MetaBundle internal, NmxField ownerType, int ownerTypeIndex);

    /**
     * Takes this resource's new value, if any, out of the proposal.
     *
     * @return true if a change was proposed
     */
    boolean propose(ResourceInfo proposal, List messages) throws ValidationException;

    /**
     * Checks the proposed value; messages receives any warnings.
     */
    void verify(List messages) throws ValidationException;

    /**
     * Makes the proposed value the running value.
     *
     * @return true if the value changed
     */
    boolean accept(List messages) throws ValidationException;

    /**
     * Saves the running value as the saved configuration.
     */
    void commit(List messages) throws CommitException;

    void clearProposed();
}
