/*
 * Contract for building metadata packets on request, signalling when fresh metadata is due and
 * naming their band.
 */
package ca.syberia.apollo.core.meta;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;

public interface MetadataGenerator {
	
	public abstract NPPacket generateMetaPacket();
	
	public abstract boolean needsNewMetadata();

	public abstract BandId getMetaBandId();

}
