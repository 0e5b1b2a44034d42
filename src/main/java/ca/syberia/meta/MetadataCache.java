package ca.syberia.meta;

import ca.syberia.field.NmxField;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Metadata;
import ca.syberia.rdf.NmxRdfModelReadOnly;

/**
 * Metadata built from metadata packets and kept until newer metadata arrives. The queries of
 * Metadata answer from the metadata held at the time of the call; the modification time tells
 * callers that keep results of their own when those results are out of date.
 */
public interface MetadataCache extends Metadata {

    /**
     * @return the metadata held now, as a model.
     */
    NmxRdfModelReadOnly getRdfModel();

    /**
     * @return the metadata held now. It is replaced, not changed, when the metadata changes.
     */
    MetaBundle getMetaBundle();

    /**
     * @return the metadata about the subject and the resources below it.
     */
    MetaBundle getMetadataTriples(NmxField subject);

    /**
     * @return the time in milliseconds at which the metadata held last changed; it differs from
     *   every earlier value returned, so it can be compared for equality.
     */
    long getModificationTime();
}
