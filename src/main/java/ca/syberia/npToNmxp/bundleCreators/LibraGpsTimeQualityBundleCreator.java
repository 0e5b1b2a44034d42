/*
 * Writes bundle 0x36, the GPS time quality: a status code and satellite count as little-endian
 * shorts, then PDOP and TDOP as floats. Each part is written only when its values are present, and
 * the bundle is produced when any part is written.
 */
package ca.syberia.npToNmxp.bundleCreators;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.LittleEndian;

public class LibraGpsTimeQualityBundleCreator extends AbstractSohBundleCreator {
	static final TypeKey GPS_STATUS = new TypeKey(PredefinedTokens.NMX_TYPE_GPS_STATUS, PredefinedTokens.NMX_TYPE_GPS);
	static final TypeKey NUMBER_OF_SATELLITES = new TypeKey(PredefinedTokens.NMX_TYPE_GPS_NUMBER_OF_SATELLITES, PredefinedTokens.NMX_TYPE_GPS);
	static final TypeKey PDOP = new TypeKey(PredefinedTokens.NMX_TYPE_GPS_PDOP, PredefinedTokens.NMX_TYPE_GPS);
	static final TypeKey TDOP = new TypeKey(PredefinedTokens.NMX_TYPE_GPS_TDOP, PredefinedTokens.NMX_TYPE_GPS);

	TypeKey[] getTypes() {
		return new TypeKey [] { GPS_STATUS, NUMBER_OF_SATELLITES, PDOP, TDOP };
	}

	byte getBundleNumber() {
		return 0x36;
	}

	@Override
	boolean writeData(NPPacket npPacket, TriplesBundle data, byte[] guts, int offset) {
		NmxField gpsStatus = getValue(data, GPS_STATUS);
		NmxField numberOfSatellites = getValue(data, NUMBER_OF_SATELLITES);
		// With null target units, convertToFloat returns the raw number and skips the multiplier
		// and offset.
		float pdop = getValueAsFloat(data, PDOP, null);
		float tdop = getValueAsFloat(data, TDOP, null);

		boolean result = false;
		// The status and the satellite count are written together, and only when both exist.
		// Otherwise bytes offset to offset+3 stay unchanged.
		if (gpsStatus != null && numberOfSatellites != null) {
			LittleEndian.writeShort(guts, offset, getGpsStatus(gpsStatus));
			// The count is assumed to be a number token and is narrowed to a short.
			LittleEndian.writeShort(guts, offset+2, ((NmxNumber)numberOfSatellites).shortValue());
			result = true;
		}
		if (pdop != Float.MAX_VALUE) {
			LittleEndian.writeFloat(guts, offset+4, pdop);
			result = true;
		}
		if (tdop != Float.MAX_VALUE) {
			LittleEndian.writeFloat(guts, offset+8, tdop);
			result = true;
		}

		return result;
	}

	/**
	 * Maps each known status token to a fixed code: 0 to 3 for the first four and 8 to 12 for the
	 * satellite-related ones, with 4 to 7 unused. Any unrecognized token yields Short.MAX_VALUE,
	 * 32767.
	 */
	private short getGpsStatus(NmxField gpsStatus) {
		if (gpsStatus.equals(PredefinedTokens.NMX_SOH_GPS_STATUS_DOING_FIXES)) {
			return 0;
		}
		if (gpsStatus.equals(PredefinedTokens.NMX_SOH_GPS_STATUS_NO_GPS_TIME)) {
			return 1;
		}
		if (gpsStatus.equals(PredefinedTokens.NMX_SOH_GPS_STATUS_NEED_INIT)) {
			return 2;
		}
		if (gpsStatus.equals(PredefinedTokens.NMX_SOH_GPS_STATUS_PDOP_TOO_HIGH)) {
			return 3;
		}
		if (gpsStatus.equals(PredefinedTokens.NMX_SOH_GPS_STATUS_NO_SATELLITE)) {
			return 8;
		}
		if (gpsStatus.equals(PredefinedTokens.NMX_SOH_GPS_STATUS_ONE_SATELLITE)) {
			return 9;
		}
		if (gpsStatus.equals(PredefinedTokens.NMX_SOH_GPS_STATUS_TWO_SATELLITES)) {
			return 10;
		}
		if (gpsStatus.equals(PredefinedTokens.NMX_SOH_GPS_STATUS_THREE_SATELLITES)) {
			return 11;
		}
		if (gpsStatus.equals(PredefinedTokens.NMX_SOH_GPS_STATUS_SATELLITE_UNUSABLE)) {
			return 12;
		}

		return Short.MAX_VALUE;
	}
}
