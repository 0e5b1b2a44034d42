/*
 * Base for SOH converters. It writes the SOH packet header with type 0x02, using the same time,
 * instrument and sequence layout as the data header, and it pads unused 17-byte bundle slots with
 * null bundles. The header method returns 17, the offset of the first bundle.
 */
package ca.syberia.npToNmxp.converters;

import ca.syberia.field.BandId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.TimeRange;
import ca.syberia.util.LittleEndian;
import ca.syberia.util.Log;

import java.util.List;

public abstract class AbstractSohNpToNmxpConverter extends AbstractNpToNmxpConverter {
	public static final int BUNDLES_PER_SOH_PACKET = 15;

	public AbstractSohNpToNmxpConverter(BandId bandId) {
		super(bandId);
	}

	protected int createSohPacketHeader(NPPacket npPacket, byte[] buffer) {
		buffer[0] = 0x02; // SOH packet type
		for (ExtensionHeader extHdr:(List<ExtensionHeader>)npPacket.getExtHeaders()) {
			if (extHdr.getPredicateField().equals(PredefinedTokens.NMX_NP_RETX_FLAG)) {
				// The flag is matched as text, ignoring case; a false flag lets the search
				// continue.
				if (extHdr.getObject().equalsIgnoreCase("true")) {
					int type = buffer[0];
					int retx = 1;
					buffer[0] = (byte)((retx << 5) | type);
					if (Log.isDebug())
						Log.debug(this, 34, "ReTx flag set for type: "+type+" buff[0]: "+buffer[0]);
					break;
				}
			}
		}
		TimeRange range = npPacket.getTimeRange();
		long startTime = range.getStart();
		// Unlike the data header, there is no sample-length adjustment here, and only byte 13 of
		// the tail is cleared.
		double time = (double)startTime/(double)1000000000;
		int intTime = (int)Math.floor(time);
		LittleEndian.writeInt(buffer, 1, intTime);
		double timeFrac = (time - intTime)*10000;
		short frac = (short)StrictMath.round(timeFrac);
		LittleEndian.writeShort(buffer, 5, frac);
		LittleEndian.writeShort(buffer, 7, getNmxpInstrumentId(npPacket));
		LittleEndian.writeInt(buffer, 9, npPacket.getSeqNo());
		buffer[13] = 0; // ulp and reserved fields
		return 17;
	}

	/**
	 * Marks the type byte of each slot from offset to the end and leaves other bytes as they are.
	 * Example: offset 221 in a 272-byte buffer marks bytes 221, 238 and 255.
	 */
	protected void fillPacketWithNullBundles(byte[] guts, int offset) {
		while (offset<guts.length) {
			guts[offset] = 9; // Null bundle type
			offset += 17;
		}
	}

}
