/*
 * Turns incoming retransmission requests, given as blocks or byte arrays, into band plus time and
 * sequence ranges, and serves them through a bounded consumer queue. Each buffer is read either as
 * an NC packet or as binary RDF or Turtle triples, and the first message subject supplies start
 * and end sequence numbers, start and end times and the band. Requests for the SOH controller
 * metadata band are served at once on the calling thread with a cloned packet handler. Other
 * requests are queued unless an equal one is queued or already pending in the handler. The
 * consumer thread serves them, can be held by pause and unpause, and sends an NC response packet
 * only when the returned status is not OK.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.DataSource;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataResponse;
import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.apollo.core.nt.BlockReceiver;
import ca.syberia.apollo.core.nt.ByteReceiver;
import ca.syberia.apollo.core.nt.NtBlock;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.nc.NCPacket;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.range.TimeAndSequenceRange;
import ca.syberia.range.TimeAndSequenceRangeImpl;
import ca.syberia.rdf.BinaryRdfBlockReader;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;

/**
 * A handler for NP reTxRequests.
 */
public class NpReTxRequestHandler
        extends BufferedConsumer implements BlockReceiver,  ByteReceiver {

    /**
     * Capacity handed to BufferedConsumer for queued requests.
     */
    private static final int MAX_QUEUE_SIZE = 25;

    /**
     * Milliseconds slept between failed attempts to put a response packet on the response queue.
     */
    private static final int TIME_BETWEEN_PUT_PACKET_ATTEMPTS = 250;

    /**
     * Serves queued requests; SOH controller requests get a clone of it instead.
     */
    private final NPPacketHandler m_handler;
    private final PacketQueue m_reTxResponseQueue;
        
    /**
     * Counts accepted requests, SOH ones included; duplicates and unreadable buffers are not
     * counted.
     */
    private int m_requestsReceived = 0;
    private int m_requestsProcessed = 0;
    /**
     * Set by pause and cleared by unpause, both under this object's lock; process checks it before
     * serving each request.
     */
    private boolean m_paused = false;

    public NpReTxRequestHandler(NPPacketHandler handler, PacketQueue reTxResponseQueue) {
        super("NpReTxRequestHandler", new PacketRangeQueue(), MAX_QUEUE_SIZE);

        m_handler = handler;
        m_reTxResponseQueue = reTxResponseQueue;
    }
    
    public void receiveBlock(final NtBlock block) {
        // A null block, or one without bytes, is dropped without logging.
        if (block == null || block.getBytes() == null) {
            return;
        }

        put(block.getBytes().toArray());
    }

    public void open() {
        Log.report(this, 1, 2, "Starting ...");
    }
    
    public void stop() {
        // The packet handler is finished before the base consumer stops.
        m_handler.finish();
        super.stop();
    }

    public int size() {
        return getQsize();
    }

    public synchronized void pause() {
        m_paused = true;
    }
    
    /**
     * Waits at most once: after the notify from unpause, or an interrupt, it returns and the
     * caller goes on with its request.
     */
    private synchronized void doPause() {
        try {
            if (m_paused) {
                wait();
            }
        } catch (InterruptedException e) {
            // ignore
        }
    }
    
    public synchronized void unpause() {
        m_paused = false;
        // notify wakes one waiting thread, which is the consumer blocked in doPause.
        notify();
    }

    public void close() {
        reportStatus();
        Log.report(this, 2, 2, "Closing thread.");
    }

    private void reportStatus() {
        Log.verbose(this, 99, new StringBuffer().append("ReTxRequests received: " ).append(m_requestsReceived)
                .append(" Requests processed: ").append(m_requestsProcessed)
                .append(" Packets process to send: ").append(m_handler.getNumPacketsProcessed()).toString());
    }

    protected void put(final byte[] request) {
        
        try {        
            // Returns null for unreadable content, a missing message subject or a missing band;
            // those buffers are skipped.
            final ReTxRequest reTxRequest = makeReTxRequest(request);
            if (reTxRequest != null) {
                if (isSohControllerMetadata(reTxRequest)) {
                    ++m_requestsReceived;
                    // The request bypasses the queue and the duplicate check, so it is not delayed
                    // behind queued work, and it is counted as received here and as processed in
                    // processRequest.
                    processRequest(reTxRequest, m_handler.cloneHandler());
                    return;
                } else if (doesQContain(reTxRequest) || isCurrentlyProcessing(reTxRequest)) {
                    // already queued or in progress
                    return;
                }

                // Duplicates are found with ReTxRequest.equals, which compares only band and
                // range.
                append(reTxRequest);
                ++m_requestsReceived;
            }
        } catch (Exception e) {
            // Any exception while reading or queueing drops this request after an optional
            // warning.
            if (Log.isWarning()) {
                Log.warning(this, 21, "Could not read ReTxRequest", e);
            }
        }
        return;
    }
    
    private boolean isSohControllerMetadata(final ReTxRequest reTxRequest) {
        return reTxRequest.getBandId().getBandName().equals(PredefinedTokens.BAND_SOH_CONTROLLER_META);
    }
    
    protected boolean isCurrentlyProcessing(DataRequest reTxRequest) {
        // Asks the handler whether a request with this band and range is still waiting to be sent.
        return m_handler.isWaitingToBeProcessed(reTxRequest.getBandId(), reTxRequest);
    }

    /**
     * Takes the contents of the byteArray and makes the reTxRequest from it.
     *
     * @param byteArray is the incoming data.
     */
    public void receive(ByteArray byteArray) {
        if (byteArray == null || byteArray.getLength() <= 0) {
            return;
        }

        put(byteArray.toArray());
    }

    private ReTxRequestReader classifyReTxRequestBuffer(byte[] buf) {
        // The buffer counts as an NC packet only when both its version field matches and its
        // declared size equals the buffer length; anything else goes to the RDF reader.
        if (NCPacket.getVersion(buf) == 0x4E43 && NCPacket.getSize(buf) == buf.length) {
            return new NCReTxRequestReader();
        }
        return new RdfReTxRequestReader();
    }

    private ReTxRequest makeReTxRequest(byte[] buffer) {
        ReTxRequestReader reTxRequestReader = classifyReTxRequestBuffer(buffer);

        // The same reader object is queried for sequence number and time below, because the NC
        // reader keeps the packet it parsed.
        TriplesBundle retxParameters = reTxRequestReader.readReTxRequest(buffer);
        if (retxParameters == null) {
            return null;
        }

        NmxField subject = getFirstSubject(retxParameters);
        if (subject == null) {
            return null;
        }

        // The long values are narrowed to int; when a predicate has several values getObjectValue
        // gives 0 for it.
        final int startSeqNo =
                (int)NpReTxRequestHandler.getObjectValue(retxParameters, subject, PredefinedTokens.NMX_DATA_START_SEQ_NO);
        final int endSeqNo =
                (int)NpReTxRequestHandler.getObjectValue(retxParameters, subject, PredefinedTokens.NMX_DATA_END_SEQ_NO);
        final long lastResetTime =
                NpReTxRequestHandler.getObjectValue(retxParameters, subject, PredefinedTokens.NMX_DATA_START_TIME);
        final long endTime =
                NpReTxRequestHandler.getObjectValue(retxParameters, subject, PredefinedTokens.NMX_DATA_END_TIME);
        NmxField bandId = retrieveBandId(retxParameters, subject);

        if (bandId == null) {
            Log.error(this, 12, "Unable to find band in ReTx message.");
            return null;
        }
        
        // The range takes times first, then sequence numbers: start time, end time, start seq, end
        // seq.
        return new ReTxRequest(
                new BandId(bandId),
                new TimeAndSequenceRangeImpl(lastResetTime, endTime, startSeqNo, endSeqNo), 
                reTxRequestReader.getSeqNoOfReTxRequest(), 
                reTxRequestReader.getTimeOfReTxRequest());
    }

    /**
     * Method to return the first subject of the ReTx request, if it contains "nmx:Message".
     * <p>
     * @param ttb TTB as a message
     * @return the first subject, or null
     */
    public static NmxField getFirstSubject(TriplesBundle ttb) {
        // Only the first subject in the bundle's iteration order is examined.
        final Collection col = ttb.getSubjects();
        final Iterator i = col.iterator();
        if (!i.hasNext()) {
            Log.report(NpReTxRequestHandler.class.getName(), 2, 4,
                    "unable to get channel name");
            return null;
        }
        NmxField subject = (NmxField)i.next();
        // The subject must contain the NMX_MESSAGE text anywhere in its string; otherwise null is
        // returned and the request is dropped.
        if (subject.getString().indexOf(PredefinedTokens.NMX_MESSAGE.toString()) < 0) {
            Log.report(NpReTxRequestHandler.class.getName(), 11, 4,
                    new StringBuffer().append("Don't know what to do with subject: ").append(subject)
                    .append("; Expecting subject: ").append(PredefinedTokens.NMX_MESSAGE.toString()).toString());
            return null;
        }
        return subject;
    }

    protected void process(final Object obj) {
        if (obj == null) {
            return;
        }

        // The pause check happens before each request, so a request already being served finishes
        // first.
        if (m_paused) {
            doPause();
        }

        // Only ReTxRequest objects are appended to the queue by put, so the cast holds.
        final ReTxRequest request = (ReTxRequest)obj;
        processRequest(request, m_handler);
    }

    private void processRequest(ReTxRequest request, NPPacketHandler handler) {
        if (Log.isDebug()) {
            Log.debug(this, 10, new StringBuffer().append("Processing ").append(request.toString()).toString());
        }

        try {
            // The finder decides how to retransmit and returns an HTTP-style status code.
            int httpStatusCode = DataAcquisitionFinder.get().handleRetransmitRequest(request, handler);

            // OK statuses send nothing from here; only failures are answered with a response
            // packet.
            if (!DataResponse.isOk(httpStatusCode)) {
                sendRetxResponse(request, httpStatusCode);
            }
        } catch (final Exception e) {
            Log.error(this, 6, "Failed to ReTx data", e);
        }

        // Counted even when the retransmit threw, so the figure means attempted requests.
        ++m_requestsProcessed;
        // The status is logged on every 5th processed request.
        if (m_requestsProcessed % 5 == 0) {
            reportStatus();
        }
    }

    private void sendRetxResponse(ReTxRequest request, int httpStatusCode) {
        // Without a response queue failures are only logged, never answered.
        if (m_reTxResponseQueue != null) {
            // The response echoes the request's own sequence number and time so the requester can
            // match it; the status is narrowed to short.
            ReTxNCPacket packet = ReTxNCPacket.createReTxNCResponse(request.getSeqNoOfRequest(),
                    request.getTimeOfRequest(), (short)httpStatusCode,
                    DataSource.get(),
                    request.getBandId(), request.getSequenceRange(), request.getTime());
            // Retries every 250 ms until the queue accepts the packet or stayAlive turns false;
            // interrupts only cut a sleep short.
            while(!m_reTxResponseQueue.putPacket(packet) && stayAlive) {
                try {
                    Thread.sleep(TIME_BETWEEN_PUT_PACKET_ATTEMPTS);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Method to retrieve the band Id from a TTB.
     * <p>
     * @param ttb the triples of the ReTx message
     * @param channelName the subject of the ReTx message
     * @return the band Id, or null
     */
    public static NmxField retrieveBandId(TriplesBundle ttb, NmxField channelName) {
        // Returns null both when no band is present and when several bands are present; the second
        // case is logged.
        NmxField predicateSubString = PredefinedTokens.NMX_TERMS_BAND;
        NmxField valueAsNmxString = null;
        try {
            valueAsNmxString = ttb.getObjectWithSubjectPredicate(channelName, predicateSubString);
        } catch (final MultipleValuesException e) {
            Log.report(NpReTxRequestHandler.class.getName(), 14, 4,
                    "Retx message has multiple bands");
        }
        return valueAsNmxString;
    }

    /**
     * This method returns the value of the (subject and predicate) in a long format.
     * <p>
     * @param tab the triples of the ReTx message
     * @param channelName the subject of the ReTx message
     * @param predicateSubString the predicate whose value is wanted
     *
     * @return the value in a <code>long</code> format, or 0 if there are multiple values
     */
    public static long getObjectValue(TriplesBundle tab, NmxField channelName, NmxField predicateSubString) {
        // Gives 0 when the predicate has several values; a value that is not a decimal long makes
        // Long.parseLong throw NumberFormatException, which reaches the catch in put.
        long endTime = 0;
        NmxField valueAsNmxString = null;
        try {
            valueAsNmxString = tab.getObjectWithSubjectPredicate(channelName, predicateSubString);
            endTime = Long.parseLong(valueAsNmxString.toString());
        } catch (MultipleValuesException e) {
            Log.report(NpReTxRequestHandler.class.getName(), 3, 4,
                    new StringBuffer().append("unable to get ").append(predicateSubString).toString());
        }
        return endTime;
    }

    /**
     * @param netMask is the internet address used as the network mask
     * @param destination is the destination address
     * @param source is the source address
     *
     * @return true if the destination address bits and the source address bits are equal for all bits
     * specified by the network mask. False otherwise or if any argument is null.
     */
    public static final boolean isSameNetwork(InetAddress netMask, InetAddress destination,
                                                 InetAddress source) {
        // Any null argument yields false.
        if( netMask == null || destination == null || source == null ) { return false; }

        final byte[] mask = netMask.getAddress();
        final byte[] d = destination.getAddress();
        final byte[] s = source.getAddress();

        for( int i=0; i< mask.length; i++) {
            if( (d[i] & mask[i]) != (s[i] & mask[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * readReTxRequest must be called before the two getters, which report on the buffer it read.
     */
    private interface ReTxRequestReader {
        TriplesBundle readReTxRequest(byte[] buf);
        int getSeqNoOfReTxRequest();
        long getTimeOfReTxRequest();
    }

    private static class NCReTxRequestReader implements ReTxRequestReader {
        /**
         * Stays null until a packet is parsed, so the getters fall back to defaults.
         */
        private ReTxNCPacket m_packet;

        NCReTxRequestReader() {
        }

        public TriplesBundle readReTxRequest(byte[] buf) {
            TriplesBundle tb = null;
            try {
                m_packet = new ReTxNCPacket(buf);
                m_packet.validateAsCommand();
                tb = m_packet.getReTxParameters();
            } catch (NPException e) {
                Log.warning(this, 81, "Invalid ReTx command", e);
            }
            return tb;
        }

        public int getSeqNoOfReTxRequest() {
            if (m_packet == null) {
                // Without a parsed packet the sequence number defaults to 1 and the time to the
                // current time in nanoseconds, since milliseconds times 1,000,000; for example
                // 1,500 ms gives 1,500,000,000.
                return 1;
            } else {
                return m_packet.getSeqNo();
            }
        }

        public long getTimeOfReTxRequest() {
            if (m_packet == null) {
                return System.currentTimeMillis() * 1000000L;
            } else {
                return m_packet.getTime();
            }
        }
    }

    private static class RdfReTxRequestReader implements ReTxRequestReader {

        RdfReTxRequestReader() {
        }

        public TriplesBundle readReTxRequest(byte[] buf) {
            // A binary RDF block is parsed as such; any other buffer is read as UTF-8 Turtle text.
            if (BinaryRdfBlockReader.isBinaryRdfBlock(buf)) {
                try {
                    return new BinaryRdfBlockReader().read(buf);
                } catch (IOException e) {
                    Log.warning(this, 1, "Could not parse BRDF ReTxRequest", e);
                    return null;
                }
            }
            return processTurtle(buf);
        }

        public int getSeqNoOfReTxRequest() {
            return 1;
        }

        public long getTimeOfReTxRequest() {
            return System.currentTimeMillis() * 1000000L;
        }

        private TriplesBundle processTurtle(byte[] buf) {
            String reTxRequest = makeString(buf);
            if (reTxRequest == null) {
                return null;
            }
            return readTurtle(reTxRequest);
        }

        private String makeString(final byte[] data) {
            try {
                return new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.warning(this, 71, "Invalid message");
                return null;
            }
        }

        private TriplesBundle readTurtle(String turtle) {
            TriplesBundle ttb = null;
            try {
                TurtleReader turtleReader = new TurtleReader(turtle);
                ttb = turtleReader.getTriples();
            } catch (IOException e) {
                // A Turtle parse failure returns null, so makeReTxRequest drops the request.
                Log.error(this, 72, "Invalid TURTLE", e);
            }
            return ttb;
        }
    }

    private static class ReTxRequest extends DataRequest {
        private final int m_seqNoOfRequest;
        private final long m_timeOfRequest;

        ReTxRequest(BandId bandId, TimeAndSequenceRange range, int seqNoOfRequest, long timeOfRequest) {
            super(bandId, range);
            m_seqNoOfRequest = seqNoOfRequest;
            m_timeOfRequest = timeOfRequest;
        }

        int getSeqNoOfRequest() {
            return m_seqNoOfRequest;
        }

        long getTimeOfRequest() {
            return m_timeOfRequest;
        }

        /**
         * Equality comes from DataRequest, so the request's own sequence number and time are
         * ignored and two requests for the same band and range count as duplicates.
         */
        public boolean equals(Object obj) {
            if (obj instanceof ReTxRequest) {
                return super.equals(obj);
            }
            return false;
        }

        public String toString() {
            return new StringBuffer().append("ReTxRequest for ").append(super.toString()).toString();
        }
    }
}
