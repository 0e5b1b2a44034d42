/*
 * Builds one fixed-size record in a byte array. A subclass writes its payload five bytes past the
 * start; only when it reports data does makeBundle fill the header (the bundle number byte, then
 * the seconds as a little-endian int) and return 17, otherwise 0.
 */
package ca.syberia.npToNmxp.bundleCreators;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.LittleEndian;

public abstract class AbstractNmxpBundleCreator implements NmxpBundleCreator {
	abstract byte getBundleNumber();

	abstract boolean writeData(NPPacket npPacket, TriplesBundle data, byte[] guts, int offset);

	public final int makeBundle(NPPacket npPacket, TriplesBundle data, long timeInSeconds, byte[] guts, int offset) {
		if (writeData(npPacket, data, guts, offset+5)) {
			guts[offset] = getBundleNumber();
			LittleEndian.writeInt(guts, offset+1, (int)timeInSeconds);
			return 17;
		}
		return 0;
	}
}
