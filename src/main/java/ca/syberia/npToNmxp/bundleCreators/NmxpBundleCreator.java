/*
 * Bundle creator contract: processMetadata prepares state, then makeBundle writes into guts at
 * offset and returns the bytes used.
 */
package ca.syberia.npToNmxp.bundleCreators;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TriplesBundle;

public interface NmxpBundleCreator {
	int makeBundle(NPPacket npPacket, TriplesBundle data, long seconds, byte[] guts, int offset);
	void processMetadata(MetaBundle metadata);
}
