/*
 * Receives metadata payloads to be added to an implementation's metadata.
 */
package ca.syberia.apollo.core.channeldata;

import ca.syberia.packet.payload.core.MetadataPayload;

public interface MetadataFactory
{
    public void addMetadata( MetadataPayload payload );

}
