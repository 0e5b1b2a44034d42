/*
 * Represents a data gap on one band, holding the gap as a GapRange and the band id as fields and
 * mirroring them as RDF triples. Building from a GapRequest stores both fields, then adds one
 * triple for the band id and one each for start time, end time, first and last sequence numbers.
 * setTriples goes the other way: it looks each value up by resource and rebuilds a GapRangeImpl.
 * getUserString joins band id and gap text, and isDuplicate is false for every alert.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.apollo.core.acq.store.GapRequest;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.GapRange;
import ca.syberia.range.GapRangeImpl;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;

import java.util.Collection;

public class DataGapAlert extends SimpleAlert {

    private BandId m_bandId;
    private GapRange m_gap;

    /**
     * Hands the triples to the Alert constructor; band id and gap are set here only through
     * setGap, setBandId or setTriples.
     */
    public DataGapAlert(long timeInMillis, Collection<Triple> triples) {
        super(timeInMillis, triples);
    }

    /**
     * @param timeInMillis the time of this alert
     * @param gap  the details of the gap
     */
    public DataGapAlert (long timeInMillis, GapRequest gap) {
        super(timeInMillis);
        GapRange gapRange = gap.getGapRange();
        setGap(gapRange);
        setBandId(gap.getBandId());

        // The band id is written as a domain-relative URI reference, while the four numeric
        // triples below use the boolean overload of TripleFactory.triple.
        addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_BANDID,
                                         PredefinedTokens.RDF_VALUE,
                                         gap.getBandId().toField(),
                                         Triple.ObjectType.URI_REFERENCE_DOMAIN_RELATIVE));

        // add the gap details as triples
        addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_STARTTIME,
                                         PredefinedTokens.RDF_VALUE,
                                         NmxNumber.get(gapRange.getStartTime()), true));
        addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_ENDTIME,
                                         PredefinedTokens.RDF_VALUE,
                                         NmxNumber.get(gapRange.getEndTime()), true));
        addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_FIRSTSEQNO,
                                         PredefinedTokens.RDF_VALUE,
                                         NmxNumber.get(gapRange.getFirstSeqNo()), true));
        addTriple(TripleFactory.triple(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_LASTSEQNO,
                                         PredefinedTokens.RDF_VALUE,
                                         NmxNumber.get(gapRange.getLastSeqNo()), true));

    }

    /**
     * Band id and gap stay null until a setter or setTriples assigns them.
     */
    public DataGapAlert(long timeInMillis) {
        super(timeInMillis);
    }

    @Override
    public NmxField getType() {
        return PredefinedTokens.NMX_ALERT_TYPE_DATA_GAP;
    }

    @Override
    public void setTriples(Collection<Triple> triples) {
        long startTime = -1;
        long endTime = -1;
        int firstSeqNo = -1;
        int lastSeqNo = -1;

        // Each field is read the same way: resolve the resource for a type token, find its value
        // among the triples, and keep the default when the lookup returns null.
        NmxField resource = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_BANDID);
        NmxField value = getValue(triples, resource);
        if (value != null) {
            // The band id is rebuilt from the value's string form.
            setBandId(BandId.get(value.toString()));
        }
        
        resource = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTTIME);
        value = getValue(triples, resource);
        if (value != null)
            startTime = ((NmxNumber)value).longValue();

        resource = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDTIME);
        value = getValue(triples, resource);
        if (value != null)
            endTime = ((NmxNumber)value).longValue();
        
        resource = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTSEQNO);
        value = getValue(triples, resource);
        // Sequence numbers are narrowed to int with intValue, while the two times stay long.
        if (value != null)
            firstSeqNo = ((NmxNumber)value).intValue();
        
        resource = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDSEQNO);
        value = getValue(triples, resource);
        if (value != null)
            lastSeqNo = ((NmxNumber)value).intValue();
            
        // values missing from the triples stay at -1
        setGap(new GapRangeImpl(startTime, endTime, firstSeqNo, lastSeqNo));
    }

    @Override
    public String getUserString() {
        // Produces, for example, "Data Gap: " followed by the band id, two spaces and the gap's
        // own text; the gap must already be set, since toString is called on it.
        return "Data Gap: " + getBandId() + "  " + getGap().toString();
    }

    @Override
    public boolean isDuplicate(Alert alert) {
        // Data gap alerts are never merged, so each one is kept as a separate alert.
        return false;
    }

    public GapRange getGap() {
        return m_gap;
    }

    public void setGap(GapRange gap) {
        m_gap = gap;
    }

    public BandId getBandId() {
        return m_bandId;
    }

    public void setBandId(BandId bandId) {
        m_bandId = bandId;
    }
}
