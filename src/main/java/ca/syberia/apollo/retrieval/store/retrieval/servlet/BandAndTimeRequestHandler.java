package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.core.servlet.RetrievalRequestHandler;
import ca.syberia.apollo.core.servlet.ServletHelper;
import ca.syberia.apollo.core.store.DataAvailabilityHelper;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.NoStoreException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Time;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base for handlers that take a list of band ids or channel strings plus a time window. The time
 * bounds, channel lists and sent-packet count are kept in mutable fields on this instance.
 */
public abstract class BandAndTimeRequestHandler extends RetrievalRequestHandler {
    //~ Static fields/initializers -------------------------------------------------------------------------------------
    private static final String SEMICOLON = ";";
    public static final String  PARAM_START_TIME = "startTime";
    public static final String  PARAM_END_TIME = "endTime";
    public static final String  PARAM_START_MILLIS = "startMillis";
    public static final String  PARAM_END_MILLIS = "endMillis";
    public static final String  PARAM_START_NANOS = "startNanos";
    public static final String  PARAM_END_NANOS = "endNanos";
    public static final String  PARAM_BANDID = "bandId";
    public static final String  PARAM_CHANNEL = "channel"; //the channel name
    private static final String MESSAGE_NO_STORE = "No Store!";

    //~ Instance fields ------------------------------------------------------------------------------------------------
    private long m_startTimeNanos = Long.MAX_VALUE; // make start the biggest for comparison
    /**
     * The start and end fields start at opposite extremes as "not given" markers.
     * areStartAndEndTimesValid and getTimeRange test for these exact values, so a supplied bound
     * equal to one of them is treated as missing.
     */
    private long m_endTimeNanos = Long.MIN_VALUE; // make end the smallest for comparison
    private int m_sentPacketsNumber = 0;
    private String[] m_channels;
    private String[] m_bands;
    private NPPacket m_sentPacket;
    private List<ReceivedChannel> m_receivedChannels = new ArrayList<ReceivedChannel>();

    //~ Constructors ---------------------------------------------------------------------------------------------------
    public BandAndTimeRequestHandler() {
        super();
    }

    /**
     * Creates a request handler with all the necessary fields for the request from servlet
     * @param request the http request
     * @param response the http response
     */
    public BandAndTimeRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    //~ Methods --------------------------------------------------------------------------------------------------------
    /**
     * Sets latest packet that has been sent and increases the packets number by 1
     * @param latestPacket
     */
    protected void setSentPacketAndPacketNumber(NPPacket latestPacket) {
        setSentPacket(latestPacket);
        // The count is raised through the setter, so an override of setSentPacketsNumber also sees
        // each increment.
        setSentPacketsNumber(m_sentPacketsNumber + 1);
    }

    /**
     * Sets the packet sent
     * @param packet the packet
     */
    public void setSentPacket(NPPacket packet) {
        m_sentPacket = packet;
    }

    /**
     * Gets the number of packets sent
     * @return the number of packets sent back to client
     */
    public int getSentPacketsNumber() {
        return m_sentPacketsNumber;
    }

    /**
     * Given a channel name, gets the bandId string associated
     * @param channel the channel name
     * @return the band id associated
     * @throws StoreException
     */
    public String getBandIdForChannel(String channel) throws StoreException {
        BandId id = DataAvailabilityHelper.getBandForChannel(NmxFieldFactory.loadResource(channel));

        // A null band means the error response has already been written here. Callers must stop on
        // a null return and not write to the response again.
        if (id == null) {
            ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_BAD_REQUEST,
                    "Cannot find band for channel:" + channel);

            return null;
        }

        return id.toString();
    }

    /**
     * Given a string representing the time in ISO format yyyy-mm-ddd'T'HH:mm:ss.SSS, converts to milliseconds
     * @param time the string time
     * @return the corresponding time in milliseconds
     * @throws ParseException
     */
    public long getTimeInMillis(String time) throws ParseException {
        DateFormatter formatter = DateFormats.getISO8601NoZone();

        return formatter.parseToMillis(time);
    }

    /**
     * Gets the retrieval store from the factory
     * @param aResponse the response to send errors back
     * @return the store
     * @throws Exception an exception
     */
    protected RetrievalStore getValidStore(HttpServletResponse aResponse) throws Exception {
        RetrievalStore store = null;

        try {
            store = DefaultStoreFinder.get();

            // On every failure path this method writes the 500 response itself and then returns
            // null. Callers should only check for null and must not send a second error.
            if (store != null) {
                return store;
            } else {
                ErrorResponse.sendErrorMessage(this, aResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        MESSAGE_NO_STORE);
            }
        } catch (NoStoreException e) {
            ErrorResponse.sendErrorMessage(this, aResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    MESSAGE_NO_STORE, e);
        }

        return null;
    }

    /**
     * Sends a packet to client
     * @param packet the packet
     * @throws IOException
     */
    protected void sendPacket(NPPacket packet) throws IOException {
        // The content type is set before each packet is written. Under the servlet API it has no
        // effect once the response is committed, so only the first call counts.
        getResponse().setContentType(PredefinedTokens.MEDIA_TYPE_NP.toString());

        OutputStream stream = getResponse().getOutputStream();
        DataOutputStream dataStream = new DataOutputStream(stream);

        packet.write(dataStream);
        // The stream is flushed but not closed, because later packets are written to the same
        // response.
        dataStream.flush();
    }

    /**
     * Checks valid of channels received
     * @param sendMessage
     * @return true for valid group of channels
     */
    public boolean areChannelsValid(boolean sendMessage) {
        if ((m_channels == null) || (m_channels.length == 0)) {
            if (sendMessage) {
                ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_BAD_REQUEST,
                        "Channels not specified from " + getRemoteHost() + " for " + getRequestUrl());
            }

            return false;
        }

        return true;
    }

    /**
     * Checks valid of bands received
     * @param sendMessage
     * @return true for valid group of bands
     */
    protected boolean areBandsValid(boolean sendMessage) {
        if ((m_bands == null) || (m_bands.length == 0)) {
            if (sendMessage) {
                ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_BAD_REQUEST,
                        "Bands not specified from " + getRemoteHost() + " for " + getRequestUrl());
            }

            return false;
        }

        return true;
    }

    /**
     * Parses the address of channels received from servlet call
     * @throws Exception
     */
    public void getChannelsFromURI() throws Exception {
        // Clearing first lets this be called again without duplicating entries. m_channels must be
        // non-null, so run areChannelsValid before this.
        getReceivedChannels().clear();

        for (int i = 0; i < m_channels.length; i++) {
            ReceivedChannel receivedChannel = parseChannel(m_channels[i]);
            m_receivedChannels.add(receivedChannel);
        }
    }

    /**
     * Parses a channel string from url.
     * @param channel the channel string
     * @return the parsed channel name, with the time range
     * @throws ParseException
     */
    protected ReceivedChannel parseChannel(String channel) throws Exception {
        String actualChannel = null;
        String startTime = null;
        String startSeqNum = null;
        StringTokenizer tokenizer = null;
        boolean isStartTime = false;
        boolean isStartSeqNum = false;

        List<String> nextTokens = new ArrayList<String>();

        // Semicolons are returned as tokens, which is how an empty field (";;") can be told apart
        // from a filled one. For example, "CH;;T" yields CH, ";", ";", "T", giving channel CH, no
        // sequence number and start time T.
        tokenizer = new StringTokenizer(channel, SEMICOLON, true);

        // get the channel
        if (!isNextAValue(tokenizer, nextTokens)) {
            // The channel field is mandatory, so an input that starts with a semicolon is
            // rejected.
            throw new ParseException("a value", 0);
        }

        actualChannel = nextTokens.get(0);
        // A separator must follow the channel. "CH" alone throws, while "CH;" is accepted with no
        // sequence number and no start time.
        nextHasToBeSemicolon(tokenizer);

        // When this reads a semicolon it returns false but has already consumed it. That consumed
        // semicolon stands in for the separator, so no nextHasToBeSemicolon call is needed on that
        // path.
        isStartSeqNum = isNextAValue(tokenizer, nextTokens);

        if (isStartSeqNum) {
            startSeqNum = nextTokens.get(0);
            nextHasToBeSemicolon(tokenizer);
        }

        isStartTime = isNextAValue(tokenizer, nextTokens);

        if (isStartTime) {
            // Any tokens after the start time are never read.
            startTime = nextTokens.get(0);
        }

        return new ReceivedChannel(actualChannel, startSeqNum, startTime);
    }

    /**
     * Checks whether next token from address string is a value(not a semicolon)
     * @param tokenizer the array of string tokens
     * @param theNext the next string token
     * @return true if next value is a value(not a semicolon)
     */
    public static boolean isNextAValue(StringTokenizer tokenizer, List<String> theNext) {
        if (tokenizer.hasMoreTokens()) {
            String next = tokenizer.nextToken();

            if (next.equals(SEMICOLON)) {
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
     * Checks whether next token from address string is a semicolon
     * @param tokenizer the tokenizer
     * @return true if next token is a semicolon
     * @throws Exception
     */
    public static boolean nextHasToBeSemicolon(StringTokenizer tokenizer) throws Exception {
        if (tokenizer.hasMoreTokens()) {
            String next = tokenizer.nextToken();

            if (next.equals(SEMICOLON)) {
                return true;
            }

            throw new Exception();
        }

        throw new Exception();
    }

    /**
     * Gets the store
     * @return the store
     */
    public RetrievalStore getStore() {
        // Unlike getValidStore, this does no null check and sends no error response.
        return DefaultStoreFinder.get();
    }

    /**
     * Gets the channels received from client.
     * @return the channels received from client.
     */
    public final String[] getChannels() {
        return m_channels;
    }

    /**
     * Sets the channels address received from servlet call.
     * @param channels the channels address received from servlet call.
     */
    public void setChannels(String[] channels) {
        m_channels = channels;
    }

    /**
     * Gets all the channels received from servlet call, with their start time and sequence numbers
     * @return the channels with details about time and sequence numbers
     */
    public List<ReceivedChannel> getReceivedChannels() {
        return m_receivedChannels;
    }

    /**
     * Sets the formatted list of channels with their details received in servlet call.
     * @param theReceivedChannels the list of channels with details
     */
    public void setReceivedChannels(List<ReceivedChannel> theReceivedChannels) {
        // The supplied list replaces the current one, and getChannelsFromURI will clear whichever
        // list is set.
        m_receivedChannels = theReceivedChannels;
    }

    /**
     * Gets the packet sent from the processor
     * @return the packet sent from the processor
     */
    public NPPacket getSentPacket() {
        return m_sentPacket;
    }

    /**
     * Sets the number of packets sent
     * @param packetsNumber the number of packets sent
     */
    public void setSentPacketsNumber(int packetsNumber) {
    	m_sentPacketsNumber = packetsNumber;
    }

    /**
     * Gets the start date and end date for each channel received.
     * @param request the http request to extract the parameters
     * @throws ParseException Thrown when calling methods to set from start and end dates
     */
    public final void setStartAndEndTimes(HttpServletRequest request) throws ParseException {
        // Order matters because each step overwrites a bound that is present. Nanos beats millis,
        // which beats the ISO string. For example, startTime together with startNanos keeps
        // startNanos. Start and end are resolved independently.
        setTimesWhenStringParameters(request);
        setTimesWhenMillisParameters(request);
        setTimesWhenNanosParameters(request);
    }

    /**
     * Checks that the API call specifies both a start and an end time.
     * @return true if both bounds were specified.
     */
    protected boolean areStartAndEndTimesValid() {
        // Either bound still holding its marker counts as missing. The 400 response is sent here.
        if ((getStartTimeNanos() == Long.MAX_VALUE) || (getEndTimeNanos() == Long.MIN_VALUE)) {
            ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_BAD_REQUEST,
                "Requested times are invalid!");

            return false;
        }

        return true;
    }

    /**
     * Gets from the http request the specified times as nanoseconds since WGS epoch (1970-01-01T00:00:00Z) for the from
     * start and end dates
     * @param request the http request
     */
    private void setTimesWhenNanosParameters(HttpServletRequest request) {
        Long value = ServletHelper.parseOptionalLong(request, PARAM_START_NANOS);

        if (value != null) {
            setStartTimeNanos((long) value);
        }

        value = ServletHelper.parseOptionalLong(request, PARAM_END_NANOS);

        if (value != null) {
            setEndTimeNanos((long) value);
        }
    }

    /**
     * Gets from the http request the specified times as milliseconds since WGS epoch (1970-01-01T00:00:00Z) for the
     * from start and end dates
     * @param request the http request
     */
    private void setTimesWhenMillisParameters(HttpServletRequest request) {
        Long value = ServletHelper.parseOptionalLong(request, PARAM_START_MILLIS);

        if (value != null) {
            setStartTimeNanos(Time.millisToNanos((long) value));
        }

        value = ServletHelper.parseOptionalLong(request, PARAM_END_MILLIS);

        if (value != null) {
            setEndTimeNanos(Time.millisToNanos((long) value));
        }
    }

    /**
     * Parses the time as string for the from start and end dates and converts to nanoseconds since WGS epoch
     * (1970-01-01T00:00:00Z) for the from start and end dates
     * @param request the http request
     * @throws ParseException
     */
    private void setTimesWhenStringParameters(HttpServletRequest request) throws ParseException {
        String parameter = request.getParameter(PARAM_START_TIME);

        if (parameter != null) {
            setStartTimeNanos(parseTimeToNanos(parameter));
        }

        parameter = request.getParameter(PARAM_END_TIME);

        if (parameter != null) {
            setEndTimeNanos(parseTimeToNanos(parameter));
        }
    }

    /**
     * A null input yields 0 rather than throwing.
     */
    protected long parseTimeToNanos(String time) throws ParseException {
        DateFormatter formatter = DateFormats.getISO8601NoZone();
        long fromTime = 0;

        if (time != null) {
            fromTime = formatter.parseToNanos(time);
        }

        return fromTime;
    }

    protected long formatEndTimeToNanoSecs(String end) throws ParseException {
        DateFormatter formatter = DateFormats.getISO8601NoZone();
        long tillTime;

        if (end != null) {
            tillTime = formatter.parseToNanos(end);
        } else {
            // A null end defaults to now plus 86400 * 1000000000 = 86,400,000,000,000 ns, or 24 h.
            // The L suffix makes the multiply long, because an int product would overflow.
            tillTime = (Time.nowNanos() + (86400 * 1000000000L)); // NOTE: yes, considering 24h a day
        }

        return tillTime;
    }

    /**
     * Gets specified bands.
     * @return the band ids
     * <p>
     * NOTE: These bands are band ID strings that must be validated when invoked
     */
    public final String[] getBands() {
        return m_bands;
    }

    /**
     * Sets the specified bands.
     * @param bands the band ids
     * <p>
     * NOTE: These bands are band ID strings that must be validated when invoked
     */
    public final void setBands(String[] bands) {
        m_bands = bands;
    }

    /**
     * Gets the bands as BandIds specified.
     * @return the specified bands as band ids
     */
    public final Set<BandId> getBandIds() {
        // Returns an empty set when no bands were given. Null entries are skipped, and repeated
        // ids collapse into one.
        if (getBands() == null) {
            return Collections.emptySet();
        }

        Set<BandId> result = new HashSet<BandId>();

        for (String band : getBands()) {
            if (band != null) {
                result.add(BandId.get(band));
            }
        }

        return result;
    }

    /**
     * Sets the bands or channels from params.
     * @param request the http request
     */
    protected final void setBandsOrChannels(HttpServletRequest request) {
        // Bands take precedence. If any bandId parameter is present, the channel parameters are
        // not read at all.
        if (!setBands(request)) {
            setChannels(request);
        }
    }

    /**
     * Sets channels from params.
     * @param request the http request
     */
    protected void setChannels(HttpServletRequest request) {
        String[] channels = request.getParameterValues(PARAM_CHANNEL);

        // An absent or empty parameter leaves the previously set channels unchanged.
        if ((channels != null) && (channels.length > 0)) {
            setChannels(channels);
        }
    }

    /**
     * Sets bands from params.
     * @param request the http request
     * <p>
     * NOTE: The bands are stored as band ID strings, not as BandId objects.
     * @return true if bands param available
     */
    protected boolean setBands(HttpServletRequest request) {
        String[] bands = request.getParameterValues(PARAM_BANDID);

        // Returns false without touching m_bands, which lets setBandsOrChannels fall back to
        // channels.
        if ((bands != null) && (bands.length > 0)) {
            setBands(bands);

            return true;
        }

        return false;
    }

    /**
     * Gets the start time from the query, converted to nanoseconds since WGS epoch (1970-01-01T00:00:00Z)
     * @return the start time as nanoseconds since WGS epoch
     */
    protected long getStartTimeNanos() {
        return m_startTimeNanos;
    }

    /**
     * Sets the start time from the query, to nanoseconds since WGS epoch (1970-01-01T00:00:00Z)
     * @param timeNanos the start time as nanoseconds since WGS epoch
     */
    protected void setStartTimeNanos(long timeNanos) {
        m_startTimeNanos = timeNanos;
    }

    /**
     * Gets the end time from the query, converted to nanoseconds since WGS epoch (1970-01-01T00:00:00Z)
     * @return the end time as nanoseconds since WGS epoch
     */
    protected long getEndTimeNanos() {
        return m_endTimeNanos;
    }

    /**
     * Sets the end time from the query, converted to nanoseconds since WGS epoch (1970-01-01T00:00:00Z)
     * @param timeNanos the end time as nanoseconds since WGS epoch
     */
    protected void setEndTimeNanos(long timeNanos) {
        m_endTimeNanos = timeNanos;
    }

    /**
     * Gets the specified time range.
     * @return the time range (null if none specified)
     */
    protected final TimeRange getTimeRange() {
        // Returns null only when both bounds are missing. If just one was given, the other bound
        // keeps its marker value inside the returned range.
        if ((m_startTimeNanos == Long.MAX_VALUE) && (m_endTimeNanos == Long.MIN_VALUE)) {
            return null;
        }

        return new InclusiveExclusiveTimeRange(getStartTimeNanos(), getEndTimeNanos());
    }
}
