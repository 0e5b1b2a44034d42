/*
 * Builds or parses a calibration command of sub-type 1 whose parameter block holds one value, the
 * sine frequency, stored as a little-endian float at offset 0 of the inherited paramBytes. The
 * shared fields come from CalibrationCommandPacket.
 */
package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;

/**
 * Sine Wave calibration command.
 */
public class SWCalibrationCommandPacket extends CalibrationCommandPacket {
    
    
    public static final byte SUB_TYPE= 1;
    
    /**
     * The frequency is a float rather than an int, but it still takes four bytes at the start of
     * the block.
     */
    private static final int OFFSET_TO_FREQUENCY=  0;
    
    private static final int NUM_PARAMS= 1;
    // each parameter takes four bytes
    private static final int NUM_PARAMBYTES= 4*NUM_PARAMS;
    
    public SWCalibrationCommandPacket(int _timeSecs, int _instrumentID, byte _channelBits,
            byte _ctrlLines, byte _attenuation, byte _amplitudeUnit, float _amplitude,
            float _dcOffset, float _tOn, float _ramp, float _duration, String _identifier,
            float _frequency) {
        
        super(_timeSecs, _instrumentID, _channelBits, SUB_TYPE, _ctrlLines, _attenuation,
                _amplitudeUnit, _amplitude, _dcOffset, _tOn, _ramp, _duration, _identifier,
                NUM_PARAMBYTES);
        
        // This write comes after the super call that is handed NUM_PARAMBYTES, because it lands in
        // the inherited paramBytes.
        setFrequency(_frequency);
    }
    
    public SWCalibrationCommandPacket(byte[] buffer, int offset, int length) throws InvalidInputException {
        super(buffer, offset, length);
    }
    
    public float getFrequency() {
        return LittleEndian.readFloat(paramBytes, OFFSET_TO_FREQUENCY);
    }
    
    public void setFrequency(float newFreq) {
        LittleEndian.writeFloat(paramBytes, OFFSET_TO_FREQUENCY, newFreq);
    }
    
    public void readFrom(byte[] buffer, int offset, int length) throws InvalidInputException {
        super.readFrom(buffer, offset, length);
        // After the base read, the count is set to four to match the single float slot.
        setNumParamBytes(NUM_PARAMBYTES);
    }
    
    public String toString() {
        return "SWCalibrationCommand for instrument "+getInstrumentID();
    }
    
}
