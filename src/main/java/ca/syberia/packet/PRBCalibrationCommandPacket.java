/*
 * Builds or parses a calibration command of sub-type 3 whose parameter block carries three
 * little-endian ints: unit pulse width, polynomial mask and seed. The base
 * CalibrationCommandPacket holds the shared fields and the paramBytes array, and each getter and
 * setter here reads or writes one four-byte slot of that array.
 */
package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;

/**
 * Pseudo-Random Binary Signal sequence calibration command.
 */
public class PRBCalibrationCommandPacket extends CalibrationCommandPacket {
    
    public static final byte SUB_TYPE= 3;
    
    private static final int OFFSET_TO_UNITPULSE=  0;
    private static final int OFFSET_TO_POLYMASK=   4;
    /**
     * The three ints sit back to back at 0, 4 and 8, so together they fill exactly the twelve
     * bytes of NUM_PARAMBYTES.
     */
    private static final int OFFSET_TO_SEED=       8;
    
    private static final int NUM_PARAMBYTES= 12;
    
    public PRBCalibrationCommandPacket(int _timeSecs, int _instrumentID, byte _channelBits,
            byte _ctrlLines, byte _attenuation, byte _amplitudeUnit, float _amplitude,
            float _dcOffset, float _tOn, float _ramp, float _duration, String _identifier,
            int _unitPulseWidth, int _polynomialMask, int _seedValue) {
        
        super(_timeSecs, _instrumentID, _channelBits, SUB_TYPE, _ctrlLines, _attenuation,
                _amplitudeUnit, _amplitude, _dcOffset, _tOn, _ramp, _duration, _identifier,
                NUM_PARAMBYTES);
        
        // These writes go into the inherited paramBytes, so they must follow the super call that
        // is handed NUM_PARAMBYTES.
        setUnitPulseWidth(_unitPulseWidth);
        setPolynomialMask(_polynomialMask);
        setSeed(_seedValue);
    }
    
    public PRBCalibrationCommandPacket(byte[] buffer, int offset, int length) throws InvalidInputException {
        super(buffer, offset, length);
    }
    
    public int getUnitPulseWidth() {
        return LittleEndian.readInt(paramBytes, OFFSET_TO_UNITPULSE);
    }
    
    public int getPolynomialMask() {
        return LittleEndian.readInt(paramBytes, OFFSET_TO_POLYMASK);
    }
    
    public int getSeed() {
        return LittleEndian.readInt(paramBytes, OFFSET_TO_SEED);
    }
    
    public void setUnitPulseWidth(int newUnitWidth) {
        LittleEndian.writeInt(paramBytes, OFFSET_TO_UNITPULSE, newUnitWidth);
    }
    
    public void setPolynomialMask(int newMask) {
        LittleEndian.writeInt(paramBytes, OFFSET_TO_POLYMASK, newMask);
    }
    
    public void setSeed(int newSeed) {
        LittleEndian.writeInt(paramBytes, OFFSET_TO_SEED, newSeed);
    }
    
    public void readFrom(byte[] buffer, int offset, int length) throws InvalidInputException {
        super.readFrom(buffer, offset, length);
        // After the base read, the count is fixed at twelve, matching the three slots the getters
        // use.
        setNumParamBytes(NUM_PARAMBYTES);
    }
    
    public String toString() {
        return "PRBCalibrationCommand for instrument "+getInstrumentID();
    }
}
