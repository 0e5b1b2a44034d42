/*
 * Shared state and utilities for availability replies: the response, return format, store,
 * requested channels, parsed channel specs and a count of sent packets. Replies go out either as
 * RDF, as Turtle or binary RDF through writeResponseIntoFormat, or as a raw NPPacket through
 * sendPacket. getChannelsFromURI parses channel specs of the form name;sequence;time into
 * ReceivedChannel entries, replacing any earlier list. getValidStore takes the registry's active
 * retrieval store and answers 410 when there is none.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.BinaryRdfWriter;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

public abstract class AvailabilityServletHelper { 
	
	/**
	 * Empty until set; checkIfValidFormat treats the empty value as unsupported.
	 */
	private String m_returnFormat = "";
	private int m_sentPacketsNumber = 0;
    private RetrievalStore m_store = null;
    private String[] m_channels = null;   
    private HttpServletResponse m_response = null; 
    private NPPacket m_sentPacket = null;
    private ArrayList m_receivedChannels = new ArrayList();
    private DataAvailabilityHelperImpl m_helper = null;
    
	/**
	 * Only this method counts packets; setSentPacket alone leaves the counter unchanged.
	 */
	protected void setSentPacketAndPacketNumber(NPPacket latestPacket) {
		setSentPacket(latestPacket);
		m_sentPacketsNumber++;
	}
	
	public void setSentPacket(NPPacket packet) {
		m_sentPacket = packet;
	}
	
	
	public int getSentPacketsNumber() {
		return m_sentPacketsNumber;
	}

	protected String getBandIdForChannel(String channel) throws StoreException {
    	// Each call replaces the shared helper with a new instance.
    	setHelper(new DataAvailabilityHelperImpl());

    	BandId id = getHelper().getBandIdFromChannel(NmxFieldFactory.load(channel));
		// An unknown channel sends a 400 and returns null, so callers must check for null and
		// write nothing further.
		if (id == null) {
			ErrorResponse.sendErrorMessage(m_response, 400, "Can not find bands for channels!");
			return null;
		}
		
		return id.toString();
	}
	
    public long getTimeInMillis(String time) throws ParseException {
		// Expects ISO 8601 text without a zone; text that does not parse throws ParseException.
		DateFormatter formatter = DateFormats.getISO8601NoZone();
		return formatter.parseToMillis(time);
    }
	
	
    protected boolean writeResponseIntoFormat(HttpServletResponse aResponse,	MetaBundle bundle, String responseFormat) throws 
    		IOException, Exception {
		
		TurtleWriter turtleWriter = null;
		DataOutputStream out = null;
		OutputStream stream = aResponse.getOutputStream();
		// Returns false without writing anything when the container gives no stream.
		if (stream == null) {
			return false;
		}
		// write to a buffer first, so a failure surfaces before anything is written to the response
		ByteArrayOutputStream checkStream = new ByteArrayOutputStream (400); 
		writeToStreamTest(bundle, responseFormat, checkStream);
		
		out = new DataOutputStream(stream);
		if (responseFormat.equalsIgnoreCase("turtle")) {
			aResponse.setContentType("application/turtle");
			turtleWriter = new TurtleWriter();
			turtleWriter.write(bundle, out);
		}
		else {
			// Any format other than turtle falls through to binary RDF; only BRDF and
			// javaScriptBRDF set a content type, so any other format is written as binary with no
			// type set here.
			if (responseFormat.equalsIgnoreCase("BRDF")) {
				aResponse.setContentType("application/BRDF");	
			}
			else {
				if (responseFormat.equalsIgnoreCase("javaScriptBRDF")) {
					aResponse.setContentType("application/dns.ca.nmx.brdf");
				}
			}
			BinaryRdfWriter brdfWriter = new BinaryRdfWriter();
			brdfWriter.write(bundle, out);
		}
		
		out.flush();
		return true;
	}
    
    // true when the return format is none of the supported ones
    protected boolean checkIfValidFormat() {
    	// Matching ignores case, so "Turtle" counts as supported and this returns false.
    	return !this.m_returnFormat.equalsIgnoreCase("turtle") &&
        !this.m_returnFormat.equalsIgnoreCase("BRDF") &&
        !this.m_returnFormat.equalsIgnoreCase("javaScriptBRDF");
    }
    
    /**
     * Repeats the branch choice of writeResponseIntoFormat, turtle or else binary, but writes into
     * a throwaway buffer.
     */
    private void writeToStreamTest(MetaBundle bundle, String responseFormat,
			ByteArrayOutputStream checkStream) throws IOException, Exception {

		TurtleWriter turtleWriter = null;
		DataOutputStream out = new DataOutputStream(checkStream);
		if (responseFormat.equalsIgnoreCase("turtle")) {
			turtleWriter = new TurtleWriter();
			turtleWriter.write(bundle, out);
		} else {
			BinaryRdfWriter brdfWriter = new BinaryRdfWriter();
			brdfWriter.write(bundle, out);
		}
	}
    
    
    protected RetrievalStore getValidStore(HttpServletResponse aResponse) throws Exception {
        RetrievalStore store = null;
        try {
            store = StoreRegistryFinder.get().getActiveRetrievalStore();
            if (store != null) {
                return store;
            }
            // A null active store and a NoStoreException both give the same 410 and a null result.
            ErrorResponse.sendErrorMessage(aResponse, 410, "NoStoreException!");
            return null;
        }
        catch (NoStoreException e) {
            ErrorResponse.sendErrorMessage(aResponse, 410, "NoStoreException!");
            return null;
        }
    }
    
    protected void sendPacket(NPPacket packet) throws IOException, Exception {
        // The content type is set before the stream is fetched and written.
        getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_NP.toString());
        OutputStream stream = getResponse().getOutputStream();
        DataOutputStream dataStream = new DataOutputStream (stream);
        packet.write(dataStream);
        dataStream.flush();
    }
    
    protected boolean areChannelsValid(boolean sendMessage) {
        try {
            // A null or empty array counts as missing; the 400 is sent only when sendMessage is
            // true.
            if(this.m_channels != null && m_channels.length != 0) {
            	return true;
            }
            else {
            	if (sendMessage == true)
            		ErrorResponse.sendErrorMessage(getResponse(), 400, "Channels not specified!");
            }
            return false;
        }
        catch (Exception e) {
            ErrorResponse.sendErrorMessage(getResponse(), 400, "Channels not specified!");
            return false;
        }
    }
    
    
    protected void getChannelsFromURI() throws Exception {
        this.getReceivedChannels().clear();
        // Requires channels to be set, as areChannelsValid checks; a malformed spec aborts with
        // ParseException, leaving the list partly filled.
        for(int k = 0; k < m_channels.length; ++k) {
            String currentChannel = m_channels[k];
            ReceivedChannel receivedChannel = parseChannel(currentChannel);
            m_receivedChannels.add(receivedChannel);
        }
    }
    
    protected ReceivedChannel parseChannel(String channel) throws ParseException {
    	
    	String actualChannel = null;
    	String startTime = null;
    	String startSeqNum = null;
    	StringTokenizer tokenizer = null;
    	ArrayList nextTokens = new ArrayList();
    
    	// Returning the delimiters makes each ';' its own token, so an empty field shows up as two
    	// ';' in a row. Example: "ch1;12;T" gives channel ch1, sequence 12 and time T; "ch1;;T"
    	// gives no sequence and time T; "ch1" and "ch1;12" throw, because a ';' must follow the
    	// channel and any sequence.
    	tokenizer = new StringTokenizer(channel, ";", true);
    	if (! isNextAString(tokenizer, nextTokens)) {
    		throw new ParseException(channel, 0);
    	}
    	// isNextAString inserts at index 0, so get(0) always holds the token just read.
    	actualChannel = (String) nextTokens.get(0);
    	
    	nextHasToBeSemicolon(tokenizer);
    	boolean isStartSeqNum = isNextAString(tokenizer, nextTokens);
    	if (isStartSeqNum == true) {
    		startSeqNum = (String) nextTokens.get(0);
    		nextHasToBeSemicolon(tokenizer);
    	}
    	boolean isStartTime = isNextAString(tokenizer, nextTokens);
    	if (isStartTime == true) {
    		startTime = (String) nextTokens.get(0);
     	}
					
		return (new ReceivedChannel(actualChannel, startSeqNum, startTime));
    }
    
    protected boolean isNextAString(StringTokenizer tokenizer, ArrayList theNext) {
    	if (tokenizer.hasMoreTokens()) {
    		String next = tokenizer.nextToken();
    		// A ';' here means an empty field; the delimiter has been consumed either way, which
    		// is what lets "ch1;;T" reach T.
    		if (next.equals(";"))
    			return false;
    		else {
    			if (next.length() > 0) {
    				theNext.add(0,next);
    				return true;
    			} 
    			else
    				return false;
    		}	
    	}
		else
    		return false;
    }


    /**
     * Either returns true or throws; reaching the end of input counts as a missing ';'.
     */
    protected boolean nextHasToBeSemicolon(StringTokenizer tokenizer) throws ParseException {
    	if (tokenizer.hasMoreTokens()) {
    		String next = tokenizer.nextToken();
    		if (next.equals(";"))
    			return true;
    		else
    			throw new ParseException(next,0);
    	}
    	else
    		throw new ParseException("",0);
    }
    
	public HttpServletResponse getResponse() {
		return m_response;
	}

	public void setResponse(HttpServletResponse aResponse) {
		this.m_response = aResponse;
	}
	public RetrievalStore getStore() {
		return m_store;
	}

	public void setStore(RetrievalStore aStore) {
		this.m_store = aStore;
	}

	public String[] getChannels() {
		return m_channels;
	}

	public void setChannels(String[] channels) {
		this.m_channels = channels;
	}

	public ArrayList getReceivedChannels() {
		return m_receivedChannels;
	}

	public void setReceivedChannels(ArrayList theReceivedChannels) {
		this.m_receivedChannels = theReceivedChannels;
	}

	public NPPacket getSentPacket() {
		return m_sentPacket;
	}

	public void setSentPacketsNumber(int packetsNumber) {
		m_sentPacketsNumber = packetsNumber;
	}

	public String getReturnFormat() {
		return m_returnFormat;
	}

	public void setReturnFormat(String format) {
		this.m_returnFormat = format;
	}
	
	public DataAvailabilityHelperImpl getHelper() {
		return m_helper;
	}

	public void setHelper(DataAvailabilityHelperImpl availabilityHelper) {
		this.m_helper = availabilityHelper;
	}

}
