/*
 * Holds an integer value together with the number of bytes used to encode it.
 */
package ca.syberia.apollo.core.binex;

public class UnsignedBinexInteger
{
	public UnsignedBinexInteger( final int value, final int sizeInBytes )
	{
		m_value=value;
		m_sizeInBytes=sizeInBytes;
	}
	public int getValue()
	{	
		return m_value;
	}
	public int getNumberOfBytes()
	{
		return m_sizeInBytes;
	}
	/**
	 * The limits 127, 0x3fff and 0x1fffff are the largest values that fit in 7, 14 and 21 bits.
	 * For example, 200 needs 2 bytes, and any value above 0x1fffff gets 4. A negative value gets
	 * 1.
	 */
	public static short bytesNeededForValue( final int messageSize ) 
	{
		if( messageSize <= 127 ) 
		{
			return 1;
		}
		else
		if( messageSize <= 0x3fff )
		{
			return 2;
		}
		else
		if( messageSize <= 0x1fffff )
		{
			return 3;
		}
		else
		{
			return 4;
		}
	}
	@Override 
	public String toString()
	{
		return "value " + m_value + " using " + m_sizeInBytes + " bytes";
	}
	private final int m_value;
	private final int m_sizeInBytes;
}
