/*
 * Value holder for one received channel: its name, start sequence number and start time are fixed
 * by the constructor and all kept as unparsed strings.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

public class ReceivedChannel {

    private String m_channel = null;
    private String m_startSequenceNumber = null;
    private String m_startTime = null;
    private String m_bandId = null;


	public ReceivedChannel(String channel, String seqNum, String aTime)
	{
        m_channel = channel;
        m_startSequenceNumber = seqNum;
        m_startTime = aTime;
    }

    public String getChannel() {
        return m_channel;
    }

    public String getStartTime() {
        return m_startTime;
    }

    /**
     * Only mutable field; getBandId returns null until this is called.
     */
    public void setBandId(String bandId) {
        m_bandId = bandId;
    }

    public String getStartSequenceNumber() {
        return m_startSequenceNumber;
    }

    public String getBandId() {
        return m_bandId;
    }
}
