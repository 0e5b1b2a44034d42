package ca.syberia.apollo.core.acq.statistics;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.apollo.core.store.StoreEventListener;
import ca.syberia.field.InstrumentId;
import ca.syberia.store.listener.StoreListener;
import ca.syberia.util.Counter;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;
import ca.syberia.util.datetime.ElapsedTimeFormat;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A class to subscribe to the default Store and detect when the data sources within the Store
 * are being added and removed at a rate fast enough to infer that the Field Unit(s) is thrashing
 * the Q330 by attempting to acquire data too often. 
 * <p>
 * If the count of times that a data source is added decreases(that is, data sources
 * are not being added fast enough) to establish a rate which is slow enough, then an assumption is made
 * that the Q330 thrashing has stopped.
 *
 */
@ThreadSafe
public class DataSourceThrashingDetector extends StoreListener implements StoreEventListener {

    /** Default threshold: number of milliseconds per 5 minutes. A data source removed then re-added
     *  within this time counts as thrashing. */
    private static final long DEFAULT_THRESHOLD_MS = Time.minutesToMillis(5);

    /**
     * This counter is also the lock for m_deleted and m_lastThrashMark, so every access to the
     * three goes through synchronized (m_thrashCount).
     */
    @GuardedBy("itself") private final Counter m_thrashCount = new Counter();

    /**
     * Maps each deleted data source to the MonotonicTime mark of its deletion.
     */
    @GuardedBy("m_thrashCount") private final Map<InstrumentId, Long> m_deleted = new HashMap<InstrumentId, Long>();

    /** Measured using MonotonicTime, since no one manually changes that. */
    @GuardedBy("m_thrashCount") private volatile long m_lastThrashMark = 0;

    private final long m_thresholdMs;

    /** Constructor for DataSourceThrashingDetector. */
    public DataSourceThrashingDetector() {
        this(DEFAULT_THRESHOLD_MS);
    }

    /** Constructor for DataSourceThrashingDetector.
     *
     * @param   thresholdMs     Elapsed time, in milliseconds; a data source which is removed and added again
     * within this elapsed time is an indication that the Field Unit might be thrashing the Q330.
     */
    public DataSourceThrashingDetector(long thresholdMs) {
        super(DataSourceThrashingDetector.class.getSimpleName());
        m_thresholdMs = thresholdMs;
    }

    /** Implements StoreEventListener.
     *
     */
    @Override
    public void storeOpenedEvent(ProgressMonitor monitor) {
        // Clearing before registering means deletions and thrash counts from a previous Store
        // never affect the new one.
        clear();
        DefaultStoreFinder.get().registerStoreListener(this);
    }

    /** Implements StoreEventListener.
     */
    @Override
    public void storeClosedEvent() {
        clear();
        // The listener is removed only while a default Store still exists.
        if (DefaultStoreFinder.defaultStoreExists()) {
            DefaultStoreFinder.get().removeStoreListener(this);
        }
    }

    private void clear() {
        synchronized (m_thrashCount) {
            m_deleted.clear();
            m_thrashCount.reset();
            m_lastThrashMark = 0;
        }
    }

    /** Returns true if thrashing has been detected; the count is reset once the last thrash is older
     *  than the threshold.
     */
    public boolean isThrashing() {
        synchronized (m_thrashCount) {
            // Pruning on every poll keeps the map from filling with data sources that were deleted
            // and never came back.
            removeTimeouts();

            if (m_thrashCount.peek() > 0) {
                // The call that resets still returns true, and only the next call reports false.
                // With a 5 minute threshold and a last thrash 6 minutes ago, this call returns
                // true and the following one returns false.
                if (MonotonicTime.elapsedMillis(m_lastThrashMark) > m_thresholdMs) {
                    m_thrashCount.reset();
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /** Removes old map removal entries. The map is used to detect pairs of removal and subsequent adds
     *  which occur in rapid succession. Those which exceed the threshold
     *  are sifted out and disregarded.
     */
    private void removeTimeouts() {
        Iterator<Map.Entry<InstrumentId, Long>> it = m_deleted.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<InstrumentId, Long> entry = it.next();
            if (MonotonicTime.elapsedMillis(entry.getValue()) > m_thresholdMs) {
                it.remove();
            }
        }
    }

    /**
     * Only data source additions and deletions matter for thrashing.
     */
    protected boolean isNotificationNeeded(NotificationType notificationType) {
        return notificationType == NotificationType.DATA_SOURCE_DELETED ||
                notificationType == NotificationType.NEW_DATA_SOURCE;
    }

    protected void newDataSourceNotify(InstrumentId dataSource) {
        synchronized (m_thrashCount) {
            if (m_deleted.containsKey(dataSource)) {
                long elapsedMillisSinceDelete = MonotonicTime.elapsedMillis(m_deleted.get(dataSource));
                // With a 5 minute threshold, a re-add 2 minutes after deletion counts as a thrash.
                // A re-add 7 minutes after deletion does not.
                if (elapsedMillisSinceDelete < m_thresholdMs) {
                    Log.warning(this, 1, dataSource + " was recently deleted from the Store, and has been added again after " +
                            ElapsedTimeFormat.format(elapsedMillisSinceDelete));
                    m_thrashCount.increment();
                    m_lastThrashMark = MonotonicTime.mark();
                }
                // The entry is dropped in both cases, so one deletion can produce at most one
                // thrash.
                m_deleted.remove(dataSource);
            }
        }
    }

    protected void deletedDataSourceNotify(InstrumentId dataSource) {
        synchronized (m_thrashCount) {
            // A repeated deletion overwrites the earlier mark, so timing starts from the latest
            // deletion.
            m_deleted.put(dataSource, MonotonicTime.mark());
        }
    }
}
