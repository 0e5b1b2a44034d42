/*
 * Turns retransmission requests, which arrive as UTF-8 Turtle text in byte arrays, into a band
 * plus a packet range, and then either serves each one at once or queues it. Requests for the SOH
 * controller band or for meta bands are read from the store inside put and passed packet by packet
 * to the high-priority consumer. Other requests wait in the BufferedConsumer queue and are later
 * served through process, which pulls their packets through ExtractHandler into the retransmission
 * PacketQueue with a ReTx flag header. A request is dropped if an equal one is queued, if a queued
 * range covers it or merges it in, or if the extraction in progress will still deliver it. The
 * pause flag is shared between pause, unpause and process through this object's monitor.
 */
package ca.syberia.apollo.acq;

import ca.syberia.np.ExtensionHeader;
import ca.syberia.np.NPPacket;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SeparatePacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.TurtleException;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.store.NPStore;
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.Consumer;
import ca.syberia.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;

public class ReTxRequestHandler 
	extends BufferedConsumer
	implements Consumer
{
	/**
	 * Capacity handed to the BufferedConsumer base for normal-priority requests; high-priority
	 * requests never enter this queue.
	 */
	private static final int MAX_QUEUE_SIZE = 25;
	
	private final ExtractHandler m_extractHandler; 
	private final Consumer m_highPriorityConsumer;
	/**
	 * Counts accepted requests on both paths; unparseable requests and dropped duplicates are not
	 * counted.
	 */
	private int m_requestsReceived = 0;
	/**
	 * Bumped once per processRequest call, even when the store read fails.
	 */
	private int m_requestsProcessed = 0;
	
	public ReTxRequestHandler(Consumer highPriorityConsumer, PacketQueue aPacketQueue) {
		super("ReTxRequestHandler", MAX_QUEUE_SIZE);
		m_extractHandler = new ExtractHandler(aPacketQueue);
		m_highPriorityConsumer = highPriorityConsumer;
	}

	public void open() {
		Log.report(this, 1, 2, "Starting ...");
	}

	public void stop() {
		// Finishing the extract handler first also clears its range in progress and recorded
		// ranges, so isWaiting stops matching the old extraction.
		m_extractHandler.finish();
		super.stop();
	}

	public void close() {
		reportStatus();
		Log.report(this, 2, 2, "Closing thread.");
	}

	/**
	 * Set by pause and cleared by unpause; process checks it before each queued request and blocks
	 * in doPause while it is true.
	 */
	private boolean m_paused = false;

	public synchronized void pause() {
		m_paused = true;
	}

	/**
	 * Waits on this object's monitor until unpause clears the flag and notifies; an interrupt ends
	 * the wait early and the pending request is then processed anyway.
	 */
	private synchronized void doPause() {
		try {
			while (m_paused) {
				wait();
			}
		} catch (InterruptedException e) {
		}
	}

	public synchronized void unpause() {
		m_paused = false;
		notify();
	}
	
	private void reportStatus() {
		Log.verbose(this, 99, new StringBuffer().append("ReTxRequests received: ")
				.append(m_requestsReceived)
				.append(" Requests processed: ")
				.append(m_requestsProcessed)
				.append(" Packets process to send: ")
				.append(m_extractHandler.getPacketsProcessed())
				.toString());
	}
	
	public int size() {
		return getQsize();
	}

	/**
	 * The request must be a byte array; a ClassCastException or any parse failure such as a
	 * NumberFormatException ends up in the catch below and is only logged.
	 */
	public void put(Object request) {
		try {
			ReTxRequest reTxRequest = makeReTxRequest((byte[]) request);
			if (reTxRequest == null)
			{
				return;
			}
			// The duplicate check runs before the priority split, so repeated high-priority
			// requests are dropped too; when a queued range absorbs this one by merging, the new
			// request is discarded.
			if (doesQContain(reTxRequest)) return;
			
			if (isHighPriority(reTxRequest.band)) {
				// Served synchronously in the caller of put, bypassing the queue and the pause
				// flag.
				processHighPriorityRequest(reTxRequest, m_highPriorityConsumer);
			}
			else
			{
				if (Log.isDebug()) {
					Log.debug(this, 22, new StringBuffer()
						.append("Adding request: ")
						.append(reTxRequest)
						.toString());
				}
				append(reTxRequest);
			}
			++m_requestsReceived;
		} catch (Exception e) {
			if (Log.isWarning()) {
				Log.warning(this, 21, "Could not read ReTxRequest", e);
			}
		}

	}

	/**
	 * Each packet the store delivers goes straight to the consumer, without the copy, ReTx header
	 * or range bookkeeping that ExtractHandler adds.
	 */
	private void processHighPriorityRequest(ReTxRequest reTxRequest, final Consumer consumer) {
		processRequest(reTxRequest, new NPPacketHandler() {

			protected void processPacket(NPPacket packet) {
				consumer.put(packet);				
			}
		});
	}
	
	private boolean isHighPriority(BandId bandId) {
		Token name = bandId.getBandName();
		// A band with no name is never high priority, even if it is meta.
		return (name != null
				&& (name.equals(PredefinedTokens.BAND_SOH_CONTROLLER)
				|| bandId.isMeta()));
	}

	// Checks whether the received request is already queued, either as an
	// equal request or as one covered by the pending requests.
	protected boolean doesQContain(Object obj) {
		if (super.doesQContain(obj)) {
			return true;
		}
		return doesQContainRequest((ReTxRequest) obj);
	}

	// Checks whether the requested range is currently being extracted, or is
	// contained in (or merged into) a queued request for the same band.
	private boolean doesQContainRequest(ReTxRequest request) {

		// The handler's fields are read here without the handler's own locking while process may
		// be updating them.
		if (request.band.equals(m_extractHandler.m_bandInProgress)
				&& m_extractHandler.isWaiting(request.range)) {
			return true;
		}
		// Holds the queue's lock so no element is added or removed during the scan.
		synchronized (objQ) {
			Iterator it = objQ.getList().iterator();
			while (it.hasNext()) {
				ReTxRequest next = (ReTxRequest) it.next();
				if (next.band.equals(request.band)) {					
					if (next.range.contains(request.range)) {
						return true;
					}

					// Only reached when the queued range does not already contain the new one; if
					// merge reports success the queued request now stands for both.
					if (next.range.merge(request.range)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns null after logging when the text is not valid Turtle.
	 */
	private TurtleTriplesBundle getTTBFromString(String reTxRequest) 
	{
		TurtleTriplesBundle ttb = null;		
		try {
			ttb = new TurtleTriplesBundle(reTxRequest);
		} catch (TurtleException e) {
			Log.report(this, 1, 4, "Invalid TURTLE");
		}
		return ttb;
	}

	/**
	 * Only the first subject the bundle's iterator yields is used; null when the bundle has none.
	 */
	private String getFirstSubject(TurtleTriplesBundle ttb)
	{
		Collection subjects = ttb.getSubjects();

		Iterator subjIter = subjects.iterator();
		if (!subjIter.hasNext()) {
			Log.report(this, 2, 4, "unable to get channel name");
			return null;
		}
		String subject = null;

		subject =(String)subjIter.next();

		return subject;
	}
	
	/**
	 * Decodes the bytes, parses the Turtle, checks that the first subject names an NMX message,
	 * then reads both sequence numbers, both times and the band; null means the message was
	 * rejected and logged.
	 */
	public ReTxRequest makeReTxRequest(byte[] buffer)	
	{
		String reTxRequest = makeMessage(buffer);	
		
		if (reTxRequest == null) return null;
				
		TurtleTriplesBundle ttb = getTTBFromString(reTxRequest);
		if (ttb == null) return null;
		
		String subject = getFirstSubject(ttb);
		
		// Substring match: any subject whose text contains the NMX message token is accepted.
		if (subject.indexOf(PredefinedTokens.NMX_MESSAGE.toString()) < 0)
		{
			Log.report(this, 11, 4, new StringBuffer()
				.append("Don't know what to do with subject: ")
				.append(subject)
				.append("; Expecting subject: ")
				.append(PredefinedTokens.NMX_MESSAGE.toString())
				.toString());
			return null;				
		}
		Collection predicates = ttb.getPredicatesForSubject(subject);		

		// get start seq no
		int startSeqNo = (int)getObjectValue(ttb, subject, predicates, 
				PredefinedTokens.NMX_DATA_START_SEQ_NO.toString());
		// get end seq no
		int endSeqNo = (int)getObjectValue(ttb, subject, predicates, 
				PredefinedTokens.NMX_DATA_END_SEQ_NO.toString());
		// get start time
		long lastResetTime = getObjectValue(ttb, subject, predicates, 
				PredefinedTokens.NMX_DATA_START_TIME.getString());

		long endTime = getObjectValue(ttb, subject, predicates, 
				PredefinedTokens.NMX_DATA_END_TIME.getString());
		
		// get band id
		String band = retrieveBand(ttb, subject, predicates);
		// A missing band and a band given more than once both arrive here as null.
		if (band == null)
		{
			Log.error(this, 12, "Unable to find band id in ReTx message." );
			return null;
		}
		BandId bandId = new BandId(band);
		
		PacketRange range = makePacketRange(startSeqNo, endSeqNo, lastResetTime,
				endTime, bandId);
		return new ReTxRequest(subject, range, bandId);
	}

	private PacketRange makePacketRange(int startSeqNo, int endSeqNo,
			long lastResetTime, long endTime, BandId bandId) {
		PacketRange range = null;
		
		// Both range kinds get the same arguments in the same order: start time, end time, first
		// and last sequence number.
		if (bandId.isTimeSeries()) {
			range = new ContiguousPacketRange(lastResetTime, endTime, startSeqNo, endSeqNo);
		}
		else
		{
			range = new SeparatePacketRange(lastResetTime, endTime, startSeqNo, endSeqNo);
		}		
		return range;
	}

	protected void process(Object obj) {
		NPPacketHandler handler = m_extractHandler;

		if (obj == null) {
			return;
		}

		// Checked before each queued request, so a pause takes effect between requests and never
		// in the middle of one.
		if (m_paused) {
			doPause();
		}

		ReTxRequest request = (ReTxRequest) obj;
		processRequest(request, handler);
	}

	/**
	 * Shared by the queued path with ExtractHandler and by the high-priority path with a
	 * forwarding handler.
	 */
	private void processRequest(ReTxRequest request, NPPacketHandler handler) {
		PacketRange range = request.range;
		if (Log.isDebug()) {
			Log.debug(this, 10, new StringBuffer().append("ReTxRequest for ")
					.append(request.band).append(" [").append(
							range.toString()).append("]").toString());
		}

		TimeRange timeRange = range.getTime();
		// The store range includes the last requested sequence number, so a request for 10
		// through 14 is passed as 10 to 14.
		SequenceRange seqRange = new SequenceRange(range.getFirstSeqNo(), range
				.getLastSeqNo());

		// Resets the handler's band list to just this request's band, since the extract handler is
		// reused from one request to the next.
		handler.setBandIds(null);
		handler.addBandId(request.band);
		try {
			// We are extracting for ReTx
			if (handler == m_extractHandler) {
				// Identify which range we're currently processing
				m_extractHandler.m_bandInProgress = request.band;
				m_extractHandler.setRangeInProgress(request.range);
			}

			// The store calls the handler's processPacket for each matching packet; any exception
			// is logged and the request still counts as processed.
			NPStore.instance().getUsingSequenceAndTime(handler, seqRange,
					timeRange);

		} catch (Exception e) {
			Log.error(this, 6, "Failed to ReTx data", e);
		}

		m_requestsProcessed++;
		// Status is logged after every fifth request, for example at 5, 10 and 15.
		if (m_requestsProcessed % 5 == 0)
			reportStatus();
	}

	private String makeMessage(byte[] data) 
	{		
		String reTxRequest = null;		
		try {
			// Java requires every platform to support UTF-8, so the catch branch is not expected
			// to run.
			reTxRequest = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.warning(this, 12, "Invalid message");
			return null;
		}
		return reTxRequest;
	}
	
	/**
	 * Returns null both when no band predicate is present and when several values are found.
	 */
	private String retrieveBand(TurtleTriplesBundle ttb,
			String subject, Collection predicates) 
	{
		String bandName = null;
		try {
			
			bandName = getObjectString(ttb, subject, predicates, PredefinedTokens.NMX_TERMS_BAND.toString());
			
		} catch (TurtleTriplesBundle.MultipleValuesException e) {
			Log.error(this, 14, "ReTx message has multiple bands");
		}	
		
		return bandName;
	}

	/**
	 * Returns 0 when several values are found; a missing value reaches Long.parseLong as null and
	 * throws NumberFormatException to the caller.
	 */
	private long getObjectValue(TurtleTriplesBundle ttb, String subject,
			Collection predicates, String predicateSubString)
	{
		long objectValue = 0;
		try {
			String objectString = getObjectString(ttb, subject, predicates, predicateSubString);
			objectValue = Long.parseLong(objectString);
		} catch (TurtleTriplesBundle.MultipleValuesException e1) {
			Log.error(this, 3, new StringBuffer().append("unable to get ")
					.append(predicateSubString).toString());
		}
		
		return objectValue;
	}

	/**
	 * Predicates are compared by exact equality with the given string; if more than one entry
	 * matches, the last lookup is returned.
	 */
	private String getObjectString(TurtleTriplesBundle ttb, String subject,
			Collection predicates, String predicateSubString)
			throws TurtleTriplesBundle.MultipleValuesException {
		String objectString = null;
		Iterator predIter = predicates.iterator();
		while (predIter.hasNext())
		{
			String predicate = (String)predIter.next();
			if (predicate.equals(predicateSubString))
			{
				objectString = ttb.getObjectForSubjectAndPredicate(subject, predicate);				
			}
		}
		return objectString;
	}

	/**
	 * Holds the state of the single extraction in progress: its band, its requested range and the
	 * packet ranges already delivered.
	 */
	private class ExtractHandler extends NPPacketHandler  {
		private static final int MINIMUM_DELAY = 500; // 500 ms
		private final PacketQueue m_retxPacketQueue;

		private int m_packetsExtracted = 0;

		private BandId m_bandInProgress;

		private PacketRange m_rangeInProgress; 

		private final PacketRangeList m_rangesProcessed;
		
		ExtractHandler(PacketQueue aPacketQueue) {
			m_retxPacketQueue = aPacketQueue;
			m_rangesProcessed = new PacketRangeList();
		}

		public void setRangeInProgress(PacketRange aRangeInProgress) {
			m_rangeInProgress = aRangeInProgress;
		}

		/**
		 * A range the list rejects with IllegalArgumentException resets the record to only the
		 * range in progress.
		 */
		private void rangeProcessed(PacketRange aRangeProcessed) {
			try {
				m_rangesProcessed.add(aRangeProcessed);
			} catch (IllegalArgumentException e) {
				// processRequest set exactly one band before the store read, so the first band is
				// this request's band.
				BandId bandId = (BandId) getBandIds().iterator().next();
				Log.warning(this, 111, new StringBuffer()
					.append("Could not record range for: ")
					.append(bandId)
					.append(' ')
					.append(aRangeProcessed)
					.append('(')
					.append(aRangeProcessed.getClass())
					.append(')')
					.toString(), e);
				// Fall back to tracking only the range in progress
				m_rangesProcessed.clear();
				m_rangesProcessed.add(m_rangeInProgress);
			}
		}
		
		/**
		 * Example: with 10 to 20 in progress and packets 10 to 14 recorded, a request for 15 to 18
		 * is waiting and gets dropped, while one for 12 to 13 is already delivered and gets queued
		 * again.
		 */
		public boolean isWaiting(PacketRange aRange) {
			if (m_rangeInProgress != null) { 
				// Only need to wait if not done
				return !isDone() && m_rangeInProgress.contains(aRange) 
						&& !m_rangesProcessed.contains(aRange);
			}
			return false;
		}

		public void finish() {
			super.finish();
			m_rangeInProgress = null;
			m_rangesProcessed.clear();
		}

		private PacketQueue getPacketQueue() {
			return m_retxPacketQueue;
		}

		public int getPacketsProcessed() {
			return m_packetsExtracted;
		}

		protected void processPacket(NPPacket aPacket) {
			// The ReTx header is added to a new packet built from the store's packet.
			NPPacket packet = new NPPacket(aPacket);
			
			if (packet.isTimeSeries() && !packet.isContiguous())
			{
				Log.warning(this, 99, new StringBuffer()
					.append("Time Series packet is not contiguous: ")
					.append(packet.toString())
					.toString());
			}
			rangeProcessed(packet.getPacketRange());			
			
			NPTriple npTriple = new NPTriple(Token.BLANK_TOKEN,
					PredefinedTokens.NMX_NP_RETX_FLAG, new Boolean(true)); 
			ExtensionHeader extHdr = new ExtensionHeader(packet.getHeader(), npTriple);
			packet.addExtHeader(extHdr);
			
			// Retries every 500 ms while the queue refuses the packet; once the handler is done
			// the packet is given up but still counted below.
			while (!getPacketQueue().putPacket(packet) && !isDone()) {
				try {
					Thread.sleep(MINIMUM_DELAY);
				} catch (InterruptedException e) {
				}
			}

			m_packetsExtracted++;
		}
	}

	/**
	 * Boolean predicate to indicate whether two InetAddresses are on the same
	 * network segment
	 * 
	 * @param aNetmask
	 * @param anAddress1
	 * @param anAddress2
	 * @return True if the two addresses are on the same network segment
	 */
	public static final boolean isSameNetwork(InetAddress aNetmask,
			InetAddress anAddress1, InetAddress anAddress2) {
		if (aNetmask == null || anAddress1 == null || anAddress2 == null) {
			return false;
		}

		byte[] aNetmaskAddress = aNetmask.getAddress();
		byte[] anAddress1Address = anAddress1.getAddress();
		byte[] anAddress2Address = anAddress2.getAddress();

		// Java bytes are sign-extended to int on both sides, so the masked values still compare
		// equal exactly when the unsigned bytes do; for example mask byte 0xF0 with bytes 0x35 and
		// 0x3A gives 0x30 both times.
		for (int k = 0; k < aNetmaskAddress.length; ++k) {
			// Generate the network portion of each InetAddress, using Java's
			// signed byte semantics
			if (((int) anAddress1Address[k] & (int) aNetmaskAddress[k]) != ((int) anAddress2Address[k] & (int) aNetmaskAddress[k])) {
				return false;
			}
		}
		return true;
	}
    
	/**
	 * A queued retransmission request; equality compares only range and band, so two requests with
	 * different subjects for the same band and range count as duplicates.
	 */
	public static class ReTxRequest 
	{
		final PacketRange range; 
		final String subject;
		final BandId band;
		
		ReTxRequest(String aSubject, PacketRange aRange, BandId aBand) {
			range = aRange;
			subject = aSubject;
			band = aBand;
		}
		
		public boolean equals(Object obj)
		{
			ReTxRequest that = (ReTxRequest)obj;
			return that.range.equals(range) && this.band.equals(that.band);
		}

		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("ReTxRequest: ");
			buffer.append(band.toString());
			buffer.append(' ');
			buffer.append(range.toString());
			return buffer.toString();
		}
	}
}
