/*
 * Writes up to three external state-of-health voltages, in volts, as bundle type 0x21. It does
 * this by overriding the getTypes, getBundleNumber and writeData hooks of
 * AbstractSohBundleCreator.
 */
package ca.syberia.npToNmxp.bundleCreators;

import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.LittleEndian;

public class SlowExternalSohBundleCreator extends AbstractSohBundleCreator {

	/**
	 * Each key pairs a voltage type of index 1 to 3 with the external SOH type of the same index.
	 */
	static final TypeKey EXTERNAL_SOH_1 = new TypeKey(PredefinedTokens.NMX_TYPE_VOLTAGE, 1, PredefinedTokens.NMX_TYPE_EXTERNAL_SOH, 1);
	static final TypeKey EXTERNAL_SOH_2 = new TypeKey(PredefinedTokens.NMX_TYPE_VOLTAGE, 2, PredefinedTokens.NMX_TYPE_EXTERNAL_SOH, 2);
	static final TypeKey EXTERNAL_SOH_3 = new TypeKey(PredefinedTokens.NMX_TYPE_VOLTAGE, 3, PredefinedTokens.NMX_TYPE_EXTERNAL_SOH, 3);

	@Override
	TypeKey[] getTypes() {
		return new TypeKey[] {EXTERNAL_SOH_1, EXTERNAL_SOH_2, EXTERNAL_SOH_3};
	}

	@Override
	byte getBundleNumber() {
		return 0x21;
	}

	@Override
	boolean writeData(NPPacket npPacket, TriplesBundle data, byte[] guts, int offset) {
		float soh1 = getValueAsFloat(data, EXTERNAL_SOH_1, NmxSchema.UNIT_VOLTS);
		float soh2 = getValueAsFloat(data, EXTERNAL_SOH_2, NmxSchema.UNIT_VOLTS);
		float soh3 = getValueAsFloat(data, EXTERNAL_SOH_3, NmxSchema.UNIT_VOLTS);
		boolean result = false;
		// Float.MAX_VALUE marks a missing value. Each present reading fills its own 4-byte
		// little-endian slot at offset, offset+4 or offset+8, and a missing one leaves its slot
		// untouched. True is returned if any reading was written.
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
