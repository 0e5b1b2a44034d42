/*
 * A growable byte store with a position that marks how far the bytes have been consumed. Callers
 * write into the region past the position, advance the position as they consume bytes, then take
 * the bytes up to the position and chop them off, so the remaining bytes start at zero. Growing
 * works only after a chop has made the array shorter than m_bufferSize. For example, with 10240
 * bytes and 4000 consumed, a chop leaves 6240 bytes; once the position reaches 6240, a new
 * 10240-byte array keeps those bytes and has 4000 bytes free.
 */
package ca.syberia.apollo.core.binex;

import ca.syberia.util.ByteArray;

/**
 * Wrapper to a ByteArray that links a position to all bytes from it on. Automatically
 * increases size by copying existing one at a time to a new larger ByteArray 
 */
public class ByteBuffer
{
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 10;

	private ByteArray m_byteBuffer;
	private final int m_bufferSize;
	private LimitCounter m_currentPosition;
	
	public ByteBuffer( int bufferSizeInBytes ) 
	{
		m_bufferSize=bufferSizeInBytes;
	}
	public ByteBuffer()
	{
		this( DEFAULT_BUFFER_SIZE );
	}

	public ByteArray getAllBytesFromCurrentPosition() 
	{
		// The first call allocates the array and sets the counter. next() and advanceBy() need
		// m_currentPosition, so this method must be called before them.
		if( m_byteBuffer == null )
		{
			// if no block, start with a new one
			reset();
			return m_byteBuffer;
		}
		
		if( m_currentPosition.isDone() ) 
		{
			newArrayWithCarryForward();
		}
		return new ByteArray( m_byteBuffer, m_currentPosition.currentPosition(), getBytesFreeCount() );
	}

	public byte next()
	{
		m_currentPosition.next();
		// LimitCounter.next() increments before the read, so the byte returned is the one at the
		// old position; if the position is already at the limit, the counter throws.
		return m_byteBuffer.get( m_currentPosition.currentPosition() - 1 );
	}
	
	public void advanceBy( final int lengthToAdvance ) 
	{
		if( lengthToAdvance > m_bufferSize )
		{
			throw new UnsupportedOperationException( "Can not advance more than one buffer length");
		}
		
		// Grows when there is too little room left. If the advance still exceeds the new limit,
		// the counter throws.
		if( lengthToAdvance > m_currentPosition.countRemaining() )
		{
			newArrayWithCarryForward();
		}
		m_currentPosition.advanceBy( lengthToAdvance );
	}
	
	private void newArrayWithCarryForward() 
	{
		// A full-size array cannot be enlarged further, so this is where a packet that fills the
		// entire buffer without a chop fails.
		if( m_byteBuffer.getLength() == m_bufferSize )
		{
			throw new BufferOverflowException(  "Can't carry forward a full buffer"  );
		}
		final ByteArray newStorage = new ByteArray( new byte[ m_bufferSize ]);
		newStorage.set( m_byteBuffer, 0 );
		m_currentPosition = new LimitCounter( m_currentPosition, m_bufferSize );
		m_byteBuffer = newStorage;
	}
	
	public void chopToCurrentPosition()
	{
		// Keeps only the bytes from the position to the end of the array, and restarts the
		// position at zero with the new length as its limit.
		m_byteBuffer= new ByteArray( m_byteBuffer, m_currentPosition.currentPosition(), getBytesFreeCount() );
		m_currentPosition = new LimitCounter( m_byteBuffer.getLength() );
	}

	public ByteArray getAllToCurrentPosition() 
	{
		return new ByteArray( m_byteBuffer, 0, m_currentPosition.currentPosition() );
	}
	
	public ByteArray getAllToCurrentPositionAndChop()
	{
		final ByteArray answer = getAllToCurrentPosition();
		chopToCurrentPosition();
		return answer;
	}	

	private int getBytesFreeCount()
	{
		return m_byteBuffer.getLength() - m_currentPosition.currentPosition();
	}

	private void reset() 
	{
		m_byteBuffer = new ByteArray(new byte[ m_bufferSize ] );
		m_currentPosition= new LimitCounter( (  m_bufferSize)  );
	}
	
	public class BufferOverflowException extends RuntimeException
	{
		public BufferOverflowException( final String message ){ super( message );}
	};
}
