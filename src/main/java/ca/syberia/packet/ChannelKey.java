package ca.syberia.packet;

/**
 * An ChannelKey is a class that encapsulates the instrument ID, type and channel
 * of a message in an int. It also contains methods that provide a shorthand
 * means for determining these field of the key.
 *
 * 
 */

public class ChannelKey {
  // Here are the message types identified.
  public static final int DATA_PACKET = 1;
  public static final int SOH_PACKET = 2;
  public static final int TIME_PACKET = 4;
  public static final int LOG_PACKET = 5;
  public static final int SERIAL_PACKET = 6;

  /**
   * Type 9 lies beyond dataTypes, so getKeyStringOf shows it by number.
   */
  public static final int FILLER_PACKET = 9;

  // Developers should use a getter or the toString() method
  private int key;

  /**
   * An ChannelKey just wraps an int.
   */
  public ChannelKey(int aKey) {
    key = aKey;
  }

  /**
   * Create a new key from the type, channel and instrument ID.
   */
  public ChannelKey(int type, int channel, int ID) {
    key = getKeyOf(type, channel, ID);
  }

  public int getID() {
    return getIDOf(key);
  }

  public int getType() {
    return getTypeOf(key);
  }
  
  public int getChannel() {
    return getChannelOf(key);
  }

  /**
   * The model of the instrument ID of this key.
   */
  public int getModel() {
    return getModelOf(key);
  }

  public String toString() {
    return getKeyStringOf(key);
  }

  /**
   * Get the packed message key from the parts.
   */
  public static int getKeyOf(int type, int channel, int ID) {
    // ID goes in bits 16 to 31, type in bits 8 to 15 and channel in bits 0 to 7. Type and channel
    // are masked to 8 bits. For example, type 1, channel 2 and ID 0x1234 give 0x12340102.
    return (ID << 16) | ((type & 0xff) << 8) | (channel & 0xff);
  }

  /**
   * Get the ID of a packed message key.
   */
  public static int getIDOf(int key) {
    // The mask drops the sign bits that >> copies into a negative key.
    return (key >> 16) & 0xffff;
  }

  /** 
   * Get the data type of a packed message key.
   */
  public static int getTypeOf(int key) {
    return (key >> 8) & 0xff;
  }

  /**
   * Get the channel of a packed message key.
   */
  public static int getChannelOf(int key) {
    return key & 0xff;
  }

  /** 
   * Get the model of a packed message key.
   */
  public static int getModelOf(int key) {
    return Instrument.getModelOf(getIDOf(key));
  }

  // Current strings for packet types known here. See note in getKeyStringOf
  protected static final String[] dataTypes = {
      "invalid",
      "data",
      "soh",
      "invalid",
      "time",
      "log",
      "serial"};

  /**
   * Get a string representation of a packed message key.
   * This method uses dataTypes which requires a change
   * in the source code for each new type. Therefore,
   * getTypeOf is the preferred method for packet
   * reception.
   */
  public static String getKeyStringOf(int key) {
    int ID = getIDOf(key);
    int type = getTypeOf(key);

    // unknown types are shown by number
    String typeName = String.valueOf(type);
    // Types 0 and 3 show as "invalid"; types 7 and above show as numbers.
    if (type < dataTypes.length) {
      typeName = dataTypes[type];
    }

    int channel = getChannelOf(key); 
    if (type == DATA_PACKET) {
      // Data channels are shown starting at 1.
      channel++;
    }
    // serial channels from 16 on are shown as authorization channels
    if (type==ChannelKey.SERIAL_PACKET && channel>=16) {
      typeName = "auth";
      // Serial channel 16 shows as auth 1, 17 as auth 2.
      channel -= 15;
    }
    
    return Instrument.getNameOf(ID) + ":"
        + typeName + " " + channel;
  }
}
