package ca.syberia.packet;

import ca.syberia.util.BigEndian;
import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;

/**
 * Serial data for remote devices as SerialPackets.
 * 
 * The payload holds serial port data for the channel, preceded by a byte count.
 */
public class SerialPacket extends NmxPacket {
    
    /**
     * Same value as SERIAL_PACKET in NmxPacketFactory, which picks the serial builder.
     */
    public static final int PACKET_TYPE= 6;
    public static final String SUBTYPE_NAME= "Serial";
    public static final int FILE_TAG= 45;
    
    /**
     * Byte count is a little-endian short at 13, the channel a byte at 15, and the payload starts
     * at 17.
     */
    static final int OFFSET_TO_BYTECOUNT= 13;
    static final int OFFSET_TO_CHANNEL= 15;
    static final int OFFSET_TO_PAYLOAD= 17;
    
    /**
     * @general Create a SerialPacket by copying a buffer.
     * @param buffer The buffer containing the Data.
     * @param oldestAvailable The sequence number of the oldest available packet previous to this in the stream.
     * @exception InvalidInputException.
     * @see NmxPacket
     */
    public SerialPacket(byte[] buffer, int oldestAvailable) throws InvalidInputException {
        super(buffer, oldestAvailable);
    }
    
    /**
     * @general Creates a SerialPacket directly from the message data starting at offset from the message.
     * @param buffer The buffer containing the data.
     * @param offset The location of the first byte in the message.
     * @param length The length of the message.
     * @exception InvalidInputException.
     * @see NmxPacket
     */
    public SerialPacket(byte[] buffer, int offset, int length) throws InvalidInputException {
        super(buffer, offset, length);
    }
    
    /**
     * @general Returns the packet's channel.
     */
    public int getChannel() {
        // The byte is sign-extended, so a channel above 127 reads as negative.
        return guts[OFFSET_TO_CHANNEL];
    }
    
    /**
     * @general Returns the time fraction of this Serial packet.
     */
    public int getTimeFraction() {
        // The fraction is a little-endian short at byte 5 and is returned signed.
        return (int)LittleEndian.readShort(guts, 5);
    }
    
    /**
     * @general Returns the number of payload bytes contained in this Serial packet.
     */
    public int getPayloadSize() {
        int size= (int)LittleEndian.readShort(guts, OFFSET_TO_BYTECOUNT);
        // The stated count is clamped to 0 and to the bytes actually present. With a 50-byte
        // packet and a count of 100, the size is 33.
        if (size<0) size= 0;
        if (size>(guts.length-OFFSET_TO_PAYLOAD)) size= guts.length-OFFSET_TO_PAYLOAD;
        return size;
    }
    
    /**
     * @general Returns a String class-type name for this NmxPacket.
     */
    public String getSubTypeName() {
        return "S"+getChannel();
    }
    
    /**
     * @general Returns a the serial data payload starting at OFFSET_TO_PAYLOAD.
     */
    public byte[] getPayload() {
        int size= getPayloadSize();
        // Always returns an array, which is empty when the size is 0.
        byte[] buffer= new byte [size];
        if (size>0) {
            System.arraycopy(guts, OFFSET_TO_PAYLOAD, buffer, 0, size);
        }
        return buffer;
    }
    
    /**
     * @general Create a String of the packet type, channel, timestamp and size.
     */
    public String toString() {
        String text= getInstrumentName()+"-"+getSubTypeName()+":"+getSequenceNumber()+" PayloadSize:"+getPayloadSize()+
        " @ "+getPacketTimeString();
        
        int channel= getChannel();
        // On channels 16 to 21 the first payload byte selects the timestamp form: 0 for binary, 1
        // for text.
        if (channel>=16 && channel<=21) {
            // binary timestamp as a double at byte 61
            if (guts[OFFSET_TO_PAYLOAD]==0 && guts.length>=69) {
                // A big-endian double in bytes 61 to 68, so the packet needs at least 69 bytes.
                double stamp= BigEndian.readDouble(guts, 61);
                text+= " stamp: "+getTimeString(stamp);
            }
            // text timestamp of 20 characters at byte 45
            else if (guts[OFFSET_TO_PAYLOAD]==1 && guts.length>=65 ) {
                boolean isValidTimeStamp= true;
                int firstByte= 45, lastByte= firstByte+20;
                for (int ix= firstByte; ix<lastByte && isValidTimeStamp; ix++) {
                    // Only bytes 32 to 63 are accepted: space, digits and punctuation, but no
                    // letters.
                    isValidTimeStamp &= guts[ix] >= 32 && guts[ix] < 64;
                }

                if (isValidTimeStamp) {
                    // Bytes 45 to 64, hence the check for at least 65 bytes.
                    text += " stamp: "+new String(guts, firstByte, 20);
                }
            }
        }
        return text;
    }
    
    
} /// end of class SerialPacket ///
