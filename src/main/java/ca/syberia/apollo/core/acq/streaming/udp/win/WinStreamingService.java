/*
 * Builds one-second WIN packets from incoming time-series NP packets and hands them to the packet
 * sender. processPacket filters on streaming state, time-series band and packet origin. It then
 * sweeps out stagnant partial packets and adds the samples to every one-second WinPacketImpl the
 * packet overlaps, held in m_incompletePackets keyed by the second's start time. A WinPacketImpl
 * is streamed and dropped from the map when addData returns true. Channel count, Trident
 * expectation and UTC offset are cached from the resource helper, and updateConfiguration clears
 * those caches before reapplying the enabled state.
 */
package ca.syberia.apollo.core.acq.streaming.udp.win;

import ca.syberia.apollo.core.acq.AcquisitionLocator;
import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.streaming.throttle.BadTimeStreamingSystemStatusMonitor;
import ca.syberia.apollo.core.acq.streaming.throttle.StreamThrottle;
import ca.syberia.apollo.core.acq.streaming.udp.AbstractUdpStreamingService;
import ca.syberia.apollo.core.acq.streaming.udp.ReTxRequestHandler;
import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.apollo.core.nt.UdpDestination;
import ca.syberia.apollo.discovery.NetworkInstrument;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.packet.nc.NcPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.seismic.SampleRate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Partial packets persist between calls, and the synchronized processPacket, streamPacket and
 * updateFromConfiguration serialize most access to that map and to the caches.
 */
public class WinStreamingService extends AbstractUdpStreamingService<WinPacket> {

   /**
    * Each WIN packet covers one second of data.
    */
   private static final long WIN_PACKET_DURATION_NANOS = 1000000000L;

   /**
    * Floor for the stagnant timeout; within this class the timeout only ever grows, because
    * addToWinPacket raises it with Math.max.
    */
   private static final long MINIMUM_STAGNANT_PACKET_TIMEOUT_NS = Time.secondsToNanos(10);
   private long m_stagnantPacketTimeoutNanos = MINIMUM_STAGNANT_PACKET_TIMEOUT_NS;

   /**
    * Keyed by each WIN second's start in nanoseconds, always a whole-second boundary; created
    * lazily, so it stays null until the first packet is stored.
    */
   private Map<Long, WinPacketImpl> m_incompletePackets;

   /**
    * Time of the last stagnant sweep, used to run sweeps at most once per timeout period.
    */
   private long m_lastStagnantCheckTimeNanos = Time.nowNanos();

   /**
    * -1 and null mark an unloaded cache; each getter reloads from the resource helper on next use.
    */
   private int m_cachedExpectedChannels = -1;
   private Boolean m_cachedExpectTrident = null;
   private int m_cachedUtcOffset = -1;

   public static WinStreamingService create(WinStreamingFactory factory) {
      final WinStreamingResourceHelper helper =
         new WinStreamingResourceHelper(MyInstrumentId.get());
      return new WinStreamingService(factory, helper, factory.createStreamThrottle(helper));
   }

   private WinStreamingService(final WinStreamingFactory winFactory,
                               final WinStreamingResourceHelper helper,
                               final StreamThrottle throttle) {
      super(winFactory, helper, new BadTimeStreamingSystemStatusMonitor(helper, throttle), throttle);
   }

   //Method does a closer inspection of packet InstrumentId.  This accommodates the Trident use
   //   case where a packet marked for a secondary instrument may arrive on the primary
   private boolean checkPacketOriginatesHere(final NPPacket packet) {
      final InstrumentId thisId = MyInstrumentId.get();
      final InstrumentId thatId = packet.getHeader().getDataSource();
      if (thatId.equals(thisId)) { //normal case
         return true;
      }
      else {
         //Check for TRIDENT/TRIDENT case
         final AcquisitionLocator locator = (AcquisitionLocator)GlobalServiceLocator.getServiceLocator();
         final List<NetworkInstrument> otherLocalInstruments = locator.getSecondaryInstruments();
         // More than one secondary instrument is rejected outright; with exactly one, the packet
         // is accepted only when Trident is expected and the packet's data source equals that
         // instrument's id.
         if (otherLocalInstruments.size() > 1) {
            Log.error(this, 996, "There are " + otherLocalInstruments.size() + " secondary instruments -- " +
                                 "WIN Streaming supports only one secondary instrument.");
            return false;
         }
         else if (otherLocalInstruments.size() == 1 &&
                  expectTrident() &&
                  otherLocalInstruments.get(0).getInstrumentId().equals(thatId)) {
            return true;
         }
         else {
            return false;
         }
      }
   }

   /**
    * Any exception is logged rather than rethrown, so one bad packet does not stop later ones;
    * sweeping before adding means data for a just-swept second starts a fresh packet.
    */
   @Override
   public synchronized void processPacket(final NPPacket packet) {
      try {
         if (isStreamingEnabled() &&
             isPacketSenderStarted() &&
             shouldStream(packet) &&
             checkPacketOriginatesHere(packet)) {

            clearStagnantPackets();
            addToWinPacket(packet);
         }
      }
      catch (Exception e) {
         Log.error(this, 990, "Problem Streaming WIN data: " + packet.toString(), e);
      }
   }

   /**
    * NC packets are ignored by WIN streaming.
    */
   @Override
   public void processNcPacket(final NcPacket packet) {

   }

   private void addToWinPacket(final NPPacket packet) {
      // A result of -1 means the band has no WIN channel, so the packet is skipped.
      final int channelId = getWinChannelForNPChannel(packet.getBandId());
      if (channelId == -1) {
         return; // not mapped to a WIN channel
      }

      // A payload that is not a TimeSeriesPayload throws here, and processPacket catches and logs
      // it.
      final TimeSeriesPayload payload =
         (TimeSeriesPayload)packet.getPayloads().get(0); // first payload only
      final int[] data = payload.getSamples();

      final SampleRate sampleRate = payload.getSampleRate();

      // The timeout is kept at least twice this packet's duration. For example, 200 samples at 100
      // Hz is 2 s, giving 4 s, so the 10 s floor holds; 1000 samples at 50 Hz is 20 s, giving 40
      // s.
      setStagnantPacketTimeoutNanos(Math.max(getStagnantPacketTimeoutNanos(),
                                             estimateMaximumDelay(data, sampleRate)));

      final long packetEndTime = packet.getEndTime();

      // Truncating to a whole second aligns the loop with WIN packet boundaries. For example, a
      // packet from 12.3 s to 14.1 s visits seconds 12, 13 and 14, since 14 s is still below the
      // end time.
      final long packetStartInNanos =
         Time.secondsToNanos(Time.nanosToSeconds(packet.getTime())); // rounds DOWN

      for (long secondInNanos = packetStartInNanos; secondInNanos < packetEndTime; secondInNanos
                                                                                   +=
                                                                                      WIN_PACKET_DURATION_NANOS ) {
         /*
          * Data arriving for a second whose packet was already cleared as stagnant
          * starts a new WinPacket for that second.
          */

         WinPacketImpl win = findIncompletePacket(secondInNanos);
         if (win == null) {
            win = new WinPacketImpl(secondInNanos, getExpectedWinChannels(), getUtcOffset());
            storeIncompletePacket(win);
         }

         // Each overlapped second receives the same sample array and packet range.
         if (win.addData(channelId, sampleRate.getSampleRate(), data, packet.getPacketRange())) {
            streamPacket(win);
         }
      }
   }

   /**
    * The packet duration is samples divided by rate, then doubled, converted to nanoseconds and
    * rounded up.
    */
   private long estimateMaximumDelay(final int[] data, final SampleRate sampleRate) {
      return (long)Math.ceil(Time.secondsToNanos(data.length / sampleRate.getSampleRateAsDouble() * 2.0));
   }

   @Override
   public WinStreamingResourceHelper getResourceHelper() {
      // The cast holds because create always supplies a WinStreamingResourceHelper.
      return (WinStreamingResourceHelper)super.getResourceHelper();
   }

   private int getExpectedWinChannels() {
      if (m_cachedExpectedChannels == -1) {
         setExpectedWinChannels();
      }
      return m_cachedExpectedChannels;
   }

   private void setExpectedWinChannels() {
      m_cachedExpectedChannels = getResourceHelper().getNumberEnabledChannels();
   }

   private boolean expectTrident() {
      if (m_cachedExpectTrident == null) {
         setExpectTrident();
      }
      return m_cachedExpectTrident;
   }

   private void setExpectTrident() {
      m_cachedExpectTrident = getResourceHelper().expectTrident();
   }

   private int getUtcOffset() {
      if (m_cachedUtcOffset == -1) {
         setUtcOffset();
      }
      return m_cachedUtcOffset;
   }

   private void setUtcOffset() {
      m_cachedUtcOffset = getResourceHelper().getUtcOffset();
   }

   private int getWinChannelForNPChannel(final BandId bandId) {
      return getResourceHelper().getWinChannelForNPChannel(bandId);
   }

   private void storeIncompletePacket(final WinPacketImpl win) {
      if (m_incompletePackets == null) {
         m_incompletePackets = new HashMap<Long, WinPacketImpl>();
      }
      // The map entry is only added after findIncompletePacket returned null for this second, so
      // it never replaces a live packet.
      m_incompletePackets.put(win.getTime(), win);
   }

   private void removePacketFromIncomplete(final WinPacket winPacketImpl) {
      // The map is non-null here, because streamed packets always come from it.
      m_incompletePackets.remove(winPacketImpl.getTime());
   }

   private void clearStagnantPackets() {
      final long currentTimeNanos = Time.nowNanos();
      // Sweeps are throttled: nothing happens until a full timeout has passed since the last
      // sweep.
      if (currentTimeNanos - m_lastStagnantCheckTimeNanos < getStagnantPacketTimeoutNanos()) {
         return;
      }
      else {
         // The check time is reset even when there is no map, so the next sweep waits another full
         // period.
         m_lastStagnantCheckTimeNanos = Time.nowNanos();

         if (null == m_incompletePackets) {
            return;
         }
         final Iterator<Long> it = m_incompletePackets.keySet().iterator();

         while (it.hasNext()) {
            final Long winPacketSecondInNanos = it.next();
            // Age is measured from the packet's last touch, not from its second, so a packet that
            // keeps receiving data is not dropped.
            final long timeElapsedNanos =
               currentTimeNanos - findIncompletePacket(winPacketSecondInNanos).getLastTouched();
            if (timeElapsedNanos > getStagnantPacketTimeoutNanos()) {
               final WinPacketImpl winPacket = findIncompletePacket(winPacketSecondInNanos);
               // These logs only describe the packet; it is removed either way.
               if (winPacket.hasTimeTear()) {
                  Log.warning(this, 20, "Removing a stagnant WinPacket with Time-tear status: " +
                                        winPacket.toString());
               }
               if (!winPacket.isComplete()) {
                  Log.verbose(this, 2, "Removing a stagnant WinPacket with Incomplete data: " +
                                        winPacket.toString());
               }
               // Removing through the iterator avoids a ConcurrentModificationException during the
               // key walk.
               it.remove();
            }
         }
      }
   }

   private WinPacketImpl findIncompletePacket(final long startTimeInNanos) {
      return findIncompletePacket(Long.valueOf(startTimeInNanos));
   }

   /**
    * Returns null when no map exists yet or no packet is held for that second.
    */
   private WinPacketImpl findIncompletePacket(final Long startTimeInNanos) {
      if (m_incompletePackets == null) {
         return null;
      }
      else {
         return m_incompletePackets.get(startTimeInNanos);
      }
   }

   /**
    * If streaming is off or the sender is stopped, the packet stays in the map until a sweep ages
    * it out.
    */
   private synchronized void streamPacket(final WinPacketImpl packet) {
      if (isStreamingEnabled() && isPacketSenderStarted()) {
         getPacketSender().put(packet);
         removePacketFromIncomplete(packet);
      }
   }

   private boolean shouldStream(final NPPacket packet) {
      if (packet != null) {
         return packet.getBandId().isTimeSeries();
      }
      else {
         return false;
      }
   }

   private WinStreamingFactory getWinFactory() {
      return (WinStreamingFactory)getStreamingFactory();
   }

   @Override
   protected WinPacketSender createPacketSender(final StreamThrottle throttle) throws IOException {
      // The sender and the UDP receiver share one socket source, created on first need.
      return getWinFactory().createPacketSender(getSocketSourceAndCreateIfNecessary(),
                                                getResourceHelper(),
                                                throttle);
   }

   @Override
   protected ReTxRequestHandler createReTxRequestHandler() {
      // The cast relies on createPacketSender having produced a WinPacketSender.
      return getWinFactory().createReTxRequestHandler((WinPacketSender)getPacketSender());
   }

   @Override
   protected UdpByteReceiver createUdpByteReceiver() throws IOException {
      return getWinFactory().createUdpByteReceiver(getSocketSourceAndCreateIfNecessary(),
                                                   getReTxRequestHandler());
   }

   public synchronized void updateFromConfiguration(final boolean enabled) {
      // Disabling acts only when a sender exists and stops monitoring before stopping the service.
      // Enabling starts monitoring with a disabler task for the destination, updates the
      // destination of any existing sender, then reloads the caches eagerly.
      if (getPacketSender() != null && !enabled) {
         getStreamingSystemStatusMonitor().stopMonitoring();
         stop();
      }
      else {
         if (enabled) {
            try {
               final UdpDestination destination = getDestination();
               getStreamingSystemStatusMonitor()
                  .startMonitoring(destination, new StreamingDisablerTask(destination));
               resetSender();

               updateCachedMembers();

            }
            catch (final IOException e) {
               Log.error(this, 992, "Problem with WIN streaming destination", e);
            }
            catch (final Exception e) {
               Log.error(this,
                         993,
                         "Problem with WIN Retrieval resource value or streaming destination",
                         e);
            }
         }
      }
   }

   private void resetSender() throws Exception {
      final PacketSender<WinPacket> sender = getPacketSender();
      if (sender != null) {
         updateStreamingDestination();
      }
   }

   private void updateCachedMembers() {
      setExpectedWinChannels();
      setExpectTrident();
      setUtcOffset();
   }

   /**
    * The value is in nanoseconds despite the method name.
    */
   public long getStagnantPacketTimeout() {
      return getStagnantPacketTimeoutNanos();
   }

   @Override
   public String getServiceName() {
      return "WIN Streaming";
   }

   protected void setStagnantPacketTimeoutNanos(final long stagnantPacketTimeoutNanos) {
      m_stagnantPacketTimeoutNanos = stagnantPacketTimeoutNanos;
   }

   private long getStagnantPacketTimeoutNanos() {
      return m_stagnantPacketTimeoutNanos;
   }

   /**
    * Caches are cleared under the lock so processPacket cannot read half-reset values, and
    * updateFromConfiguration reloads them when enabled.
    */
   @Override
   public void updateConfiguration() {
      //reset cached values - they may have changed
      synchronized (this) {
         m_cachedExpectedChannels = -1;
         m_cachedExpectTrident = null;
         m_cachedUtcOffset = -1;
      }

      updateFromConfiguration(getResourceHelper().isEnabled());
      // The sender is refreshed after the service's own update; its failures are logged and not
      // propagated.
      final WinPacketSender packetSender = (WinPacketSender)getPacketSender();
      if (packetSender != null) {
         try {
            packetSender.updateConfiguration();
         }
         catch (final Exception e) {
            Log.error(this, 447, "Problem updating WIN Packet Sender", e);
         }
      }
   }
}
