package ca.syberia.packet.payload.core;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.core.NmxHeader;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.exception.UnknownPayloadTypeException;
import ca.syberia.rdf.Triple;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * A time series payload whose body is Steim1 compressed frames, as in the data of a SEED record.
 * The sample rate and the number of samples travel in two extension headers of the payload, with
 * the predicates NP_SAMPLE_RATE and NP_NUM_SAMPLES. The first sample is at the packet time.
 */
public abstract class AbstractSteimTimeSeriesPayload extends AbstractPayload implements TimeSeriesPayload
{
	public static final Token TYPE_STRING = PredefinedTokens.MEDIA_TYPE_STEIM1;
	public static final Token TYPE_STRING_STEIM1 = PredefinedTokens.MEDIA_TYPE_STEIM1;

	private static final long NANOSECONDS = 1000000000L;

	/**
	 * The compressed frames of a payload built from fields, or of one whose bytes are loaded.
	 */
	private ByteArray m_data;

	/**
	 * Null and -1 until read from the extension headers or set.
	 */
	private SampleRate m_sampleRate;
	private int m_numSamples = -1;

	private int[] m_samples;
	private int m_firstDifference;

	public AbstractSteimTimeSeriesPayload(NmxHeader header, DataInput stream)
		throws UnknownPayloadTypeException, IOException
	{
		super(header, stream);
	}

	public AbstractSteimTimeSeriesPayload(NmxHeader header, byte[] buffer)
		throws UnknownPayloadTypeException, IOException
	{
		this(header, new DataInputStream(new ByteArrayInputStream(buffer)));
	}

	public AbstractSteimTimeSeriesPayload(NmxHeader header, ByteArray guts, int offsetToPayload)
	{
		super(header, guts, offsetToPayload);
	}

	/**
	 * A new payload of numSamples samples at sampleRate samples per second, compressed into
	 * steimData; the data may be null for a payload that only spans time.
	 */
	public AbstractSteimTimeSeriesPayload(NmxHeader header, ByteArray steimData, short sampleRate, int numSamples)
	{
		super(header, Token.BLANK_TOKEN);
		m_data = steimData;
		setSampleRate(new SampleRate(sampleRate));
		setNumSamples(numSamples);
	}

	public void reset(NmxHeader header, ByteArray guts, int offsetToPayload)
	{
		super.reset(header, guts, offsetToPayload);
		m_data = null;
		m_sampleRate = null;
		m_numSamples = -1;
		m_samples = null;
		m_firstDifference = 0;
	}

	public NmxField getType()
	{
		return TYPE_STRING;
	}

	/**
	 * Steim data is compressed already.
	 *
	 * @throws NPException always
	 */
	public void setZipped()
	{
		throw new NPException("Cannot zip a Steim time series payload");
	}

	/**
	 * The compressed frames.
	 */
	public synchronized ByteArray getSteimData()
	{
		if (m_data == null && hasByteArray()) {
			int offsetToBody = getPayloadHeader().getPayloadHeaderSize();
			m_data = new ByteArray(getByteArray(), offsetToBody, getByteArray().getLength() - offsetToBody);
		}
		return m_data;
	}

	/**
	 * The byte size of the compressed frames.
	 */
	public int getDataSize()
	{
		ByteArray data = getSteimData();
		return data == null ? 0 : data.getLength();
	}

	public void writeBody(DataOutput stream)
		throws IOException
	{
		ByteArray data = getSteimData();
		if (data != null)
			data.write(stream);
	}

	public void loadBody(DataInputStream stream, int bodySize)
		throws IOException
	{
		if (bodySize < 0)
			throw new IOException("Invalid payload body size: " + bodySize);
		byte[] data = new byte[bodySize];
		stream.readFully(data);
		m_data = new ByteArray(data);
	}

	public int sizeBody()
	{
		return getDataSize();
	}

	public synchronized SampleRate getSampleRate()
	{
		if (m_sampleRate == null)
			loadRateAndCount();
		return m_sampleRate;
	}

	/**
	 * Sets the rate and the extension header that carries it.
	 */
	public void setSampleRate(SampleRate sampleRate)
	{
		if (sampleRate == null || sampleRate.getSampleRateAsDouble() <= 0)
			throw new NPException("Sample Rate must be greater than 0: " + sampleRate);
		NmxNumber value = sampleRate.isDouble()
			? new NmxNumber(sampleRate.getSampleRateAsDouble())
			: new NmxNumber((long) sampleRate.getSampleRate());
		replaceExtensionHeader(PredefinedTokens.NP_SAMPLE_RATE, value);
		m_sampleRate = sampleRate;
	}

	public synchronized int getNumSamples()
	{
		if (m_numSamples < 0)
			loadRateAndCount();
		return m_numSamples;
	}

	/**
	 * Sets the number of samples and the extension header that carries it.
	 */
	public void setNumSamples(int numSamples)
	{
		if (numSamples < 0)
			throw new NPException("Number of Samples must not be negative: " + numSamples);
		replaceExtensionHeader(PredefinedTokens.NP_NUM_SAMPLES, new NmxNumber((long) numSamples));
		m_numSamples = numSamples;
	}

	/**
	 * The payload is built from fields from then on, so the data and the other extension headers
	 * are read from the bytes first.
	 */
	private void replaceExtensionHeader(NmxField predicate, NmxField value)
	{
		if (hasByteArray()) {
			getSteimData();
			getSampleRate();
			payloadChanged();
		}
		List headers = getExtHeaders();
		for (Iterator it = headers.iterator(); it.hasNext(); ) {
			if (predicate.equals(((ExtensionHeader) it.next()).getPredicateField()))
				it.remove();
		}
		addExtensionHeader(new ExtensionHeader(getHeader(), new Triple(predicate, value, true)));
	}

	private void loadRateAndCount()
	{
		for (Iterator it = getExtHeaders().iterator(); it.hasNext(); ) {
			ExtensionHeader header = (ExtensionHeader) it.next();
			NmxField predicate = header.getPredicateField();
			if (PredefinedTokens.NP_SAMPLE_RATE.equals(predicate)) {
				double rate = getNumber(header.getObjectField());
				m_sampleRate = (rate == Math.rint(rate)) ? new SampleRate((int) rate) : new SampleRate(rate);
			}
			else if (PredefinedTokens.NP_NUM_SAMPLES.equals(predicate)) {
				m_numSamples = (int) getNumber(header.getObjectField());
			}
		}
		if (m_sampleRate == null || m_sampleRate.getSampleRateAsDouble() <= 0)
			throw new NPException("Expected extension header for Sample Rate");
		if (m_numSamples < 0)
			throw new NPException("Expected extension header for Number of Samples");
	}

	private static double getNumber(NmxField field)
	{
		if (field instanceof NmxNumber)
			return ((NmxNumber) field).doubleValue();
		try {
			return Double.parseDouble(field.getString());
		}
		catch (NumberFormatException e) {
			throw new NPException("Not a number: " + field.getString(), e);
		}
	}

	/**
	 * The time of the first sample, in nanoseconds since the epoch.
	 */
	public long getStartTime()
	{
		return getTime();
	}

	/**
	 * The start time plus the span of the samples, rounded to the nanosecond.
	 */
	public long getEndTime()
	{
		return getStartTime() + Math.round(getNumSamples() * NANOSECONDS / getSampleRate().getSampleRateAsDouble());
	}

	/**
	 * The period of one sample, in nanoseconds.
	 */
	public long getSampleLength()
	{
		return (long) (NANOSECONDS / getSampleRate().getSampleRateAsDouble());
	}

	/**
	 * The decompressed samples.
	 */
	public synchronized int[] getSamples()
	{
		if (m_samples == null) {
			ByteArray data = getSteimData();
			if (data == null || data.getLength() == 0)
				return new int[0];
			DataRecord record = new DataRecord();
			record.setNumberSamples(getNumSamples());
			record.setDataBytes(data);
			try {
				m_samples = record.decodeToInt(null);
			}
			catch (IllegalStateException e) {
				throw new NPException("Could not decode Steim data", e);
			}
			m_firstDifference = record.getFirstDifference();
		}
		return m_samples;
	}

	/**
	 * The first difference of the compressed data: the first sample less the sample before it.
	 */
	public int getFirstDifference()
	{
		getSamples();
		return m_firstDifference;
	}
}
