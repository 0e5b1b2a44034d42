package ca.syberia.servlet.waveform;

import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.BinaryRDFPayload;
import ca.syberia.np.payload.Payload;
import ca.syberia.np.payload.PayloadHandler;
import ca.syberia.np.payload.TimeSeriesPayload;
import ca.syberia.np.tokens.LookupToken;
import ca.syberia.np.tokens.Token;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.BasicNPPacketHandler;
import ca.syberia.util.Log;

import java.io.IOException;

/**
 * A <code>HistoricTrace</code> is a <code>Trace</code> with extra functionality for plotting
 * historic data, i.e. data in a Store.
 */
public class HistoricTrace extends Trace {

	/**
	 * Constructs a <code>HistoricTrace</code> from the <code>TraceSettings</code>.
	 */
	public HistoricTrace(TraceSettings traceSettings)
	{
		// The trace time must be set before the update at the end, which fetches over
		// getTraceTime(). Subject and predicate must be set before it too, since the binary RDF
		// handler passes them on.
		super(traceSettings);
		TimeRange range = makeRange(traceSettings);
		setTraceTime(range);
		setDataRange(range);

		String tripleSubject = traceSettings.getTripleSubject();
		if (tripleSubject != null) {
			m_subject = new LookupToken( tripleSubject );
		}
		String triplePredicate = traceSettings.getTriplePredicate();
		if (triplePredicate != null) {
			m_predicate = new LookupToken( triplePredicate );
		}

		update(range.getEnd());
	}

	/**
	 * Returns the most recent time of info displayed on the <code>Trace</code>.
	 */
	public long getMostRecentTime() {
        // This is the end of the requested window, not the time of the newest data received.
        return getTraceTime().getEnd();
	}

	/**
	 * Returns the last four characters of the subject string.
	 */
	protected String getTraceName() {
		// Needs a non-null subject of at least four characters, otherwise this throws.
		String string = getSubject().getString();
		return string.substring(string.length() - 4).toUpperCase();
	}

	/**
	 * Constructs a <code>TimeRange</code> based on the start time and width in seconds.
	 */
	private TimeRange makeRange(TraceSettings traceSettings) {
		// Milliseconds times 1,000,000 and seconds times 1,000,000,000 give the store's time
		// units. A start of 1000 ms with an HScale of 60 gives [1e9, 61e9).
		long startTime = traceSettings.getStartTimeInMillis() * (long)1000000;
		return new InclusiveExclusiveTimeRange(startTime, startTime + (traceSettings.getHScale() * (long)1000000000));
	}

	Token getSubject() {
		return m_subject;
	}

	Token getPredicate() {
		return m_predicate;
	}

	public boolean update(long mostRecentTime)	{
		String fullChannelId = getTraceSettings().getChannelName();
		String channelId = NPStore.instance().getBandId(fullChannelId).toString();
		try {
			resetImage(true);
			// A band id containing "ts" is read as time series; any other is read as binary RDF.
			if (channelId.indexOf("ts") > -1) {
				updateTimeSeries(channelId);
			} else {
				Token payloadId = null;
				// Any text of the full channel name past the band id becomes the payload id
				// filter. Without such text, no id is passed.
				if (fullChannelId.length() != channelId.length()) {
					payloadId = new LookupToken(fullChannelId.substring(channelId.length()));
				}
				updateBinaryRDF(channelId, payloadId);
			}

		} catch (StoreException e) {
			Log.error(this, 90, "Error getting data for " + getTraceSettings().getChannelName(), e);
		} catch (IOException e) {
			Log.error(this, 91, "Error getting data for " + getTraceSettings().getChannelName(), e);
		}
		// Always true, even after a logged store or I/O error, so ImageProducer always redraws
		// this trace.
		return true;
	}

	/**
	 * Prepares the request data in the <code>Image</code> by fetching the appropriate data from
	 * the <code>NPStore</code> and graphing it in the <code>Image</code> object.
	 */
	public void updateTimeSeries(String channelId) throws StoreException, IOException
	{
		HistoricTraceHandler handler = new HistoricTraceHandler(channelId);

		NPStore store = NPStore.instance();
		store.getUsingTime(handler, getTraceTime());
	}

	public void updateBinaryRDF(String channelId, Token payloadId) throws StoreException, IOException
	{
		HistoricTraceHandler handler = new HistoricTraceHandler(channelId, payloadId);

		NPStore store = NPStore.instance();
		store.getUsingTime(handler, getTraceTime());
	}

	/**
	 * <code>HistoricTraceHandler</code> is a <code>BasicNPPacketHandler</code> that
	 * passes the time series or binary RDF payloads of a band to this trace.
	 */
	class HistoricTraceHandler extends BasicNPPacketHandler {
		/**
		 * Constructs a <code>HistoricTraceHandler</code> using the <code>channelId</code>
		 * to limit which packets to process. All others are ignored.
		 */
		HistoricTraceHandler(String channelId, Token payloadId)
		{
			addBandName(channelId);
			BinaryRDFPayloadHandler handler = new BinaryRDFPayloadHandler(payloadId);
			addPayloadHandler(handler);
		}

		HistoricTraceHandler(String channelId)
		{
			addBandName(channelId);
			addPayloadHandler(new TimeSeriesPayloadHandler());
		}

	}

	class TimeSeriesPayloadHandler extends PayloadHandler {
		public void processPayload(Payload payload, NPPacket packet)
		{
			processTimeSeriesPayload((TimeSeriesPayload) payload);
		}
	}

	class BinaryRDFPayloadHandler extends PayloadHandler {
		BinaryRDFPayloadHandler(Token payloadId) {
			if (payloadId!=null) {
				payloadNames = new Token[] {payloadId};
			}
		}

		public void processPayload(Payload payload, NPPacket packet) {
			// Integer.MIN_VALUE marks that no packet has been seen. The first packet sets the base
			// sequence number and a buffer of sampleRate * HScale samples, and later packets are
			// placed by their offset from it. A new handler is built per update, so this resets
			// each time.
			if (m_firstSeqNo==Integer.MIN_VALUE) {
				m_firstSeqNo = packet.getSeqNo();
				setSamples(new int[getSampleRate()*getTraceSettings().getHScale()]);
			}
			setSampleFromBinaryRDFPayload(packet.getSeqNo()-m_firstSeqNo, (BinaryRDFPayload) payload,
									   getSubject(), getPredicate());
		}


		private int m_firstSeqNo = Integer.MIN_VALUE;
	}

	private Token m_subject;
	private Token m_predicate;
}
