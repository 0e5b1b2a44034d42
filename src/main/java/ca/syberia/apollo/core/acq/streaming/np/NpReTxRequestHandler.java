/*
 * Turns raw retransmission request buffers into DataRequest objects and routes each one to one of
 * two NpReTxThread workers. receive and process ignore null or empty buffers and pass the rest to
 * put. put picks a parser from the buffer header: an NC packet block, or RDF in binary or Turtle
 * form. Each parsed request goes to the high-priority thread when isHighPriority says so and that
 * thread exists, and otherwise to the normal thread. The high-priority thread exists only when the
 * retransmitter can be cloned, so every lifecycle and status method checks for it and combines
 * both threads' answers.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.DataRequestQueue;
import ca.syberia.apollo.core.acq.streaming.udp.ReTxRequestHandler;
import ca.syberia.apollo.core.acq.streaming.udp.ReceivedDataProcessor;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.nc.NcPacketFactory;
import ca.syberia.packet.nc.NcPacketImpl;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.range.TimeAndSequenceRangeImpl;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.brdf.block.BinaryRdfBlockFactory;
import ca.syberia.rdf.turtle.TurtleReader;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.Queue;
import ca.syberia.util.StringHelper;
import ca.syberia.util.rules.Rule;
import ca.syberia.util.rules.ShortCircuitRule;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NpReTxRequestHandler implements ReceivedDataProcessor, ReTxRequestHandler, DataRequestQueue.RequestChecker{

    /**
     * Always present; it is built on the queue given to the constructor, and replaceQueue only
     * ever affects this thread.
     */
    private final NpReTxThread m_threadForNormalRequests;
    /**
     * Null when cloneHandler returned null. Every method below checks this before using it.
     */
    private final NpReTxThread m_threadForHighPriorityRequests;
    /**
     * The normal thread's queue. It is also the source of the high-priority queue, and
     * isHighPriority asks it whether a request is a priority request.
     */
    private final DataRequestQueue m_normalThreadsDataRequestQueue;    
    /**
     * Holds a conditional for each thread that was created. conditionMet and the why methods all
     * delegate to it.
     */
    private final Rule m_isRunningOkRule;

    /**
     * Builds the normal thread first. The high-priority thread needs its own retransmitter from
     * cloneHandler; when that is null, only a warning is logged and the handler runs with the
     * normal thread alone.
     */
    public NpReTxRequestHandler(String name,
                                NpPacketRetransmitter handler,
                                DataRequestQueue retxRequestQueue,
                                NpPacketQueue responseQueue) {
        m_threadForNormalRequests =
                new NpReTxThread(StringHelper.getThreadName("NpReTxNormal", name), handler, retxRequestQueue,
                        responseQueue);
        m_normalThreadsDataRequestQueue = retxRequestQueue;
        m_isRunningOkRule = new ShortCircuitRule();
        m_isRunningOkRule.addConditional(m_threadForNormalRequests);
        NpPacketRetransmitter clonedHandler = handler.cloneHandler();
        if (clonedHandler != null) {
            m_threadForHighPriorityRequests =
                    new NpReTxThread(StringHelper.getThreadName("NpReTxHighPriority", name),
                                     clonedHandler,
                                     m_normalThreadsDataRequestQueue.createHighPriorityQueue(this),
                                     responseQueue);
            m_isRunningOkRule.addConditional(m_threadForHighPriorityRequests);
        } else {
            m_threadForHighPriorityRequests = null;
            Log.warning(this, 30, "NpReTxRequestHandler could not create thread for high priority requests");
        }
    }

    /**
     * Replaces the queue of the thread handling normal requests.
     *
     * @param retxRequestQueue replaces the old
     */
    public final void replaceQueue(Queue<DataRequest> retxRequestQueue) {
        // The high-priority thread keeps the queue it was built with.
        m_threadForNormalRequests.replaceQueue(retxRequestQueue);
    }

    /**
     * Starts the RetxThread to listen for incoming data requests.
     * Lets the thread run until it is closed.
     */
    public void start() {
        m_threadForNormalRequests.start();
        if (m_threadForHighPriorityRequests != null) {
            m_threadForHighPriorityRequests.start();
        }
    }

    /**
     * True only when each created thread has started. Without a high-priority thread, only the
     * normal one counts.
     */
    public boolean isStarted() {
        boolean started;
        if (m_threadForHighPriorityRequests != null) {
            started = m_threadForNormalRequests.isStarted() && m_threadForHighPriorityRequests.isStarted();
        } else {
            started = m_threadForNormalRequests.isStarted();
        }
        return started;
    }
    
    @Override
    public boolean isAlive() {
        if (m_threadForHighPriorityRequests != null) {
            return m_threadForNormalRequests.isAlive() && m_threadForHighPriorityRequests.isAlive();
        }
        return m_threadForNormalRequests.isAlive();
    }

    public void stop() {
        m_threadForNormalRequests.stop();
        if (m_threadForHighPriorityRequests != null) {
            m_threadForHighPriorityRequests.stop();
        }
    }

    /**
     * Sum of both threads' pending counts; for example, 3 queued on the normal thread and 2 on the
     * high-priority thread gives 5.
     */
    int size() {
    	int result = m_threadForNormalRequests.size();
    	if ( m_threadForHighPriorityRequests != null )
    		result += m_threadForHighPriorityRequests.size(); 
    	return result;
    }

    /**
     * Paused only when the normal thread is paused and, if present, the high-priority thread is
     * too. The second check is skipped once the first is false.
     */
    public boolean isPaused() {
    	boolean paused = m_threadForNormalRequests.isPaused();
    	if ( paused && m_threadForHighPriorityRequests != null ) {
    		paused &= m_threadForHighPriorityRequests.isPaused();
    	}
    	return paused;    		
    }

    /**
     * Only threads that have started are paused, while unpause below reaches each thread without
     * that check.
     */
    @Override
    public synchronized void pause() {
        if (m_threadForNormalRequests.isStarted()) {
            m_threadForNormalRequests.pause();
        }
        if (m_threadForHighPriorityRequests != null && m_threadForHighPriorityRequests.isStarted()) {
            m_threadForHighPriorityRequests.pause();
        }
    }

    @Override
    public synchronized void unpause() {
        m_threadForNormalRequests.unpause();
        if (m_threadForHighPriorityRequests != null) {
            m_threadForHighPriorityRequests.unpause();
        }
    }

    public boolean isRunningOk() {
        return conditionMet();
    }

    public String whyNotRunningOk() {
        return whyNot();
    }

	public void close() {
        m_threadForNormalRequests.close();
        if (m_threadForHighPriorityRequests != null) {
            m_threadForHighPriorityRequests.close();
        }
    }

    /**
     * True if either thread's retransmitter reports the request as already waiting to be
     * processed.
     */
    boolean isCurrentlyProcessing(DataRequest dataRequest) {
        if (m_threadForHighPriorityRequests != null) {
            return m_threadForNormalRequests.isCurrentlyProcessing(dataRequest) || m_threadForHighPriorityRequests.isCurrentlyProcessing(dataRequest);
        } else {
            return m_threadForNormalRequests.isCurrentlyProcessing(dataRequest);
        }
    }

    /**
     * One buffer can yield several requests. An exception from parsing or routing is logged, and
     * any requests from that buffer not yet routed are dropped.
     */
    protected void put(byte[] request){
        try {
            List<DataRequest> dataRequests = makeReTxRequests(request);
            for (DataRequest dataRequest : dataRequests) {
                // Without a high-priority thread, priority requests fall through to the normal
                // thread.
                if (isHighPriority(dataRequest) && m_threadForHighPriorityRequests != null) {
                    m_threadForHighPriorityRequests.put(dataRequest);
                } else {
                    m_threadForNormalRequests.put(dataRequest);
                }
            }
        } catch (Exception e) {
            Log.warning(this, 21, "Could not read DataRequest", e);
        }
    }

    /**
     * As the RequestChecker handed to the high-priority queue, it moves a request that is not high
     * priority onto the normal thread and returns false; it returns true for a request that keeps
     * its high priority.
     */
    public boolean continueProcessing(DataRequest request) {
        boolean highPriority = isHighPriority(request);
        if (!highPriority) {
            m_threadForNormalRequests.put(request);
        }
        return highPriority;
    }

    /**
     * High priority means a meta band, the band named BAND_NAQSINFO, or a request the normal queue
     * reports as a priority request.
     */
    private boolean isHighPriority(DataRequest dataRequest) {
        return dataRequest.getBandId().isMeta()
                || dataRequest.getBandId().getBandName().equals(PredefinedTokens.BAND_NAQSINFO)
                || m_normalThreadsDataRequestQueue.isPriorityRequest(dataRequest);
    }

    public void receive(ByteArray byteArray) {
        if (byteArray != null && byteArray.getLength() > 0) {
            put(byteArray.toArray());
        }
    }

    /**
     * A buffer counts as an NC block only when its version field equals 0x4E43 and it holds at
     * least the size its header declares. Anything else, including a truncated NC block, goes to
     * the RDF parser.
     */
    private DataRequestParser classifyReTxRequestBuffer(byte[] buffer) {
        if ((NcPacketImpl.getVersion(buffer) == 0x4E43) && (buffer.length >= NcPacketImpl.getSize(buffer)))
            return NcDataRequestParser.NC_PARSER;
        else
            return RdfDataRequestParser.RDF_PARSER;
    }

    private List<DataRequest> makeReTxRequests(final byte[] buffer) {
        DataRequestParser maker = classifyReTxRequestBuffer(buffer);
        return maker.parse(buffer);
    }

    /**
     * Only the first subject the model yields is checked. The result is null, with an error
     * logged, when there is no subject or its string does not contain RESOURCE_MESSAGE's text.
     */
    public static NmxField getFirstSubject(RdfModel rdf) {
        Collection subjects = rdf.getSubjects();
        Iterator subjIter = subjects.iterator();
        if (subjIter.hasNext() == false) {
            Log.report(NpReTxRequestHandler.class, 2, Log.ERROR, "unable to get channel name");
            return null;
        }

        NmxField subject = (NmxField) subjIter.next();
        String str = subject.getString();
        if (str.indexOf(PredefinedTokens.RESOURCE_MESSAGE.toString()) < 0) {
            Log.report(NpReTxRequestHandler.class, 11, Log.ERROR, "Don't know what to do with subject: " +
                                 subject + "; Expecting subject: " +
                                 PredefinedTokens.RESOURCE_MESSAGE.toString());

            return null;
        }

        return subject;
    }


    /**
     * Null both when the band is absent and when the subject has more than one band object; only
     * the second case is logged.
     */
    public static NmxField retrieveBandId(RdfModel triples, NmxField subject) {
        // should only be one band object
        NmxField bandId = null;
        try {
            bandId = triples.getObjectWithSubjectPredicate(subject, PredefinedTokens.NMX_TERMS_BAND);
        } catch (MultipleValuesException e2) {
            Log.report(NpReTxRequestHandler.class, 14, Log.ERROR, "Retx message has multiple bands");
        }
        return bandId;
    }


    /**
     * Returns nullValue only when the object is missing. A repeated predicate logs a warning and
     * yields 0. A non-numeric object makes Long.parseLong throw NumberFormatException, which
     * reaches the catch in put.
     */
    static long getObjectValue(RdfModel triples, NmxField subject, NmxField predicate, long nullValue) {
        long result = 0;
        try {
        	NmxField object = triples.getObjectWithSubjectPredicate(subject, predicate);
            if ( object == null ) return nullValue;
            result = Long.parseLong(object.toString());
        } catch (MultipleValuesException e) {
            Log.warning(NpReTxRequestHandler.class, 3,  "Unable to get "+predicate, e);
        }
        return result;
    }

    /**
     * The rule methods below all delegate to the combined running-ok rule built in the
     * constructor.
     */
    public boolean conditionMet() {
        return m_isRunningOkRule.conditionMet();
    }

    public String why() {
        return m_isRunningOkRule.why();
    }

    public String whyLast() {
        return m_isRunningOkRule.whyLast();
    }

    public String whyNot() {
        return m_isRunningOkRule.whyNot();
    }

    public String whyNotLast() {
        return m_isRunningOkRule.whyNotLast();
    }

	
	/**
	 * Reads one request described as RDF triples about a single message subject.
	 */
	static class RdfDataRequestParser implements DataRequestParser {

		public static final DataRequestParser RDF_PARSER = new RdfDataRequestParser();

		private RdfDataRequestParser() {}

		/**
		 * Yields at most one request. A missing sequence or time value becomes -1, while an
		 * unreadable model, a missing subject or a missing band yields an empty list.
		 */
		public List<DataRequest> parse(final byte[] buffer) {
			RdfModel triples = readReTxRequest(buffer);
			if ( triples == null ) return Collections.emptyList();
			NmxField subject = getFirstSubject(triples);
			if ( subject == null ) return Collections.emptyList();
			int startSeqNo = (int) getObjectValue(triples, subject, PredefinedTokens.NMX_DATA_START_SEQ_NO, -1);
			int endSeqNo = (int) getObjectValue(triples, subject, PredefinedTokens.NMX_DATA_END_SEQ_NO, -1);
			long startTime = getObjectValue(triples, subject, PredefinedTokens.NMX_DATA_START_TIME, -1);
			long endTime = getObjectValue(triples, subject, PredefinedTokens.NMX_DATA_END_TIME, -1);
			NmxField bandId = retrieveBandId(triples, subject);
			if ( bandId == null ) {
				Log.error(this, 12, "Unable to find band in ReTx message.");
				return Collections.emptyList();
			}
			return Collections.singletonList(new DataRequest(BandId.get(bandId), new TimeAndSequenceRangeImpl(startTime,
										   endTime, startSeqNo, endSeqNo)));
		}

		/**
		 * The block factory decides whether the buffer is binary RDF; anything else is decoded as
		 * Turtle text. A read failure returns null, which parse turns into an empty list.
		 */
		private RdfModel readReTxRequest(final byte[] buffer) {
			if (BinaryRdfBlockFactory.isBinaryRdfBlock(buffer)) {
				try {
					 return BinaryRdfBlockFactory.getReader(buffer).read(buffer);
				} catch (IOException e) {
					Log.warning(this, 1, "Could not parse BRDF DataRequest", e);
					return null;
				}
			} else {
				return processTurtle(buffer);
			}
		}

		/**
		 * A null from decoding stops here before any Turtle parsing.
		 */
		private RdfModel processTurtle(final byte[] buffer) {
			String dataRequest = makeString(buffer);
			if ( dataRequest == null ) return null;
			return readTurtle(dataRequest);
		}

		private String makeString(final byte[] data) {
			try {
				return new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.warning(this,71, "Invalid message");
				return null;
			}
		}

		/**
		 * Returns null when the Turtle cannot be read; the failure is logged as an error.
		 */
		private RdfModel readTurtle(final String dataRequest) {
			RdfModel triples = null;
			try {
				triples = (new TurtleReader(dataRequest)).getTriples();
			} catch (IOException e) {
				Log.error(this,72, "Invalid TURTLE", e);
			}
			return triples;
		}
	}
	
	/**
	 * Walks a block of back-to-back NC packets and keeps only the retransmit commands.
	 */
	private static class NcDataRequestParser implements DataRequestParser {

		static final DataRequestParser NC_PARSER = new NcDataRequestParser();

		public List<DataRequest> parse(byte[] buffer) {
			try {
				int bytesRead = 0;
				// The first packet's size only sets the starting list capacity; for example, a
				// 600-byte buffer of 60-byte packets starts with capacity 10.
				int packetSize = NcPacketImpl.getSize(buffer, bytesRead);
				List<DataRequest> requests = new ArrayList<>(buffer.length / packetSize);
				NcPacket nc;
				while (bytesRead < buffer.length) {
					// Each packet's size is read at its own offset, so packets in one block may
					// differ in length.
					packetSize = NcPacketImpl.getSize(buffer, bytesRead);
					// A bad packet is logged with its offset and skipped. The finally block still
					// advances by its declared size, so later packets are still read.
					try {
						nc = NcPacketFactory.get().create(buffer, bytesRead, packetSize);
						// Packets that are not retransmit commands are skipped without logging.
						if (ReTxNCPacket.isReTxCommand(nc)) {
							final ReTxNCPacket packet = (ReTxNCPacket) nc;
							packet.validateAsCommand();
							requests.add(new DataRequest(packet.getRequestBandId(), new TimeAndSequenceRangeImpl(packet.getRequestStartTime(),
									packet.getRequestEndTime(),
											packet.getRequestFirstSeqNo(),
											packet.getRequestLastSeqNo())));
						}
					} catch (NPException e) {
						Log.warning(this,81, "Invalid DataRequest command @" + bytesRead, e);
					} finally {
						bytesRead += packetSize;
					}
				}
				return requests;
			} catch (NPException e) {
				Log.warning(this,82, "Invalid DataRequest block", e);
			}
			return Collections.emptyList();
		}
	}

	/**
	 * Same path as receive, except that put is given the array from getArray.
	 */
	@Override
	public void process(ByteArray data) {
		if (data != null && data.getLength() > 0) {
			put(data.getArray());
		}		
	}

	/**
	 * Turns one raw buffer into requests. Both parsers return an empty list, never null, when
	 * nothing usable is found.
	 */
	interface DataRequestParser {

		List<DataRequest> parse(byte[] buffer);

	}
}
