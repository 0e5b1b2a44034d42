/*
 * Translates between server store objects and client adapters. Two maps convert specification type
 * fields to display names and back. Adapter ids come from identity hash codes, so identical can
 * pair a client adapter with the server instance it was built from.
 */
package ca.syberia.apollo.server.ui.project.server;

import ca.syberia.apollo.core.store.registry.DirectoryStoreSpecification;
import ca.syberia.apollo.core.store.registry.FileStoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.server.store.registry.DiscoveryStoreSpecification;
import ca.syberia.apollo.server.store.registry.NetworkStoreSpecification;
import ca.syberia.apollo.server.ui.project.client.RetrievalStoreUiAdapter;
import ca.syberia.apollo.server.ui.project.client.StoreSpecificationUiAdapter;
import ca.syberia.field.NmxField;
import ca.syberia.store.RetrievalStore;

import java.util.HashMap;
import java.util.Map;

public class StoreUiAdapterFactory {
    /**
     * Keyed by specification type field, and kept as the exact inverse of TYPE_FIELDS below.
     */
    private static final Map FRIENDLY_TYPE_NAMES = new HashMap();

    static {
        FRIENDLY_TYPE_NAMES.put(FileStoreSpecification.TYPE, "File");
        FRIENDLY_TYPE_NAMES.put(DirectoryStoreSpecification.TYPE, "Directory");
        FRIENDLY_TYPE_NAMES.put(NetworkStoreSpecification.TYPE, "IP Address");
        FRIENDLY_TYPE_NAMES.put(DiscoveryStoreSpecification.TYPE, "Discovery");
    }

    private static final Map TYPE_FIELDS = new HashMap();

    static {
        TYPE_FIELDS.put("File", FileStoreSpecification.TYPE);
        TYPE_FIELDS.put("Directory", DirectoryStoreSpecification.TYPE);
        TYPE_FIELDS.put("IP Address", NetworkStoreSpecification.TYPE);
        TYPE_FIELDS.put("Discovery", DiscoveryStoreSpecification.TYPE);
    }

    public static StoreSpecificationUiAdapter makeStoreSpecificationUiAdapter(
            StoreSpecification specification) {

        // A type missing from FRIENDLY_TYPE_NAMES yields a null display name in the adapter.
        return new StoreSpecificationUiAdapter(specification.getIdentityHashCode(),
                (String) (FRIENDLY_TYPE_NAMES.get(specification.getType())),
                specification.getExpression());
    }

    public static RetrievalStoreUiAdapter makeRetrievalStoreUiAdapter(RetrievalStore store) {

        // Uses the JVM identity hash of the store object, whereas specification adapters use the
        // specification's own getIdentityHashCode.
        return new RetrievalStoreUiAdapter(System.identityHashCode(store), store.getId());
    }

    public static boolean identical(StoreSpecification spec, StoreSpecificationUiAdapter uiAdapter) {
        // Only the numeric ids are compared, so two distinct specifications sharing an id would
        // both match.
        return spec.getIdentityHashCode() == uiAdapter.getObjectId();
    }

    public static NmxField mapTypeStringToField(String type) {
        // Lookup is exact and case-sensitive, so "file" instead of "File" returns null.
        return (NmxField) TYPE_FIELDS.get(type);
    }
}
