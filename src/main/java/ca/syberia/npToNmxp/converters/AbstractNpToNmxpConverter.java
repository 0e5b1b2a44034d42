/*
 * Base for converters that turn one NP packet into NMXP packets. convertPacket is the fixed entry
 * point: it logs sequence gaps, delegates to the subclass's createNmxPackets, then counts the NP
 * packet and the packets created. The class also writes the data-packet header: type with
 * retransmit bit, start time as seconds and ten-thousandths, instrument id, sequence number and
 * zeroed bytes 13 to 16. It also logs status from the counters and can reset them.
 */
package ca.syberia.npToNmxp.converters;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.npToNmxp.NpToNmxp;
import ca.syberia.packet.Instrument;
import ca.syberia.packet.NmxPacket;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Counter;
import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;
import ca.syberia.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractNpToNmxpConverter implements NpToNmxpConverter {
	private final BandId m_bandId;
	/**
	 * Last sequence number seen per band; this is only kept while debug logging is on.
	 */
	private final Map<BandId, Integer> m_mostRecentSeqNumber = new HashMap<BandId, Integer>();
	private final Counter m_npPacketsConverted = new Counter();
	private final Counter m_nmxpPacketsCreated = new Counter();
	/**
	 * Start of the current reporting period, set at construction and by resetCounters.
	 */
	private long m_timeOfLastReset = System.currentTimeMillis();

	public AbstractNpToNmxpConverter(BandId bandId) {
		m_bandId = bandId;
	}

	abstract NmxPacket[] createNmxPackets(NPPacket packet, int oldestSequenceNumber) throws InvalidInputException;

	public final NmxPacket[] convertPacket(NPPacket packet, int oldestSequenceNumber) throws InvalidInputException {
		logSequenceNumberGaps(packet);
		NmxPacket[] result = createNmxPackets(packet, oldestSequenceNumber);
		// A null or empty result leaves both counters unchanged.
		if (result != null && result.length>0) {
			m_npPacketsConverted.increment();
			m_nmxpPacketsCreated.increment(result.length);
		}
		return result;
	}

	private void logSequenceNumberGaps(NPPacket packet) {
		if (Log.isDebug()) {
			BandId bandId = packet.getBandId();
			int currSeq = packet.getSeqNo();
			Integer mostRecentSeq = m_mostRecentSeqNumber.get(bandId);
			if (mostRecentSeq==null) {
				mostRecentSeq = new Integer(currSeq);
				m_mostRecentSeqNumber.put(bandId, mostRecentSeq);
				return;
			}
			// Example: a stored 10 and a current 14 log 11 to 13 as missing. An equal or lower
			// number logs nothing but still replaces the stored value.
			if (currSeq>mostRecentSeq.intValue()+1) {
				Log.debug(this, 267, bandId+" Missing Sequences from: "+(mostRecentSeq.intValue()+1)+" to: "+(packet.getSeqNo()-1)+" inclusive.");
			}
			mostRecentSeq = new Integer(currSeq);
			m_mostRecentSeqNumber.put(bandId, mostRecentSeq);
		}
	}

	protected List<Payload> getPayloads(NPPacket npPacket) {
		return npPacket.getPayloads();
	}

	/**
	 * Create packet headers and fill
	 * @param buffer buffer to be filled with header info
	 * @param npPacket NP packet that is the source of the packet being created
	 * @param payload payload to be placed in the packet
	 */
	protected int createPacketHeader(byte[] buffer, NPPacket npPacket, Payload payload) {
		buffer[0] = 0x01; // DATA packet type
		for (Iterator<ExtensionHeader> iter = npPacket.getExtHeaders().iterator(); iter.hasNext(); ) {
			ExtensionHeader extHdr = iter.next();
			// A true retransmit flag sets bit 5 of byte 0, turning 0x01 into 0x21; the first such
			// header ends the search.
			if ( isReTx(extHdr) ) {
				int type = buffer[0];
				int retx = 1;
				buffer[0] = (byte)((retx << 5) | type);
				if ( Log.isDebug())
					Log.debug(this, 34, "ReTx flag set for type: "+type+" buff[0]: "+buffer[0]);
				break;
			}
		}
		TimeRange range = npPacket.getTimeRange();
		long startTime = range.getStart();
		// Time-series payloads move the start back by one sample length before encoding.
		if (payload instanceof TimeSeriesPayload) {
			startTime -= ((TimeSeriesPayload)payload).getSampleLength();
		}
		// Nanoseconds become whole seconds plus ten-thousandths, so 5250000000 ns gives 5 and
		// 2500. Using floor keeps the fraction non-negative for negative times.
		double time = (double)startTime/(double)1000000000;
		int intTime = (int)Math.floor(time);
		LittleEndian.writeInt(buffer, 1, intTime);
		double timeFrac = (time - intTime)*10000;
		short frac = (short)StrictMath.round(timeFrac);
		LittleEndian.writeShort(buffer, 5, frac);
		LittleEndian.writeShort(buffer, 7, getNmxpInstrumentId(npPacket));
		LittleEndian.writeInt(buffer, 9, npPacket.getSeqNo());
		Arrays.fill(buffer, 13, 17, (byte)0);
		return 0;
	}

	/**
	 * Assumes that a header carrying the retransmit predicate has an NmxBoolean object.
	 */
	private boolean isReTx(ExtensionHeader extHdr) {
		NmxField predicate = extHdr.getPredicateField();
		return predicate.equals(PredefinedTokens.NMX_NP_RETX_FLAG)
			&& ((NmxBoolean)extHdr.getObjectField()).booleanValue();
	}

	/**
	 * Determine the NMXP InstrumentID to use by using the serial number and model name
	 * of the source of the NP packet.
	 */
	short getNmxpInstrumentId(NPPacket npPacket) {
		int serialNumber = getSerialNumber(npPacket);
		String modelName = getModelName(npPacket);
		// A model name ending in "05" loses its last three characters before lookup, so "M-05"
		// becomes "M".
		if (modelName.endsWith("05")) {
			modelName = modelName.substring(0, modelName.length()-3);
		}
		// Only the low 16 bits of the id are kept.
		int id = Instrument.getIDOf(modelName, serialNumber);
        return (short)id;
	}

	private int getSerialNumber(NPPacket packet) {
		InstrumentId source = packet.getBandId().getDataSource();
		return source.getSerial();
	}

	private String getModelName(NPPacket pkt)
	{
		return pkt.getBandId().getDataSource().getModelString();
	}

	public void reportStatus(boolean reset) {
		// Nothing is logged or reset unless verbose logging is on, even when reset is true.
		if (Log.isVerbose()) {
			String dateString = "Since "+NpToNmxp.TIME_FORMAT.format(new Long(m_timeOfLastReset));
			Log.verbose(this, 1, dateString+" Packets processed: "+m_npPacketsConverted.peek()+" ("
				+m_npPacketsConverted.get()+" total) for "+m_bandId);
			if (reset) {
				resetCounters();
			}
		}
	}

	/**
	 * Only the converted-packets counter restarts; the created-packets counter keeps its count.
	 */
	public void resetCounters() {
		m_timeOfLastReset = System.currentTimeMillis();
		m_npPacketsConverted.reset();
	}
}
