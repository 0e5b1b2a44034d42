/*
 * Converts between Java numbers or strings and big-endian bytes, most significant byte first, for
 * 16-, 24-, 32- and 64-bit integers, IEEE floats and doubles, half-precision values and
 * zero-terminated fixed-width strings. Each operation comes in a byte[] form and a ByteArray form.
 * Most ByteArray readers add the wrapper's offset and call the byte[] form on its backing array,
 * so only that array's own bounds apply there. ByteArray writers go through ByteArray.set, which
 * checks each relative index against the wrapper's length. Float and double forms reuse the
 * integer forms on the raw bit patterns.
 */
package ca.syberia.util;

public class BigEndian
{
    public static int readInt(byte[] bytes, int offset)
    {
        int val;
        
        // Masking with 0xFF stops a negative byte from sign-extending before the shift. Bytes 12
        // 34 56 78 (hex) give 0x12345678, and a first byte of 0x80 lands in bit 31, giving a
        // negative int.
        val  = ((bytes[offset+0] & 0xFF) << 24);
        val |= ((bytes[offset+1] & 0xFF) << 16);
        val |= ((bytes[offset+2] & 0xFF) << 8);
        val |= ((bytes[offset+3] & 0xFF) << 0);
        
        return val;
    }
    public static int readInt(ByteArray bytes, int offset)
    {
        return readInt(bytes.getArray(),bytes.getOffset()+offset);
    }
    public static long readUInt(byte[] bytes, int offset)
    {
        // Widening to long and then masking keeps the 32 bits as an unsigned value: bytes FF FF FF
        // FF read as -1, and -1 & 0xffffffffL is 4294967295.
        return ((long)(readInt(bytes, offset))) & 0xffffffffL;
    }    
    public static long readUInt(ByteArray bytes, int offset)
    {
        return readUInt(bytes.getArray(),bytes.getOffset()+offset);
    }
    public static void writeInt(byte[] bytes, int offset, int val)
    {    
        // Each shift moves the wanted byte into the low eight bits and the cast keeps only those,
        // so 0x0A0B0C0D is stored as 0A 0B 0C 0D.
        bytes[offset+0] = (byte)((val>>24)&(0xff));
        bytes[offset+1] = (byte)((val>>16)&(0xff));
        bytes[offset+2] = (byte)((val>>8)&(0xff));
        bytes[offset+3] = (byte)((val)&(0xff));
    }
    public static void writeInt(ByteArray bytes, int offset, int val)
    {    
        bytes.set((byte)((val>>24)&(0xff)),offset+0);
        bytes.set((byte)((val>>16)&(0xff)),offset+1);
        bytes.set((byte)((val>>8)&(0xff)),offset+2);
        bytes.set((byte)((val)&(0xff)),offset+3);
    }
    public static short readUByte(ByteArray bytes, int offset)
    {
        // The byte comes through ByteArray.get, so unlike the byte[] readers this index is checked
        // against the wrapper's length; masking maps -1 to 255.
        return (short)((int)(bytes.get(offset)) & 0xff);
    }
    public static short readUByte(byte[] array, int offset)
    {
        return (short)((int)(array[offset]) & 0xff);
    }    
    public static short readShort(byte[] bytes, int offset)
    {
        int val;
        
        val  = ((bytes[offset+0] & 0xFF) << 8);
        val |= ((bytes[offset+1] & 0xFF) << 0);
        
        // The cast keeps the 16 bits as a signed short, so FF FE gives -2.
        return (short)val;
    }
    public static short readShort(ByteArray bytes, int offset)
    {
        return readShort(bytes.getArray(),bytes.getOffset()+offset);
    }
    public static int readUShort(byte[] bytes, int offset)
    {
        // Masking undoes the sign, so FF FE gives 65534 instead of -2.
        return ((int)(readShort(bytes, offset))) & 0xffff;
    }    
    public static int readUShort(ByteArray bytes, int offset)
    {
        return readUShort(bytes.getArray(), bytes.getOffset()+offset);
    }
    public static void writeShort(byte[] bytes, int offset, short val)
    {
        bytes[offset+0] = (byte)((val >> 8)&(0xff));
        bytes[offset+1] = (byte)((val)&(0xff));
    }
    public static void writeShort(ByteArray bytes, int offset, short val)
    {
        bytes.set((byte)((val >> 8)&(0xff)),offset+0);
        bytes.set((byte)((val)&(0xff)),offset+1);
    }
    public static long readLong(byte[] bytes, int offset)
    {
        long val;
        
        // Each byte is widened to long before shifting because an int shift uses only the low five
        // bits of the count, so a shift by 56 would act as a shift by 24.
        val  = ((long)(bytes[offset+0] & 0xFF) << 56);
        val |= ((long)(bytes[offset+1] & 0xFF) << 48);
        val |= ((long)(bytes[offset+2] & 0xFF) << 40);
        val |= ((long)(bytes[offset+3] & 0xFF) << 32);
        val |= ((long)(bytes[offset+4] & 0xFF) << 24);
        val |= ((long)(bytes[offset+5] & 0xFF) << 16);
        val |= ((long)(bytes[offset+6] & 0xFF) << 8);
        val |= ((long)(bytes[offset+7] & 0xFF) << 0);
        
        return val;
    }
    public static long readLong(ByteArray bytes, int offset)
    {
        return readLong(bytes.getArray(), bytes.getOffset()+offset);
    }
    public static void writeLong(byte[] bytes, int offset, long val)
    {
        bytes[offset+0] = (byte)((val >> 56)&(0xff));
        bytes[offset+1] = (byte)((val >> 48)&(0xff));
        bytes[offset+2] = (byte)((val >> 40)&(0xff));
        bytes[offset+3] = (byte)((val >> 32)&(0xff));
        bytes[offset+4] = (byte)((val >> 24)&(0xff));
        bytes[offset+5] = (byte)((val >> 16)&(0xff));
        bytes[offset+6] = (byte)((val >> 8)&(0xff));
        bytes[offset+7] = (byte)((val)&(0xff));
    }    
    public static void writeLong(ByteArray bytes, int offset, long val)
    {
        bytes.set((byte)((val >> 56)&(0xff)),offset+0);
        bytes.set((byte)((val >> 48)&(0xff)),offset+1);
        bytes.set((byte)((val >> 40)&(0xff)),offset+2);
        bytes.set((byte)((val >> 32)&(0xff)),offset+3);
        bytes.set((byte)((val >> 24)&(0xff)),offset+4);
        bytes.set((byte)((val >> 16)&(0xff)),offset+5);
        bytes.set((byte)((val >> 8)&(0xff)),offset+6);
        bytes.set((byte)((val)&(0xff)),offset+7);
    }
    public static int readInt24(byte[] bytes, int offset)
    {
        int val;

        // the top byte is sign-extended
        val  = (bytes[offset+0] << 16);
        val |= ((bytes[offset+1] & 0xFF) << 8);
        val |= ((bytes[offset+2] & 0xFF) << 0);
        
        return val;
    }
    public static int readInt24(ByteArray bytes, int offset)
    {
       return readInt24(bytes.getArray(),bytes.getOffset()+offset);
    }    
    public static int readUInt24(byte[] bytes, int offset)
    {
        // Masking to 24 bits drops the sign extension: FF 00 01 reads as -65535 from readInt24 and
        // as 16711681 here.
        return 0xffffff & readInt24(bytes, offset);
    }    
    public static int readUInt24(ByteArray bytes, int offset)
    {
       return readUInt24(bytes.getArray(),bytes.getOffset()+offset);
    }    
    public static void writeInt24(byte[] bytes, int offset, int val)
    {    
        // Only the low 24 bits of val are stored and anything above bit 23 is dropped, so
        // 0x01234567 writes 23 45 67.
        bytes[offset+0] = (byte)((val>>16)&(0xff));
        bytes[offset+1] = (byte)((val>>8)&(0xff));
        bytes[offset+2] = (byte)((val)&(0xff));
    }    
    public static void writeInt24(ByteArray bytes, int offset, int val)
    {    
        bytes.set((byte)((val>>16)&(0xff)),offset+0);
        bytes.set((byte)((val>>8)&(0xff)),offset+1);
        bytes.set((byte)((val)&(0xff)),offset+2);
    }    
    public static float readFloat(byte[] bytes, int offset)
    {
        int val = readInt(bytes, offset);
        // The four bytes are taken as an IEEE 754 single-precision bit pattern, the inverse of
        // writeFloat.
        return Float.intBitsToFloat(val);
    }    
    public static float readFloat(ByteArray bytes, int offset)
    {
        return readFloat(bytes.getArray(), bytes.getOffset()+offset);
    }    
    public static void writeFloat(byte[] bytes, int offset, float num)
    {
        int val = Float.floatToIntBits(num);
        writeInt(bytes, offset, val);
    }    
    public static void writeFloat(ByteArray bytes, int offset, float num)
    {
        int val = Float.floatToIntBits(num);
        // This call resolves to the ByteArray writeInt, so the bounds checks of ByteArray.set
        // apply.
        writeInt(bytes, offset, val);
    }    
    public static double readDouble(byte[] bytes, int offset)
    {
        long lval = readLong(bytes, offset);
        return Double.longBitsToDouble(lval);
    }    
    public static double readDouble(ByteArray bytes, int offset)
    {
        return readDouble(bytes.getArray(),bytes.getOffset()+offset);
    }    
    public static void writeDouble(byte[] bytes, int offset, double num)
    {
        long val = Double.doubleToLongBits(num);
        writeLong(bytes, offset, val);
    }    
    public static void writeDouble(ByteArray bytes, int offset, double num)
    {
        long val = Double.doubleToLongBits(num);
        writeLong(bytes, offset, val);
    }    
    public static double readFloat16(byte[] bytes, int offset)
    {
        // The two bytes are read unsigned so that their top bit reaches Float16.bitsToFloat as bit
        // 15 rather than as a sign-extended int.
        int val = readUShort(bytes, offset);
        return Float16.bitsToFloat(val);
    }    
    public static double readFloat16(ByteArray bytes, int offset)
    {
        return readFloat16(bytes.getArray(), bytes.getOffset()+offset);
    }    
    public static String readString(byte[] bytes, int offset, int length)
    {
        int len = 0;
        // Scans at most length bytes and stops at the first zero, so a full field with no
        // terminator yields all length bytes. The bytes are decoded with the platform default
        // charset, and a length of 0 or a leading zero gives an empty string.
        for (len = 0; len < length; ++len)
        {
            if (bytes[offset + len] == 0)
                break;
        }
        return (len > 0) ? new String(bytes, offset, len) : new String();
    }    
    public static String readString(ByteArray bytes, int offset, int length)
    {
        return readString(bytes.getArray(),bytes.getOffset()+offset, length);
    }    
    public static void writeString(byte[] bytes, int offset, String s, int length)
    {
        // Copies at most length-1 bytes so the terminator fits inside the field: "hello" with
        // length 4 stores h e l and then a 0 at offset+3. Bytes after the terminator are left as
        // they were, and getBytes uses the platform default charset, so n counts bytes, not
        // characters.
        byte[] b = s.getBytes();
        int n = Math.min(b.length, length-1);
        if (n > 0)
            System.arraycopy(b, 0, bytes, offset, n);
        bytes[offset+n] = 0;
    }    
    public static void writeString(ByteArray bytes, int offset, String s, int length)
    {
        byte[] b = s.getBytes();
        int n = Math.min(b.length, length-1);
        // copyOf trims the encoded string to n bytes so that the whole-array set writes only
        // those, at the wrapper-relative offset.
        if (n > 0)
            bytes.set(java.util.Arrays.copyOf(b, n), offset);
        bytes.set((byte)0,offset+n);
    }    
}
