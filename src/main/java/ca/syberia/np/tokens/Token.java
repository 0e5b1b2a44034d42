package ca.syberia.np.tokens;

import ca.syberia.np.exception.NPException;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class Token implements Comparable
{
    public static final String ID_CHARSET = "UTF-8";
    public static final Token BLANK_TOKEN = new LookupToken(0L, "");
	
	// Maxes
	private static final long MAX_64BIT_VALUE = Long.MAX_VALUE;
	private static final int MAX_28BIT_VALUE = 268435455;
	private static final int MAX_13BIT_VALUE = 8191;
	private static final int MAX_6BIT_VALUE = 63;
	// Masks for the encoding prefix of the first byte
	private static final byte MASK_64BIT = (byte)0xF0;
	private static final byte MASK_28BIT = (byte)0xE0;
	private static final byte MASK_13BIT = (byte)0xC0;
	private static final byte MASK_6BIT = (byte)0x80;
	
	private static TokenDictionary DEFAULT_TOKENS = null;
	
	// Initial buffer size when reading String bytes from a stream
	private static final int READ_CHUNK_SIZE = 8192;
	
	protected static final byte ISTOKEN_MASK = (byte)0x80;
    // marks an algorithm token in the first byte
    protected static final byte ISALGORITHM_MASK = (byte)0x08; 
    
	private byte[] m_stringBytes = null;
	
	/**
	 * To be used by subclasses only!
	 */
	Token()
	{}
	
	Token(byte[] stringBytes)
	{
		setStringBytes(stringBytes);
	}
	
	public abstract String getString();

	public abstract long getNumber();
	
	public abstract boolean isAlgorithm();
    
    public byte getAlgorithmId()
    {
        return 0;
    }
	
	/**
	 * Gives the number of bytes needed to hold the integer in an NP Token.
	 * 
	 * @param number the value we are interested in.
	 * @return number of bytes needed to hold number in NP Token. 
	 */
	public int getNumBytesToUse(long number)
	{
		if (number <= Token.MAX_6BIT_VALUE)
		{
			return 1;
		}
		else if (number <= Token.MAX_13BIT_VALUE)
		{
			return 2;
		}
		else if (number <= Token.MAX_28BIT_VALUE)
		{
			return 4;
		}
		else if (number < Token.MAX_64BIT_VALUE)
		{
			return 9;
		}

		return -1;
	}
	
	public abstract boolean isTokenized();
	
    public abstract boolean isReady();
    
    /**
     * Read this Token from the DataInput stream provided.
     * 
     * @param stream DataInput stream which to read this Token from.
     * @return a Token instance representing the Token pointed to in the DataInput stream.
     * @throws IOException if IO problems occur.
     */
    public static Token load(DataInput stream) throws IOException
    {
    	// The first byte decides the kind. An algorithm token goes to the factory, and anything
    	// else becomes a LookupToken that reads the rest.
    	byte firstByte = stream.readByte();
        
        if (isAlgorithm(firstByte))
        {
            return AlgorithmTokenFactory.instance().load(firstByte, stream);
        }
        else
        {
            return new LookupToken(firstByte, stream);
        }
    }
    
    public static Token load(byte[] guts, int index)
    {
        // Null or empty input yields null rather than a Token.
        if (guts == null || guts.length <= 0)
        {
            return null;
        }
        
        if (isAlgorithm(guts[index]))
        {
            return AlgorithmTokenFactory.instance().load(guts, index);
        }
        else
        {
            return new LookupToken(guts, index);
        }
    }
    
    public static Token load(ByteArray guts, int index)
    {
        if (guts == null || guts.getLength() <= 0)
        {
            return null;
        }
        
        byte firstByte = guts.get(index);
        
        if (isAlgorithm(firstByte))
        {
            return AlgorithmTokenFactory.instance().load(guts, index);
        }
        else
        {
            return new LookupToken(guts, index);
        }
    }
    
    /**
     * Write this Token into the ByteArray at the index provided.
     * @param guts the ByteArray to write into.
     * @param index the position at which to write.
     */
    public void write(ByteArray guts, int index)
    {
        if (isTokenized())
        {
            writeToken(guts, index, getNumber());
        }
        else
        {
            // The string bytes are encoded once and kept in m_stringBytes for later writes.
            if (getStringBytes() == null)
            {
                setStringBytes();
            }
            writeStringBytes(guts, index, getStringBytes());
        }
    }

	/**
	 * Write this Token out to the DataOutput provided: its number if the Token is
	 * tokenized, otherwise its String bytes.
	 * 
	 * @param stream DataOutput stream to write this Token.
	 * @throws IOException if IO problems occur.
	 */
	public void write(DataOutput stream) throws IOException
	{
		if (isTokenized())
		{
			writeToken(stream, getNumber());
		}
		else
		{
			if (getStringBytes() == null)
			{
				setStringBytes();
			}
			writeStringBytes(stream, getStringBytes());
		}
	}
	
	public void setTokens(TokenDictionary dictionary)
	{}
	
	public void setString(String string)
	{}
	
	/**
	 * Gives total number of bytes needed to represent this NP Token in bytes. 
	 * 
	 * @return total number of bytes needed to represent this NP Token in bytes.
	 */
	public int getByteSize()
	{
		// A tokenized token is sized by number through the overridable getNumBytesToUse. An
		// untokenized token that is not ready counts as 0 bytes.
		if (isTokenized())
		{
			return getNumBytesToUse(getNumber()); 
		}
		else if (isReady())
		{
			int size = getByteSize(getString());
			// Never less than one byte.
			return size < 1 ? 1 : size;
		}
		return 0;
	}
	
	/**
	 * Gives number of bytes needed to hold a default Token (value) id.
	 * 
	 * @param number the value we want to represent in a Token.
	 * @return number of bytes needed to hold number in an NP Token
	 */
	public static int getByteSize(long number)
	{
		if (number <= Token.MAX_6BIT_VALUE)
		{
			return 1;
		}
		else if (number <= Token.MAX_13BIT_VALUE)
		{
			return 2;
		}
		else if (number <= Token.MAX_28BIT_VALUE)
		{
			return 4;
		}
		else if (number < Token.MAX_64BIT_VALUE)
		{
			return 9;
		}

		throw new NPException("Integer is too big for NP: " + number);
	}

	/**
	 * Gives total number of bytes needed to represent a Token with the String provided .
	 * 
	 * @param string the String value from which we want to calculate the number of bytes needed.
	 * @return total number of bytes needed to represent this NP Token in bytes. 
	 */
	public static int getByteSize(String string)
	{	
		// The UTF-8 byte length plus its own header size, so a 100-byte string gives 102.
		int length = getStringBytes(string).length;
		
		return length + getByteSize(length);
	}
	
	/**
	 * Gives total number of bytes needed to store a Token at the provided address in the
	 * byte array provided.
	 * 
	 * @param guts the bytes holding the Token.
	 * @param address the position of the Token's first byte.
	 */
	public static int getByteSize(byte[] guts, int address)
	{
		int length;
		
		if (isTokenized(guts, address))
		{
			return getByteSize(readNPInt(guts, address));
		}
		else
		{
			// For a string, the size is the length header plus the payload. For example, 100 bytes
			// take 2 + 100 = 102.
			length = (int)readNPInt(guts, address);
			
			return length + getByteSize(length);
		}
	}
	
	/**
	 * Gives total number of bytes needed to store a Token at the provided address in the
	 * ByteArray provided.
	 * 
	 * @param guts the ByteArray holding the Token.
	 * @param address the position of the Token's first byte.
	 */
	public static int getByteSize(ByteArray guts, int address)
	{
		int length;
		
		byte firstByte = guts.get(address);
		
		// A zero byte is an empty string and 0x80 is token number 0. Each takes one byte, with
		// nothing after it to read.
		if (firstByte == 0 || firstByte == ((byte)0x80))
    	{
    		return 1;
    	}
		
		if (isTokenized(firstByte))
		{
			return getByteSize(readNPInt(guts, address));
		}
		else
		{
			length = (int)readNPInt(guts, address);
			
			return length + getByteSize(length);
		}
	}
	
	/**
	 * Returns whether this Token is tokenized or not.  A tokenized String is 
	 * one that maps to a default or user-defined dictionary value via its ID.
	 * A tokenized String only carries the ID in its String field, not an actual
	 * String representation.  IDs are mapped to values via a dictionary lookup.
	 * 
	 * @return boolean indicate whether this Token is tokenized or not.
	 */
	public static boolean isTokenized(byte[] guts, int address)
	{
		return isTokenized(guts[address]);
	}
	
	/**
	 * Returns whether this Token is tokenized or not.  A tokenized String is 
	 * one that maps to a default or user-defined dictionary value via its ID.
	 * A tokenized String only carries the ID in its String field, not an actual
	 * String representation.  IDs are mapped to values via a dictionary lookup.
	 * 
	 * @return boolean indicate whether this Token is tokenized or not.
	 */
	public static boolean isTokenized(ByteArray guts, int address)
	{
		return isTokenized(guts.get(address));
	}

	/**
	 * Returns whether this Token is tokenized or not based on the first byte.  A tokenized String is 
	 * one that maps to a default or user-defined dictionary value via its ID.
	 * A tokenized String only carries the ID in its String field, not an actual
	 * String representation.  IDs are mapped to values via a dictionary lookup.
	 * 
	 * @return boolean indicate whether this Token is tokenized or not.
	 */
	protected static boolean isTokenized(byte firstByte)
	{
		return (firstByte & ISTOKEN_MASK) == ISTOKEN_MASK;
	}
    
    /**
     * Only tokenized four- and nine-byte encodings can carry the algorithm flag, bit 0x08 of the
     * first byte.
     */
    protected static boolean isAlgorithm(byte firstByte)
    {
        if (isTokenized(firstByte) && (((firstByte & MASK_28BIT) == MASK_28BIT) || ((firstByte & MASK_64BIT) == MASK_64BIT)))
        {
            return (firstByte & ISALGORITHM_MASK) == ISALGORITHM_MASK;
        }
        
        return false;
    }

	/**
	 * @return Returns the default token dictionary.
	 */
	protected static TokenDictionary getDefaultDictionary()
	{
		// Created on first use and shared by every Token.
		if (DEFAULT_TOKENS == null)
		{
			DEFAULT_TOKENS = new TokenDictionary();
		}
		
		return DEFAULT_TOKENS;
	}
	
	//
	// Internal reading methods
	//

	/**
	 * Read an NP integer from the low six bits of the byte at index.
	 * 
	 * This doesn't change the index.
	 * 
	 * @return An integer value from 0 to 0x3F.
	 */
	protected static int read6BitInt(byte[] guts, int index)
	{
		// Example: 0x85 reads as token number 5, because the mask drops the token flag.
		return 0x3F & guts[index];
	}

	/**
	 * Read an NP integer from the low six bits of the byte at index.
	 * 
	 * This doesn't change the index.
	 * 
	 * @return An integer value from 0 to 0x3F.
	 */
	protected static int read6BitInt(ByteArray guts, int index)
	{
		return 0x3F & guts.get(index);
	}
	
	/**
	 * Read an NP integer from the low five bits of the byte at index and the byte after it.
	 * 
	 * This doesn't change the index.
	 * 
	 * @return An integer value from 0 to 0x1FFF inclusive.
	 */
	protected static int read13BitInt(byte[] guts, int index)
	{
		// Example: bytes 0x41 0x02 give (0x01 << 8) | 0x02 = 258. The mask drops the three prefix
		// bits.
		return (0x1F & guts[index]) << 8 | (0xFF & guts[index + 1]);
	}

	/**
	 * Read an NP integer from the low five bits of the byte at index and the byte after it.
	 * 
	 * This doesn't change the index.
	 * 
	 * @return An integer value from 0 to 0x1FFF inclusive.
	 */
	protected static int read13BitInt(ByteArray guts, int index)
	{
		return (0x1F & guts.get(index)) << 8 | (0xFF & guts.get(index + 1));
	}
	
	/**
	 * Read an NP integer from the low four bits of the byte at index and the three bytes after it.
	 * 
	 * This doesn't change the index.
	 * 
	 * @return An integer value from 0 to 0xFFFFFFF inclusive.
	 */
	protected static int read28BitInt(byte[] guts, int index)
	{
		return (0x0F & guts[index + 0]) << 24 |
		       (0xFF & guts[index + 1]) << 16 |
		       (0xFF & guts[index + 2]) << 8 |
		       (0xFF & guts[index + 3]);
	}

	/**
	 * Read an NP integer from the low four bits of the byte at index and the three bytes after it.
	 * 
	 * This doesn't change the index.
	 * 
	 * @return An integer value from 0 to 0xFFFFFFF inclusive.
	 */
	protected static int read28BitInt(ByteArray guts, int index)
	{
		return (0x0F & guts.get(index + 0)) << 24 |
		       (0xFF & guts.get(index + 1)) << 16 |
		       (0xFF & guts.get(index + 2)) << 8 |
		       (0xFF & guts.get(index + 3));
	}
	
	/**
	 * Read a big-endian 64-bit value from the eight bytes starting at index.
	 * 
	 * This doesn't change the index.
	 * 
	 * @return A long value read from the eight bytes.
	 */
	protected static long read64BitInt(byte[] guts, int index)
	{
		return BigEndian.readLong(guts, index);
	}

	/**
	 * Read a big-endian 64-bit value from the eight bytes starting at index.
	 * 
	 * This doesn't change the index.
	 * 
	 * @return A long value read from the eight bytes.
	 */
	protected static long read64BitInt(ByteArray guts, int index)
	{
		return BigEndian.readLong(guts, index);
	}
	
	/**
	 * ISTOKEN_MASK is OR-ed in before each test, so those tests ignore bit 7; & binds tighter than
	 * |. Only the 64-bit test needs bit 7 itself, and a 0111 prefix without it is rejected.
	 * Example: 0xC5 fails the 64-bit, reserved and 28-bit tests and matches 0xC0, giving 13 bits.
	 * Every byte that reaches the last test matches it.
	 */
	protected static int readBitSize(byte firstByte) throws NPException
	{
        if ((firstByte & MASK_64BIT) == MASK_64BIT)
        {
            return 64;
        }
		else if ((firstByte & MASK_64BIT | ISTOKEN_MASK) == MASK_64BIT)
		{
			throw new NPException("NP Integer encoding: 0x0111 is reserved for future use.");
		}
		else if ((firstByte & MASK_28BIT | ISTOKEN_MASK) == MASK_28BIT)
		{

			return 28;
		}
		else if ((firstByte & MASK_13BIT | ISTOKEN_MASK) == MASK_13BIT)
		{

			return 13;
		}
		else if ((firstByte & MASK_6BIT | ISTOKEN_MASK) == MASK_6BIT)
		{
			return 6;
		}
		else
		{
			return -1;
		}
	}
	
	static long readNPInt(byte firstByte, DataInput stream) throws IOException
	{
		int bitSize = readBitSize(firstByte);
		byte[] guts;
		
		switch (bitSize)
		{
			case 6:
				// The single byte is wrapped in an array so the byte[] reader can decode it.
				guts = new byte[]{firstByte};
				return read6BitInt(guts, 0);
				
			case 13:
				guts = new byte[]{firstByte, stream.readByte()};
				return read13BitInt(guts, 0);
	
			case 28:
				guts = new byte[4];
				guts[0] = firstByte;
				stream.readFully(guts, 1, 3);
				return read28BitInt(guts, 0);
				
            // The first byte holds no value bits here. The number is the following eight bytes.
            case 64:
                return stream.readLong();
                
			default:
				throw new NPException("Unknown NP Integer encoding: 0x" + Integer.toHexString(firstByte));
		}
	}
	
	protected static long readNPInt(byte[] guts, int index)
	{
		int bitSize = readBitSize(guts[index]);
		
		switch (bitSize)
		{
			case 6:
				return read6BitInt(guts, index);
				
			case 13:
				return read13BitInt(guts, index);
	
			case 28:
				return read28BitInt(guts, index);
				
			case 64:
				return read64BitInt(guts, index + 1);					
				
			default:
				throw new NPException("Unknown NP Integer encoding: 0x" + Integer.toHexString(guts[index]));
		}
	}
	
	protected static long readNPInt(ByteArray guts, int index)
	{
		int bitSize = readBitSize(guts.get(index));
		
		switch (bitSize)
		{
			case 6:
				return read6BitInt(guts, index);
				
			case 13:
				return read13BitInt(guts, index);
	
			case 28:
				return read28BitInt(guts, index);
				
			case 64:
				return read64BitInt(guts, index + 1);					
				
			default:
				throw new NPException("Unknown NP Integer encoding: 0x" + Integer.toHexString(guts.get(index)));
		}
	}

	
	//
	//  Writing methods
	//
    
    public void write(DataOutput stream, String string, long number) throws IOException
    {
        // A negative number means there is no token number, so the string is written instead. With
        // neither present, it throws.
        if (number > -1)
        {
            writeToken(stream, number);
        }
        else if (string == null)
        {
            throw new NPException("No Value to Write!");
        }
        else
        {
            writeStringBytes(stream, getStringBytes(string));
        }
    }
	
	protected static String readString(byte[] guts, int index, int length)
	{
		try
		{
			return new String(guts, index, length, ID_CHARSET);
		}
		catch (UnsupportedEncodingException ioe)
		{
			throw new NPException(ID_CHARSET + " not supported!");
		}
	}
	
	protected static String readString(ByteArray guts, int index, int length)
	{
		try
		{
			byte[] buffer = guts.get(index, index + length);
			return new String(buffer, 0, length, ID_CHARSET);
		}
		catch (UnsupportedEncodingException ioe)
		{
			throw new NPException(ID_CHARSET + " not supported!");
		}
	}
    
    protected void writeToken(ByteArray guts, int offset, long token)
    {
        if (!writeNPInt(guts, offset, token, true, isAlgorithm(), getAlgorithmId()))
        {
            throw new NPException("Token too big: " + token);
        }
    }
	
	protected void writeToken(DataOutput stream, long number) throws IOException
	{
		if (!writeNPInt(stream, number, true, isAlgorithm(), getAlgorithmId()))
		{
			throw new NPException("Token too big: " + number);
		}
	}
    
    protected void writeStringBytes(ByteArray guts, int index, byte[] stringBytes)
    {
        // A null array writes nothing, not even a length header.
        if (stringBytes == null)
        {
            return;
        }
        
        int length = stringBytes.length;
        
        if (!writeNPInt(guts, index, length, false, isAlgorithm(), getAlgorithmId()))
        {
            throw new NPException("String too long: " + getString(stringBytes));
        }

        // The payload starts right after the length header, for example at index + 2 for a
        // 100-byte string.
        guts.set(stringBytes, index + getByteSize(length));
    }
	
	public void writeString(DataOutput stream, String string) throws IOException
	{
		writeStringBytes(stream, getStringBytes(string));
	}
	
	protected void writeStringBytes(DataOutput stream, byte[] stringBytes) throws IOException
	{
		if (stringBytes == null)
		{
			return;
		}
		
		int length = stringBytes.length;
		
		if (!writeNPInt(stream, length, false, isAlgorithm(), getAlgorithmId()))
		{
			throw new NPException("String too long: " + getString(stringBytes));
		}

		stream.write(stringBytes);
	}
    
    protected boolean writeNPInt(ByteArray guts, int index, long number, boolean isToken, boolean isAlgorithm, byte algorithmId)
    {
        long i;
        
        int numBytesToUse = getNumBytesToUse(number);
        
        switch (numBytesToUse)
        {
            case 1:
                byte b = get6BitNumber(number, isToken, isAlgorithm);
                
                guts.set(b, index);

                return true;
                
            case 2:
                short s = get13BitNumber(number, isToken, isAlgorithm);
                
                BigEndian.writeShort(guts, index, s);

                return true;
                
            case 4:
                i = get28BitNumber(number, isToken, isAlgorithm, algorithmId);
                
                BigEndian.writeInt(guts, index, (int)i);

                return true;
                
            // Only tokens have a nine-byte form. A string length this large falls through to
            // default, and the write reports failure. The value follows the flag byte as eight
            // big-endian bytes.
            case 9:
                if (isToken)
                {
                	guts.set(get64BitPreByte(isAlgorithm, algorithmId), index);
                	
                	BigEndian.writeLong(guts, index + 1, number);

                    return true;
                }
            default:            
        }

        return false;
    }
    
    protected boolean writeNPInt(DataOutput stream, long number, boolean isToken, boolean isAlgorithm, byte algorithmId) throws IOException
    {
        long i;
        
        int numBytesToUse = getNumBytesToUse(number);
        
        switch (numBytesToUse)
        {
            case 1:
                stream.write((get6BitNumber(number, isToken, isAlgorithm)));

                return true;
                
            case 2:
                stream.writeShort(get13BitNumber(number, isToken, isAlgorithm));

                return true;
                
            case 4:
                i = get28BitNumber(number, isToken, isAlgorithm, algorithmId);
                
                stream.writeInt((int)i);

                return true;
                
            case 9:
                if (isToken)
                {
                	// write first indicator byte.
                	stream.write(get64BitPreByte(isAlgorithm, algorithmId));
                	
                	stream.writeLong(number);

                	return true;
                }
            default:            
        }

        return false;
    }
    
    private static byte get64BitPreByte(boolean isAlgorithm, byte algorithmId)
    {
    	byte result = (byte)(MASK_64BIT | (0x07 & algorithmId));
        if (isAlgorithm)
        {
            result |= ISALGORITHM_MASK;
        }
        
        return result;
    }
    
    /**
     * 0x60000000 sets the 28-bit prefix bits in the first byte, and a token adds bit 31. Example:
     * token 10000 encodes as 0xE0002710, which read28BitInt reads back as 10000.
     */
    private static long get28BitNumber(long number, boolean isToken, boolean isAlgorithm, byte algorithmId)
    {
        long i = 0x60000000 | (int)number;
        if (algorithmId != 0)
        {
            i |= algorithmId << 24;
        }
        if (isToken)
        {
            i |= 0x80000000L;
        }
        if (isAlgorithm)
        {
            i |= ISALGORITHM_MASK << 24;
        }    
        
        return i;
    }
    
    /**
     * Example: token 100 encodes as 0xC064. Its first byte 0xC0 reads as the 13-bit form, and the
     * value as 100.
     */
    private static short get13BitNumber(long number, boolean isToken, boolean isAlgorithm)
    {
        short s = (short)(0x4000 | (short)number);
        if (isToken)
        {
            s |= (short)0x8000;
        }
        if (isAlgorithm)
        {
            s |= 0x1000;
        }
        
        return s;
    }
    
    /**
     * Bit 7 marks a token. getNumBytesToUse sends only values up to 63 here.
     */
    private static byte get6BitNumber(long number, boolean isToken, boolean isAlgorithm)
    {
        byte b = (byte)number;
        
        if (isToken)
        {
            b |= MASK_6BIT;
        }
        if (isAlgorithm)
        {
            b |= 0x20;
        }
        
        return b;
    }
    
	/**
	 * Set the local String bytes to the value provided.  This is a convenience
	 * for reading those values from the data stream where we always read the String bytes.
	 * 
	 * @param bytes the bytes of the String
	 */
	protected void setStringBytes(byte[] bytes)
	{
		m_stringBytes = bytes;
	}
	private void setStringBytes()
	{
		if (m_stringBytes == null && getString() != null)
		{
            m_stringBytes = getStringBytes(getString());
		}
		
	}
	
	protected static byte[] getStringBytes(DataInput stream, int length) throws IOException
	{
        if (length < 0)
        {
            throw new IOException("Invalid NP String length: " + length);
        }
        
        // Grow the buffer as bytes actually arrive rather than trusting the declared length up front.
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
            
            // The buffer doubles up to the declared length. For example, 20000 is read as 8192,
            // then 16384, then 20000 bytes. A stream that ends early makes readFully throw, and
            // the buffer stays at most twice the bytes already received. A length of 0 reads
            // nothing and returns an empty array.
            byte[] larger = new byte[(int)Math.min((long)length, (long)read * 2)];
            System.arraycopy(bytes, 0, larger, 0, read);
            bytes = larger;
        }
        
        return bytes;
	}
	
	protected static byte[] getStringBytes(byte[] bytes, int index, int length)
	{
        // The check is written as length > bytes.length - index so a large index plus length
        // cannot overflow int and pass.
        if (length < 0 || index < 0 || index > bytes.length || length > bytes.length - index)
        {
            throw new NPException("Invalid NP String length: " + length);
        }
        
        byte[] buffer = new byte[length];
        
        System.arraycopy(bytes, index, buffer, 0, length);

		
		return buffer;
	}
	
	protected byte[] getStringBytes()
	{
		return m_stringBytes;
	}

	protected static byte[] getStringBytes(String string)
	{		
		try
		{
			return string.getBytes(ID_CHARSET);
		}
		catch (UnsupportedEncodingException ioe)
		{
			// supposed to be supported!  Blow up.
			throw new  NPException(ID_CHARSET + " not supported!");
		}
	}
	
	protected static String getString(byte[] stringBytes)
	{
		try
		{
			return new String(stringBytes, ID_CHARSET);
		}
		catch (UnsupportedEncodingException bork)
		{
            // supposed to be supported!  Blow up.
            throw new  NPException(ID_CHARSET + " not supported!");
		}
	}

	/**
	 * Retrieve the Token for the ID provided from the default token dictionary.
	 * 
	 * @param token the ID.
	 * @return the Token for the ID.
	 */
	protected static Token getDefaultToken(long token)
	{
		return getDefaultDictionary().getToken(token);
	}	
	
	public static Token getDefaultToken(String string)
	{
		return getDefaultDictionary().getToken(string);
	}
    
    public boolean equals(Object obj)
    {
        if (obj == null)
        {        
            return false;
        }

        if (obj instanceof String)
        {
            String string = (String)obj;

            // setTokens is called so an override can fill in the string before the comparison. The
            // base version does nothing.
            if (getString() == null && isTokenized())
            {
                setTokens(null);
            }

            if (getString() != null && string != null && getString().equals(string))
            {
                return true;
            }

            return false;
        }
        else if (obj instanceof Token)
        {
            Token that = (Token)obj;

            // Two tokenized tokens are equal on number alone.
            if (that.isTokenized() && this.isTokenized())
            {
                return (that.getNumber() == this.getNumber());
            }
            else
            {
                return (that.getNumber() == this.getNumber() && that.getString() == null && this.getString() == null) || (that.getString() != null && that.getString().equals(this.getString()));
            }
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Orders by string form. A null argument throws ClassCastException.
     */
    public int compareTo(Object obj)
    {
        if (obj != null)
        {
            return toString().compareTo(obj.toString());
        }        
        
        throw new ClassCastException();
    }
    
    public String toString()
    {
        return getString();
    }
    
    public int hashCode()
    {
        // A tokenized and an untokenized token with the same string are equal, so the string
        // comes first; a tokenized token without a string hashes on its number.
        if (getString() != null)
        {
            return getString().hashCode();
        }
        
        if (isTokenized())
        {
            return (int)getNumber();
        }
        
        return super.hashCode();
    }
}
