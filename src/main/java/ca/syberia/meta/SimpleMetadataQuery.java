package ca.syberia.meta;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.Metadata;

/**
 * A question asked of metadata about one resource, whose answer a SimpleMetadataResultCache
 * keeps.
 */
public interface SimpleMetadataQuery {

    /**
     * @return the answer for the resource, or null if the metadata has none.
     */
    NmxField get(Metadata meta, NmxField resource);
}
