package ca.syberia.apollo.core.channeldata;

import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;

/**
 *
 * Adds metadata common to all digitizers.
 * Uses metadata packet 
 * 
 */
public interface CommonMetadata{
   
    
    /**
     * Adds metadata to the supplied packet.
     * The name is an optional base name for the payloads in this calling context
     * as with most metadata the name is a RDF Resource in the same URI space
     * as the rest of the metadata in the payload. 
     * 
     */    
    public void addMetadata(NPPacket np, NmxField name);

}
