/*
 * Turns alerts into packets on the alert band and reads them back from the default store. alert()
 * stamps a missing time and queues the alert on a consumer. The consumer buffers alerts while the
 * store is not ready, then sends each one through processAlertToAcquisition. That method processes
 * the metadata sequencer, builds a packet carrying the next band sequence number and the alert's
 * triples, and passes it to the base class. The first sequence number continues from the newest
 * stored packet, and alerts stay buffered until that lookup succeeds. startProcessing starts the
 * consumer, and close waits for its queue to drain before stopping it.
 */
package ca.syberia.apollo.core.alert;

import ca.syberia.apollo.core.DataSource;
import ca.syberia.apollo.core.channeldata.packetsource.AbstractInternalPacketSource;
import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.meta.MetadataGenerator;
import ca.syberia.apollo.core.store.conditions.StoreReadOnly;
import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.Store;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.availability.AvailableRangesProcessor;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.consumer.CountBufferedConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class AlertPacketSource extends AbstractInternalPacketSource {

    /**
     * Returned by getMetadataFrequency for the base class.
     */
    private static final int META_FREQUENCY = 100;
    /**
     * Created lazily by the synchronized instance(), so concurrent first calls share one object.
     */
    private static AlertPacketSource s_instance = null;
    private final AlertConsumer m_alertConsumerThread;
    /**
     * -1 means the first number has not been read from the store yet. processBufferOfAlerts checks
     * this value to tell a failed first lookup apart from other failures.
     */
    private int m_seqNo = -1;

    public static synchronized AlertPacketSource instance() {
        if (s_instance == null)
            s_instance = new AlertPacketSource();
        return s_instance;
    }

    private AlertPacketSource() {
        this(true);
    }

    /**
     * With doRegister false the object is not registered as a store event listener; the private
     * constructor always passes true.
     */
    protected AlertPacketSource(final boolean doRegister) {
        m_alertConsumerThread = new AlertConsumer();
        if (doRegister) {
            registerAsStoreEventListener();
        }
    }

    /**
     * The isAlive check keeps a running consumer from being started a second time.
     */
    public void startProcessing() {
        if (m_alertConsumerThread != null && !m_alertConsumerThread.isAlive())
            m_alertConsumerThread.start();

    }

    private AlertConsumer getAlertConsumerThread() {
        return m_alertConsumerThread;
    }

    /**
     * Sleeps at most 50 times at 500 ms each, about 25 seconds, because timesToTry++ < 50 lets the
     * counter values 0 through 49 pass. Interruptions are swallowed, so the wait goes on.
     */
    public synchronized void close() {
        int timesToTry = 0;
        while (getAlertConsumerThread().entriesOnQueue() && timesToTry++ < 50) {
            // The queue is not empty...
            try {
                if (Log.isDebug())
                    Log.debug(this, 20, "Trying to close alerts: " + getAlertConsumerThread().queueSize()
                        + " alerts left.");
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                // no-op
            }
        }
        // Even if the queue isn't empty try to stop anyway...
        getAlertConsumerThread().stop();
    }

    /**
     * Long.MIN_VALUE marks an unset time. It is replaced at enqueue time, so an alert that waits
     * in the buffer keeps the moment it was raised.
     */
    public void alert(Alert alert) {
        if (alert.getTimeInMillis() == Long.MIN_VALUE)
            alert.setTimeInMillis(System.currentTimeMillis());
        getAlertConsumerThread().put(alert);
    }

    /**
     * When reporting is off the alert is skipped entirely and no sequence number is used. The
     * sequencer is processed before its seq no is read, so the packet carries the value that holds
     * after that step.
     */
    void processAlertToAcquisition(Alert alert) {
        if (isReportingEnabled()) {
            processMetaPacket();
            long timeInNanosecs = Time.millisToNanos(alert.getTimeInMillis());
            NPPacket packet = NpPacketFactory.instance().create(getNextSeqNo(), getMetadataSeqNo(), timeInNanosecs,
                getBandId(), PredefinedTokens.BAND_ALERT_META);

            addAlertPayload(packet, alert);
            super.processPacket(packet);
            // Each alert packet counts toward the metadata frequency.
            getMetadataSequencer().incrementFrequencyCounter();
        }
    }

    /**
     * The alert's own triples go in first, then one triple giving the alert type from getType().
     */
    private void addAlertPayload(NPPacket packet, Alert alert) {
        RDFPayload alertPayload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(),
            TokenConstants.BLANK_TOKEN);

        for (Triple triple : alert.getTriples()) {
            alertPayload.addTriple(triple);
        }
        alertPayload.addTriple(TripleFactory.triple(PredefinedTokens.NMX_TERMS_ALERT_TYPE, alert.getType(), false));
        packet.addPayload(alertPayload);

    }

    /**
     * The first call reads the store and later calls add one. For example, if the last stored
     * seqNo is 41, calls return 42, then 43. If the read throws, m_seqNo stays -1 and the next
     * call reads again.
     */
    private int getNextSeqNo() {
        if (m_seqNo < 0)
            setFirstSeqNo();
        else
            m_seqNo++;
        return m_seqNo;
    }

    private void setFirstSeqNo() {
        BandId alertBandId = getBandId();
        m_seqNo = calculateFirstSeqNo(alertBandId);
    }

    /**
     * Continues after the newest stored packet, so a last seqNo of 41 gives 42. No stored packet
     * gives 0. A failed lookup throws, so the alert stays buffered and the lookup is tried again.
     */
    private int calculateFirstSeqNo(BandId bandId) {
        try {
            NPPacket lastPacket = StoreRegistryFinder.get().getDefaultStore().getMostRecentPacket(bandId);
            if (lastPacket == null)
                return 0;
            return lastPacket.getSeqNo() + 1;
        } catch (Exception e) {
            Log.warning(this, 1, "Problem getting the next Alert Sequence Number.", e);
            throw new RuntimeException("Problem getting the next Alert Sequence Number.", e);
        }
    }

    @Override
    public BandId getBandId() {
        // Built from DataSource.get() on each call rather than cached.
        return BandId.get(getDataSource(), PredefinedTokens.BAND_ALERT);
    }

    protected InstrumentId getDataSource() {
        return DataSource.get();
    }

    public BandId getMetaBandId() {
        return BandId.get(getDataSource(), PredefinedTokens.BAND_ALERT_META);
    }

    public Collection<Alert> getAlertsSinceService(final int maxCollectionSize) throws StoreException, IOException {
        // A start of time 0 asks for every stored alert, up to maxCollectionSize.
        return getAlertsSince(0L, maxCollectionSize);
    }

    /** @return a list of alerts with timestamp >= the given time in millis
     *         (e.g. System.currentTimeMillis) */
    public Collection<Alert> getAlertsSince(final long timeInMillis, final int maxCollectionSize) throws StoreException,
        IOException {
        // The start is inclusive, so an alert stamped exactly at timeInMillis is returned. The end
        // Long.MAX_VALUE leaves the range open.
        TimeRange tRange = new InclusiveExclusiveTimeRange(Time.millisToNanos(timeInMillis), Long.MAX_VALUE);
        return getAlerts(getBandId(), tRange, maxCollectionSize);
    }

    public Collection<Alert> getAlertsUsingSequence(final int startSeqNum, final int maxCollectionSize) throws StoreException,
        IOException {

        // The range spans maxCollectionSize numbers from the start; for example, start 10 and size
        // 5 give a range from 10 to 15. No time range is passed to the store.
        SequenceRange sRange = new SequenceRange(startSeqNum, startSeqNum + maxCollectionSize);
        AlertCollectionHandler handler = new AlertCollectionHandler();
        handler.addBandId(getBandId());
        handler.setCollectionSize(maxCollectionSize);
        handler.setIgnoreDuplicates(false);
        handler.init();
        StoreRegistryFinder.get().getDefaultStore().getUsingSequenceAndTime(handler, sRange, null);
        return handler.getResult();
    }

    public Collection<Alert> getAlerts(final BandId alertBandId, final TimeRange time, final int maxCollectionSize) throws StoreException,
        IOException {

        AlertCollectionHandler handler = new AlertCollectionHandler();
        handler.addBandId(alertBandId);
        handler.setCollectionSize(maxCollectionSize);
        // Duplicates are kept, so every stored alert packet in range appears.
        handler.setIgnoreDuplicates(false);
        StoreRegistryFinder.get().getDefaultStore().getUsingTime(handler, time);
        return handler.getResult();
    }

    public int getNumberOfAlerts() throws StoreException {
        return DefaultStoreFinder.get().getNumberOfPackets(getBandId());
    }

    public PacketRange getLastAlertRange() throws StoreException {
        Store store = DefaultStoreFinder.get();
        // The window is the last minute of available data, from end minus NS_PER_MINUTE up to end,
        // with end excluded.
        long end = store.getOverallAvailableTime(getBandId()).getEnd();

        // look back one minute (in nanoseconds) from the end of the available data
        final PacketRange result = store.processAvailableRanges(getBandId(), new InclusiveExclusiveTimeRange(
            end - Time.NS_PER_MINUTE, end), new AvailableRangesProcessor<PacketRange>() {

            @Override
            public PacketRange processRanges(List<PacketRange> availableRanges) {
                // Keeps the last range among the ranges handed to this call.
                return new PacketRangeList<PacketRange>(availableRanges).getLastRange();
            }

            @Override
            public PacketRange combine(PacketRange arg1, PacketRange arg2) {
                // When partial results merge, the later range wins.
                return arg1.isAfter(arg2) ? arg1 : arg2;
            }
        });

        return result;
    }

    private int getMetadataSeqNo() {
        return getMetadataSequencer().getSeqNo();
    }

    private void processMetaPacket() {
        getMetadataSequencer().process();
    }

    @Override
    protected int getMetadataFrequency() {
        return META_FREQUENCY;
    }

    @Override
    protected MetadataGenerator createMetadataGenerator() {
        return new AlertMetadataGenerator(getDataSource());
    }

    /**
     * Buffered consumer named "Alerter" that queues alerts and hands them to process.
     */
    protected class AlertConsumer extends CountBufferedConsumer<Alert> {

        private int m_numAlertsProcessed = 0;
        /**
         * Created on the first buffered alert; it holds alerts in arrival order until they are
         * processed.
         */
        private List<Alert> m_bufferOfAlerts;

        public AlertConsumer() {
            super("Alerter");
        }

        public void put(Alert alert) {
            this.append(alert);
        }

        public boolean entriesOnQueue() {
            if (getQsize() > 0)
                return true;
            return false;
        }

        public int queueSize() {
            return getQsize();
        }

        @Override
        public void process(Alert alert) {
            // Null alerts, and any alert that arrives while the store is read-only, are dropped
            // rather than buffered.
            if (alert == null || StoreReadOnly.is())
                return;
            // Both branches buffer first, so a ready store flushes older alerts before the new
            // one.
            if (!StoreReady.is()) {
                addBufferedAlert(alert);
            } else {
                addBufferedAlert(alert);
                processBufferOfAlerts();
            }
        }

        /**
         * Retries the buffer, which catches alerts held back by a store that was not ready or by a
         * failed first seq lookup.
         */
        protected void doTick() {
            processBufferOfAlerts();
        }

        private void processAlert(Alert alert) {
            processAlertToAcquisition(alert);

            alertProcessed();

            // Logs on every 50th processed alert.
            if (getNumAlertsProcessed() % 50 == 0)
                Log.debug(this, 50, getNumAlertsProcessed() + " alerts processed since system startup.");
        }

        private void processBufferOfAlerts() {
            // Returns early, before iterating, when the buffer is missing or empty or the store is
            // not ready.
            if (m_bufferOfAlerts == null || m_bufferOfAlerts.size() <= 0 || !StoreReady.is())
                return;

            Iterator<Alert> it = m_bufferOfAlerts.iterator();
            while (it.hasNext()) {
                Alert alert = it.next();
                try {
                    processAlert(alert);
                } catch (RuntimeException e) {
                    // Only a failed read of the first sequence number keeps this alert and later
                    // ones buffered, to be tried again at the next tick. Any other failure is logged
                    // and the alert dropped.
                    if (m_seqNo < 0)
                        return;
                    Log.error(this, 51, getName() + " could not process " + alert, e);
                }
                // Reached after success or after a logged failure, so those alerts leave the
                // buffer.
                it.remove();
            }

        }

        private void addBufferedAlert(Alert alert) {
            if (m_bufferOfAlerts == null) {
                m_bufferOfAlerts = new ArrayList<Alert>();
            }
            m_bufferOfAlerts.add(alert);
        }

        private void alertProcessed() {
            m_numAlertsProcessed++;
        }

        private int getNumAlertsProcessed() {
            return m_numAlertsProcessed;
        }

    }
}
