/*
 * Holds the fields of a calibration response and converts them to and from a byte layout of two
 * big-endian floats, six strings and a one-byte flag. writeTo and readFrom walk the buffer in the
 * same field order, advancing the offset by each string's length plus one. getDataLength must stay
 * in step with both, since writeTo uses it to check space.
 */
package ca.syberia.packet;

import ca.syberia.util.BigEndian;

/**
 * The CalibrationResponse packet provides a response to a CalibrationRequest. 
 */
public class CalibrationResponse extends Packet {
  public final static int MSG_TYPE = 195;
  
  private float calib;
  private float calper;
  private String channel;
  private String station;
  private String response;
  private String recordID;
  private String handlerID;
  private String userID;
  private boolean inSpec;

  public CalibrationResponse (float _calib, float _calper, String _station, String _channel, String _response, String _recordID, String _handlerID, String _userID, boolean _inSpec) {
    this.calib = _calib;
    this.calper = _calper;
    this.station = _station;
    this.channel = _channel;
    this.response = _response;
    this.recordID = _recordID;
    this.handlerID = _handlerID;
    this.userID = _userID;
    this.inSpec = _inSpec;
  }

  /**
   * All fields come from readFrom, so this throws the same IllegalArgumentException when fewer
   * than 8 bytes follow the offset.
   */
  public CalibrationResponse (byte[] data, int offset, int maxLength) {
    readFrom(data, offset, maxLength);
  }

  public int getDataType() {
    return MSG_TYPE;
  }

  public int getDataLength() {
    // 8 covers the two 4-byte floats, each string adds its length plus one byte, and the final 1
    // is the inSpec flag; for example, six strings of length 2 give 8 + 6*3 + 1 = 27.
    return 8 + channel.length() + 1 + station.length() + 1 + response.length() + 1 + recordID.length() + 1 + handlerID.length() + 1 + userID.length() + 1 + 1;
  }
  
  public void writeTo (byte[] buffer, int offset) 
    throws IllegalArgumentException {

    // The size check runs before any write, so a buffer that is too small is left unchanged.
    if (buffer.length - offset < getDataLength()) {
      throw new IllegalArgumentException("writeTo: buffer too small");
    }
    
    BigEndian.writeFloat(buffer, offset, calib);
    offset += 4;
    BigEndian.writeFloat(buffer, offset, calper);
    offset += 4;
    BigEndian.writeString(buffer, offset, channel, channel.length()+1);
    offset += channel.length()+1;
    BigEndian.writeString(buffer, offset, station, station.length()+1);
    offset += station.length()+1;
    BigEndian.writeString(buffer, offset, response, response.length()+1);
    offset += response.length()+1;
    BigEndian.writeString(buffer, offset, recordID, recordID.length()+1);
    offset += recordID.length()+1;
    BigEndian.writeString(buffer, offset, handlerID, handlerID.length()+1);
    offset += handlerID.length()+1;
    BigEndian.writeString(buffer, offset, userID, userID.length()+1);
    offset += userID.length()+1;
    buffer[offset] = inSpec?(byte)1:(byte)0;
    ++offset;
  }
  
  public void readFrom (byte[] data, int offset, int maxLength) 
    throws IllegalArgumentException {
    
    // Only the 8 bytes of the two floats are checked here; the strings and the flag are read
    // without further length checks.
    if ((data.length - offset) < 8) {
      throw new IllegalArgumentException("readFrom: insufficient data.");
    }
    calib = BigEndian.readFloat(data, offset);
    offset += 4;
    calper = BigEndian.readFloat(data, offset);
    offset += 4;
    // maxLength is passed unchanged to every string read, and each offset step skips the string
    // plus one byte, matching the layout writeTo produces.
    channel = BigEndian.readString(data, offset, maxLength);
    offset += channel.length()+1;
    station = BigEndian.readString(data, offset, maxLength);
    offset += station.length()+1;
    response = BigEndian.readString(data, offset, maxLength);
    offset += response.length()+1;
    recordID = BigEndian.readString(data, offset, maxLength);
    offset += recordID.length()+1;
    handlerID = BigEndian.readString(data, offset, maxLength);
    offset += handlerID.length()+1;
    userID = BigEndian.readString(data, offset, maxLength);
    offset += userID.length()+1;
    // Any flag byte other than 1 reads as false.
    inSpec = data[offset] == (byte)1;
  }	

  /**
   * A station "ABC" with channel "HHZ" gives "ABC.HHZ".
   */
  public String getDottedChannelName() {
    return getStation()+"."+getChannel();
  }

  public float getCalib() {
    return calib;
  }

  public float getCalper() {
    return calper;
  }

  public String getChannel() {
    return channel;
  }

  public String getStation() {
    return station;
  }

  public String getResponse() {
    return response;
  }

  public String getRecordID() {
    return recordID;
  }    

  public String getHandlerID() {
    return handlerID;
  }

  public String getUserID() {
    return userID;
  }

  public boolean getInSpec() {
    return inSpec;
  }

  public String toString() {
    return "CalResp: " + getDottedChannelName() + " calib:" + calib + " calper:" +calper + " ID: " + handlerID +  "." + recordID + " by user " +  userID;
  }
}
