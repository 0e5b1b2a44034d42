/*
 * Encodes time-server timing state as SOH bundle 0x3d. Phase lock and time uncertainty share the
 * byte at offset+3, and the time error goes at offset+4 as a 4-byte little-endian count. Each part
 * is written only when its values are present in data, and writeData reports whether either part
 * was written.
 */
package ca.syberia.npToNmxp.bundleCreators;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.LittleEndian;

public class TimeServerPllBundleCreator extends AbstractSohBundleCreator {
	// Nanoseconds per Time Server time error count
	private static final double NANOS_TO_TIMESERVER_TIME_ERROR_COUNTS = 104.17;

	// Phase lock values, indexed by their NMXP code
	private static final NmxField PHASE_LOCKS [] = {
		PredefinedTokens.NMX_SOH_TIMING_PHASE_INIT,
		PredefinedTokens.NMX_SOH_TIMING_PHASE_NO_TIME,
		PredefinedTokens.NMX_SOH_TIMING_PHASE_RAW_TIME,
		PredefinedTokens.NMX_SOH_TIMING_PHASE_APPROX_TIME,
		PredefinedTokens.NMX_SOH_TIMING_PHASE_MEASURING_FREQ,
		PredefinedTokens.NMX_SOH_TIMING_PHASE_FREE_RUNNING,
		null,
		PredefinedTokens.NMX_SOH_TIMING_PHASE_NO_LOCK,
		PredefinedTokens.NMX_SOH_TIMING_PHASE_COARSE_LOCK,
		PredefinedTokens.NMX_SOH_TIMING_PHASE_FINE_LOCK,
		PredefinedTokens.NMX_SOH_TIMING_PHASE_SUPER_FINE_LOCK
	};

	// time quality breaks in nanoseconds
	private static final long TIME_QUALITY [] = {
		100,
		200,
		500,
		1000,
		2000,
		5000,
		10000,
		20000,
		50000,
		100000,
		1000000,
		10000000,
		100000000,
		1000000000,
		10000000000l
	};

	/**
	 * Each key pairs a timing quantity with the general timing type.
	 */
	static final TypeKey TIME_ERROR = new TypeKey(PredefinedTokens.NMX_TYPE_TIME_ERROR, PredefinedTokens.NMX_TYPE_TIMING);
	static final TypeKey TIME_UNCERTAINTY = new TypeKey(PredefinedTokens.NMX_TYPE_TIME_UNCERTAINTY, PredefinedTokens.NMX_TYPE_TIMING);
	static final TypeKey PHASELOCK = new TypeKey(PredefinedTokens.NMX_TYPE_PHASELOCK, PredefinedTokens.NMX_TYPE_TIMING);

	@Override
	TypeKey[] getTypes() {
		return new TypeKey[] {TIME_ERROR, TIME_UNCERTAINTY, PHASELOCK};
	}

	@Override
	byte getBundleNumber() {
		return 0x3d;
	}

	@Override
	boolean writeData(NPPacket npPacket, TriplesBundle data, byte[] guts, int offset) {
		NmxField phaseLockValue = getValue(data, PHASELOCK);
		NmxField timeUncertaintyValue = getValue(data, TIME_UNCERTAINTY);
		float timeError = getValueAsFloat(data, TIME_ERROR, NmxSchema.UNIT_NANOSECONDS);
		boolean result = false;

		// Both values are needed for the shared byte; with only one of them present, that byte is
		// left unwritten.
		if (phaseLockValue != null && timeUncertaintyValue != null) {
			byte phaseLock = getPhaseLock(phaseLockValue);
			byte timeUncertainty = getTimeQuality(timeUncertaintyValue);
			// phase lock in the lower 4 bits, time uncertainty in the upper 4 bits
			byte value = (byte)(phaseLock | (timeUncertainty << 4));
			guts[offset+3] = value;
			result = true;
		}
		if (timeError != Float.MAX_VALUE) {
			// Example: 1000 ns / 104.17 = 9.6, which rounds to 10 counts.
			int timeErrorCounts = (int) Math.round(timeError/NANOS_TO_TIMESERVER_TIME_ERROR_COUNTS);
			LittleEndian.writeInt(guts, offset+4, timeErrorCounts);
			result = true;
		}
		return result;
	}

	/**
	 * Returns the index of the first break above the uncertainty, taken as whole nanoseconds after
	 * truncation. The comparison is strict, so 100 ns gives 1, 750 ns gives 3 and a negative value
	 * gives 0.
	 */
	private byte getTimeQuality(NmxField timeUncertaintyValue) {
		// use nanoseconds as a constant unit for calculation
		int quality = (int)convertToFloat(getResourceDescriptor(TIME_UNCERTAINTY), timeUncertaintyValue, NmxSchema.UNIT_NANOSECONDS );
		for (byte i=0;i<TIME_QUALITY.length;i++) {
			if ( quality < TIME_QUALITY[i] ) {
				return i;
			}
		}
		return 15;
	}

	/**
	 * Returns the table index of the matching token, which is its NMXP code. Slot 6 holds null and
	 * is never matched, and an unrecognised value gives 15.
	 */
	private byte getPhaseLock(NmxField phaseLockValue) {
		for (byte i=0;i<PHASE_LOCKS.length;i++) {
			// Assume exactly one match, and find the first one
			if (PHASE_LOCKS[i] != null && PHASE_LOCKS[i].equals(phaseLockValue)) {
				return i;
			}
		}
		return 15;
	}

}
