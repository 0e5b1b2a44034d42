package ca.syberia.np.payload;

import java.util.Collection;

/**
 * <p>
 * RDFPayload implementations should return a Collection of NPTriples.
 * </p>
 */

public interface RDFPayload
{
    /**
     * Get the RDF triples contained in this payload.
     * 
     * @return a Collection of NPTriples.
     */
    public Collection getTriples();
}
