package ca.syberia.field;

import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The base of every field: a value that has a string form and that may
 * also be represented by a token number.
 * <p>
 * A field is written in the NP token encoding. Its first byte says what follows:
 * <pre>
 *   bit 7       1 = token number, 0 = string length followed by the string bytes
 *   0xxxxxx     6-bit value in this byte
 *   10xxxxx     13-bit value: 5 bits here and the next byte
 *   110xxxx     28-bit value: 4 bits here and the next three bytes
 *   11110xx     59-bit value (tokens only): 3 bits here and the next seven bytes
 * </pre>
 * Algorithm tokens use the 28-bit form with bit 3 of the first byte set and their
 * algorithm id in bits 0-2, or the 59-bit form with bit 2 of the first byte set and
 * their algorithm id in bits 6-9 of the first two bytes.
 * Strings are UTF-8.
 */
public abstract class NmxField implements Comparable
{
    protected NmxField()
    {
    }

    // ----------------what a field must tell------------------

    /**
     * True when the token number of this field is known.
     */
    public abstract boolean isTokenReady();

    /**
     * True when the string of this field is known or can be made.
     */
    public abstract boolean isStringReady();

    /**
     * True when the string of this field is complete (absolute),
     * false when it is relative to a prefix.
     */
    public abstract boolean isComplete();

    /**
     * The token number of this field.
     */
    public abstract long getNumber();

    /**
     * Makes the string of this field; called once, the result is kept.
     */
    protected abstract String createString();

    /**
     * Equality with another object, without the identity and null checks.
     */
    protected abstract boolean optimizedEquals(Object obj);

    /**
     * The hash of this field, consistent with optimizedEquals.
     */
    public abstract int getHashCode();

    /**
     * True for a token whose string is computed from its number.
     */
    abstract boolean isAlgorithm();

    /**
     * The algorithm id written with an algorithm token.
     */
    public byte getAlgorithmId()
    {
        return (0);
    }

    public boolean isLiteral()
    {
        return (false);
    }

    public boolean isBoolean()
    {
        return (false);
    }

    public boolean isTime()
    {
        return (false);
    }

    public boolean isNumber()
    {
        return (false);
    }

    public boolean isMulti()
    {
        return (false);
    }

    /**
     * The index of this field or of its last part, or -1 if it has none.
     */
    public int getIndex()
    {
        return (NmxFieldFactory.getIndex(this));
    }

    public boolean isIndexed()
    {
        return (getIndex() >= 0);
    }

    /**
     * The first part of this field: the part of its string before the first slash, or the
     * field itself if it has no slash.
     */
    public NmxField getPrefix()
    {
        String string = getString();
        int slash = (string == null) ? -1 : string.indexOf('/');
        if (slash <= 0)
        {
            return (this);
        }
        return (NmxFieldFactory.load(string.substring(0, slash)));
    }

    /**
     * Resolves the token number or the string of this field with the given
     * dictionary. A field that needs no dictionary ignores it.
     */
    public void setTokens(TokenDictionary tokens)
    {
    }

    // ----------------string-----------------------------------

    public String getString()
    {
        if (m_string == null)
        {
            m_string = createString();
        }
        return (m_string);
    }

    /**
     * Sets the string; null makes the next getString create it again.
     */
    protected void setString(String string)
    {
        m_string = string;
    }

    protected byte[] getStringBytes()
    {
        return (m_stringBytes);
    }

    protected void setStringBytes(byte[] stringBytes)
    {
        m_stringBytes = stringBytes;
    }

    public int length()
    {
        return (getString().length());
    }

    /**
     * The bytes written for this field when it is not tokenized.
     */
    private byte[] getWriteBytes()
    {
        if (m_stringBytes == null && getString() != null)
        {
            m_stringBytes = getStringBytes(getString());
        }
        return (m_stringBytes);
    }

    /**
     * The token number as bytes, big-endian, in as many bytes as its encoding uses.
     */
    protected byte[] longToBytes(long number)
    {
        int size = getNumBytesToUseForNumber(number);
        if (size < 1)
        {
            size = 8;
        }
        byte[] bytes = new byte[size];
        for (int i = size - 1; i >= 0; i--)
        {
            bytes[i] = (byte)number;
            number >>>= 8;
        }
        return (bytes);
    }

    /**
     * The encoding of the token number.
     */
    public byte[] getEncoding()
    {
        return (longToBytes(getNumber()));
    }

    // ----------------Object-----------------------------------

    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return (true);
        }
        if (obj == null)
        {
            return (false);
        }
        return (optimizedEquals(obj));
    }

    public int hashCode()
    {
        return (getHashCode());
    }

    public String toString()
    {
        return (getString());
    }

    /**
     * Orders by string form. A null argument throws ClassCastException.
     */
    public int compareTo(Object obj)
    {
        if (obj == null)
        {
            throw new ClassCastException();
        }
        return (toString().compareTo(obj.toString()));
    }

    // ----------------size--------------------------------------

    /**
     * The number of bytes that this field takes when written.
     */
    public int getByteSize()
    {
        if (isTokenReady())
        {
            return (getNumBytesToUse(getNumber()));
        }
        byte[] bytes = getWriteBytes();
        if (bytes == null)
        {
            return (0);
        }
        return (bytes.length + getByteSize((long)bytes.length));
    }

    /**
     * The number of bytes used to write the given token number of this field.
     */
    int getNumBytesToUse(long number)
    {
        return (getNumBytesToUseForNumber(number));
    }

    /**
     * The number of bytes of the smallest form holding the number, or -1 if none does.
     */
    protected static int getNumBytesToUseForNumber(long number)
    {
        if (number <= MAX_6BIT_VALUE)
        {
            return (1);
        }
        if (number <= MAX_13BIT_VALUE)
        {
            return (2);
        }
        if (number <= MAX_28BIT_VALUE)
        {
            return (4);
        }
        if (number <= MAX_59BIT_VALUE)
        {
            return (8);
        }
        return (-1);
    }

    /**
     * The number of bytes of the smallest form holding the number.
     * @throws FieldException if the number is too big for any form.
     */
    public static int getByteSize(long number)
    {
        int size = getNumBytesToUseForNumber(number);
        if (size < 0)
        {
            throw new FieldException("Integer is too big for NP: " + number);
        }
        return (size);
    }

    /**
     * The number of bytes of a string field holding the given string.
     */
    public static int getByteSize(String string)
    {
        int length = getStringBytes(string).length;
        return (length + getByteSize((long)length));
    }

    /**
     * The number of bytes of the field written at address.
     */
    public static int getByteSize(byte[] guts, int address)
    {
        byte firstByte = guts[address];
        int formSize = getFormSize(firstByte);
        if (isTokenized(firstByte))
        {
            if (is59Bit(firstByte) && isAlgorithm(firstByte)
                && getAlgorithmId59(firstByte, guts[address + 1]) == MULTIFIELD_ALGORITHM_ID)
            {
                return (formSize + (guts[address + 1] & MULTIFIELD_SIZE_MASK));
            }
            return (formSize);
        }
        return (formSize + (int)readNPInt(guts, address));
    }

    /**
     * The number of bytes of the field written at address.
     */
    public static int getByteSize(ByteArray guts, int address)
    {
        byte firstByte = guts.get(address);
        int formSize = getFormSize(firstByte);
        if (isTokenized(firstByte))
        {
            if (is59Bit(firstByte) && isAlgorithm(firstByte)
                && getAlgorithmId59(firstByte, guts.get(address + 1)) == MULTIFIELD_ALGORITHM_ID)
            {
                return (formSize + (guts.get(address + 1) & MULTIFIELD_SIZE_MASK));
            }
            return (formSize);
        }
        return (formSize + (int)readNPInt(guts, address));
    }

    private static int getFormSize(byte firstByte)
    {
        switch (readBitSize(firstByte))
        {
            case 6:
                return (1);
            case 13:
                return (2);
            case 28:
                return (4);
            default:
                return (8);
        }
    }

    private static int getAlgorithmId59(byte firstByte, byte secondByte)
    {
        return ((((firstByte & 0xFF) << 8 | (secondByte & 0xFF)) & 0x03C0) >>> 6);
    }

    // ----------------first byte--------------------------------

    public static boolean isTokenized(byte[] guts, int address)
    {
        return (isTokenized(guts[address]));
    }

    public static boolean isTokenized(ByteArray guts, int address)
    {
        return (isTokenized(guts.get(address)));
    }

    protected static boolean isTokenized(byte firstByte)
    {
        return ((firstByte & ISTOKEN_MASK) == ISTOKEN_MASK);
    }

    /**
     * True if the first byte starts the 28-bit form.
     */
    static boolean is28Bit(byte firstByte)
    {
        return ((firstByte & 0x70) == 0x60);
    }

    /**
     * True if the first byte starts the 59-bit form, which only tokens use.
     */
    static boolean is59Bit(byte firstByte)
    {
        return ((firstByte & 0xF8) == 0xF0);
    }

    /**
     * Only tokens of the 28-bit or 59-bit forms can be algorithm tokens.
     */
    protected static boolean isAlgorithm(byte firstByte)
    {
        if (!isTokenized(firstByte))
        {
            return (false);
        }
        if (is28Bit(firstByte))
        {
            return ((firstByte & ISALGORITHM_MASK_28) == ISALGORITHM_MASK_28);
        }
        if (is59Bit(firstByte))
        {
            return ((firstByte & ISALGORITHM_MASK_59) == ISALGORITHM_MASK_59);
        }
        return (false);
    }

    /**
     * The number of value bits of the form that the first byte starts.
     * @throws FieldException for the reserved forms.
     */
    protected static int readBitSize(byte firstByte)
    {
        if ((firstByte & 0x40) == 0)
        {
            return (6);
        }
        if ((firstByte & 0x20) == 0)
        {
            return (13);
        }
        if ((firstByte & 0x10) == 0)
        {
            return (28);
        }
        if (is59Bit(firstByte))
        {
            return (59);
        }
        throw new FieldException("NP Integer encoding: 0x"
                                 + Integer.toHexString(firstByte & 0xFF)
                                 + " is reserved for future use.");
    }

    // ----------------reading-----------------------------------

    static long readNPInt(byte firstByte, DataInput stream)
        throws IOException
    {
        switch (readBitSize(firstByte))
        {
            case 6:
                return (firstByte & 0x3F);
            case 13:
                return ((firstByte & 0x1F) << 8 | stream.readUnsignedByte());
            case 28:
                return ((long)(firstByte & 0x0F) << 24
                        | (long)stream.readUnsignedByte() << 16
                        | (long)stream.readUnsignedByte() << 8
                        | (long)stream.readUnsignedByte());
            default:
                long value = (long)(firstByte & 0xFF) << 56;
                for (int i = 6; i >= 0; i--)
                {
                    value |= (long)stream.readUnsignedByte() << (i * 8);
                }
                return (value & MAX_59BIT_VALUE);
        }
    }

    protected static long readNPInt(byte[] guts, int index)
    {
        switch (readBitSize(guts[index]))
        {
            case 6:
                return (guts[index] & 0x3F);
            case 13:
                return ((guts[index] & 0x1F) << 8 | (guts[index + 1] & 0xFF));
            case 28:
                return (BigEndian.readInt(guts, index) & MAX_28BIT_VALUE);
            default:
                return (BigEndian.readLong(guts, index) & MAX_59BIT_VALUE);
        }
    }

    protected static long readNPInt(ByteArray guts, int index)
    {
        switch (readBitSize(guts.get(index)))
        {
            case 6:
                return (guts.get(index) & 0x3F);
            case 13:
                return ((guts.get(index) & 0x1F) << 8 | (guts.get(index + 1) & 0xFF));
            case 28:
                return (BigEndian.readInt(guts, index) & MAX_28BIT_VALUE);
            default:
                return (BigEndian.readLong(guts, index) & MAX_59BIT_VALUE);
        }
    }

    protected static String readString(byte[] guts, int index, int length)
    {
        try
        {
            return (new String(guts, index, length, ID_CHARSET));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new FieldException(ID_CHARSET + " not supported!");
        }
    }

    protected static String readString(ByteArray guts, int index, int length)
    {
        return (readString(guts.get(index, index + length), 0, length));
    }

    /**
     * Reads length string bytes, growing the buffer as the bytes arrive
     * rather than trusting the length up front.
     */
    protected static byte[] getStringBytes(DataInput stream, int length)
        throws IOException
    {
        if (length < 0)
        {
            throw new IOException("Invalid NP String length: " + length);
        }
        byte[] bytes = new byte[Math.min(length, READ_CHUNK_SIZE)];
        int read = 0;
        while (true)
        {
            stream.readFully(bytes, read, bytes.length - read);
            read = bytes.length;
            if (read == length)
            {
                break;
            }
            byte[] larger = new byte[(int)Math.min((long)length, (long)read * 2)];
            System.arraycopy(bytes, 0, larger, 0, read);
            bytes = larger;
        }
        return (bytes);
    }

    protected static byte[] getStringBytes(byte[] bytes, int index, int length)
    {
        if (length < 0 || index < 0 || index > bytes.length || length > bytes.length - index)
        {
            throw new FieldException("Invalid NP String length: " + length);
        }
        byte[] buffer = new byte[length];
        System.arraycopy(bytes, index, buffer, 0, length);
        return (buffer);
    }

    protected static byte[] getStringBytes(ByteArray bytes, int index, int length)
    {
        if (length < 0 || index < 0 || length > bytes.getLength() - index)
        {
            throw new FieldException("Invalid NP String length: " + length);
        }
        return (bytes.get(index, index + length));
    }

    protected static byte[] getStringBytes(String string)
    {
        try
        {
            return (string.getBytes(ID_CHARSET));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new FieldException(ID_CHARSET + " not supported!");
        }
    }

    /**
     * True if the string is complete: a URI that starts with a scheme such as "http:",
     * so it can't be prefixed. Text with blanks is not a URI.
     */
    public static boolean isAbsolute(String string)
    {
        if (string == null)
        {
            return (false);
        }
        for (int i = 0; i < string.length(); i++)
        {
            if (Character.isWhitespace(string.charAt(i)))
            {
                return (false);
            }
        }
        int colon = string.indexOf(':');
        if (colon < 1)
        {
            return (false);
        }
        if (!Character.isLetter(string.charAt(0)))
        {
            return (false);
        }
        for (int i = 1; i < colon; i++)
        {
            char c = string.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
            {
                return (false);
            }
        }
        return (true);
    }

    // ----------------writing-----------------------------------

    /**
     * Writes this field: its token number if it has one, else its string.
     */
    public void write(DataOutput stream)
        throws IOException
    {
        if (isTokenReady())
        {
            writeToken(stream, getNumber());
        }
        else
        {
            writeStringBytes(stream, getWriteBytes());
        }
    }

    /**
     * Writes this field into guts at index.
     */
    public void write(ByteArray guts, int index)
    {
        if (isTokenReady())
        {
            writeToken(guts, index, getNumber());
        }
        else
        {
            writeStringBytes(guts, index, getWriteBytes());
        }
    }

    protected void writeToken(ByteArray guts, int offset, long token)
    {
        if (!writeNPInt(guts, offset, token, true, isAlgorithm(), getAlgorithmId()))
        {
            throw new FieldException("Token too big: " + token);
        }
    }

    protected void writeToken(DataOutput stream, long token)
        throws IOException
    {
        if (!writeNPInt(stream, token, true, isAlgorithm(), getAlgorithmId()))
        {
            throw new FieldException("Token too big: " + token);
        }
    }

    protected void writeStringBytes(ByteArray guts, int index, byte[] stringBytes)
    {
        if (stringBytes == null)
        {
            return;
        }
        int length = stringBytes.length;
        if (!writeNPInt(guts, index, length, false, false, (byte)0))
        {
            throw new FieldException("String too long: " + length + " bytes");
        }
        guts.set(stringBytes, index + getByteSize((long)length));
    }

    protected void writeStringBytes(DataOutput stream, byte[] stringBytes)
        throws IOException
    {
        if (stringBytes == null)
        {
            return;
        }
        int length = stringBytes.length;
        if (!writeNPInt(stream, length, false, false, (byte)0))
        {
            throw new FieldException("String too long: " + length + " bytes");
        }
        stream.write(stringBytes);
    }

    /**
     * Writes the number in the form that getNumBytesToUse chooses (a string
     * length in its smallest form). Returns false if no form can hold it.
     */
    protected boolean writeNPInt(ByteArray guts, int index, long number,
                                 boolean isToken, boolean isAlgorithm, byte algorithmId)
    {
        int numBytesToUse = isToken ? getNumBytesToUse(number) : getNumBytesToUseForNumber(number);
        switch (numBytesToUse)
        {
            case 1:
                guts.set(get6BitNumber(number, isToken, isAlgorithm), index);
                return (true);
            case 2:
                BigEndian.writeShort(guts, index, get13BitNumber(number, isToken, isAlgorithm));
                return (true);
            case 4:
                BigEndian.writeInt(guts, index, (int)get28BitNumber(number, isToken, isAlgorithm, algorithmId));
                return (true);
            case 8:
                if (isToken)
                {
                    BigEndian.writeLong(guts, index, get59BitNumber(number, isAlgorithm, algorithmId));
                    return (true);
                }
                return (false);
            default:
                return (false);
        }
    }

    protected boolean writeNPInt(DataOutput stream, long number,
                                 boolean isToken, boolean isAlgorithm, byte algorithmId)
        throws IOException
    {
        int numBytesToUse = isToken ? getNumBytesToUse(number) : getNumBytesToUseForNumber(number);
        switch (numBytesToUse)
        {
            case 1:
                stream.write(get6BitNumber(number, isToken, isAlgorithm));
                return (true);
            case 2:
                stream.writeShort(get13BitNumber(number, isToken, isAlgorithm));
                return (true);
            case 4:
                stream.writeInt((int)get28BitNumber(number, isToken, isAlgorithm, algorithmId));
                return (true);
            case 8:
                if (isToken)
                {
                    stream.writeLong(get59BitNumber(number, isAlgorithm, algorithmId));
                    return (true);
                }
                return (false);
            default:
                return (false);
        }
    }

    private static byte get6BitNumber(long number, boolean isToken, boolean isAlgorithm)
    {
        byte b = (byte)(number & MAX_6BIT_VALUE);
        if (isToken)
        {
            b |= ISTOKEN_MASK;
        }
        if (isAlgorithm)
        {
            b |= 0x20;
        }
        return (b);
    }

    private static short get13BitNumber(long number, boolean isToken, boolean isAlgorithm)
    {
        short s = (short)(0x4000 | (short)(number & MAX_13BIT_VALUE));
        if (isToken)
        {
            s |= (short)0x8000;
        }
        if (isAlgorithm)
        {
            s |= 0x1000;
        }
        return (s);
    }

    /**
     * Bits 29-30 mark the 28-bit form; an algorithm token sets bit 27 and puts
     * its algorithm id in bits 24-26.
     */
    private static long get28BitNumber(long number, boolean isToken, boolean isAlgorithm, byte algorithmId)
    {
        long i = 0x60000000L | (number & MAX_28BIT_VALUE);
        if (algorithmId != 0)
        {
            i |= (long)(algorithmId & 0x07) << 24;
        }
        if (isToken)
        {
            i |= 0x80000000L;
        }
        if (isAlgorithm)
        {
            i |= (long)ISALGORITHM_MASK_28 << 24;
        }
        return (i);
    }

    /**
     * Bits 60-63 mark the 59-bit token form; an algorithm token sets bit 58 and
     * puts its algorithm id in bits 54-57.
     */
    private static long get59BitNumber(long number, boolean isAlgorithm, byte algorithmId)
    {
        long l = 0xF000000000000000L | (number & MAX_59BIT_VALUE);
        if (isAlgorithm)
        {
            l &= ~(0x1FL << 54);
            l |= (long)ISALGORITHM_MASK_59 << 56;
            l |= (long)(algorithmId & 0x0F) << 54;
        }
        return (l);
    }

    // ----------------member data-------------------------------

    public static final String ID_CHARSET = "UTF-8";

    private static final long MAX_6BIT_VALUE = 0x3FL;
    private static final long MAX_13BIT_VALUE = 0x1FFFL;
    private static final long MAX_28BIT_VALUE = 0x0FFFFFFFL;
    private static final long MAX_59BIT_VALUE = 0x07FFFFFFFFFFFFFFL;

    protected static final byte ISTOKEN_MASK = (byte)0x80;
    /**
     * Marks an algorithm token in the first byte of the 28-bit form.
     */
    protected static final byte ISALGORITHM_MASK_28 = (byte)0x08;
    /**
     * Marks an algorithm token in the first byte of the 59-bit form.
     */
    protected static final byte ISALGORITHM_MASK_59 = (byte)0x04;

    /**
     * A multi-field is an algorithm token of the 59-bit form whose second byte
     * also carries the number of bytes that follow its first eight.
     */
    private static final int MULTIFIELD_ALGORITHM_ID = 4;
    private static final int MULTIFIELD_SIZE_MASK = 0x1F;

    /**
     * Initial buffer size when reading string bytes from a stream.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    private String m_string = null;
    private byte[] m_stringBytes = null;
}
