/*
 * Models an alert for a gap in a band's data, held as a BandId and a GapRange. Built from a
 * GapRequest, it copies the band and range into fields and also writes them as five value triples.
 * setTriples reverses this by looking up each value through its metadata type and rebuilding the
 * fields. getUserString prints the band and the range.
 */
package ca.syberia.apollo.alert;

import ca.syberia.apollo.acq.GapRequest;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.range.GapRange;
import ca.syberia.range.GapRangeImpl;

import java.util.Collection;

public class DataGapAlert extends SimpleAlert
{
    
    public DataGapAlert( long time, Collection triples )
    {
        super( time, triples );
    }
    
    public DataGapAlert( long time, GapRequest gap )
    {
        super( time );
        GapRange gapRange = gap.getRange();
        this.setGap( gapRange );
        this.setBandId( gap.getBandId() );
        // Values are boxed with fixed types: the band id as String, times as Long, sequence
        // numbers as Integer. setTriples casts back to exactly these types, so changing one side
        // alone makes decoding throw ClassCastException.
        addTriple( new NPTriple( PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_BANDID, PredefinedTokens.RDF_VALUE, gap.getBandId().toString() ) );
        addTriple( new NPTriple( PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_STARTTIME, PredefinedTokens.RDF_VALUE, new Long( gapRange.getStartTime() ) ) );
        addTriple( new NPTriple( PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_ENDTIME, PredefinedTokens.RDF_VALUE, new Long( gapRange.getEndTime() ) ) );
        addTriple( new NPTriple( PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_FIRSTSEQNO, PredefinedTokens.RDF_VALUE, new Integer( gapRange.getFirstSeqNo() ) ) );
        addTriple( new NPTriple( PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_LASTSEQNO, PredefinedTokens.RDF_VALUE, new Integer( gapRange.getLastSeqNo() ) ) );
    }
    
    /**
     * Leaves the gap and band id null until setGap, setBandId or setTriples supplies them.
     */
    public DataGapAlert( long time )
    {
        super( time );
    }
    
    public Token getType()
    {
        return PredefinedTokens.NMX_ALERT_TYPE_DATA_GAP;
    }   
    
    public void setTriples( Collection triples )
    {
        // -1 marks a value absent from the triples; triples holding only a start time of 1000, for
        // example, give GapRangeImpl(1000, -1, -1, -1).
        long startTime = -1;
        long endTime = -1;
        int firstSeqNo = -1;
        int lastSeqNo = -1;
        
        // Looks values up by type token, not by resource token; for sequence numbers these are the
        // STARTSEQNO and ENDSEQNO types, although the constructor writes to the FIRSTSEQNO and
        // LASTSEQNO resources.
        Token resource = this.getResource( PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_BANDID );        
        Object value = this.getValue( triples, resource );
        // A missing band id leaves the current one untouched, whereas missing range values fall
        // back to -1.
        if( value != null )
        {
            this.setBandId( new BandId( value.toString() ) );
        }
        
        resource = this.getResource( PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTTIME );        
        value = this.getValue( triples, resource );
        if( value != null )
        {
            startTime = ((Long)(value)).longValue();
        }
        
        resource = this.getResource( PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDTIME );        
        value = this.getValue( triples, resource );
        if( value != null )
        {        
            endTime = ((Long)(value)).longValue();
        }
        
        resource = this.getResource( PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTSEQNO );        
        value = this.getValue( triples, resource );
        if( value != null )
        {        
            firstSeqNo = ((Integer)(value)).intValue();
        }
        
        resource = this.getResource( PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDSEQNO );        
        value = this.getValue( triples, resource );
        if( value != null )
        {        
            lastSeqNo = ((Integer)(value)).intValue();
        }
        
        // Replaces the gap on every call; the triples themselves are not added to this alert,
        // unlike in ConfigAlert.setTriples.
        this.setGap( new GapRangeImpl( startTime, endTime, firstSeqNo, lastSeqNo ));
    }
    
    public String getUserString()
    {
        // Two spaces separate the band id from the range's own toString text.
        return new StringBuffer().append( "Data Gap: " ).append( this.getBandId() ).append( "  " ).append( this.getGap().toString() ).toString();
    }
    
    public boolean isDuplicate( Alert alert )
    {
        return false;
    }
    
    private GapRange m_gap;
    public GapRange getGap()
    {
        return m_gap;
    }
    public void setGap( GapRange gap )
    {
        m_gap = gap;
    }
    
    private BandId m_bandId;
    public BandId getBandId()
    {
        return m_bandId;
    }
    public void setBandId( BandId bandId )
    {
        m_bandId = bandId;
    }
}
