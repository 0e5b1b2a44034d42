package ca.syberia.apollo.core.nt;

import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArrayHelper;

/**
 * This byte buffer is similar to a {@link java.nio.ByteBuffer}. The class is used for perforance
 * because this class can have fixed size allocation
 */
public class FixedSizeByteBuffer
{
	private static final int BYTE_SIZE_IN_BYTE = 1;
	private static final int SHORT_SIZE_IN_BYTE = 2;
	private static final int INT_SIZE_IN_BYTE = 4;
	private static final int LONG_SIZE_IN_BYTE = 8;
	
	private final byte[] m_buff;
	
	/**
	 * m_counter marks the highest byte written, not a read position. Writes past it raise it;
	 * writes below it leave it unchanged.
	 */
	private int m_counter;
	
	public FixedSizeByteBuffer(int capacity)
	{
		// Capacity is fixed once the buffer is built; writes beyond it fail.
		if (capacity <= 0)
			throw new IllegalArgumentException("Invalid capacity");
		
		m_counter = 0;
		m_buff = new byte[capacity];
	}
	
	public FixedSizeByteBuffer(byte[] appendBytes, int appendedLength, int capacity)
	{
		this(appendBytes, 0, appendedLength, capacity);
	}
	
	public FixedSizeByteBuffer(byte[] appendBytes)
	{
		if (appendBytes == null)
			throw new IllegalArgumentException("Invalid capacity");
		
		// Wraps the given array without copying and treats all of it as already written, so later
		// appends fail unless nothing is appended.
		m_buff = appendBytes;
		setCounter(appendBytes.length);
	}
	
	public FixedSizeByteBuffer(byte[] appendBytes, int srcOffset, int appendedLength, int capacity)
	{
		if (capacity <= 0)
			throw new IllegalArgumentException("Invalid length");
		
		m_counter = 0;
		m_buff = new byte[capacity];
		// A null source gives an empty buffer of the requested capacity, and appendedLength is
		// ignored.
		if (appendBytes != null)
			append(appendBytes, srcOffset, appendedLength);
	}
	
	/**
	 * This method appends the byte array to this byte buffer
	 * @param byteToAppend is the byte array to be appended to the buffer
	 * @throws IllegalArgumentException
	 */
	public void append(byte[] byteToAppend)
	{
		if (byteToAppend == null)
			throw new IllegalArgumentException("Invalid argument : data is null");
		append(byteToAppend, 0, byteToAppend.length);
	}
	
	/**
	 * Append the byte array to the buffer
	 * @param appendBytes is the byte array to be appended to the buffer
	 * @param srcOffset is the starting position of the source byte array.
	 * @param appendedLength is the length of the byte array to be appended to the 
	 * buffer.
	 */
	public void append(byte[] appendBytes, int srcOffset, int appendedLength)
	{
		if (appendBytes == null)
			throw new IllegalArgumentException("Invalid argument : data is null");
		// Appending past capacity fails inside System.arraycopy with IndexOutOfBoundsException
		// before the counter moves.
		arrayCopy(appendBytes, srcOffset, m_buff, byteCounter(), appendedLength);
		increaseSize(appendedLength);		
	}
	
	/**
	 * Put the byte array to the destination offset in the buffer.
	 * @param byteArray is the byteArray to be appended to the buffer
	 * @param destOffset is the referenced position of the buffer.
	 * @param appendedLength is the length of the byte array to be appended to the 
	 * buffer.
	 */
	public void put(byte[] byteArray, int destOffset, int appendedLength)
	{
		put(byteArray, 0, destOffset, appendedLength);
	}
	
	public void put(FixedSizeByteBuffer byteBuffer, int destOffset, int appendedLength)
	{
		put(byteBuffer, 0, destOffset, appendedLength);
	}
	
	public void put(FixedSizeByteBuffer byteBuffer, int sourceOffset, int destOffset, int appendedLength)
	{
		// Reads from the other buffer's whole backing array, so sourceOffset may reach past that
		// buffer's counter.
		if (byteBuffer != null)
			put(byteBuffer.toByteArray(), sourceOffset, destOffset, appendedLength);
	}
	
	public void append(FixedSizeByteBuffer byteBuffer)
	{
		// Appends the other buffer's entire backing array, including unwritten space. For example,
		// a 16-byte buffer holding 4 bytes adds 16.
		if (byteBuffer != null)
			append(byteBuffer.toByteArray());
	}
	
	/**
	 * Put the byte array to the destination offset in the buffer.
	 * @param byteArray is the byteArray to be appended to the buffer
	 * @param sourceOffset is the starting position of the sourced byte array
	 * @param destOffset is the referenced position of the buffer.
	 * @param appendedLength is the length of the byte array to be appended to the 
	 * buffer.
	 */
	public void put(byte[] byteArray, int sourceOffset, int destOffset, int appendedLength)
	{
		// A null array is ignored here, while append throws for one.
		if (byteArray != null)
		{
			arrayCopy(byteArray, sourceOffset, m_buff, destOffset, appendedLength);
			// The counter only grows. Writing 4 bytes at offset 10 leaves a counter of 20 at 20;
			// writing them at offset 18 raises it to 22.
			resetCounterIfNeeded(destOffset + appendedLength);
		}
	}
	
	private void increaseSize(int appendedSize)
	{
		m_counter += appendedSize;
	}
	
	private int getCapacity()
	{
		return m_buff.length;
	}
	
	/**
	 * invoke system's array Copy. This routine is put in private so we can consider changing to more efficient algorithm
	 */
	private void arrayCopy(byte[] src, int srcOffset, byte[] dest, int destOffset, int length)
	{
		java.lang.System.arraycopy(src, srcOffset, dest, destOffset, length);
	}
	
	/**
	 * puts the int at the index specified of the array
	 * 
	 * @param putValue the value of the int to place in the array
	 * @param index the index where to put the int
	 */
	public void putInt(int putValue, int index)
	{
		int totalIfAdded = index + INT_SIZE_IN_BYTE;
		// Only the upper end is checked. With capacity 8, index 4 fits exactly, and index 5 throws
		// because 9 > 8.
		if ( totalIfAdded  > getCapacity())
		{
			throw new IllegalArgumentException("Not enough space to put a value");
		}
		BigEndian.writeInt(m_buff, index, putValue);
		
		resetCounterIfNeeded(totalIfAdded);
	}
	
	/**
	 * puts the int at the current counter position of the array so that
	 * successive calls to put will result in appending the byte sequence
	 * 
	 * @param putValue the value of the int to place in the array
	 */
	public void putInt(int putValue)
	{
		// Writes at the counter, so after an indexed write below it the value still goes after the
		// highest byte written.
		putInt(putValue, byteCounter());
	}
	
	/**
	 * puts the short at the index specified of the array
	 * 
	 * @param putValue the value of the short to place in the byte array
	 * @param index the index where to put the short
	 */
	public void putShort(short putValue, int index)
	{
		int totalIfAdded = index + SHORT_SIZE_IN_BYTE;
		if (totalIfAdded > getCapacity())
		{
			throw new IllegalArgumentException("Not enough space to put a value");
		}
		
		BigEndian.writeShort(m_buff, index, putValue);
		resetCounterIfNeeded(totalIfAdded);
	}
	
	/**
	 * puts the short at the current counter position of the array so that
	 * successive calls to put will result in appending the byte sequence
	 * 
	 * @param putValue the value of the short to place in the byte array
	 */
	public void putShort(short putValue)
	{
		putShort(putValue, byteCounter());
	}
	
	/**
	 * puts the byte at the index specified of the array
	 * 
	 * @param putValue the value to place in the array
	 * @param index the index where to put the byte
	 */
	public void putByte(byte putValue, int index)
	{
		int totalIfAdded = index + BYTE_SIZE_IN_BYTE;
		if (totalIfAdded > getCapacity())
		{
			throw new IllegalArgumentException("Not enough space to put a value");
		}
		m_buff[index] = putValue;
		resetCounterIfNeeded(totalIfAdded);
	}
	
	/**
	 * puts the byte at the current counter position of the array so that
	 * successive calls to put will result in appending the byte
	 * 
	 * @param putValue the value to place in the array
	 */
	public void putByte(byte putValue)
	{
		putByte(putValue, byteCounter());
	}
	
	
	/**
	 * puts the long at the index specified of the array
	 * 
	 * @param putValue the value of the long to place in the byte array
	 * @param index the index where to put the long
	 */
	public void putLong(long putValue, int index)
	{
		int totalIfAdded = index + LONG_SIZE_IN_BYTE;
		if (totalIfAdded > getCapacity())
		{
			throw new IllegalArgumentException("Not enough space to put a int");
		}
			
		BigEndian.writeLong(m_buff, index, putValue);
		resetCounterIfNeeded(totalIfAdded);
	}
	
	/**
	 * <p>Internal Method used to advance the counter so that
	 * successive put/append methods will work properly.</p>
	 */
	private void resetCounterIfNeeded(int newCounter)
	{
		// Writes at lower indexes overwrite data without lowering the counter.
		if (newCounter > byteCounter()) setCounter(newCounter);
	}
	
	/**
	 * <p>setCounter directly sets the internal counter.  It is provided to
	 * allow the use of non-sequential put methods with the assumption that
	 * a calling class is taking external control of the buffer</p>
	 */
	private void setCounter(int newCounter)
	{
		m_counter = newCounter;
	}
	
	/**
	 * puts the long at the current counter position of the array so that
	 * successive calls to put will result in appending the byte sequence
	 * 
	 * @param putValue the value of the long to place in the byte array
	 */
	public void putLong(long putValue)
	{
		putLong(putValue, byteCounter());
	}
	
	/**
	 * gets a byte from the array at the index specified
	 * 
	 * @param fromIndex the index where to get the byte
	 * @return the byte at the index specified in the array
	 */
	public byte getByte(int fromIndex)
	{
		// Checked against capacity, not the counter. In buffers that allocated their own array,
		// bytes never written read as 0.
		if (fromIndex >= getCapacity())
		{
			throw new IllegalArgumentException("Array Index out of bond");
		}
		return m_buff[fromIndex];
	}
	
	/**
	 * gets the int from the array at the index specified
	 * 
	 * @param index the index where to get the int
	 * @return the int at the index specified in the array
	 */
	public int getInt(int index)
	{
		// With capacity 8, index 4 reads bytes 4-7; index 5 throws.
		if (index + INT_SIZE_IN_BYTE > getCapacity())
		{
			throw new IllegalArgumentException("Array Index out of bond");
		}
		return BigEndian.readInt(m_buff, index);
	}
	
	/**
	 * gets the long from the array at the index specified
	 * 
	 * @param fromIndex the index where to get the long
	 * @return the long specified at the index specified in the array
	 */
	public long getLong(int fromIndex)
	{
		if (fromIndex + LONG_SIZE_IN_BYTE > getCapacity())
		{
			throw new IllegalArgumentException("Array Index out of bound");
		}	
		return BigEndian.readLong(m_buff, fromIndex);
	}
	
	/**
	 * gets the short from the array at the index specified
	 * 
	 * @param fromIndex the index where to get the short
	 * @return the short at the index specified in the array
	 */
	public short getShort(int fromIndex)
	{
		if (fromIndex + SHORT_SIZE_IN_BYTE > getCapacity())
		{
			throw new IllegalArgumentException("Array Index out of bound");
		}
			
		return BigEndian.readShort(m_buff, fromIndex);
	}
	
	/**
	 * Returns data of the specified length from the specified start index
	 * @param startIndex is the specified start index of the ByteArray
	 * @param length the length of the returned Byte array
	 * @return byte[]
	 */
	public byte[] getDataFrom(int startIndex, int length)
	{
		// Only the end is checked against capacity; the length may run past byteCounter() into
		// unwritten space.
		if ((startIndex + length) > getCapacity())
			throw new IllegalArgumentException("Array Index out of bound");
		
		return ByteArrayHelper.subByteArray(m_buff, startIndex, length);
	}
	
	/**
	 * Returns data of the specified length from the specified start index
	 * @param startIndex is the specified start index of the ByteArray
	 * @param length the length of the returned data
	 * @return a new FixedSizeByteBuffer holding the data
	 */
	public FixedSizeByteBuffer getDataInByteBufferFrom(int startIndex, int length)
	{	
		// The new buffer's counter equals length, because the one-argument constructor treats the
		// whole array as written.
		return new FixedSizeByteBuffer(getDataFrom(startIndex, length));
	}
	
	/**
	 * <p>returns the current counter, which starts out being zero
	 * and increases as the user puts or appends data to the byte buffer</p>
	 */
	public int byteCounter()
	{
		return m_counter;
	}
	
	/**
	 * Output the whole byte buffer [byte array], including any unused space. 
	 * @return the byte array of the existing byte buffer
	 */
	public byte[] toByteArray()
	{
		// This is the live backing array, so changes made through it show up in this buffer.
		return m_buff;
	}
	
	public boolean equals(Object another)
	{
		if (another != null && another instanceof FixedSizeByteBuffer) 
		{
			FixedSizeByteBuffer anotherBuffer = (FixedSizeByteBuffer) another;
			// Only the first byteCounter() bytes are compared. Capacity and unused space do not
			// affect equality.
			if (byteCounter() == anotherBuffer.byteCounter())
			{
				byte[] anotherArray = anotherBuffer.toByteArray();
				for (int i = 0; i < byteCounter(); i++)
				{
					if (m_buff[i] != anotherArray[i])
					{
						return false;
					}
				}
				return true;
			}	
		}
		return false;
	}
}
