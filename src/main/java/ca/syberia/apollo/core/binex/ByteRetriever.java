/*
 * Reads bytes from a ByteSource on demand into a ByteBuffer and hands them out either one at a
 * time or skipped in bulk. getConsumedBytes() returns everything consumed since its last call and
 * chops those bytes from the buffer. DataWindow counts how many of the bytes from the last read
 * remain unconsumed, and moves the buffer position in step with that count. Each refill reads into
 * the free space past the buffer position. A read that returns zero bytes throws
 * ByteSourceException, and an IOException is rethrown wrapped in one.
 */
package ca.syberia.apollo.core.binex;

import ca.syberia.util.ByteArray;

import java.io.IOException;

public class ByteRetriever
{
	
	private final ByteSource m_byteSource;
	private final ByteBuffer m_byteBuffer;
	private DataWindow m_dataByteCounter;//bytes that are valid data bytes
	
	public ByteRetriever( final ByteSource source, final ByteBuffer buffer )
	{
		if( source == null ){ throw new IllegalArgumentException( "ByteSource cannot be null" ); }
		m_byteSource=source;
		m_byteBuffer=buffer;
	}

	public ByteRetriever( final ByteSource source )
	{
		this( source, new ByteBuffer() );
	}
	
	private void doInitialLoad()
	{
		// Until the first read, there is no window, so any public call first performs a read from
		// the source.
		if( m_dataByteCounter == null )
		{
			loadBytesFromSourceIntoBuffer();
		}
	}

	public byte consume() 
	{
		doInitialLoad();
		if( m_dataByteCounter.isDone() ) 
		{
			loadBytesFromSourceIntoBuffer();
		}
		return m_dataByteCounter.getNextByteAndAdvance();
	}
	
	public void consume( int bytesToAdvance ) 
	{
		doInitialLoad();
		int bytesAdvanced = 0;
		int remainingBytesToAdvance = bytesToAdvance;
		// Example: consume(10) with 4 bytes left moves past those 4 and reads more. If the new
		// read brings 100 bytes, the loop ends and the window advances by the other 6.
		while( m_dataByteCounter.countRemaining() <  remainingBytesToAdvance ) 
		{
			bytesAdvanced += m_dataByteCounter.countRemaining();
			remainingBytesToAdvance = bytesToAdvance - bytesAdvanced;
			m_dataByteCounter.advanceAll();
			loadBytesFromSourceIntoBuffer();
		}
		if( bytesAdvanced < bytesToAdvance )
		{
			m_dataByteCounter.advanceBy( remainingBytesToAdvance );
		}
	}
	
	public ByteArray getConsumedBytes()
	{
		doInitialLoad();
		return m_byteBuffer.getAllToCurrentPositionAndChop();
	}
	
	private void loadBytesFromSourceIntoBuffer()
	{
		try 
		{
			final ByteArray byteStorage = m_byteBuffer.getAllBytesFromCurrentPosition();
			final int bytesReceived = m_byteSource.readBytes( byteStorage );
			
			// defines new valid bytes
			m_dataByteCounter = new DataWindow( bytesReceived, m_byteBuffer );
			
			// The window is replaced before this check, so after a zero-byte read it is empty and
			// the next consume() reads again.
			if( bytesReceived == 0 ) 
			{
				throw new ByteSourceException( "Byte source did not provide enough bytes" );
			}
		}
		catch (IOException e) 
		{
			throw new ByteSourceException( e );
		}
	}
	
	/**
	 * advanceBy is overridden so that the buffer moves too. advanceAll() goes through this
	 * override, so it also advances the buffer.
	 */
	private class DataWindow extends LimitCounter
	{
		private final ByteBuffer m_buffer;
		DataWindow( final int max, final ByteBuffer buffer )
		{
			super( max );
			m_buffer=buffer;
		}
		
		public byte getNextByteAndAdvance()
		{
			super.next();
			return m_buffer.next();
		}
		
		@Override
		public void advanceBy( final int amountToSkip ) 
		{
			super.advanceBy( amountToSkip );
			m_buffer.advanceBy( amountToSkip );
		}
		
	}//class

}//class
