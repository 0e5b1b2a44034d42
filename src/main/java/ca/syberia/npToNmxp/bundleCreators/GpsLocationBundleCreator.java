/*
 * Writes bundle 13, the station location as little-endian float latitude, longitude and, when
 * available, altitude. It uses the location from metadata and falls back to the packet's own
 * location.
 */
package ca.syberia.npToNmxp.bundleCreators;

import ca.syberia.field.LocationField;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.LittleEndian;

public class GpsLocationBundleCreator extends AbstractSohBundleCreator {
	/**
	 * Subclass search is on, so an earth location that belongs to any subclass of instrument is
	 * also found.
	 */
	static final TypeKey LOCATION = new TypeKey(PredefinedTokens.NMX_TYPE_EARTH_LOCATION, PredefinedTokens.NMX_TYPE_INSTRUMENT, true);

	@Override
	TypeKey [] getTypes() {
		return new TypeKey [] {
				LOCATION
		};
	}

	@Override
	byte getBundleNumber() {
		return 13;
	}

	@Override
	boolean writeData(NPPacket npPacket, TriplesBundle data, byte [] guts, int offset) {
		NmxField locationField = getValue(data, LOCATION);
		MapLocation location;
		// With no location value in the data, it falls back to the packet's location, so this
		// creator reports data on every call.
		if (locationField == null) {
			location = npPacket.getLocation();
		} else {
			location = ((LocationField)locationField).getLocation();
		}

		LittleEndian.writeFloat(guts, offset, (float)location.getLatitudeDegrees());
		LittleEndian.writeFloat(guts, offset+4, (float)location.getLongitudeDegrees());
		// A plain MapLocation has no altitude, and then the bytes at offset+8 to offset+11 are
		// left unchanged.
		if (location instanceof EarthLocation) {
			LittleEndian.writeFloat(guts, offset+8, ((EarthLocation) location).getAltitude());
		}

		return true;
	}

}
