/*
 * Answers a data availability request for a set of bands in two steps: getStoreInfo reads each
 * requested band's available packet ranges from a retrieval store into an insertion-ordered map,
 * then createTriples turns that map into RDF triples under a data availability root. getStoreInfo
 * must run before createTriples, since the map it fills is the only state the two share, and
 * createTriples sends a server error when the map is empty. Each range becomes an indexed packet
 * range resource, typed contiguous or separate, with a time range child and a sequence range child
 * that each carry start and end values.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.field.IndexedToken;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.range.PacketRange;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.store.RetrievalStore;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataAvailabilityForBandsRequestHandler extends AbstractRequestHandlerTriples {

  /**
   * Maps each requested band string to the list of packet ranges the store returned for it, which
   * may be null or empty; the constructor sets a LinkedHashMap, so triples come out in request
   * order.
   */
  private Map m_bandWithPacketRanges = null;

  public DataAvailabilityForBandsRequestHandler(HttpServletRequest request,
      HttpServletResponse response) {
    super(request, response);
    setBandWithPacketRanges(new LinkedHashMap());
  }

  protected boolean areSpecificParamsValid() throws Exception {
    // Band validation runs only when the base class checks pass, because && stops at the first
    // false.
    return super.areSpecificParamsValid() && areBandsValid(true);
  }

  protected boolean getStoreInfo(RetrievalStore store) throws Exception {

    BandId band = null;
    List list = null;
    String[] bands = getBands();
    boolean dataWasFound = false;

    // With no bands the map stays empty, so isStoreInfoFound also reports false.
    if (bands == null || bands.length == 0) {
      return false;

    } else {
      for (int i = 0; i < bands.length; i++) {
        band = BandId.get(bands[i]);

        // Every band is recorded, even one with a null or empty list, so the map can hold entries
        // while this method still returns false; a band named twice keeps its first position but
        // takes the later list.
        list = store.getAvailableRangesClone(band);

        if (list != null && !list.isEmpty()) {
          dataWasFound = true;
        }
        getBandWithPacketRanges().put(bands[i], list);
      }
      // True once at least one band has a non-empty list; for example, band A with two ranges and
      // band B with none give true.
      if (dataWasFound) {
        return true;
      } else {
        return false;
      }
    }
  }

  protected void createTriples(HttpServletRequest request, NmxField rootType,
      NmxField rootResource) throws Exception {

    // The error path covers a map left empty, such as when getStoreInfo found no bands to look up.
    if (getBandWithPacketRanges() != null && getBandWithPacketRanges().size() > 0) {
      MetaBundle bundle = getBundle();

      Set bandSet = getBandWithPacketRanges().keySet();

      NmxField availableDataMultiField = addRootTriple(rootResource, rootType);

      Iterator iterator = bandSet.iterator();
      String band;

      while (iterator.hasNext()) {
        band = (String) iterator.next();
        addPacketRangesForEachBand(bundle, availableDataMultiField, band);
      }

    } else {
      ErrorResponse.sendErrorMessage(getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "No packetRanges found!");
    }
  }

  private void addPacketRangesForEachBand(MetaBundle bundle, NmxField availableDataMultiField,
      String band) {
    BandId bandId = BandId.get(band);
    NmxField bandMultiField = addBandTriples(availableDataMultiField, bandId);

    List packetRangeList = (List) getBandWithPacketRanges().get(band);

    // A band whose store list was null still gets its band triples but no packet ranges.
    if (packetRangeList != null) {
      Iterator it = packetRangeList.iterator();
      // Ranges are numbered from 1 in list order, so three ranges get indices 1, 2 and 3, which
      // keep their resources distinct under the band.
      int i = 1;

      PacketRange nextPacketRange;
      while (it.hasNext()) {
        nextPacketRange = (PacketRange) it.next();

        addTimeAndSequenceTriples(bundle, bandMultiField, i, nextPacketRange);

        i++;
      }
    }
  }

  private void addTimeAndSequenceTriples(MetaBundle bundle, NmxField bandResource, int i,
      PacketRange nextPacketRange) {
    boolean isContiguousRange = checkIfPacketRangeContiguous(nextPacketRange);
    long startNanos = nextPacketRange.getStartTime();
    long endNanos = nextPacketRange.getEndTime();
    int startSeqNum = nextPacketRange.getFirstSeqNo();
    int endSeqNum = nextPacketRange.getLastSeqNo();

    // The packet range resource is created first because the type triple and the time and sequence
    // range resources all hang off it.
    NmxField packetRangeResource = addPacketRangeTriple(bundle, bandResource, i);

    addPacketRangeTypeTriple(bundle, isContiguousRange, packetRangeResource);

    addStartAndEndTimes(bundle, startNanos, endNanos, bandResource, i, packetRangeResource);

    addStartAndEndSeqNums(bundle, startSeqNum, endSeqNum, bandResource, i, packetRangeResource);
  }

  private void addStartAndEndSeqNums(MetaBundle bundle, int startSeqNum, int endSeqNum,
      NmxField bandResource, int i, NmxField packetRangeRangeResource) {
    NmxField multiFieldSequenceRange =
        addSequenceRangeTriples(bundle, bandResource, i, packetRangeRangeResource);

    addStartAndEndSequenceNumsTriples(bundle, multiFieldSequenceRange, startSeqNum, endSeqNum);
  }

  private void addStartAndEndTimes(MetaBundle bundle, long startNanos, long endNanos,
      NmxField bandResource, int i, NmxField packetRangeResource) {
    NmxField multiFieldTimeRange = addTimeRangeTriples(bundle, bandResource, i, packetRangeResource);

    addStartAndEndTimeTriples(bundle, multiFieldTimeRange, startNanos, endNanos);
  }

  private boolean checkIfPacketRangeContiguous(PacketRange packetRange) {
    boolean isContiguousRange;
    // An instantaneous range is typed as separate, and every other range as contiguous.
    if (packetRange.isInstantaneous()) {
      isContiguousRange = false;
    } else {
      isContiguousRange = true;
    }
    return isContiguousRange;
  }

  private NmxField addPacketRangeTriple(MetaBundle bundle, NmxField bandResource, int i) {
    NmxField packetRangeResource =
        MultiField.get(bandResource, new IndexedToken(PredefinedTokens.RESOURCE_PACKET_RANGE, i));
    bundle.addPart(bandResource, packetRangeResource);
    return packetRangeResource;
  }

  private NmxField addTimeRangeTriples(MetaBundle bundle, NmxField bandResource, int i,
      NmxField packetRangeResource) {
    // The index sits on the time range token, not on the packet range token, so it alone tells one
    // range's time resource from another's.
    NmxField timeRangeResource =
        MultiField.get(new NmxField[] {bandResource, PredefinedTokens.RESOURCE_PACKET_RANGE,
            new IndexedToken(PredefinedTokens.RESOURCE_TIME_RANGE, i)});
    bundle.addPart(packetRangeResource, timeRangeResource);
    bundle.setType(timeRangeResource, PredefinedTokens.NMX_TYPE_TIME);

    return timeRangeResource;
  }

  private NmxField addSequenceRangeTriples(MetaBundle bundle, NmxField bandResource, int i,
      NmxField packetRangeRsource) {
    NmxField seqRangeResource =
        MultiField.get(new NmxField[] {bandResource, PredefinedTokens.RESOURCE_PACKET_RANGE,
            new IndexedToken(PredefinedTokens.RESOURCE_SEQUENCE_RANGE, i)});
    bundle.addPart(packetRangeRsource, seqRangeResource);
    bundle.setType(seqRangeResource, PredefinedTokens.NMX_TYPE_SEQNUM);
    return seqRangeResource;
  }

  private void addStartAndEndSequenceNumsTriples(MetaBundle bundle,
      NmxField multiFieldSequenceRange, int startSeqNum, int endSeqNum) {
    // Both sequence bounds are inclusive, so a first number of 10 and a last of 12 cover three
    // packets.
    bundle.addTriple(new Triple(multiFieldSequenceRange, PredefinedTokens.NMX_TERMS_START_INCLUSIVE,
        NmxNumber.get(startSeqNum), true));
    bundle.addTriple(new Triple(multiFieldSequenceRange, PredefinedTokens.NMX_TERMS_END_INCLUSIVE,
        NmxNumber.get(endSeqNum), true));
  }

  private void addStartAndEndTimeTriples(MetaBundle bundle, NmxField multiFieldTimeRange,
      long startNanos, long endNanos) {
    // Time bounds are half-open: the start is inclusive and the end exclusive, unlike the sequence
    // bounds.
    bundle.addTriple(new Triple(multiFieldTimeRange, PredefinedTokens.NMX_TERMS_START_INCLUSIVE,
        new NmxTime(startNanos), true));
    bundle.addTriple(new Triple(multiFieldTimeRange, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE,
        new NmxTime(endNanos), true));
  }

  private void addPacketRangeTypeTriple(MetaBundle bundle, boolean contiguousRange,
      NmxField packetRangeResource) {
    if (contiguousRange) {
      bundle.addTriple(new Triple(packetRangeResource, RdfSchema.RDF_TYPE,
          PredefinedTokens.NMX_TYPE_CONTIGUOUS_PACKET_RANGE, false));
    } else {
      bundle.addTriple(new Triple(packetRangeResource, RdfSchema.RDF_TYPE,
          PredefinedTokens.NMX_TYPE_SEPARATE_PACKET_RANGE, false));
    }
  }

  /**
   * True whenever any band was recorded, even if every recorded list is empty, so it can differ
   * from what getStoreInfo returned.
   */
  protected boolean isStoreInfoFound() {
    return (getBandWithPacketRanges() != null && !getBandWithPacketRanges().isEmpty());
  }

  public Map getBandWithPacketRanges() {
    return m_bandWithPacketRanges;
  }

  public void setBandWithPacketRanges(Map packetRanges) {
    m_bandWithPacketRanges = packetRanges;
  }

  public NmxField getRootType() {
    return PredefinedTokens.NMX_TYPE_DATA_AVAILABILITY;
  }

  public NmxField getRootResource() {
    return PredefinedTokens.RESOURCE_DATA_AVAILABILITY;
  }


}
