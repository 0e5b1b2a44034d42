package ca.syberia.apollo.retrieval.store.availability;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.core.store.DataAvailabilityHelper;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.ReceivedChannel;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.BinaryRdfWriter;
import ca.syberia.rdf.turtle.TurtleWriter;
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
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

/**
 * Per-request state shared by the availability servlets: the response, the store, the channel
 * strings from the URL, the parsed channels and a count of sent packets. It holds a single
 * response, so an instance serves one request at a time.
 */
public abstract class AvailabilityServletHelper {

    private static final String MESSAGE_NO_AVAILABLE_STORE = "No Available Store";
    private String                       m_returnFormat            = "";
    private int                          m_sentPacketsNumber       = 0;
    private RetrievalStore               m_store                   = null;
    private String[]                     m_channels                = null;
    private HttpServletResponse          m_response                = null;
    private NPPacket                     m_sentPacket              = null;
    private List<ReceivedChannel>        m_receivedChannels        = new ArrayList<ReceivedChannel>();
	private final DataAvailabilityHelper m_helper                  = null;

    /**
     * Each call counts one more packet. Only setSentPacketsNumber resets the count.
     */
    protected void setSentPacketAndPacketNumber(NPPacket latestPacket) {

        setSentPacket(latestPacket);
        m_sentPacketsNumber++;
    }

    /**
     * @param packet
     *            the sent packet to set
     */
    public void setSentPacket(NPPacket packet) {

        this.m_sentPacket = packet;
    }

    /**
     * @return the number of sent packets
     */
    public int getSentPacketsNumber() {

        return m_sentPacketsNumber;
    }

    /**
     * @param channel
     *            the virtual channel
     * @return the band which the channel belongs to, or null when none is found
     * @throws StoreException
     */
    protected String getBandIdForChannel(String channel) throws StoreException {

        getHelper();
        BandId id = DataAvailabilityHelper.getBandForChannel(NmxFieldFactory.loadResource(channel));
        // With no band found, a 400 is already sent on the stored response and null is returned.
        // Callers must stop on null and write nothing more.
        if (id == null) {

            ErrorResponse.sendErrorMessage(this, m_response, HttpServletResponse.SC_BAD_REQUEST,
                    "Can not find bands for channels!");
            return null;
        }
        return id.toString();
    }

    /**
     * @param time
     *            in ISO 8601 format without a zone
     * @return time in milliseconds since the epoch
     * @throws ParseException
     */
    public long getTimeInMillis(String time) throws ParseException {

        long milis = 0;
        DateFormatter formatter = DateFormats.getISO8601NoZone();
        milis = formatter.parseToMillis(time);
        return milis;
    }

    /**
     * Returns false only when the output stream is null. Any format other than turtle, BRDF or
     * javaScriptBRDF is written with the BRDF writer and no content type.
     */
    protected boolean writeResponseIntoFormat(HttpServletResponse aResponse, NmxRdfModel bundle,
            String responseFormat) throws IOException, Exception {

        TurtleWriter turtleWriter = null;
        DataOutputStream out = null;
        OutputStream stream = aResponse.getOutputStream();
        if (stream == null) {

            return false;
        }
        // write to a scratch stream first so that an invalid model throws
        // before the content type is set and the response is written
        ByteArrayOutputStream checkStream = new ByteArrayOutputStream(400);
        // Both writers run twice, once into the scratch buffer and once into the response. Any
        // change to the writer choice here must match writeToStreamTest.
        writeToStreamTest(bundle, responseFormat, checkStream);
        out = new DataOutputStream(stream);
        // The format names match case-insensitively, as in writeToStreamTest, so both methods pick
        // the same writer.
        if (responseFormat.equalsIgnoreCase("turtle")) {

            aResponse.setContentType("application/turtle");
            turtleWriter = new TurtleWriter();
            turtleWriter.write(bundle, out);
        }
        else {

            if (responseFormat.equalsIgnoreCase("BRDF")) {

                aResponse.setContentType("application/BRDF");
            }
            else if (responseFormat.equalsIgnoreCase("javaScriptBRDF")) {

                aResponse.setContentType("application/dns.ca.nmx.brdf");
            }
            BinaryRdfWriter brdfWriter = new BinaryRdfWriter();
            brdfWriter.write(bundle, out);
        }
        // The stream is flushed but not closed.
        out.flush();
        return true;
    }

    /**
     * @return true where the return format is not one of the supported formats
     */
    protected boolean checkIfValidFormat() {

        return !(m_returnFormat.equalsIgnoreCase("turtle")
                || m_returnFormat.equalsIgnoreCase("BRDF") || m_returnFormat
                    .equalsIgnoreCase("javaScriptBRDF"));
    }

    /**
     * Writes the model into a memory buffer that is then discarded. Only the exceptions it throws
     * matter.
     */
    private void writeToStreamTest(NmxRdfModel bundle, String responseFormat,
            ByteArrayOutputStream checkStream) throws IOException, Exception {

        TurtleWriter turtleWriter = null;
        DataOutputStream out = new DataOutputStream(checkStream);
        if (responseFormat.equalsIgnoreCase("turtle")) {

            turtleWriter = new TurtleWriter();
            turtleWriter.write(bundle, out);
        }
        else {

            BinaryRdfWriter brdfWriter = new BinaryRdfWriter();
            brdfWriter.write(bundle, out);
        }
    }

    /**
     * A null store and a NoStoreException both send 410 Gone and return null. Callers must check
     * for null and not write a second response.
     */
    protected RetrievalStore getValidStore(HttpServletResponse aResponse) throws Exception {

        RetrievalStore store = null;
        try {

            store = StoreRegistryFinder.get().getDefaultStore();
            if (store == null) {

                ErrorResponse.sendErrorMessage(this, aResponse, HttpServletResponse.SC_GONE,
                        MESSAGE_NO_AVAILABLE_STORE);
                return null;
            }
        }
        catch (NoStoreException e) {

            ErrorResponse.sendErrorMessage(this, aResponse, HttpServletResponse.SC_GONE, MESSAGE_NO_AVAILABLE_STORE,
                    e);
            return null;
        }
        return store;
    }

    protected void sendPacket(NPPacket packet) throws IOException, Exception {

        // The content type is set before any bytes are written, because headers cannot change once
        // the response is committed.
        getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_NP.toString());
        OutputStream stream = getResponse().getOutputStream();

        DataOutputStream dataStream = new DataOutputStream(stream);
        packet.write(dataStream);
        dataStream.flush();
    }

    /**
     * @param sendMessage
     * @return true where the channels are specified in URL
     */
    protected boolean areChannelsValid(boolean sendMessage) {

        // Null and empty channel arrays are both rejected. With sendMessage false the caller only
        // gets false and must report the error itself.
        if (m_channels == null || m_channels.length == 0) {
            if (sendMessage) {
                ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_BAD_REQUEST,
                        "Channels not specified!");
            }
            return false;
        }
        return true;
    }

    protected void getChannelsFromURI() throws Exception {

        ReceivedChannel receivedChannel = null;

        // Clears earlier results so repeated calls do not accumulate. A ParseException part way
        // through leaves the list holding the channels parsed before it. A null channel array
        // throws NullPointerException, so areChannelsValid should pass first.
        getReceivedChannels().clear();

        for (String mChannel : m_channels) {

            receivedChannel = parseChannel(mChannel);
            m_receivedChannels.add(receivedChannel);
        }
    }

    /**
     * @param channel
     *            in the form 'channel;[startSeqNum;][startTime]'
     * @return the parsed channel
     * @throws ParseException
     */
    protected ReceivedChannel parseChannel(String channel) throws ParseException {

        String actualChannel = null;
        String startTime = null;
        String startSeqNum = null;
        StringTokenizer tokenizer = null;
        ArrayList<String> nextTokens = new ArrayList<String>();

        // tokenise the channelString
        tokenizer = new StringTokenizer(channel, ";", true);

        // the first token has to be the channel name
        if (!isNextAString(tokenizer, nextTokens)) {

            throw new ParseException(channel, 0);
        }

        actualChannel = nextTokens.get(0);

        // next token has to be a ';'
        nextHasToBeSemicolon(tokenizer);

        // Examples: "CH1;5;T" gives sequence 5 and time T. "CH1;;T" gives no sequence and time T.
        // "CH1;" gives neither. "CH1" and "CH1;5" throw, because a ';' must follow the name and
        // any sequence number.
        boolean isStartSeqNum = isNextAString(tokenizer, nextTokens);

        if (isStartSeqNum) {

            startSeqNum = nextTokens.get(0);
            nextHasToBeSemicolon(tokenizer);

        }

        // For "CH1;;T" the second ';' was already consumed by the call above, so this reads T.
        // Tokens after the start time are ignored.
        boolean isStartTime = isNextAString(tokenizer, nextTokens);
        if (isStartTime) {

            startTime = nextTokens.get(0);
        }

        return new ReceivedChannel(actualChannel, startSeqNum, startTime);

    }

    /**
     * Reads the next token and, when it is a non-empty string other than
     * ';', puts it at the front of theNext.
     * 
     * @param tokenizer
     * @param theNext
     *            receives the next token
     * @return false where there are no more tokens or the next token is ';'
     */
    protected boolean isNextAString(StringTokenizer tokenizer, ArrayList<String> theNext) {

        // A ';' is consumed even though false is returned, which is how parseChannel steps over an
        // empty field. Tokens are added at index 0, so get(0) is always the latest one and the
        // list keeps growing.
        if (tokenizer.hasMoreTokens()) {

            String next = tokenizer.nextToken();
            if (next.equals(";")) {

                return false;
            }
            if (next.length() > 0) {

                theNext.add(0, next);
                return true;
            }
        }
        return false;
    }

    /**
     * @return true where next token is ';' otherwise generates a parse
     *         exception
     * @throws ParseException
     */
    protected boolean nextHasToBeSemicolon(StringTokenizer tokenizer) throws ParseException {

        if (tokenizer.hasMoreTokens()) {

            String next = tokenizer.nextToken();
            if (next.equals(";")) {

                return true;
            }
            throw new ParseException(next, 0);
        }
        // Running out of input throws with empty text. The error offset is always 0, not the
        // position in the channel string.
        throw new ParseException("", 0);
    }

    /**
     * @return the response
     */
    public HttpServletResponse getResponse() {

        return m_response;
    }

    /**
     * @param aResponse
     *            the response to set
     */
    public void setResponse(HttpServletResponse aResponse) {

        m_response = aResponse;
    }

    /**
     * @return the m_store
     */
    public RetrievalStore getStore() {

        return m_store;
    }

    /**
     * @param aStore
     *            the m_store to set
     */
    public void setStore(RetrievalStore aStore) {

        m_store = aStore;
    }

    /**
     * @return the m_channels
     */
    public String[] getChannels() {

        return m_channels;
    }

    /**
     * @param channels
     *            the m_channels to set
     */
    public void setChannels(String[] channels) {

        m_channels = channels;
    }

    /**
     * @return the m_receivedChannels
     */
    public List<ReceivedChannel> getReceivedChannels() {

        return m_receivedChannels;
    }

    /**
     * @param theReceivedChannels
     *            the received channels to set
     */
    public void setReceivedChannels(ArrayList<ReceivedChannel> theReceivedChannels) {

        m_receivedChannels = theReceivedChannels;
    }


    /**
     * @return the sent packet
     */
    public NPPacket getSentPacket() {

        return m_sentPacket;
    }

    /**
     * @param packetsNumber
     *            the number of sent packets
     */
    public void setSentPacketsNumber(int packetsNumber) {

        m_sentPacketsNumber = packetsNumber;
    }

    /**
     * @return the returnFormat
     */
    public String getReturnFormat() {

        return m_returnFormat;
    }

    /**
     * @param format
     *            the returnFormat to set
     */
    public void setReturnFormat(String format) {

        m_returnFormat = format;
    }

    /**
     * @return the helper
     */
    public DataAvailabilityHelper getHelper() {

        return m_helper;
    }

}
