/*
 * Builds a version-one NP packet that carries one Steim time-series payload. It can start from an
 * existing header, from a stream whose version is read first, or from sequence, time, location and
 * band fields, in which case the payload's sample count comes from the start and end times.
 */
package ca.syberia.packet.np.one;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.AbstractSteimTimeSeriesPayload;
import ca.syberia.packet.payload.one.PayloadOneFactory;

import java.io.DataInput;
import java.io.IOException;

public class SimpleNpOnePacket
	extends NpOnePacket {
	
	public SimpleNpOnePacket(
		NpHeader header) {
		super(header);
	}

	public SimpleNpOnePacket(
		DataInput stream)
		throws IOException {
		super(NpPacketFactory.readVersion(stream), stream);
	}

	public SimpleNpOnePacket(
			int seq, 
			long time,
			long endTime,
			MapLocation loc,
			BandId id) {
		super(seq, -1, time, loc, id);
		initPayload(endTime);
	}
	
	public SimpleNpOnePacket(
			int seq,
			int metaSeqNo,
			long time,
			long endTime,
			MapLocation loc,
			InstrumentId src,
			NmxField bandName) {
		super(seq, metaSeqNo, time, loc, new BandId(src, bandName));
		initPayload(endTime);
	}

	protected void initPayload(long endTime) {
		// one sample per second, times are in nanoseconds
		int numSamples = (int)((endTime - getTime()) / 1000000000L);		
		AbstractSteimTimeSeriesPayload payload = 
			PayloadOneFactory.instance().createSteim(getNpHeader(), null, (short)1, numSamples);
		addPayload(payload);
	}
	
}
