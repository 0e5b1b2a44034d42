package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;

/**
 * White-noise calibration command. Its 16 parameter bytes hold four little-endian ints at offsets
 * 0, 4, 8 and 12.
 */
public class WNCalibrationCommandPacket extends CalibrationCommandPacket {
    /** subtype code for white noise calibration command packet */
    public static final byte SUB_TYPE = 0x04;

    private static final int OFFSET_TO_UNITPULSE = 0;
    private static final int OFFSET_TO_POLYMASK = OFFSET_TO_UNITPULSE + 4;	// 0+4 = 4
    private static final int OFFSET_TO_SEED = OFFSET_TO_POLYMASK + 4;		// 4+4 = 8
    /**
     * This last field ends at 12+4=16, which must match NUM_PARAMBYTES. Adding a field needs both
     * values changed.
     */
    private static final int OFFSET_TO_BITS = OFFSET_TO_SEED + 4;		// 8+4 = 12

    // 12 + 4 = 16
    private static final int NUM_PARAMBYTES = 16;

    /**
     * Creates a WNCalibrationCommandPacket object from the data given.
     * @param _timeSecs unit: second Time in seconds when to start calibration
     * @param _instrumentID number Instrument identifier
     * @param _channelBits unit: bits Channels to be used
     * @param _ctrlLines Relay controls
     * @param _attenuation Input attenuation
     * @param _amplitudeUnit Amplitude units of signal
     * @param _amplitude  unit: ref units Amplitude of calibration signal
     * @param _dcOffset unit: ref units DC component of calibration signal
     * @param _tOn unit: second When to turn on signal
     * @param _ramp unit: second Ramp up time
     * @param _duration unit: second Duration
     * @param _identifier String identifier of calibration signal
     * @param _unitPulseWidth number of samples (ie, width of pulse).
     * @param _polynomialMask polynomial mask for sequence
     * @param _seedValue Initial value of sequence
     * @param _bits Output format
     */
    public WNCalibrationCommandPacket(int _timeSecs, int _instrumentID, byte _channelBits,
	    byte _ctrlLines, byte _attenuation,
	    byte _amplitudeUnit, float _amplitude,
	    float _dcOffset, float _tOn, float _ramp, float _duration, String _identifier,
	    int _unitPulseWidth, int _polynomialMask, int _seedValue, int _bits) {

	// NUM_PARAMBYTES is passed here because the setters below write straight into paramBytes at
	// offsets up to 15.
	super(_timeSecs, _instrumentID, _channelBits, SUB_TYPE,
	      _ctrlLines, _attenuation, _amplitudeUnit, _amplitude, _dcOffset,
	      _tOn, _ramp, _duration, _identifier, NUM_PARAMBYTES);

	setUnitPulseWidth(_unitPulseWidth);
	setPolynomialMask(_polynomialMask);
	setSeed(_seedValue);
	setBits(_bits);
    }
    /**
     * Create a WNCalibrationCommandPacket from a byte buffer.
     * @param b the data buffer.
     * @param offset index of the element of b that is the start of the packet.
     * @param length the number of bytes that are part of the packet.
     * @throws InvalidInputException if packet data is invalid.
    */
    public WNCalibrationCommandPacket(byte[] b, int offset, int length) throws InvalidInputException {
	super(b, offset, length);
    }

    /**
     * Get number of samples for unit pulse.
     * @return unit: samples number of samples (ie, width of pulse)
     */
    public int getUnitPulseWidth() {
	// Each getter returns the raw stored int. No value is range-checked on read or write.
	return LittleEndian.readInt(paramBytes, OFFSET_TO_UNITPULSE);
    }

    /**
     * Get polynomial mask of the sequence.
     * @return mask
     */
    public int getPolynomialMask() {
	return LittleEndian.readInt(paramBytes, OFFSET_TO_POLYMASK);
    }

    /**
     * Get seed of the sequence.
     * @return seed value
     */
    public int getSeed() {
	return LittleEndian.readInt(paramBytes, OFFSET_TO_SEED);
    }

    /**
     * Get the number of bits of the output stream.
     * @return number of bits
     */
    public int getBits() {
	return LittleEndian.readInt(paramBytes, OFFSET_TO_BITS);
    }

    /**
     * Set the width of the unit pulse
     * @param newUnitWidth number of samples that make the width of the pulse.
     */
    public void setUnitPulseWidth(int newUnitWidth) {
	LittleEndian.writeInt(paramBytes, OFFSET_TO_UNITPULSE, newUnitWidth);
    }

    /**
     * Set the polynomial mask used for the sequence.
     * @param newMask the polynomial mask.
     */
    public void setPolynomialMask(int newMask) {
	LittleEndian.writeInt(paramBytes, OFFSET_TO_POLYMASK, newMask);
    }

    /**
     * Set the seed for the sequence
     * @param newSeed initial value for the sequence
     */

    public void setSeed(int newSeed) {
	LittleEndian.writeInt(paramBytes, OFFSET_TO_SEED, newSeed);
    }

    /**
     * Set the output format
     * @param newBits number of bits of the output stream
     */
    public void setBits(int newBits) {
	LittleEndian.writeInt(paramBytes, OFFSET_TO_BITS, newBits);
    }

    /** {@inheritDoc} */
    public void readFrom(byte[] b, int offset, int length) throws InvalidInputException {
	super.readFrom(b, offset, length);
	// Runs after the superclass parse, so the parameter byte count is always 16, whatever the
	// parsed packet held.
	setNumParamBytes(NUM_PARAMBYTES);
    }

    /** {@inheritDoc} */
    public String toString() {

	// Shows only the instrument id, not the calibration parameters.
	return ("WNCalibrationCommand for instrument " + getInstrumentID());
    }

}
