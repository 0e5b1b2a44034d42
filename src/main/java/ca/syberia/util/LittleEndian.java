package ca.syberia.util;

/**
 * Static helpers that read and write values least-significant byte first,
 * the counterpart of {@link BigEndian}.
 */
public class LittleEndian
{
    private LittleEndian()
    {
    }

    public static short readShort(byte[] bytes, int offset)
    {
        // bytes 0xFE 0xFF give -2
        return (short)(((bytes[offset+1] & 0xFF) << 8) | (bytes[offset] & 0xFF));
    }

    public static void writeShort(byte[] bytes, int offset, short val)
    {
        bytes[offset+0] = (byte)(val & 0xff);
        bytes[offset+1] = (byte)((val >> 8) & 0xff);
    }

    /**
     * Reads three bytes as a signed number; bit 23 is the sign.
     */
    public static int readInt24(byte[] bytes, int offset)
    {
        int val;
        val  = (bytes[offset+2] << 16);
        val |= ((bytes[offset+1] & 0xFF) << 8);
        val |= (bytes[offset+0] & 0xFF);
        return val;
    }

    /**
     * Stores the low 24 bits of val.
     */
    public static void writeInt24(byte[] bytes, int offset, int val)
    {
        bytes[offset+0] = (byte)(val & 0xff);
        bytes[offset+1] = (byte)((val >> 8) & 0xff);
        bytes[offset+2] = (byte)((val >> 16) & 0xff);
    }

    public static int readInt(byte[] bytes, int offset)
    {
        // bytes 0x78 0x56 0x34 0x12 give 0x12345678
        int val;
        val  = ((bytes[offset+3] & 0xFF) << 24);
        val |= ((bytes[offset+2] & 0xFF) << 16);
        val |= ((bytes[offset+1] & 0xFF) << 8);
        val |= (bytes[offset+0] & 0xFF);
        return val;
    }

    public static void writeInt(byte[] bytes, int offset, int val)
    {
        bytes[offset+0] = (byte)(val & 0xff);
        bytes[offset+1] = (byte)((val >> 8) & 0xff);
        bytes[offset+2] = (byte)((val >> 16) & 0xff);
        bytes[offset+3] = (byte)((val >> 24) & 0xff);
    }

    public static float readFloat(byte[] bytes, int offset)
    {
        return Float.intBitsToFloat(readInt(bytes, offset));
    }

    public static void writeFloat(byte[] bytes, int offset, float num)
    {
        writeInt(bytes, offset, Float.floatToIntBits(num));
    }

    /**
     * Reads at most length bytes and stops at the first zero byte; the bytes
     * are decoded with the platform default charset.
     */
    public static String readString(byte[] bytes, int offset, int length)
    {
        int len;
        for (len = 0; len < length; ++len)
        {
            if (bytes[offset + len] == 0)
                break;
        }
        return (len > 0) ? new String(bytes, offset, len) : "";
    }

    /**
     * Copies at most length-1 bytes of s, then a zero, so the terminator
     * falls inside the field.  Byte order does not apply to text.
     */
    public static void writeString(byte[] bytes, int offset, String s, int length)
    {
        BigEndian.writeString(bytes, offset, s, length);
    }
}
