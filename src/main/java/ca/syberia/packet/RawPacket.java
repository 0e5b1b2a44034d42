package ca.syberia.packet;

import ca.syberia.util.BigEndian;
import ca.syberia.util.InvalidInputException;

/**
 * RawPacket for wrapping generic packets.
 */
public class RawPacket extends Packet {
    
    /**
     * Returned by getDataType(); the wrapped type is kept separately in bodyType.
     */
    public static final int MSG_TYPE= 20;
    public static final int INT_SIZE= 4; // bytes in int, and length of bodyType field
    
    private int bodyType;  // my bodyType field
    private int bodyLength;
    /**
     * Null after readFrom() with no body bytes, but an empty array from the type/length
     * constructor with length 0.
     */
    byte[] body;
    
    /**
     * Creates a RawPacket from a bodyType and a buffer.
     * @param buffer The buffer to copy.
     * @param length The size of the buffer.
     */
    public RawPacket(int type, int length, byte[] buffer) throws InvalidInputException {
        // A null buffer is accepted only for an empty body; otherwise buffer must hold at least
        // length bytes.
        if (length < 0) throw new InvalidInputException("RawPacket length < 0");
        if (buffer==null && length>0) throw new InvalidInputException("RawPacket buffer is null");
        bodyType= type;
        bodyLength= length;
        body= new byte[bodyLength];
        // Copied, so the packet keeps its own body.
        if (length>0) System.arraycopy(buffer, 0, body, 0, bodyLength);
    }
    
    /**
     * Creates a RawPacket directly from the message data starting at offset from the message.
     * @param buffer The buffer containing the data.
     * @param offset The location of the first byte in the message.
     * @param length The length of the message.
     * @exception InvalidInputException If there is insufficient data.
     * @see #readFrom(byte[], int, int)
     */
    public RawPacket(byte[] buffer, int offset, int length) throws InvalidInputException {
        readFrom(buffer, offset, length);
    }
    
    /**
     * @general Returns MSG_TYPE, this type of packet. Overrides Packet#getDataType().
     * @see #getBodyType()
     */
    public int getDataType() {
        return MSG_TYPE;
    }
    
    /**
     * @general Returns the length of the data in this packet excluding the header bytes.
     * Overrides Packet#getDataLength().
     */
    public int getDataLength() {
        // The 4-byte type field plus the body: a 10-byte body gives 14.
        return INT_SIZE+bodyLength;
    }
    
    /**
     * @general Returns the TypeID of the raw data.
     */
    public int getBodyType() {
        return bodyType;
    }
    
    /**
     * @general Returns the size of the raw data.
     */
    public int getBodyLength() {
        return bodyLength;
    }
    
    /**
     * @general Returns the raw data.
     */
    public byte[] getBody() {
        // The stored array itself, which may be null after readFrom().
        return body;
    }
    
    /**
     * @general Copy an RawPacket to a new buffer at offset.
     * @see Packet#writeTo(byte[], int)
     */
    public void writeTo(byte[] dest, int offset) {
        // The body type is written big-endian. dest needs offset+4+body length bytes.
        BigEndian.writeInt(dest, offset, bodyType);
        if (body!=null) System.arraycopy(body, 0, dest, offset+INT_SIZE, body.length);
    }
    /**
     * @general Read a raw packet from the stream of bytes starting at offset, given the available length.
     * @exception InvalidInputException If there is insufficient data.
     * @see Packet#readFrom(byte[], int, int)
     */
    public void readFrom(byte[] buffer, int offset, int length) throws InvalidInputException {
        
        if (length<INT_SIZE) {
            throw new InvalidInputException("RawPacket length < "+INT_SIZE+" bytes");
        }
        // read the body type from the first four bytes
        bodyType= BigEndian.readInt(buffer, offset);
        // The length counts the type field: 12 bytes in gives an 8-byte body.
        bodyLength= length-INT_SIZE;
        if (bodyLength>0) {
            body= new byte[bodyLength];
            System.arraycopy(buffer, offset+INT_SIZE, body, 0, bodyLength);
        } else {
            // An empty body is stored as null, not as an empty array.
            body= null;
        }
    }
    /**
     * @general Creates a String representation of this RawPacket.
     */
    public String toString() {
        return "RawPacket type "+bodyType+", length "+bodyLength;
    }
    
} /// end ca.syberia.packet.RawPacket ///
