package ca.syberia.store.listener;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.range.GapRange;
import ca.syberia.util.consumer.CountBufferedConsumer;

/**
 * Listens to a store's events on a thread of its own: the store reports an event through one of
 * the public methods below, which queues a notification if the listener wants that kind, and the
 * listener's thread later calls the matching protected hook. Subclasses override the hooks they
 * need, and isNotificationNeeded to keep the other kinds off the queue.
 */
public class StoreListener extends CountBufferedConsumer<StoreNotification>
{
    /**
     * The kinds of event a store reports.
     */
    public enum NotificationType
    {
        GAP_CREATED,
        PACKETS_DELETED_FROM_BAND,
        NEW_DATA_SOURCE,
        DATA_SOURCE_DELETED,
        DUPLICATE_RETX_PACKETS_RECEIVED
    }

    public StoreListener(String name)
    {
        super(name);
    }

    public StoreListener(String name, int queueLength)
    {
        super(name, queueLength);
    }

    /**
     * Whether notifications of this kind are queued; every kind is, unless a subclass says
     * otherwise.
     */
    protected boolean isNotificationNeeded(NotificationType notificationType)
    {
        return true;
    }

    @Override
    protected void process(StoreNotification notification)
    {
        notification.invokeListener(this);
    }

    // ------------------------------------------------------------------ called by the store

    /**
     * A gap appeared in the band, between the packets stored so far.
     */
    public void gapCreated(BandId bandId, GapRange gap)
    {
        if (isNotificationNeeded(NotificationType.GAP_CREATED))
            append(new GapCreatedNotification(bandId, gap));
    }

    /**
     * The oldest packets of the band were deleted to make room.
     */
    public void packetsDeletedFromBand(final BandId bandId)
    {
        if (isNotificationNeeded(NotificationType.PACKETS_DELETED_FROM_BAND)) {
            append(new StoreNotification() {
                public void invokeListener(StoreListener listener)
                {
                    listener.packetsDeletedFromBandNotify(bandId);
                }
            });
        }
    }

    /**
     * The first packet of a data source was stored.
     */
    public void newDataSource(final InstrumentId dataSource)
    {
        if (isNotificationNeeded(NotificationType.NEW_DATA_SOURCE)) {
            append(new StoreNotification() {
                public void invokeListener(StoreListener listener)
                {
                    listener.newDataSourceNotify(dataSource);
                }
            });
        }
    }

    /**
     * The last packet of a data source was deleted.
     */
    public void dataSourceDeleted(final InstrumentId dataSource)
    {
        if (isNotificationNeeded(NotificationType.DATA_SOURCE_DELETED)) {
            append(new StoreNotification() {
                public void invokeListener(StoreListener listener)
                {
                    listener.deletedDataSourceNotify(dataSource);
                }
            });
        }
    }

    /**
     * A retransmitted packet arrived that the store already held.
     */
    public void duplicateRetxPacketReceived(final BandId bandId)
    {
        if (isNotificationNeeded(NotificationType.DUPLICATE_RETX_PACKETS_RECEIVED)) {
            append(new StoreNotification() {
                public void invokeListener(StoreListener listener)
                {
                    listener.duplicateRetxPacketReceivedNotify(bandId);
                }
            });
        }
    }

    // ------------------------------------------------------------------ hooks, on the listener's thread

    /**
     * Hooks do nothing unless overridden, so a subclass implements only the events it follows.
     */
    protected void gapCreatedNotify(BandId bandId, GapRange gap)
    {
    }

    protected void packetsDeletedFromBandNotify(BandId bandId)
    {
    }

    protected void newDataSourceNotify(InstrumentId dataSource)
    {
    }

    protected void deletedDataSourceNotify(InstrumentId dataSource)
    {
    }

    protected void duplicateRetxPacketReceivedNotify(BandId bandId)
    {
    }
}
