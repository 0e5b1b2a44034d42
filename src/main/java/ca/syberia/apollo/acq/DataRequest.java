/*
 * Describes a request for one band's data, bounded by a time range held in the TimeIndexNode base
 * and a sequence-number range held here, and turns it into the URL of a server's data endpoint. A
 * value of -1 marks a bound as unset: the band-only constructor sets all four bounds to -1, and
 * getDataRequestURL leaves unset or inconsistent bounds out of the query. The other constructors
 * copy the bounds from range objects.
 */
package ca.syberia.apollo.acq;

import ca.syberia.np.tokens.BandId;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeAndSequenceRange;
import ca.syberia.range.TimeIndexNode;
import ca.syberia.range.TimeRange;

import java.net.MalformedURLException;
import java.net.URL;

public class DataRequest  extends TimeIndexNode
{
    private static final String DATA_REQUEST_URI = "data";
    /**
     * Query parameter names. The band name is sent twice, once as its number and once as its
     * string.
     */
    private static final String DATA_REQUEST_BAND_NAME = "BandName";
    private static final String DATA_REQUEST_BAND_NAME_STRING = "BandNameString";
    private static final String DATA_REQUEST_START_TIME_PARAM = "StartTime";
    private static final String DATA_REQUEST_END_TIME_PARAM = "EndTime";
    private static final String DATA_REQUEST_START_SEQNO_PARAM = "StartSeqNo";
    private static final String DATA_REQUEST_END_SEQNO_PARAM = "EndSeqNo";
    
    private BandId m_bandId;
    private int m_startSeqNo;
    private int m_endSeqNo;
    
    public DataRequest(BandId bandId)
    {
        setBandId(bandId);
        setStartTime(-1);
        setEndTime(-1);
        setStartSeqNo(-1);
        setEndSeqNo(-1);
    }
    
    /**
     * The time range goes to the TimeIndexNode constructor, and the sequence bounds are copied
     * into this object's own fields.
     */
    public DataRequest(BandId bandId, TimeRange time, SequenceRange seq)
    {
        super(time);
        setBandId(bandId);
        setSequenceRange(seq);
    }
    
    /**
     * Splits the combined range into a time range and a SequenceRange built from its first and
     * last sequence numbers.
     */
    public DataRequest(BandId bandId, TimeAndSequenceRange range)
    {
        this(bandId,  
                range.getTime(),
                new SequenceRange(range.getFirstSeqNo(), range.getLastSeqNo()));
    }
    
    /**
     * Returns bandServer + "data" + query. When the band has no band name, no query is added and
     * the server string is used exactly as given, with no slash or scheme added. A
     * MalformedURLException is printed and null is returned, so callers must handle null.
     */
    protected URL getDataRequestURL(String bandServer)  
    {
        try {
                
            if (getBandId().getBandName()==null) {
                   return new URL(bandServer + DATA_REQUEST_URI) ;
            }
            StringBuffer query = new StringBuffer("?" +  DATA_REQUEST_BAND_NAME + "="  +  getBandId().getBandName().getNumber()) ;
            query.append("&" + DATA_REQUEST_BAND_NAME_STRING + "=" + getBandId().getBandName().getString());
            if (getStartTime() > -1)  {
                query.append("&" + DATA_REQUEST_START_TIME_PARAM + "=" + getStartTime()) ;
            }
            // EndTime is sent only when it is later than StartTime. For example, 100 to 100 sends
            // only StartTime=100, while an unset start of -1 with an end of 500 sends EndTime=500
            // alone.
            if (getEndTime() > getStartTime())  {
                query.append("&" + DATA_REQUEST_END_TIME_PARAM + "="  + getEndTime()) ;
            }
            if (getStartSeqNo() > -1)  {
                query.append("&" + DATA_REQUEST_START_SEQNO_PARAM + "=" + getStartSeqNo()) ;
            }
            // EndSeqNo is sent whenever it is set and not below StartSeqNo. For example, 5-5 sends both.
            if (getEndSeqNo() > -1 && getEndSeqNo() >= getStartSeqNo())  {
                query.append("&" + DATA_REQUEST_END_SEQNO_PARAM + "=" + getEndSeqNo()) ;
            }
            // make sure the server has a trailing slash and an http scheme
            if (!bandServer.endsWith("/")) {
                bandServer = bandServer + "/";
            }
            if (!bandServer.startsWith("http://")) {
               bandServer = "http://" + bandServer;
            }
            return new URL(bandServer + DATA_REQUEST_URI + query.toString()) ;
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }
    public BandId getBandId() {
        return m_bandId;
    }
    protected void setBandId(BandId bandId) {
        m_bandId = bandId;
    }
    
    public void setStartTime(long time) 
    {
        super.setStartTime(time);
    }
    
    public void setEndTime(long time) 
    {
        super.setEndTime(time);
    }
    
    /**
     * Goes through the overriding setters, so a subclass override of them also applies here.
     */
    protected void setTimeRange(TimeRange time) 
    {
        setStartTime(time.getStart());
        setEndTime(time.getEnd());
    }
   
    public TimeRange getTime() 
    {
        return super.getTime();
    }
    
    public long getEndTime() 
    {
        return super.getEndTime();
    }
    
    public long getStartTime() 
    {
        return super.getStartTime();
    }
    
    public int getStartSeqNo() {
        return m_startSeqNo;
    }
    public int getEndSeqNo() {
        return m_endSeqNo;
    }
    protected void setStartSeqNo(int seqNo) {
        m_startSeqNo = seqNo;
    }
    protected void setEndSeqNo(int seqNo) {
        m_endSeqNo = seqNo;
    }
    
    protected void setSequenceRange(SequenceRange seq) 
    {
        setStartSeqNo(seq.getStart());
        setEndSeqNo(seq.getEnd());
    }
    
    /**
     * Builds a new range from the int fields each time, so changing the result does not change the
     * request.
     */
    protected SequenceRange getSequenceRange()
    {
        return new SequenceRange(getStartSeqNo(), getEndSeqNo());
    }
    
    /**
     * Times print as integer division by 1,000,000: 2,500,000 shows as 2, and an unset -1 shows as
     * 0.
     */
    public String toString() {
        return getBandId().toString() + 
               " SeqNo: " +
               getStartSeqNo() + "-" + getEndSeqNo() +
               " Time: " + 
               getStartTime()/1000000 + "-" + getEndTime()/1000000 ;
    }
}
