/*
 * Builds or parses a calibration command of sub-type 2 whose parameter block holds one
 * little-endian int, the pulse width, at offset 0 of the inherited paramBytes. The shared fields
 * come from CalibrationCommandPacket.
 */
package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;

/**
 * Pulse calibration command.
 */

public class PSCalibrationCommandPacket extends CalibrationCommandPacket {
    
    public static final byte SUB_TYPE= 2;
    
    private static final int NUM_PARAMS= 1;
    /**
     * Each int parameter takes four bytes, so the one parameter gives four bytes.
     */
    private static final int NUM_PARAMBYTES= 4*NUM_PARAMS;
    
    private static final int OFFSET_TO_PULSEDUR=  0;
    
    public PSCalibrationCommandPacket(int _timeSecs, int _instrumentID, byte _channelBits,
        byte _ctrlLines, byte _attenuation, byte _amplitudeUnit,
        float _amplitude, float _dcOffset, float _tOn, float _ramp,
        float _duration, String _identifier, int _pulseWidth) {
        
        super(_timeSecs, _instrumentID, _channelBits, SUB_TYPE, _ctrlLines,
                _attenuation, _amplitudeUnit, _amplitude, _dcOffset,
                _tOn, _ramp, _duration, _identifier, NUM_PARAMBYTES);
        
        // This write comes after the super call that is handed NUM_PARAMBYTES, because the value
        // lands in the inherited paramBytes.
        setPulseWidth(_pulseWidth);
    }
    
    public PSCalibrationCommandPacket(byte[] buffer, int offset, int length) throws InvalidInputException {
        super(buffer, offset, length);
    }
    
    public int getPulseWidth() {
        return LittleEndian.readInt(paramBytes, OFFSET_TO_PULSEDUR);
    }
    
    public void setPulseWidth(int newPulseDur) {
        LittleEndian.writeInt(paramBytes, OFFSET_TO_PULSEDUR, newPulseDur);
    }
    
    public void readFrom(byte[] buffer, int offset, int length) throws InvalidInputException {
        super.readFrom(buffer, offset, length);
        // After the base read, the count is set to four, the size of the single pulse-width slot.
        setNumParamBytes(NUM_PARAMBYTES);
    }
    
    public String toString() {
        return "PSCalibrationCommand for instrument "+getInstrumentID();
    }
}
