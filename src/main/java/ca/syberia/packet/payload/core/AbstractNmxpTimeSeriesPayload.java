package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.util.ByteArray;
import ca.syberia.util.LittleEndian;
import ca.syberia.util.NMXPDataBundles;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A time series payload of NMXP compressed data bundles. The body is a format byte (payload
 * version in the high nibble, format in the low one), the number of bundles, the sample rate
 * (little-endian short), the initial sample value (little-endian int), then the 17-byte bundles.
 */
public abstract class AbstractNmxpTimeSeriesPayload extends AbstractPayload implements TimeSeriesPayload
{
	public static final Token TYPE = PredefinedTokens.MEDIA_TYPE_NMXP;

	private static final byte VERSION_MASK = (byte) 0xF0;
	private static final byte VERSION_1 = 1;

	/**
	 * Bytes per bundle.
	 */
	public static final short BUNDLE_SIZE = 17;

	private static final long NANOSECONDS = 1000000000L;

	/**
	 * Bytes before the bundles: format, bundle count, rate and initial value.
	 */
	private static final int PREAMBLE_SIZE = 8;

	private byte m_format;
	private short m_sampleRate;

	/**
	 * Null until the body is loaded.
	 */
	private NMXPDataBundles m_bundles;

	public AbstractNmxpTimeSeriesPayload(NpHeader header, DataInput stream)
		throws UnknownPayloadTypeException, IOException
	{
		super(header, stream);
	}

	public AbstractNmxpTimeSeriesPayload(NpHeader header, byte[] buffer)
		throws UnknownPayloadTypeException, IOException
	{
		this(header, new DataInputStream(new ByteArrayInputStream(buffer)));
	}

	public AbstractNmxpTimeSeriesPayload(NpHeader header, NmxField name)
	{
		super(header, name);
	}

	/**
	 * A copy of another payload's bytes under the given header.
	 */
	public AbstractNmxpTimeSeriesPayload(NpHeader header, Payload payload)
		throws IOException
	{
		super(header, payload);
	}

	public AbstractNmxpTimeSeriesPayload(NpHeader header, ByteArray guts, int offsetToPayload)
	{
		super(header, guts, offsetToPayload);
	}

	public void reset(NmxHeader header, ByteArray guts, int offsetToPayload)
	{
		super.reset(header, guts, offsetToPayload);
		m_bundles = null;
	}

	public NmxField getType()
	{
		return TYPE;
	}

	public void loadBody(DataInputStream stream, int bodySize)
		throws IOException
	{
		NMXPDataBundles bundles = new NMXPDataBundles();
		m_format = stream.readByte();
		int version = (m_format & VERSION_MASK) >>> 4;
		if (version == 0 || version == VERSION_1) {
			byte numBundles = stream.readByte();
			if (numBundles < 0)
				throw new IOException("Invalid number of bundles: " + numBundles);
			byte[] buffer = new byte[6];
			stream.readFully(buffer);
			m_sampleRate = LittleEndian.readShort(buffer, 0);
			int initialValue = LittleEndian.readInt(buffer, 2);
			buffer = new byte[numBundles * BUNDLE_SIZE];
			stream.readFully(buffer);
			bundles.setData(initialValue, buffer);
		}
		m_bundles = bundles;
	}

	public void writeBody(DataOutput stream)
		throws IOException
	{
		stream.writeByte(getFormatByte());
		stream.writeByte(getNumBundles());
		byte[] buffer = new byte[6];
		LittleEndian.writeShort(buffer, 0, getSampleRateValue());
		LittleEndian.writeInt(buffer, 2, getBundles().getInitialValue());
		stream.write(buffer);
		stream.write(getData());
	}

	public int sizeBody()
	{
		return PREAMBLE_SIZE + getData().length;
	}

	/**
	 * The byte size of the compressed bundles.
	 */
	public int getDataSize()
	{
		return getData().length;
	}

	private synchronized NMXPDataBundles getBundles()
	{
		if (m_bundles == null) {
			try {
				load();
			}
			catch (IOException e) {
				throw new NPException("Could not load NMXP bundles!", e);
			}
			if (m_bundles == null)
				throw new NPException("Payload holds no NMXP bundles");
		}
		return m_bundles;
	}

	private byte getFormatByte()
	{
		getBundles();
		return m_format;
	}

	private short getSampleRateValue()
	{
		getBundles();
		return m_sampleRate;
	}

	private byte[] getData()
	{
		byte[] data = getBundles().getData();
		return data == null ? new byte[0] : data;
	}

	private byte getNumBundles()
	{
		return getBundles().getNumBundles();
	}

	public SampleRate getSampleRate()
	{
		return new SampleRate(getSampleRateValue());
	}

	public int getNumSamples()
	{
		return getBundles().getNumSamples();
	}

	public int[] getSamples()
	{
		return getBundles().getSamples();
	}

	/**
	 * The period of a sample in nanoseconds, or 0 for a rate of 0.
	 */
	public long getSampleLength()
	{
		short rate = getSampleRateValue();
		return rate == 0 ? 0 : NANOSECONDS / rate;
	}

	/**
	 * The time of the first sample, in nanoseconds since the epoch.
	 */
	public long getStartTime()
	{
		return getTime();
	}

	public long getEndTime()
	{
		short rate = getSampleRateValue();
		if (rate == 0)
			return getStartTime();
		return getStartTime() + (NANOSECONDS * getNumSamples()) / rate;
	}
}
