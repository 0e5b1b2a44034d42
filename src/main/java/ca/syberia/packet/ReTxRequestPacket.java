package ca.syberia.packet;

import ca.syberia.util.InvalidInputException;
import ca.syberia.util.LittleEndian;

/**
 * Hrd internal command to request a range of packets to be transmitted from a repeater.
 */
public class ReTxRequestPacket extends HrdCommandPacket {
    
    /**
     * Passed to the base constructor as the command type of this packet.
     */
    static final int CMD_TYPE= 2;
    
    /**
     * Channel byte at 7, request type at 8, a spare byte, then little-endian ints: first sequence
     * at 10, last at 14, spares at 18 and 22.
     */
    static final int OFFSET_TO_CHANNEL=  7;
    static final int OFFSET_TO_REQTYPE=  8;
    static final int OFFSET_TO_SPARE_0=  9;
    static final int OFFSET_TO_FIRST_SEQ= 10;
    static final int OFFSET_TO_LAST_SEQ=  14;
    static final int OFFSET_TO_SPARE_1= 18;

    static final int OFFSET_TO_SPARE_2= 22;
    
    /**
     * @general Create a ReTxRequestPacket to request packets.
     * Defaults to request keyType=0, Nmxp Channel.
     * @param timeSecs The timestamp of this packet.
     * @param instrumentID The station id that owns the packets.
     * @param channel The channel of the requested packets.
     * @param firstSequence The sequence number of the first packet.
     * @param lastSequence The sequence number of the last packet.
     */
    public ReTxRequestPacket(int timeSecs, int instrumentID, int channel, int firstSequence, int lastSequence) {
        // Request type 0 is the form in which channel 0xFF means SOH and any other channel means
        // data.
        this(timeSecs, instrumentID, 0, channel, firstSequence, lastSequence);
    }
    
    /**
     * @general Create a ReTxRequestPacket to request packets.
     * @param timeSecs The timestamp of this packet.
     * @param instrumentID The station id that owns the packets.
     * @param reqType The type of the requested packets.
     * @param channel The channel of the requested packets.
     * @param firstSequence The sequence number of the first packet.
     * @param lastSequence The sequence number of the last packet.
     */
    public ReTxRequestPacket(int timeSecs, int instrumentID, int reqType, int channel, int firstSequence, int lastSequence) {
        super(timeSecs, instrumentID, CMD_TYPE);
        // Only the low byte of the channel is kept; 256 would be sent as 0.
        packet[OFFSET_TO_CHANNEL]= (byte)channel;
        packet[OFFSET_TO_REQTYPE]= (byte)reqType;
        packet[OFFSET_TO_SPARE_0]= 0;
        LittleEndian.writeInt(packet, OFFSET_TO_FIRST_SEQ, firstSequence);
        LittleEndian.writeInt(packet, OFFSET_TO_LAST_SEQ, lastSequence);
        LittleEndian.writeInt(packet, OFFSET_TO_SPARE_1, 0);
        LittleEndian.writeInt(packet, OFFSET_TO_SPARE_2, 0);
    }
    
    /**
     * @general Create a ReTxRequestPacket by copying a portion of a buffer.
     * @param buffer The buffer containing the ReTransmit data beginning at offset.
     * @param offset The offset into buffer of the beginning of this packet.
     * @param length The length of the buffer.
     * @exception InvalidInputException If the buffer does not hold a valid packet.
     */
    public ReTxRequestPacket(byte[] buffer, int offset, int length) throws InvalidInputException {
        super(buffer, offset, length);
    }
    
    /**
     * @general Returns the channel number for this packet.
     */
    private int _getChannel() {
        // Masked, so 0xFF reads as 255 rather than -1 and matches the checks for 0xFF.
        return (int)packet[OFFSET_TO_CHANNEL] & 0xFF;
    }
    private int _getKeyType() {
        // Not masked: a type byte above 127 reads as negative.
        return (int)packet[OFFSET_TO_REQTYPE];
    }
    
    /**
     * @general Returns the channel number for this request.
     */
    public int getChannel() {
        int channel= _getChannel();
        int type= _getKeyType();
        // With request type 0, channel 255 marks SOH, so the channel is reported as 0.
        if (type==0 && channel==0xFF) channel= 0;
        return channel;
    }
    
    /**
     * @general Returns the channel name for this request. 
     */
    public String getChannelName() {
        int channel= getChannel();
        int type= getKeyType();
        // Type 6 gives "S" plus the channel, matching SerialPacket.getSubTypeName().
        if (type==2) return "Soh";
        else if(type==6) return "S"+channel;
        else return ""+channel;
    }
    
    
    /**
     * @general Returns the type of the packets requested.
     */
    public int getKeyType() {
        int channel= _getChannel();
        int type= _getKeyType();
        // Type 0 becomes 2 (SOH) for channel 0xFF and 1 (data) for any other channel, the same
        // values as the factory's SOH_PACKET and DATA_PACKET.
        if (type==0) {
            if (channel==0xFF) type= 2;
            else type= 1;
        }
        return type;
    }
    
    /**
     * @general Returns the sequence number of the first requested packet.
     */
    public int getFirstSequence() {
        return LittleEndian.readInt(packet, OFFSET_TO_FIRST_SEQ);
    }
    
    /**
     * @general Returns the sequence number of the last requested packet.
     */
    public int getLastSequence() {
        return LittleEndian.readInt(packet, OFFSET_TO_LAST_SEQ);
    }
    
    /**
     * @general Returns the key associated with the requested packets.
     */
    public int getRequestedKey() {
        // The base key; PacketRingBuffer compares it with its own channel key.
        return getKey();
    }
    
    /**
     * @general Generates a String containing the contents this packet.
     */
    public String toString() {
        return "ReTxRequest "+getInstrumentName()+":"+getChannelName()+" "+getFirstSequence()+"-"+getLastSequence();
    }
    
} /// end ca.syberia.packet.ReTxRequestPacket ///
