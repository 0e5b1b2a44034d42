/*
 * Models a data-gap alert for one band, holding the band id and a GapRange of start and end times
 * and first and last sequence numbers. One constructor builds both fields and the matching triples
 * from a GapRequest. setTriples goes the other way, reading the band id and each gap bound back
 * out of a triple collection. getUserString renders the band and gap as text, and isDuplicate
 * keeps every gap alert distinct.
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

import java.util.Collection;

/**
 * This class represents a gap in the data of a band, given as a time and sequence range.
 */
public class DataGapAlert extends SimpleAlert {

  private BandId m_bandId;
  private GapRange m_gap;
  
  /** Constructor. */
  public DataGapAlert(long time, Collection triples) {
    super(time, triples);
  }

  /**
   * Constructs a new DataGapAlert from the specified GapRequest.
   */
  public DataGapAlert(long time, GapRequest gap) {
    super(time);
    GapRange gapRange = gap.getGapRange();
    setGap(gapRange);
    setBandId(gap.getBandId());

    // The band-id triple is built from the band's field form with a byte flag, while the four gap
    // bounds below are each wrapped in an NmxNumber.
    addTriple(new Triple(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_BANDID, PredefinedTokens.RDF_VALUE, gap.getBandId().toField(), (byte) 12));
    addTriple(new Triple(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_STARTTIME, PredefinedTokens.RDF_VALUE, new NmxNumber(gapRange.getStartTime()), true));
    addTriple(new Triple(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_ENDTIME, PredefinedTokens.RDF_VALUE, new NmxNumber(gapRange.getEndTime()), true));
    addTriple(new Triple(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_FIRSTSEQNO, PredefinedTokens.RDF_VALUE, new NmxNumber(gapRange.getFirstSeqNo()), true));
    addTriple(new Triple(PredefinedTokens.RESOURCE_APOLLO_ALERT_DATAGAP_LASTSEQNO, PredefinedTokens.RDF_VALUE, new NmxNumber(gapRange.getLastSeqNo()), true));
  }

  /**
   * Constructor.
   */
  public DataGapAlert(long time) {
    super(time);
  }

  public NmxField getType() {
    return PredefinedTokens.NMX_ALERT_TYPE_DATA_GAP;
  }

  /**
   * Each bound starts at -1 and keeps that value when its triple is missing, so a collection with
   * no start-time entry yields a gap whose start time is -1. The band id is left unchanged when
   * absent.
   */
  public void setTriples(Collection triples) {
    long startTime = -1;
    long endTime = -1;
    int firstNo = -1;
    int lastNo = -1;

    NmxField resource = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_BANDID);
    NmxField value = getValue(triples, resource);
    if (value != null) {
      // The band id is rebuilt from the string form of the stored value.
      setBandId(new BandId(value.toString()));
    }

    resource = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTTIME);
    value = getValue(triples, resource);
    if (value != null) {
      // The value is cast to NmxNumber, so a non-numeric object here throws ClassCastException.
      startTime = ((NmxNumber) value).longValue();
    }

    resource = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDTIME);
    value = getValue(triples, resource);
    if (value != null) {
      endTime = ((NmxNumber) value).longValue();
    }

    resource = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_STARTSEQNO);
    value = getValue(triples, resource);
    if (value != null) {
      firstNo = ((NmxNumber) value).intValue();
    }

    resource = getResource(PredefinedTokens.NMX_TYPE_APOLLO_ALERT_DATAGAP_ENDSEQNO);
    value = getValue(triples, resource);
    if (value != null) {
      lastNo = ((NmxNumber) value).intValue();
    }

    // A new GapRange replaces any gap set earlier, even when every bound is still -1.
    setGap(new GapRangeImpl(startTime, endTime, firstNo, lastNo));
  }

  public String getUserString() {
    // Uses getGap().toString(), so calling this before any gap has been set throws
    // NullPointerException.
    return new StringBuffer().append("Data Gap: ").
        append(getBandId()).append("  ").append(getGap().toString()).toString();
  }

  public boolean isDuplicate(Alert alert) {
    // data gap alerts are never treated as duplicates, even for the same GapRange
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
