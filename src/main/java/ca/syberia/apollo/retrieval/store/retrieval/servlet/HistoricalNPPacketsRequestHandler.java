/*
 * Handles a request for historical NP packets on the channels named in the channels query
 * parameter. The constructor stores the raw channel specs and zeroes the sent-packet counter, and
 * validity is judged on the channels alone. parseChannel turns each spec of the form
 * channel;startSeq;endSeq;startTime;endTime into a ReceivedChannelForHistoricalPackets. The
 * PacketProcessor from createPacketProcessor is the callback that writes each found packet to the
 * response and advances the counters.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.core.store.PacketProcessor;
import ca.syberia.packet.np.core.NPPacket;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HistoricalNPPacketsRequestHandler extends BandAndTimeRequestHandler
{

    private static final String CHANNELS_PARAM = "channels";
    /**
     * Both time strings start empty rather than null and change only through the setters below.
     */
    private String m_startTime = "";
    private String m_endTime = "";

    public HistoricalNPPacketsRequestHandler(HttpServletRequest a_request, HttpServletResponse a_response)
    {
        super(a_request, a_response);
        // The counter starts at zero and grows through sendPacketAndUpdateCounters as packets are
        // written.
        setSentPacketsNumber(0);
        setChannels(a_request.getParameterValues(CHANNELS_PARAM));
    }

    @Override
    public boolean areParametersValid()
    {
        return areChannelsValid(true);
    }

    protected String getEndTime()
    {
        return m_endTime;
    }

    protected void setEndTime(String a_time)
    {
        m_endTime = a_time;
    }

    protected String getStartTime()
    {
        return m_startTime;
    }

    protected void setStartTime(String a_time)
    {
        m_startTime = a_time;
    }

    public PacketProcessor createPacketProcessor()
    {
        // Each packet is sent through the enclosing handler; a failure sends a 400 response
        // carrying the exception and returns false, while a success returns true.
        return new PacketProcessor()
        {
            @Override
            public boolean processPacket(NPPacket a_packet)
            {
                try
                {
                    HistoricalNPPacketsRequestHandler.this.sendPacketAndUpdateCounters(a_packet);
                }
                catch (Exception theException)
                {
                    ErrorResponse.sendErrorMessage(this, HistoricalNPPacketsRequestHandler.this.getResponse(),
                            HttpServletResponse.SC_BAD_REQUEST, null, theException);

                    return false;
                }
                return true;
            }
            
        };
    }

    /**
     * The packet is sent before it is recorded, so if sendPacket throws, the counters and the
     * last-sent packet are left unchanged.
     */
    void sendPacketAndUpdateCounters(NPPacket a_packet) throws IOException, Exception
    {
        sendPacket(a_packet);

        setSentPacketAndPacketNumber(a_packet);
    }

    /*
     * channel = "channel=CSS/VUL,SOH;50;80;<time>;<time>"
     * Returns channel without attributes - "CSS/VUL,SOH" 
     * with start sequence number - "50" 
     * with end sequence number - "80" 
     * with start time - "<time>" 
     * with end time - "<time>"
     */
    @Override
    protected ReceivedChannel parseChannel(String a_receivedChan) throws Exception
    {
        String     theActualChannel = null;
        String     theStartTime     = null;
        String     theEndTime       = null;
        String     theStartSeqNum   = null;
        String     theEndSeqNum     = null;
        
        StringTokenizer tokenizer = null;
        List<String> nextTokens = new ArrayList<String>();
        // Delimiters come back as tokens so the helpers can tell a separator from a value and
        // check that one follows each field.
        tokenizer = new StringTokenizer(a_receivedChan, ";", true);

        // The channel name is the one required field; without it a ParseException at offset 0 is
        // thrown.
        if (!isNextAValue(tokenizer, nextTokens))
        {
            throw new ParseException("channel", 0);
        }
        theActualChannel = nextTokens.get(0);

        nextHasToBeSemicolon(tokenizer);

        // The four trailing fields are read in fixed order and each stays null when no value is
        // found, so "CSS/VUL,SOH;50;80" yields sequence numbers 50 and 80 with both times null.
        boolean isStartSeqNum = isNextAValue(tokenizer, nextTokens);
        if (isStartSeqNum)
        {
            theStartSeqNum = nextTokens.get(0);
            nextHasToBeSemicolon(tokenizer);
        }

        boolean isEndSeqNum = isNextAValue(tokenizer, nextTokens);
        if (isEndSeqNum)
        {
            theEndSeqNum = nextTokens.get(0);
            nextHasToBeSemicolon(tokenizer);
        }

        boolean isStartTime = isNextAValue(tokenizer, nextTokens);
        if (isStartTime)
        {
            theStartTime = nextTokens.get(0);
            nextHasToBeSemicolon(tokenizer);
        }

        // No separator is required after the end time, the last field.
        boolean isEndTime = isNextAValue(tokenizer, nextTokens);
        if (isEndTime)
        {
            theEndTime = nextTokens.get(0);
        }
        
        return new ReceivedChannelForHistoricalPackets(theActualChannel, theStartSeqNum,
                theEndSeqNum, theStartTime, theEndTime);    }

}
