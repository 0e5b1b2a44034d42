/*
 * Writes bundle 0x22, the power-supply voltage in volts and the digitizer temperature in Celsius,
 * as little-endian floats.
 */
package ca.syberia.npToNmxp.bundleCreators;

import ca.syberia.field.NmxSchema;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.LittleEndian;

public class InstrumentSohBundleCreator extends AbstractSohBundleCreator {
	/**
	 * These keys carry no indexes, so they match the unindexed voltage and temperature of those
	 * parents.
	 */
	static final TypeKey VOLTAGE = new TypeKey(PredefinedTokens.NMX_TYPE_VOLTAGE, PredefinedTokens.NMX_TYPE_POWERSUPPLY);
	static final TypeKey TEMPERATURE = new TypeKey(PredefinedTokens.NMX_TYPE_TEMPERATURE, PredefinedTokens.NMX_TYPE_DIGITIZER);
	private static final int BUNDLE_NUMBER = 0x22;

	@Override
	TypeKey [] getTypes() {
		return new TypeKey [] {
				VOLTAGE, TEMPERATURE
		};
	}

	@Override
	byte getBundleNumber() {
		return BUNDLE_NUMBER;
	}

	@Override
	protected boolean writeData(NPPacket npPacket, TriplesBundle data, byte[] guts, int offset) {
		float voltage = getValueAsFloat(data, VOLTAGE, NmxSchema.UNIT_VOLTS);
		float temperature = getValueAsFloat(data, TEMPERATURE, NmxSchema.UNIT_CELSIUS);

		boolean result = false;
		// The voltage goes at offset and the temperature at offset+4, each only when present. One
		// of them alone is enough to produce the bundle.
		if (voltage != Float.MAX_VALUE) {
			LittleEndian.writeFloat(guts, offset, voltage);
			result = true;
		}
		if (temperature != Float.MAX_VALUE) {
			LittleEndian.writeFloat(guts, offset+4, temperature);
			result = true;
		}
		return result;
	}
}
