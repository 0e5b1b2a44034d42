/*
 * Timer task that makes one archive over a fixed time range. doRun checks that the Store exists
 * and is not reindexing, then hands the range to an ArchiveMaker built at construction. Observers
 * registered through addObserver are passed on to that same maker.
 */
package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.apollo.core.store.conditions.StoreExists;
import ca.syberia.apollo.core.store.conditions.StoreReindexing;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;
import ca.syberia.util.timer.AbstractSaferTimerTask;

/**
 * Makes a SINGLE archive (unlike {@link PeriodicArchiveTask})
 */
public class SingleArchiveTask extends AbstractSaferTimerTask {
    private final TimeRange m_time;
    private final ArchiveMaker m_maker;
    private final NpPacketObserver m_packetObserver;

    public SingleArchiveTask(TimeRange time, NpPacketObserver packetObserver) {
        // Default wiring: bands come from the default Store and outputs from
        // ArchiveOutputFactoryImpl.
        this(new StoreBasedArchiveBandProvider(), new ArchiveOutputFactoryImpl(), time, packetObserver);
    }

    public SingleArchiveTask(ArchiveBandProvider bandProvider, ArchiveOutputFactory factory, TimeRange time,
            NpPacketObserver packetObserver) {
        super(Log.getSimpleName(PeriodicArchiveTask.class));
        m_maker = new ArchiveMaker(bandProvider, factory);
        m_time = time;
        m_packetObserver = packetObserver;
    }

    @Override
    protected void doRun() {
        if ((! StoreExists.is()) || StoreReindexing.is()) {
            Log.warning(this, 35, "Could not make archive for " + m_time + " because Store is not available");
        } else {
            // The range's own span is passed as the period, so the whole range is archived as a
            // single period of its full length; a two-hour range gives a two-hour period.
            m_maker.doArchive(m_time.getSpan(), m_time, m_packetObserver);
        }
    }

    /**
     * Adds an observer that is notified of archive progress events.
     * 
     * @param observer To be informed about archiving status
     */
    public void addObserver(ArchiveObserver observer) {
        m_maker.addObserver(observer);
    }
}
