package ca.syberia.meta;

import ca.syberia.field.NmxField;

/**
 * Keeps the answers of a query about single resources for as long as the metadata does not
 * change.
 */
public class SimpleMetadataResultCache
    extends GenericMetadataResultCache<GenericMetadataQuery<NmxField, NmxField>, NmxField, NmxField> {

    public SimpleMetadataResultCache(MetadataCache metadata, final SimpleMetadataQuery query) {
        super(metadata, new GenericMetadataQuery<NmxField, NmxField>() {
            public NmxField get(MetadataCache meta, NmxField resource) {
                return query.get(meta, resource);
            }
        });
    }
}
