package ca.syberia.util;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.zip.CRC32;

public class ByteArrayHelper
{
    private static final int BYTE_NOT_IN_ARRAY = -1;
    /**
     * Hexidecimal Digit array
     */
    private static final char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                                      '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    
    /**
     * prevent instantiation 
     */
    private ByteArrayHelper()
    {
    }
    
    /**
     * Left-pads to length: length 4, source {1,2} and padding 0 give {0,0,1,2}. If the source is
     * longer than length, paddingLength is negative and Arrays.fill throws
     * IllegalArgumentException.
     */
    public static byte[] createPaddedArray(int length, byte[] srcByteArray, byte padding)
    {
        byte[] returnArray = new byte[length];
        
        int sourceArrayLength = srcByteArray.length;
        int paddingLength = length - sourceArrayLength;
        
        // first paddingLength indices in return array are padded with
        // padding
        Arrays.fill(returnArray, 0, paddingLength, padding);
        System.arraycopy(srcByteArray, 0,
                         returnArray, paddingLength , sourceArrayLength);
        
        return returnArray;
    }
    
    /**
     * Returns the CRC-32 checksum of the bytes specified
     * 
     * @param bytes
     */
    public static long getCRC32(byte[] bytes)
    {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        
        // CRC32.getValue returns the unsigned checksum, 0 to 2^32-1, in a long.
        return crc32.getValue();
    }
    
    /**
     * Returns the CRC-32 checksum of the bytes specified
     * 
     * @param byteArray
     */
    public static long getCRC32(ByteArray byteArray)
    {
        // Only the wrapper's window is checksummed.
        return getCRC32(byteArray.getArray(),
                        byteArray.getOffset(),
                        byteArray.getLength());
    }
    
    /**
     * Returns the CRC-32 checksum of the bytes specified
     * 
     * @param bytes
     */
    public static long getCRC32(byte[] bytes, int offset, int length)
    {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes, offset, length);
        
        return crc32.getValue();
    }
    
    /**
     * Display the contents of a byte array in hexadecimal notation
     * @param byteArray
     * @param spaceBetween T for space between zero padded bytes
     */
    public static String byteArrayToHexString( byte[] byteArray, boolean spaceBetween )
    {
        StringBuffer s = new StringBuffer();
        if ( spaceBetween )
        {
            for (int i = 0; i < byteArray.length; i++)
            {
                // Each byte is followed by a space, including the last: {0x0A, 0xFF} gives "0a ff
                // ".
                s = s.append(byteToHex(byteArray[i])).append(" ");
            }
        }
        else
        {
            for (int i = 0; i < byteArray.length; i++)
            {
                s = s.append(byteToHex(byteArray[i]));
            }
        }
        return s.toString();
    }

    /**
     * Extract a piece of a byte array
     * @param byteArray the byte array to extract from
     * @param offsetStart index at which to start extracting
     * @param offsetEnd index at which to stop extracting
     */
    public static byte[] subByteArrayFromStartEnd(byte[] byteArray, 
            int offsetStart, int offsetEnd)
    {
        // offsetEnd is exclusive, so (array, 1, 3) returns two bytes.
        byte[] subArray = new byte[ offsetEnd - offsetStart];
        System.arraycopy(byteArray, offsetStart,
                subArray, 0, subArray.length);
        return subArray;
    }
    
    /**
     * Extract a piece of a byte array
     * @param byteArray the byte array to extract from
     * @param offsetStart index at which to start extracting
     * @param length number of bytes to extract
     */
    public static byte[] subByteArray(byte[] byteArray, 
                                             int offsetStart, int length)
    {
        byte[] subArray = new byte[length];
        System.arraycopy(byteArray, offsetStart,
                subArray, 0, length);
        return subArray;
    }
    
    /**
     * Returns the hexidecimal digit array
     * @return the char array hexDigit
     */
    public static char[] gethexDigitArray()
    {
        // Returns the shared table itself, so a change by a caller alters byteToHex output.
        return hexDigit;
    }

    /** Byte to hex conversion **/
    public static String byteToHex (byte b)
    {
        char[] array =
        {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f]};
        return new String(array);
    }

    
    /**
     * Converts hex string (eg "0800123") to byte[] array.
     * Strips off a leading zero byte, if any.
     * @param hex
     * @return corresponding byte array.
     * @throws NumberFormatException if string contains anything other than 
     * hexadecimal charactors
     */
    public static byte[] hexToBytes(String hex) throws NumberFormatException
    {
        BigInteger bigInt;
        try
        {
            bigInt = new BigInteger(hex, 16);
        }
        catch (NumberFormatException exc)
        {
            throw new NumberFormatException("Input Not Hex!");
        }
        
        // toByteArray adds a leading zero byte when the top bit is set, to keep the value
        // positive. "ff" gives {0x00,0xFF}, which is stripped to {0xFF}.
        byte[] bigIntBytes = bigInt.toByteArray();
        // If first byte is zero, then strip off the leading zero
        if (bigIntBytes[0] == 0 )
        {
            bigIntBytes = ByteArrayHelper.subByteArrayFromStartEnd(
                            bigIntBytes, 1, bigIntBytes.length);
        }
        return bigIntBytes;
    }

    
    /**
     * Gets the length of data only, i.e. the number of bytes before the
     * first occurrence of padByte.
     *
     * @return The data length, or the array length if padByte is not found.
     */
    public static int unPaddedLength(byte[] array, byte padByte)
    {
        int i, len = 0;
        int index = BYTE_NOT_IN_ARRAY;
        
        // The result equals the index of the first pad byte: {5,6,0,0} with pad 0 gives 2.
        index = ByteArrayHelper.indexOf(array, padByte);
        if (index == BYTE_NOT_IN_ARRAY)
        {
            return array.length;
        }
        
        for (i = 0; i < index; ++i)
        {
            ++len;
        }
        
        return len;
    }
    
    /**
     * Returns the index of the first occurance of byte val in array.
     * Returns -1 if byte val not in array.
     *
     * @param    array    The byte array to test if byte val in it.
     * @param    val      byte to find in array.
     * @return   The index of byte val if byte val in array, otherwise -1.
     */
    public static int indexOf(byte[] array, byte val)
   {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == val)
            {
                return i;
            }
        }
        
        return BYTE_NOT_IN_ARRAY;
    }    
}
