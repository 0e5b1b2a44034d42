/*
 * Writes bundle 0x20, which holds up to three voltages from the sensor state-of-health resource,
 * converted to volts, as little-endian floats.
 */
package ca.syberia.npToNmxp.bundleCreators;

import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.LittleEndian;

public class FastExternalSohBundleCreator extends AbstractSohBundleCreator {
	/**
	 * Type indexes 1 to 3 pick the three voltages. The parent index -1 matches the sensor
	 * state-of-health resource without an index.
	 */
	static final TypeKey SENSOR_SOH_1 = new TypeKey(PredefinedTokens.NMX_TYPE_VOLTAGE, 1, PredefinedTokens.NMX_TYPE_SENSOR_SOH, -1);
	static final TypeKey SENSOR_SOH_2 = new TypeKey(PredefinedTokens.NMX_TYPE_VOLTAGE, 2, PredefinedTokens.NMX_TYPE_SENSOR_SOH, -1);
	static final TypeKey SENSOR_SOH_3 = new TypeKey(PredefinedTokens.NMX_TYPE_VOLTAGE, 3, PredefinedTokens.NMX_TYPE_SENSOR_SOH, -1);

	TypeKey [] getTypes() {
		return new TypeKey [] {
				SENSOR_SOH_1, SENSOR_SOH_2, SENSOR_SOH_3
		};
	}

	byte getBundleNumber() {
		return 0x20;
	}

	boolean writeData(NPPacket npPacket, TriplesBundle data, byte [] guts, int offset) {
		float soh1 = getValueAsFloat(data, SENSOR_SOH_1, NmxSchema.UNIT_VOLTS);
		float soh2 = getValueAsFloat(data, SENSOR_SOH_2, NmxSchema.UNIT_VOLTS);
		float soh3 = getValueAsFloat(data, SENSOR_SOH_3, NmxSchema.UNIT_VOLTS);

		boolean result = false;
		// Each voltage has a fixed slot at offset, offset+4 or offset+8. A missing voltage leaves
		// its slot unchanged, and the bundle counts as written if any voltage is present.
		if (soh1 != Float.MAX_VALUE) {
			LittleEndian.writeFloat(guts, offset, soh1);
			result = true;
		}
		if (soh2 != Float.MAX_VALUE) {
			LittleEndian.writeFloat(guts, offset+4, soh2);
			result = true;
		}
		if (soh3 != Float.MAX_VALUE) {
			LittleEndian.writeFloat(guts, offset+8, soh3);
			result = true;
		}

		return result;
	}

}
