/*
 * Tracks the oldest sequence number (OSN) and its time for each band in two maps, and sends
 * requests for SOH controller packets and their metadata through the data acquisition service.
 * processSohController handles a controller packet and then drains the source's cache once
 * metadata matching the packet's meta sequence number is known. Otherwise it keeps the packet and
 * asks for that metadata. Both request methods check a requested flag on the SourceData and set it
 * only after requestPackets returns without an exception, so a failed request is tried again on a
 * later call.
 */
package ca.syberia.npToNmxp;

import ca.syberia.apollo.core.acq.DataAcquisition;
import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.InternalServerException;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OldestSeqNumberTrackerImpl implements OldestSeqNumberTracker {
  /**
   * Oldest sequence number for each band, stored as a Long and read back as an int; a band with no
   * entry has no OSN yet.
   */
  private final Map<BandId, Long> m_oldestSeqNumbers = new HashMap<>();
  /**
   * OSN time for each band, read through getStoreResetTime; a band with no entry reads as 0.
   */
  private final Map<BandId, Long> m_oldestSeqNumberTimes = new HashMap<>();

  public void processSohController(NPPacket soh, SourceData sourceData) {
    if (Log.isDebug()) {
      Log.debug(this, 1, "SOH controller packet for dataSource: " + sourceData.getDataSource() +
          " seqNo: " + soh.getSeqNo() + " metaSeq: " + soh.getMetaSeqNo() +
          " size: " + soh.getSize());
    }

    // The controller packet is processed before processCache runs, so the cached packets are
    // handled after its state has been applied.
    if (sourceData.haveSohControllerMeta(soh.getMetaSeqNo())) {
      sourceData.processSohControllerPacket(soh);
      // after processing this SOH Controller packet, process the cached packets
      sourceData.processCache();
    } else {
      // Clearing the flag first gets requestSohControllerMetadata past its already-requested
      // check, so a request goes out for this packet's meta sequence number; the packet is then
      // stored as the last controller seen.
      sourceData.setMetadataRequested(false);
      requestSohControllerMetadata(soh, sourceData);
      sourceData.setLastSohController(soh);
    }
  }

  /**
   * Get OldestSeqNumber. If not found return seqNo.
   */
  @Override
  public int getOldestSeqNumber(NPPacket npPacket) {
    BandId bandId = npPacket.getBandId();
    return getOldestSeqNumber(bandId, npPacket.getSeqNo());
  }

  /**
   * Get OldestSeqNumber. If not found return defaultOldestSeqNumber
   */
  public int getOldestSeqNumber(BandId bandId, int defaultOldestSeqNumber) {
    // intValue keeps only the low 32 bits, so a stored value outside int range comes back changed.
    Object lngObj = m_oldestSeqNumbers.get(bandId);
    if (lngObj != null) {
      return ((Number) lngObj).intValue();
    }
    if (Log.isDebug()) {
      Log.debug(this, 2, "No OSN for " + bandId + " yet.");
    }
    return defaultOldestSeqNumber;
  }

  public long getStoreResetTime(BandId bandId) {
    Object lngObj = m_oldestSeqNumberTimes.get(bandId);
    if (lngObj != null) {
      return ((Number) lngObj).longValue();
    }
    if (Log.isDebug()) {
      Log.debug(this, 3, "No OSN time for " + bandId + " yet.");
    }
    // 0 stands for no recorded time.
    return 0;
  }

  public void setOldestSeqNumTime(BandId bandId, Long lngObject) {
    // put returns the previous value, so a message is logged only the first time a value is set or
    // when it changes; setting the same value again logs nothing.
    Object lngObj = m_oldestSeqNumberTimes.put(bandId, lngObject);
    if (lngObj == null) {
      Log.verbose(this, 4, "Setting OSN Time for " + bandId + " to " + lngObject);
    } else if (!lngObj.equals(lngObject)) {
      Log.verbose(this, 5, "Resetting OSN Time for " + bandId + " to " + lngObject);
    }
  }

  public void setOldestSeqNum(BandId bandId, Long lngObject) {
    Object lngObj = m_oldestSeqNumbers.put(bandId, lngObject);
    // Whenever debug is on and the band already had a value, the debug branch logs and the
    // "Resetting" branch is skipped; that branch is reached only with debug off.
    if (lngObj == null && Log.isVerbose()) {
      Log.verbose(this, 6, "Setting OSN for " + bandId + " to " + lngObject);
    } else if (Log.isDebug()) {
      Log.debug(this, 7, "Setting OSN for " + bandId + " to " + lngObject);
    } else if (Log.isVerbose() && lngObj != null && !lngObj.equals(lngObject)) {
      Log.verbose(this, 8, "Resetting OSN for " + bandId + " to " + lngObject);
    }
  }

  public boolean haveOldestSeqNumbers(NPPacket npPacket) {
    boolean result = (m_oldestSeqNumbers.get(npPacket.getBandId()) != null);
    return(result);
  }

  /**
   * Request the soh controller packets of the last five minutes.
   * @param anyPacket An packet for the distinct DataSource to retrieve the associated controller.
   */
  public void requestSohController(NPPacket anyPacket, SourceData sourceData) {
    NmxField src = anyPacket.getBandId().getDataSource();
    // Only one controller request is made per source while the flag stays set.
    if (sourceData.isControllerRequested()) {
      return;
    }
    if (Log.isVerbose()) {
      Log.verbose(this, 264, "Request controller data for: " + src +
          " the last five minutes.");
    }
    BandId bandId = getSohControllerBandId(anyPacket);
    // The window starts 300 s before the packet time and stays open to the end; for a packet time
    // T it covers T minus 300,000,000,000 ns up to Long.MAX_VALUE, for sequence numbers 0 through
    // Integer.MAX_VALUE - 1.
    long timeNs = anyPacket.getTime() - Time.secondsToNanos(300);
    DataRequest request = new DataRequest(InstrumentId.UNKNOWN, bandId,
        new InclusiveExclusiveTimeRange(timeNs, Long.MAX_VALUE),
        new SequenceRange(0, Integer.MAX_VALUE - 1));
    try {
      getDataAcquisition().requestPackets(request);
      // Set only after a successful call; if an exception is caught, the flag stays false and the
      // next call requests again.
      sourceData.setControllerRequested(true);
    } catch (IOException e) {
      Log.error(this, 101, "Could not request SOH Controller", e);
    } catch (InternalServerException e) {
      Log.error(this, 101, "Could not request SOH Controller", e);
    }
  }

  /**
   * Create a data request for the SOH controller metadata packet whose sequence
   * number is the meta sequence number of the given SOH controller packet.
   *
   * @param sohControllerPacket
   *          NPPacket
   */
  public void requestSohControllerMetadata(NPPacket sohControllerPacket, SourceData sourceData) {
    InstrumentId src = sohControllerPacket.getBandId().getDataSource();
    // Sources with model 13 never get a metadata request.
    if (src.getModel() == 13) {
      return;
    }
    if (sourceData.isMetadataRequested()) {
      return;
    }
    int metaSeqNo = sohControllerPacket.getMetaSeqNo();
    BandId metaBandId = getSohControllerMetaBandId(sohControllerPacket);
    // The sequence number is stored even when it is negative and no request is sent.
    sourceData.setMetadataSequenceNumber(metaSeqNo);
    // A negative meta sequence number means it is not known yet; returning before the flag is set
    // lets a later controller packet trigger the request.
    if (metaSeqNo < 0) {
      if (Log.isVerbose()) {
        Log.verbose(this,259,"Wait to request metadata until the proper sequence number is available");
      }
      return;
    }
    if (Log.isVerbose()) {
      Log.verbose(this, 260, "Request metadata for: " + src +
          ": Packet#" + metaSeqNo);
    }
    // The sequence range covers exactly one packet, metaSeqNo to metaSeqNo, at any time.
    DataRequest request = new DataRequest(InstrumentId.UNKNOWN, metaBandId,
        new InclusiveExclusiveTimeRange(0, Long.MAX_VALUE),
        new SequenceRange(metaSeqNo, metaSeqNo));
    try {
      getDataAcquisition().requestPackets(request);
      sourceData.setMetadataRequested(true);
    } catch (IOException e) {
      Log.error(this, 100, "Could not request SOH Controller metadata", e);
    } catch (InternalServerException e) {
      Log.error(this, 100, "Could not request SOH Controller metadata", e);
    }
  }

  private DataAcquisition getDataAcquisition() {
    // The cast requires the global locator to be an NpToNmxpServiceLocator and throws
    // ClassCastException if it is another kind.
    return((NpToNmxpServiceLocator) GlobalServiceLocator.getServiceLocator()).getDataAcquisition();
  }

  private BandId getSohControllerBandId(NPPacket packet) {
    // Same data source as the given packet, with its band replaced by the SOH controller band.
    return(new BandId(packet.getBandId().getDataSource(),
        PredefinedTokens.BAND_SOH_CONTROLLER));
  }

  private BandId getSohControllerMetaBandId(NPPacket packet) {
    return new BandId(packet.getBandId().getDataSource(),
        PredefinedTokens.BAND_SOH_CONTROLLER_META);
  }
}
