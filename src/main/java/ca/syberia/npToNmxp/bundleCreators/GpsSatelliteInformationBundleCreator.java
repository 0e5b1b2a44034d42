/*
 * Writes bundle 0x28 with GPS details for one or two satellites chosen by index at construction.
 * For each satellite it reads the acquisition flag, PRN, azimuth, elevation and signal level from
 * the satellite-info resource of the same index. A satellite is packed into six bytes only when
 * all five values are present.
 */
package ca.syberia.npToNmxp.bundleCreators;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.LittleEndian;

public class GpsSatelliteInformationBundleCreator extends AbstractSohBundleCreator {
	private static final double LN10 = Math.log(10.0);

	/**
	 * These scales map 90 degrees of elevation and 360 degrees of azimuth onto about 255, one
	 * unsigned byte each (90*2.8333333≈255).
	 */
	private static final float NMXP_ELEVATION_UNITS = 2.8333333f;
	private static final float NMXP_AZIMUTH_UNITS = 0.7083333f;

	private final int m_index1;
	private final int m_index2;
	/**
	 * Holds five keys per satellite, the first satellite's followed by the second's, and these are
	 * the keys processMetadata resolves.
	 */
	private final TypeKey [] m_types;

	/**
	 * @param index2 -1 if there is no second satellite
	 */
	public GpsSatelliteInformationBundleCreator(int index1, int index2) {
		m_index1 = index1;
		// Any index2 of 0 or less means only one satellite.
		if (index2 > 0) {
			m_index2 = index2;
			m_types = new TypeKey [] {
					getAcquisitionFlagKey(index1), getAzimuthKey(index1), getElevationKey(index1), getPrnKey(index1), getSignalLevelKey(index1),
					getAcquisitionFlagKey(index2), getAzimuthKey(index2), getElevationKey(index2), getPrnKey(index2), getSignalLevelKey(index2),
			};
		} else {
			m_index2 = -1;
			m_types = new TypeKey [] {
					getAcquisitionFlagKey(index1), getAzimuthKey(index1), getElevationKey(index1), getPrnKey(index1), getSignalLevelKey(index1)
			};
		}
	}

	@Override
	TypeKey [] getTypes() {
		return m_types;
	}

	@Override
	byte getBundleNumber() {
		return 0x28;
	}

	@Override
	boolean writeData(NPPacket npPacket, TriplesBundle data, byte [] guts, int offset) {
		boolean result = writeData(data, guts, offset, m_index1);
		if (m_index2 > 0) {
			// The second satellite's six bytes follow the first's at offset+6. The bundle counts
			// as written if either satellite is complete.
			result |= writeData(data, guts, offset + 6, m_index2);
		}

		return result;
	}

	private boolean writeData(TriplesBundle data, byte [] guts, int offset, int index) {
		NmxField acqFlag = getValue(data, getAcquisitionFlagKey(index));
		float azimuth = getValueAsFloat(data, getAzimuthKey(index), NmxSchema.UNIT_DEGREES);
		float elevation = getValueAsFloat(data, getElevationKey(index), NmxSchema.UNIT_DEGREES);
		NmxField prn = getValue(data, getPrnKey(index));
		float signalLevel = getValueAsFloat(data, getSignalLevelKey(index), NmxSchema.UNIT_ANTENNA_MEASUREMENT_UNIT);

		if (acqFlag != null && prn != null &&
				azimuth != Float.MAX_VALUE &&
				elevation != Float.MAX_VALUE &&
				signalLevel != Float.MAX_VALUE) {

			// Stores the satellite index as zero-based.
			guts[offset] = (byte)(index-1);
			// Packs the PRN into the low bits and the acquisition flag (0, 1 or 2) from bit 5 up.
			// For example, PRN 17 with acquired (2) gives 17 | 64 = 81.
			guts[offset+1] = (byte)(((NmxNumber)prn).byteValue() | (getAcquisitionFlag(acqFlag) << 5));
			// Negative elevations are clamped to 0. The products are truncated toward zero, so 180
			// degrees of azimuth gives 127.5 and then 127.
			guts[offset+2] = elevation<0.0f ? 0 : (byte)(elevation*NMXP_ELEVATION_UNITS);
			guts[offset+3] = (byte)(azimuth*NMXP_AZIMUTH_UNITS);
			LittleEndian.writeShort(guts, offset + 4, getSignalLevelInDbHz(signalLevel));

			return true;
		}

		return false;
	}

	private short getSignalLevelInDbHz(float signalLevelInAmu) {
		// Computes 27 + 20*log10(amu) + 0.4, truncated to a short. For example, 100 amu gives 27 +
		// 40 + 0.4 = 67.4, which becomes 67.
		return (short)(27.0 + 20.0 * Math.log(signalLevelInAmu)/LN10 + 0.4);
	}

	/**
	 * Search maps to 1 and acquired to 2. Any other token gives 0.
	 */
	private byte getAcquisitionFlag(NmxField acqFlag) {
		if (acqFlag.equals(PredefinedTokens.NMX_SOH_GPS_ACQ_SEARCH)) {
			return 1;
		}
		else if (acqFlag.equals(PredefinedTokens.NMX_SOH_GPS_ACQ_ACQUIRED)) {
			return 2;
		}
		return 0;
	}

	/**
	 * Each call builds a new key, and it matches the cached one through equals and hashCode. The
	 * same index is used for the type and the parent.
	 */
	TypeKey getAcquisitionFlagKey(int index) {
		return new TypeKey(PredefinedTokens.NMX_TYPE_ACQ_FLAG, index, PredefinedTokens.NMX_TYPE_SATELLITE_INFO, index);
	}

	TypeKey getAzimuthKey(int index) {
		return new TypeKey(PredefinedTokens.NMX_TYPE_SATELLITE_AZIMUTH, index, PredefinedTokens.NMX_TYPE_SATELLITE_INFO, index);
	}

	TypeKey getElevationKey(int index) {
		return new TypeKey(PredefinedTokens.NMX_TYPE_SATELLITE_ELEVATION, index, PredefinedTokens.NMX_TYPE_SATELLITE_INFO, index);
	}

	TypeKey getPrnKey(int index) {
		return new TypeKey(PredefinedTokens.NMX_TYPE_PRN, index, PredefinedTokens.NMX_TYPE_SATELLITE_INFO, index);
	}

	TypeKey getSignalLevelKey(int index) {
		return new TypeKey(PredefinedTokens.NMX_TYPE_SIGNAL_LEVEL, index, PredefinedTokens.NMX_TYPE_SATELLITE_INFO, index);
	}
}
