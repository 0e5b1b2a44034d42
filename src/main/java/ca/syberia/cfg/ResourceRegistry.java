package ca.syberia.cfg;

import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * Keeps every resource of a configuration by its uri.
 */
public interface ResourceRegistry {

    /**
     * Makes the resource findable by its uri. A resource registered again replaces the earlier
     * one with the same uri.
     */
    void registerResource(Resource resource);

    /**
     * The resource with the given device-specific uri, or null if there is none.
     */
    Resource getResource(NmxField uri);

    /**
     * Every registered resource. contains() answers for a resource or for its uri.
     */
    Collection getAllResources();
}
