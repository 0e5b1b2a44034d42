package ca.syberia.util;

import java.io.ByteArrayInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility class to wrap bytes and offsets.
 *
 */
public class ByteArray implements Sizable
{

    // the size of shorts, ints and longs in bytes
    private static final int SHORT_SIZE_IN_BYTE = 2;
    private static final int INT_SIZE_IN_BYTE   = 4;
    private static final int LONG_SIZE_IN_BYTE  = 8;

    /**
     * A view of the window [m_offset, m_offset+m_length) of a backing array that is not copied.
     * Writes through this object change the caller's array.
     */
    private byte[]  m_array;
    private int     m_length;
    private int     m_offset;

    public ByteArray(byte[] array)
    {
        setArray(array);
    }

    public ByteArray(byte[] array, int offset, int length)
    {
        setArray(array, offset, length);
    }

    public ByteArray(ByteArray bigArray, int offset, int length)
    {
        // The offset is relative to bigArray's own offset, and both objects share storage. If
        // bigArray starts at 10 and offset is 4, this view starts at absolute index 14.
        setArray(bigArray, offset, length);
    }
    
    public byte[] getArray()
    {
        return m_array;
    }

    public int getOffset()
    {
        return m_offset;
    }   

    public byte get(int index)
    {
        // check big raw array has sufficient data for specified index
        int myOffset = index+m_offset;
        // Index is relative to the window. It must fall inside both the window and the backing
        // array.
        if(   myOffset >= m_array.length
           || myOffset >= m_offset + m_length)
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        return m_array[myOffset];
    }
    
    /**
     * Returns the int located at the specified index.
     * 
     * @param offset The starting offset in the range [0..length]. 
     * @return the integer stored at the specified offset.
     * @exception ArrayIndexOutOfBounds Thrown when the specified offset is too
     * large (that offset+int_size > array_length). 
     */    
    public int getInt(int offset) 
    {
        // Checks the position of the last byte of the int. With length 8, offset 4 reaches index 7
        // and passes, while offset 5 reaches 8 and throws.
        int myOffset = m_offset+offset+INT_SIZE_IN_BYTE -1;
        if(   myOffset >= m_array.length
           || myOffset >= m_offset + m_length)
        {
            throw new ArrayIndexOutOfBoundsException(offset);
        }

        // Passes the relative offset; BigEndian adds m_offset itself.
        return BigEndian.readInt(this,offset);
    }



    /**
     * Returns the short located at the specified index.
     * 
     * @param offset The starting offset in the range [0..length].
     * @return the short stored at the specified offset.
     * @exception ArrayIndexOutOfBounds Thrown when the specified offset is too
     * large (that offset+short_size > array_length). 
     */    
    public short getShort(int offset)
    {
        int myOffset = m_offset+offset+SHORT_SIZE_IN_BYTE -1;
        if(   myOffset >= m_array.length
           || myOffset >= m_offset + m_length)
        {
            throw new ArrayIndexOutOfBoundsException(offset);
        }

        return BigEndian.readShort(this,offset);
    }

    /**
     * Returns the long located at the specified index.
     *
     * @param offset The starting offset in the range [0..length].
     * @return the long stored at the specified offset.
     * @exception ArrayIndexOutOfBounds Thrown when the specified offset is too
     * large (that offset+long_size > array_length).
     */
    public long getLong(int offset)
    {
        int myOffset = m_offset+offset+LONG_SIZE_IN_BYTE -1;
        if(   myOffset >= m_array.length
           || myOffset >= m_offset + m_length)
        {
            throw new ArrayIndexOutOfBoundsException(offset);
        }

        return BigEndian.readLong(this,offset);
    }

    /**
     * Returns a copy of the window, not the backing array.
     */
    public byte[] toArray()
    {
        return this.get(0, getLength());
    }
    
    /**
     * endIndex is exclusive, and equal indices give an empty array. If endIndex < beginIndex, new
     * byte[] throws NegativeArraySizeException.
     */
    public byte[] get(int beginIndex, int endIndex)
    {
        // check big raw array has sufficient data for specified index
        int myBeginOffset = beginIndex+m_offset;
        if(   myBeginOffset > m_offset + m_length
           || myBeginOffset > m_array.length)
        {
            throw new ArrayIndexOutOfBoundsException(beginIndex);
        }
        
        int myEndOffset = endIndex+m_offset;
        if(   myEndOffset > m_offset + m_length
           || myEndOffset > m_array.length)
        {
            throw new ArrayIndexOutOfBoundsException(endIndex);
        }
        
        byte[] buffer = new byte[endIndex-beginIndex];
        
        System.arraycopy(m_array, myBeginOffset, buffer, 0, buffer.length);

        return buffer;
    }
    
    public void set(byte b, int offset)
    {
        // check big raw array has sufficient data for specified index
        if(   (offset + m_offset) >= (m_offset + m_length)
           || (offset + m_offset) >= m_array.length)
        {
            throw new ArrayIndexOutOfBoundsException(offset);
        }

        m_array[offset+m_offset] = b;
    }

    /**
     * Inserts an integer value at the specified offset.
     *
     * @param value The value to write.
     * @param offset The starting offset in the range [0..length].
     * @exception ArrayIndexOutOfBounds Thrown when the specified offset is too
     * large (that offset+int_size > array_length).
     */
    public void setInt(int value, int offset)
    {
        // check big raw array has sufficient data for specified index
        if(   (offset + m_offset + INT_SIZE_IN_BYTE) > (m_offset + m_length)
           || (offset + m_offset + INT_SIZE_IN_BYTE) > m_array.length)
        {
            throw new ArrayIndexOutOfBoundsException(offset);
        }

        BigEndian.writeInt(this,offset, value);
    }


    /**
     * Inserts a short value at the specified index.
     *
     * @param value The value to write.
     * @param offset The starting offset in the range [0..length].
     * @exception ArrayIndexOutOfBounds Thrown when the specified offset is too
     * large (that offset+short_size > array_length).
     */
    public void setShort(short value, int offset)
    {
        // check big raw array has sufficient data for specified index
        if(   (offset + m_offset + SHORT_SIZE_IN_BYTE) > (m_offset + m_length)
           || (offset + m_offset + SHORT_SIZE_IN_BYTE) > m_array.length)
        {
            throw new ArrayIndexOutOfBoundsException(offset);
        }

        BigEndian.writeShort(this,offset, value);
    }
    
    /**
     * Inserts a long value at the specified index.
     *
     * @param value The value to write.
     * @param offset The starting offset in the range [0..length].
     * @exception ArrayIndexOutOfBounds Thrown when the specified offset is too
     * large (that offset+long_size > array_length).
     */
    public void setLong(long value, int offset)
    {
        // check big raw array has sufficient data for specified index
        if(   (offset + m_offset + LONG_SIZE_IN_BYTE) > (m_offset + m_length)
           || (offset + m_offset + LONG_SIZE_IN_BYTE) > m_array.length)
        {
            throw new ArrayIndexOutOfBoundsException(offset);
        }

        BigEndian.writeLong(this,offset, value);
    }

    public void set(byte[] b, int offset)
    {
        if(b == null) return;
        // check big raw array has sufficient data for specified index
        if((offset + b.length) > m_length)
        {
            throw new ArrayIndexOutOfBoundsException(offset+b.length-1);
        }
        System.arraycopy(b, 0, m_array, m_offset + offset, b.length);
    }

    public void set(ByteArray b, int offset)
    {
        if(b == null) return;
        // check big raw array has sufficient data for specified index
        if((offset + b.getLength()) > m_length)
        {
            throw new ArrayIndexOutOfBoundsException(offset+b.getLength()-1);
        }
        System.arraycopy(b.getArray(), b.getOffset(), m_array, m_offset + offset, b.getLength());
    }
    
    /**
     * write m_array[mOffset] to m_array[mOffset+mLength] to the output stream.
     */
    public void write(DataOutput out) 
        throws IOException
    { 
        // Writes nothing and raises no exception when the array is null or empty, the length is
        // below 1, or the window runs past the backing array.
        if (m_array == null || m_array.length < 1 || m_length < 1 ||
            (m_offset + m_length) > m_array.length)
        {
            return;
        }
        out.write(m_array, m_offset, m_length);
    }
    
    /**
     * write m_array[mOffset] to m_array[mOffset+mLength] to the output stream.
     */
    public void write(DataOutputStream out) 
        throws IOException
    {
        if (m_array == null || m_array.length < 1 || m_length < 1 ||
            (m_offset + m_length) > m_array.length)
        {
            return;
        }
        out.write(m_array, m_offset, m_length);
    }
    
    /**
     * write m_array[mOffset] to m_array[mOffset+mLength] to the output stream.
     */
    public void write(OutputStream out) 
        throws IOException
    { 
        if (m_array == null || m_array.length < 1 || m_length < 1 ||
            (m_offset + m_length) > m_array.length)
        {
            return;
        }
        out.write(m_array, m_offset, m_length);
    }
    
    public void setArray(byte[] array)
    {
        // Views the whole array, starting at 0. A null array throws NullPointerException here.
        setArray(array, 0, array.length);
    }

    public void setArray(byte[] array, int offset, int length)
    {
        m_array     = array;
        m_offset    = offset;
        m_length    = length;
    }

    public void setArray(ByteArray array, int offset, int length)
    {
        // Shares the other wrapper's storage. The offset is added to that wrapper's offset.
        m_array     = array.getArray();
        m_offset    = array.getOffset()+offset;
        m_length    = length;
    }

    public ByteArrayInputStream getInputStream()
    {
        // The stream reads only the window and shares the bytes without copying.
        return new ByteArrayInputStream(m_array, m_offset, m_length);
    }
    
    public ByteArrayInputStream getInputStream(int offset, int length)
    {
        // The offset is relative to the window, and length is not checked against it.
        return new ByteArrayInputStream(m_array, m_offset + offset, length);
    }
    
    /**
     * The memory taken by the bytes this wraps: its length.
     */
    public int sizeof()
    {
        return getLength();
    }

    public int getLength()
    {
        return m_length;
    }
    
    public Object clone()
    {
        // Copies only the window, so the clone has offset 0 and its own array.
        byte[] ba = new byte[m_length];
        System.arraycopy(m_array, m_offset, ba, 0, m_length);
        return new ByteArray(ba);
    }
    
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        if (! (obj instanceof ByteArray))
            return false;
                    
        ByteArray that = (ByteArray)obj;
        // Two wrappers that both have null arrays count as equal.
        if (getArray() == null && that.getArray() == null)
            return true;
        if (getLength() != that.getLength())
            return false;
        // Compares the window contents byte by byte, so views with different offsets or backing
        // arrays can be equal.
        for (int i = 0; i < getLength(); ++i)
        {
            if (that.get(i) != this.get(i))
                return false;
        }
        return true;
    }    
    
}
