package ca.syberia.np.payload;

import ca.syberia.np.NPHeader;
import ca.syberia.np.exception.NPException;
import ca.syberia.np.exception.UnknownObjectTypeException;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.ByteArray;
import ca.syberia.util.LittleEndian;
import ca.syberia.util.NMXPDataBundles;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NmxpTimeSeriesPayload
	extends TimeSeriesPayload
{
	/**
	 * Nanoseconds per second; times in this class are in nanoseconds.
	 */
	private static final long NANOSECONDS = 1000000000;
	public static final byte   MODEL_NUMBER = 11;
	public static final int    SERIAL_NUMBER = 999;
	
	public static final Token TYPE_STRING = PredefinedTokens.TYPE_NMXP;

	/** bitmask for the format */
	public static final byte FORMAT_MASK = 0x0F;
	public static final byte FORMAT_RAW = 0x00;
	public static final byte FORMAT_NMXP = 0x01;
	public static final String[] FORMAT_STRINGS = { "RAW", "NMXP" };
	
	/** bitmask for the payload version */
	public static final byte VERSION_MASK = (byte)0xF0;
	public static final byte VERSION_1 = 1;
	public static final byte VERSION_2 = 2;
	public static final byte VERSION_3 = 3;
	
	/**
	 * Placed by init into the high nibble of m_format.
	 */
	private static final byte CURRENT_VERSION = VERSION_1;

	/**
	 * Bytes per bundle; the body holds numBundles of these after its 8-byte preamble.
	 */
	public static final short BUNDLE_SIZE = 17;

	/** payload version in the high nibble, format in the low nibble */
	private byte   m_format;
	/** sampling rate in samples per second */
	private short  m_sampleRate;
	/**
	 * time of the last complete sample in the payload.
	 */
	private long m_endTime = -1;

	private NMXPDataBundles m_bundles;

	public NmxpTimeSeriesPayload(NPHeader header, DataInput stream)
		throws UnknownObjectTypeException, IOException
 	{
		super(header, stream);
	}

	public NmxpTimeSeriesPayload(NPHeader header, byte[] buffer)
		throws UnknownObjectTypeException, IOException
	{
		this(header, new DataInputStream(new ByteArrayInputStream(buffer)));
	}
	
	public NmxpTimeSeriesPayload(NPHeader header, String dataSourceId)
	{
		super(header, dataSourceId);
	}

	NmxpTimeSeriesPayload(NPHeader header, Token dataSource)
	{
		super(header, dataSource);
	}

	NmxpTimeSeriesPayload(NPHeader header, Payload payload)
		throws IOException
	{
		super(header, payload);
	}
    
    /**
     * Construct a payload from a byte array. Offset specifies the offset 
     * relative to the start of the buffer, of the payload. 
     * 
     * @param header header of the payload
     * @param guts byte array.
     * @param offsetToPayload offset of the payload in the array
     */
	public NmxpTimeSeriesPayload(NPHeader header,
                   ByteArray   guts,
                   int         offsetToPayload)
    {
		super(header, guts, offsetToPayload);
    }
    
	private void init(NMXPDataBundles bundles,
					  short sampleRate)
	{
		// Version 1 in the high nibble and NMXP format in the low nibble: (1 << 4) + 1 = 0x11.
		m_format = (CURRENT_VERSION << 4) + FORMAT_NMXP;
		m_sampleRate = sampleRate;
		m_bundles = bundles;
		
		// m_bundles and m_sampleRate are set first so getSampleLength uses the new rate without
		// triggering a load. At 100 samples/s this adds 10,000,000.
		long startTime = this.getHeader().getTime() + this.getSampleLength();
		this.getHeader().setTime(startTime);
        // Drops the old bytes so the body is regenerated from the new bundles.
        this.resetByteArray();
        m_endTime = -1;
	}
	
	public void setData(NMXPDataBundles bundles, short sampleRate)
	{
		init(bundles, sampleRate);
	}
	
	public List getTriples() { return new ArrayList(0); }

	public void loadBody(DataInput stream, int bodySize)
		throws IOException
	{
		// Reuses an existing bundles object so setData can refill it.
		if(m_bundles == null)
		{
			m_bundles = new NMXPDataBundles();
		}
		
		//*** Read in format being used for bundles 
		m_format = stream.readByte();
		
		switch(getPayloadVersion())
		{
			// Version 0 is read like version 1. Any other version reads nothing past the format
			// byte.
			case 0:
			case VERSION_1:
			{
				byte numBundles = stream.readByte();
				// The count is a signed byte, so at most 127 bundles; a negative count is
				// rejected.
				if(numBundles < 0)
				{
					throw new IOException("Invalid number of bundles: " + numBundles);
				}
				
				// sample rate (2 bytes) followed by the initial value (4 bytes)
				byte[] buffer = new byte[2 + 4];
				stream.readFully(buffer);
				// Rate and initial value are little-endian, unlike the big-endian reads of
				// DataInput.
				this.m_sampleRate = LittleEndian.readShort(buffer, 0);
				this.setInitialValue(LittleEndian.readInt(buffer, 2));
				
				// For example, 3 bundles need 3 * 17 = 51 bytes.
				buffer = new byte[numBundles * BUNDLE_SIZE];
				stream.readFully(buffer);
				m_bundles.setData(getInitialValue(), buffer);
				break;
			}
		}
	}

    public void writeBody(DataOutput stream)
		throws IOException
	{
		stream.writeByte(this.m_format);
		// The count is written as one byte, matching the signed-byte read in loadBody.
		stream.writeByte(this.getNumBundles());
		
		byte[] buffer = new byte[6];
		LittleEndian.writeShort(buffer, 0, this.getSampleRate());
		LittleEndian.writeInt(buffer, 2, this.getInitialValue());
		
		stream.write(buffer);
		
		if(getData() != null && getData().length != 0)
		{
			stream.write(getData());
		}
	}

    public int sizeBody()
	{
		// 8 is the format byte, the count byte, the 2-byte rate and the 4-byte initial value; 3
		// bundles of 17 bytes give 59.
		return 8 + getData().length;
	}
	
	public Token getType()
	{
		return TYPE_STRING;
	}
	
	/**
	 * returns the start time, in seconds, expressed as a double.
	 */
	public double getStartTimeAsDouble()
	{
		// Nanoseconds to seconds.
		return (double)getStartTime() / (double)NANOSECONDS;
	}
	
	/**
	 * returns the end time of this payload, in nanoseconds, as
	 * a long epoch time.
	 * @return long end time.
	 */
	public long getEndTime()
	{
		if(m_endTime < 0)
		{
			// 200 samples at 100 samples/s add 2,000,000,000 ns. A rate of 0 throws
			// ArithmeticException from this long division.
			m_endTime = getStartTime() + (NANOSECONDS * getNumSamples()) / getSampleRate();
		}

		return m_endTime;
	}

	/**
	 * returns the start time of this stream as a Date.
	 */
	public Date getStartDate()
	{
		// Date takes milliseconds, so nanoseconds are divided by 1,000,000.
		return new Date(getStartTime() / 1000000);
	}

	public String getFormatString()
	{
		// The masked format is 0 to 15 and never negative; 2 to 15 give "Unknown Format".
		if(getFormat() >= FORMAT_STRINGS.length)
		{
			return "Unknown Format";
		}

		return FORMAT_STRINGS[getFormat()];
	}

	public int getPayloadVersion()
	{
		// Every getter here calls load() first while m_bundles is unset.
		if(m_bundles == null)
		{
			loadNMXP();
		}

		// Masks before the unsigned shift so the sign of the byte cannot leak in; 0x11 gives 1.
		return (m_format & VERSION_MASK & 0xFF) >>> 4;
	}

	public byte getFormat()
	{
		if(m_bundles == null)
		{
			loadNMXP();
		}
		
		return (byte)(m_format & FORMAT_MASK);
	}
	
	public void setFormat(byte f)
	{
		// Keeps the current version nibble and replaces the format; version 1 with f = 0 gives
		// 0x10.
		m_format = (byte)((f & FORMAT_MASK) + (getPayloadVersion() << 4));
	}
	
	public void setFormatByString(String s)
	{
		for(int i=0; i<FORMAT_STRINGS.length; i++)
		{
			// Case-insensitive; an unmatched string leaves the format unchanged.
			if(s.equalsIgnoreCase(FORMAT_STRINGS[i]))
			{
				setFormat((byte)i);
				break;
			}
		}
	}
	
	public short getSampleRate()
	{
		if(m_bundles == null)
		{ loadNMXP(); }
		return m_sampleRate;
	}
	
	public void setSampleRate(short rate)
	{
		m_sampleRate = rate;
		m_endTime = -1;
	}
	
	public int getInitialValue()
	{
		if(m_bundles == null)
		{ loadNMXP(); }
		return this.m_bundles.getInitialValue();
	}
	
	public void setInitialValue(int val)
	{
		if(m_bundles == null)
		{ loadNMXP(); }
		
		this.m_bundles.setInitialValue(val);
	}    

	public int[] getSamples()
	{
	    if(m_bundles == null)
		{ loadNMXP(); }
		return this.m_bundles.getSamples();
	}
	
	public byte[] getData()
	{
		if(m_bundles == null)
		{ loadNMXP(); }
		byte[] data = this.m_bundles.getData();
		
		// Never returns null, since sizeBody and writeBody take the length of the result.
		if(data == null)
		{ return new byte[0]; }
		
		return data;
	}
	
	/**
	 * returns the length (in nanoseconds) between the two samples.
	 */
	public long getSampleLength()
	{
		short sampleRate = getSampleRate();
		// Rate 0 returns 0 instead of dividing by zero.
		if(sampleRate == 0)
		{
			return 0;
		}

		// 100 samples/s gives 10,000,000 ns; rates that do not divide 1e9 evenly are truncated.
		return NANOSECONDS / sampleRate;
	}
	    
	public byte getNumBundles()
	{
		if(m_bundles == null)
		{ loadNMXP(); }
		return this.m_bundles.getNumBundles();
	}
	
	public int getNumSamples()
	{
		if(m_bundles == null)
		{ loadNMXP(); }
		return this.m_bundles.getNumSamples();
	}

	private void loadNMXP()
	{
		try
		{
			load();
		}
		catch(Exception e)
		{ throw new NPException("Could not load NMXP bundles!", e); }
	}

	public boolean equals(Object obj)
	{
		if(!(obj instanceof NmxpTimeSeriesPayload))
		{
			return false;
		}

		NmxpTimeSeriesPayload copy = (NmxpTimeSeriesPayload)obj;
		if(getFormat() != copy.getFormat())
		{
			return false;
		}
		if(getPayloadVersion() != copy.getPayloadVersion())
		{
			return false;
		}
		if(getSampleRate() != copy.getSampleRate())
		{
			return false;
		}
		if(getNumBundles() != copy.getNumBundles())
		{
			return false;
		}
		if(getNumSamples() != copy.getNumSamples())
		{
			return false;
		}

		// Samples are compared element by element, and the base-class check runs last.
		return verifySamples(copy.getSamples()) &&
			   super.equals(obj);
	}

	private boolean verifySamples(int[] samples)
	{
		int[] mySamples = getSamples();

		// Null on both sides counts as equal.
		if(samples == null && getSamples() == null)
		{
			return true;
		}
		if(samples == null && getSamples() != null)
		{
			return false;
		}

		if(samples.length != mySamples.length)
		{
			return false;
		}

		for(int i=0; i<samples.length; i++)
		{
			if(samples[i] != mySamples[i])
			{
				return false;
			}
		}

		return true;
	}
}
