package ca.syberia.cfg;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * Central point for the mapping of configuration resources into the user's configuration view
 * tree: which view composite a resource or type belongs to, and in what order.
 */
public interface ViewGuru {

    InstrumentId getInstrumentId();

    /**
     * The top view of the instrument's configuration.
     */
    NmxField getEntryPoint();

    NmxField getEntryPointLabel();

    /**
     * The view composites the guru defines, entry point included.
     */
    Collection getDefinedViewComposites();

    /**
     * Every view the guru knows of: mapped parents, ordered views and what is ordered in them.
     */
    Collection getViews();

    /**
     * The parent view mapped for a resource or view uri, or null.
     */
    NmxField getViewComposite(NmxField resourceOrViewUri);

    NmxField getViewComposite(NmxField type, int typeIndex);

    /**
     * The label defined for a view composite, or null.
     */
    NmxField getLabel(NmxField view);

    NmxField getViewUri(NmxField relativeUri);

    void addUriMapping(NmxField resourceOrViewUri, NmxField viewParent);

    void addUriMapping(NmxField resourceOrViewUri, NmxField viewParent, int order);

    /**
     * The view composite a resource is placed in: its mapping if it has one, otherwise
     * defaultViewComposite.
     */
    NmxField determineParentView(NmxField type, int typeIndex, NmxField resourceUri, NmxField viewUri,
            NmxField defaultViewComposite);

    int determineOrder(ResourceInfo rdf, NmxField parentView, NmxField resourceUri, NmxField resourceType,
            NmxField viewUri, int defaultOrder);

    int determineOrder(ResourceInfo rdf, NmxField parentView, NmxField resourceUri, NmxField viewUri,
            int defaultOrder);
}
