package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;

import java.util.Arrays;

/**
 * Generic HRD Calibration Command Packet
 * 
 * 
 */
public class CalibrationCommandPacket extends HrdCommandPacket
    implements Packable {
  /**
   * Command type passed to the HRD header.
   */
  public static final int    CMD_TYPE      = 8;

  public static final int    INT_SIZE      = 4;

  public static final int    FLOAT_SIZE    = 4;

  public static final int    BYTE_SIZE     = 1;

  // AMPLITUDE UNITS
  public static final byte   AMPLITUDEUNIT_VOLT  = 0x01;

  public static final byte   AMPLITUDEUNIT_AMP   = 0x00;

  // ATTENUATION OPTIONS
  public static final byte   ATTENUATION_INS_CHOICE  = 0x00;

  public static final byte   ATTENUATION_NONE        = 0x01;

  public static final byte   ATTENUATION_BY10X       = 0x02;

  public static final byte   ATTENUATION_BY100X      = 0x03;

  public static final byte   ATTENUATION_BY1000X     = 0x04;

  /**
   * Identifier field width in bytes, so parameters start at 40 + 32 = 72.
   */
  public static final int    ID_LENGTH     = 32; // length of identifier

  // byte offsets from beginning of packet
  private static final int   OFFSET_TO_SUBTYPE     = 7;

  /**
   * Bytes below 7 belong to the header written by super.writeTo. The length is a little-endian
   * short at bytes 8 and 9.
   */
  private static final int   OFFSET_TO_LENGTH      = 8;

  /**
   * The length field counts bytes from here onward, so a packet spans 10 + length bytes.
   */
  private static final int   OFFSET_TO_CHANNEL     = 10;

  private static final int   OFFSET_TO_CTRL        = 11;

  private static final int   OFFSET_TO_ATTEN       = 14;

  private static final int   OFFSET_TO_UNIT        = 15;

  /**
   * Each float takes 4 bytes: amplitude 16, dcOffset 20, tOn 24, ramp 28, duration 32. Bytes 12,
   * 13 and 36 to 39 are not written by this class.
   */
  private static final int   OFFSET_TO_AMPLITUDE   = 16;

  private static final int   OFFSET_TO_DCOFFSET    = 20;

  private static final int   OFFSET_TO_TON         = 24;

  private static final int   OFFSET_TO_RAMPDUR     = 28;

  private static final int   OFFSET_TO_DURATION    = 32;

  private static final int   OFFSET_TO_IDENT       = 40;

  private static final int   OFFSET_TO_PARAMS      = 72; // identifier offset plus ID_LENGTH

  // basic fields
  private byte               channelBits;

  private byte               subtype;

  private byte               ctrlLines;

  private byte               attenuation;

  private byte               amplitudeUnit;

  private float              amplitude;

  private float              dcOffset;

  private float              tOn;

  private float              ramp;

  private float              duration;

  private String             identifier;

  private short              numParamBytes;

  /**
   * writeTo copies numParamBytes bytes from this array, so its length must be at least that count.
   */
  protected byte[]           paramBytes;

  /**
   * This constructor creates a new calibration command packet. Its length will be fixed but can be changed later
   * with the setNumParamBytes() method. The timesecs argument and the instrumented arguments are only
   * applicable for real-time streams. Otherwise create the object with appropriate placeholders.
   *
   * @param  _timeSecs
   * @param  _instrumentID
   * @param  _channelBits
   * @param  _subtype
   * @param  _ctrlLines
   * @param  _attenuation
   * @param  _amplitudeUnit
   * @param  _amplitude
   * @param  _dcOffset
   * @param  _tOn
   * @param  _ramp
   * @param  _duration
   * @param  _identifier
   * @param  _numParamBytes
   */
  public CalibrationCommandPacket(int _timeSecs, int _instrumentID,
  								byte _channelBits, byte _subtype, byte _ctrlLines,
  								byte _attenuation, byte _amplitudeUnit,
  								float _amplitude, float _dcOffset, float _tOn,
  								float _ramp, float _duration, String _identifier,
  								int _numParamBytes) {
  	// hrd header
  	super(_timeSecs, _instrumentID, CMD_TYPE);

  	// set all that we get up front. each of these has a getter &
  	// setter
  	channelBits = _channelBits;
  	subtype = _subtype;
  	ctrlLines = _ctrlLines;
  	attenuation = _attenuation;
  	amplitudeUnit = _amplitudeUnit;
  	amplitude = _amplitude;
  	dcOffset = _dcOffset;
  	tOn = _tOn;
  	ramp = _ramp;
  	duration = _duration;
  	identifier = _identifier;

  	// The count is narrowed to a short, so values above 32767 wrap.
  	numParamBytes = (short)_numParamBytes;
  	paramBytes = new byte[_numParamBytes];
  	Arrays.fill(paramBytes, (byte)0); // initialize to 0x00's

  }

  /**
   * Construct object from packet data
   *
   * @param  buffer
   * @param  offset
   * @param  length
   * @exception  InvalidInputException
   */
  public CalibrationCommandPacket(byte[] buffer, int offset, int length)
      throws InvalidInputException {
    super(buffer, offset, length);
  }

  /**
   * Gets the channelBits associated with the CalibrationCommandPacket object
   *
   * @return    The channelBits - one bit per channel
   */
  public byte getChannelBits() {
    return channelBits;
  }

  /**
   * Gets the subtype associated with the CalibrationCommandPacket object
   *
   * @return    The subtype - a manufacturer specific value
   */
  public byte getSubtype() {
    return subtype;
  }

  /**
   * Gets the ctrlLines associated with the CalibrationCommandPacket object
   *
   * @return    The ctrlLines
   */
  public byte getCtrlLines() {
    return ctrlLines;
  }

  /**
   * Gets the attenuation associated with the CalibrationCommandPacket object
   *
   * @return    The attenuation - pick one value off the ATTENUATION_ list
   */
  public byte getAttenuation() {
    return attenuation;
  }

  /**
   * Gets the amplitudeUnit associated with the CalibrationCommandPacket object
   *
   * @return    The amplitudeUnit - pick off the AMPLITUDE_UNIT list
   */
  public byte getAmplitudeUnit() {
    return amplitudeUnit;
  }

  /**
   * Gets the amplitude associated with the CalibrationCommandPacket object
   *
   * @return    The amplitude
   */
  public float getAmplitude() {
    return amplitude;
  }

  /**
   * Gets the dcOffset associated with the CalibrationCommandPacket object
   *
   * @return    The dcOffset
   */
  public float getDcOffset() {
    return dcOffset;
  }

  /**
   * Gets the duration associated with the CalibrationCommandPacket object
   *
   * @return    The duration in seconds
   */
  public float getDuration() {
    return duration;
  }

  /**
   * Gets the identifier associated with the CalibrationCommandPacket object
   *
   * @return    The identifier - 32 bytes
   */
  public String getIdentifier() {
    return identifier;
  }

  /**
   * Gets the tOn associated with the CalibrationCommandPacket object
   *
   * @return    The tOn in seconds
   */
  public float getTOn() {
    return tOn;
  }

  /**
   * Gets the ramp associated with the CalibrationCommandPacket object
   *
   * @return    The ramp in seconds
   */
  public float getRamp() {
    return ramp;
  }

  /**
   * Gets the numParamBytes associated with the CalibrationCommandPacket object
   *
   * @return    The numParamBytes
   */
  public int getNumParamBytes() {
    return numParamBytes;
  }

  public byte[] getParamBytes() {
    return paramBytes;
  }

  /**
   * Sets the channelBits associated with the CalibrationCommandPacket object
   *
   * @param  newBits The new channelBits value
   */
  public void setChannelBits(byte newBits) {
    channelBits = newBits;
  }

  /**
   * Sets the attenuation byte associated with the CalibrationCommandPacket object
   *
   * @param  newByte The new attenuationValue - pick off the attenuation list
   */
  public void setAttenuation(byte newByte) {
    attenuation = newByte;
  }

  /**
   * Sets the amplitudeUnit value associated with the CalibrationCommandPacket object
   *
   * @param  newUnit The new amplitudeUnit value - pick off the amplitudeUnit list
   */
  public void setAmplitudeUnit(byte newUnit) {
    amplitudeUnit = newUnit;
  }

  /**
   * Sets the amplitude value associated with the CalibrationCommandPacket object
   *
   * @param  newAmplitude The new amplitude value
   */
  public void setAmplitude(float newAmplitude) {
    amplitude = newAmplitude;
  }

  /**
   * Sets the ctrlLines value associated with the CalibrationCommandPacket object
   *
   * @param  newLines The new ctrlLines bytes
   */
  public void setCtrlLines(byte newLines) {
    ctrlLines = newLines;
  }

  /**
   * Sets the dcOffset value associated with the CalibrationCommandPacket object
   *
   * @param  newOffset The new dcOffset value
   */
  public void setDcOffset(float newOffset) {
    dcOffset = newOffset;
  }

  /**
   * Sets the duration value associated with the CalibrationCommandPacket object
   *
   * @param  newDuration The new duration value in seconds
   */
  public void setDuration(float newDuration) {
    duration = newDuration;
  }

  /**
   * Sets the identifier associated with the CalibrationCommandPacket object
   *
   * @param  newID The new identifier value
   */
  public void setIdentifier(String newID) {
    identifier = newID;
  }

  /**
   * Sets the tOn time value associated with the CalibrationCommandPacket object
   *
   * @param  newTOn The new tOn value in seconds
   */
  public void setTOn(float newTOn) {
    tOn = newTOn;
  }

  /**
   * Sets the ramp time value associated with the CalibrationCommandPacket object
   *
   * @param  newRamp The new ramp value in seconds
   */
  public void setRamp(float newRamp) {
    ramp = newRamp;
  }

  /**
   * Sets the subtype value associated with the CalibrationCommandPacket object
   *
   * @param  newSubtype The new subtype value
   */
  public void setSubtype(byte newSubtype) {
    subtype = newSubtype;
  }

  /**
   * Sets the number of parameter bytes associated with the CalibrationCommandPacket object
   * Allows expansion or contraction
   *
   * @param  newNum The new numParamBytes value
   */
  public void setNumParamBytes(int newNum) {
    // A negative size throws NegativeArraySizeException. Going from 8 to 4 keeps the first 4
    // bytes; going from 4 to 8 keeps all 4 and pads with zeros.
    byte[] params = new byte[newNum];
    Arrays.fill(params, (byte)0); // start off everything as 0x00

    // keep as many of the existing parameter bytes as fit
    int copyNum = Math.min(newNum, paramBytes.length);
    System.arraycopy(paramBytes, 0, params, 0, copyNum);

    paramBytes = params;
    numParamBytes = (short)newNum;
  }

  /**
   * Sets the paramBytes array associated with the CalibrationCommandPacket object
   *
   * @param  newBytes paramBytes array
   */
  public void setParamBytes(byte[] newBytes) {
    // The array is replaced without changing numParamBytes.
    paramBytes = newBytes;
  }

  /**
   * Returns the length of the body of this packet including
   * the parameter bytes
   * @return    The dataLength value
   */
  public int getDataLength() {
    // For example, 8 parameter bytes give 72 + 8 = 80.
    return OFFSET_TO_PARAMS + getNumParamBytes();
  }

  /**
   * Writes the CalibrationCommandPacket to byte array at specified offset
   *
   * @param  buffer
   * @param  offset
   */
  public void writeTo(byte[] buffer, int offset) {
    // write the header information
    super.writeTo(buffer, offset);

    // assumes sufficient space is available
    // write the body of the packet
    buffer[offset + OFFSET_TO_SUBTYPE] = subtype;

    // write the length, counted from the channel field onward
    short totalLength = (short)(numParamBytes + OFFSET_TO_PARAMS - OFFSET_TO_CHANNEL);
    // For example, 8 parameter bytes give a length of 8 + 72 - 10 = 70, and the packet spans 10 +
    // 70 = 80 bytes.
    LittleEndian.writeShort(buffer, offset + OFFSET_TO_LENGTH, totalLength);

    buffer[offset + OFFSET_TO_CHANNEL] = channelBits;
    buffer[offset + OFFSET_TO_CTRL] = ctrlLines;
    buffer[offset + OFFSET_TO_ATTEN] = attenuation;
    buffer[offset + OFFSET_TO_UNIT] = amplitudeUnit;

    LittleEndian.writeFloat(buffer, offset + OFFSET_TO_AMPLITUDE, amplitude);
    LittleEndian.writeFloat(buffer, offset + OFFSET_TO_DCOFFSET, dcOffset);
    LittleEndian.writeFloat(buffer, offset + OFFSET_TO_TON, tOn);
    LittleEndian.writeFloat(buffer, offset + OFFSET_TO_RAMPDUR, ramp);
    LittleEndian.writeFloat(buffer, offset + OFFSET_TO_DURATION, duration);

    // Fixed 32-byte field, whatever the string's length.
    LittleEndian.writeString(buffer, offset + OFFSET_TO_IDENT, identifier, ID_LENGTH);

    // write the parameter bytes in
    System.arraycopy(paramBytes, 0, buffer, offset + OFFSET_TO_PARAMS, numParamBytes);
  }

  /**
   * Reads the calibration command packet from the byte array specified
   *
   * @param  buffer
   * @param  offset
   * @param  length
   * @exception  InvalidInputException
   */
  public void readFrom(byte[] buffer, int offset, int length)
      throws InvalidInputException {
    // read the header information
    super.readFrom(buffer, offset, 26);

    // variables for correct packets
    short totalLength = LittleEndian.readShort(buffer, offset+OFFSET_TO_LENGTH);
    // the length counts the bytes from the channel field onward
    int packetSize = OFFSET_TO_CHANNEL + totalLength;

		// the packet size must be big enough to hold the basic stuff
		if (length < packetSize || buffer.length - offset < packetSize ||
		      packetSize < OFFSET_TO_PARAMS) {
		  // Rejects a packet whose stated size exceeds length or the buffer, or that lacks the 72
		  // fixed bytes, which needs a length field of at least 62. A negative short also lands
		  // below 72 and is rejected.
		  throw new InvalidInputException("CalibrationCommandPacket");
    }

    // read the packet body here
    // paramBytes may have more or less bytes than the default
    numParamBytes = (short)(totalLength - OFFSET_TO_PARAMS + OFFSET_TO_CHANNEL);

    // For example, a length field of 70 gives packetSize 80 and 8 parameter bytes.
    channelBits   = buffer[offset + OFFSET_TO_CHANNEL];
    subtype       = buffer[offset + OFFSET_TO_SUBTYPE];
    ctrlLines     = buffer[offset + OFFSET_TO_CTRL];
    attenuation   = buffer[offset + OFFSET_TO_ATTEN];
    amplitudeUnit = buffer[offset + OFFSET_TO_UNIT];
    amplitude     = LittleEndian.readFloat(buffer, offset + OFFSET_TO_AMPLITUDE);
    dcOffset      = LittleEndian.readFloat(buffer, offset + OFFSET_TO_DCOFFSET);
    tOn           = LittleEndian.readFloat(buffer, offset + OFFSET_TO_TON);
    ramp          = LittleEndian.readFloat(buffer, offset + OFFSET_TO_RAMPDUR);
    duration      = LittleEndian.readFloat(buffer, offset + OFFSET_TO_DURATION);

    // read in the string
    identifier = LittleEndian.readString(buffer, offset + OFFSET_TO_IDENT, ID_LENGTH);

    // get the parameter bytes as well
    paramBytes = new byte[numParamBytes];
    // Parameter bytes go into a new array rather than staying in the caller's buffer.
    System.arraycopy(buffer, offset + OFFSET_TO_PARAMS, paramBytes, 0, numParamBytes);
  }
    
  /**
   * Creates a human-readable string representation of the CalibrationCommandPacket object
   *
   * @return    a human-readable string representation of the CalibrationCommandPacket
   *      object
   */
  public String toString() {
    return "CalibrationCommand " + getSubtype() +
        " for instrument " + getInstrumentID();
  }

}
