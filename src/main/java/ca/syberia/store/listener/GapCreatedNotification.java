/*
 * Carries one gap event: StoreListener.gapCreated queues it, and the listener's thread later
 * passes its band and gap to the gapCreatedNotify hook.
 */
package ca.syberia.store.listener;

import ca.syberia.field.BandId;
import ca.syberia.range.GapRange;

/**
 * A gap appeared in a band of the store.
 */
public class GapCreatedNotification implements StoreNotification
{
    private final BandId m_bandId;
    private final GapRange m_gap;

    public GapCreatedNotification(BandId bandId, GapRange gap)
    {
        m_bandId = bandId;
        m_gap = gap;
    }

    public BandId getBandId()
    {
        return m_bandId;
    }

    public GapRange getGap()
    {
        return m_gap;
    }

    public void invokeListener(StoreListener listener)
    {
        // Called from StoreListener.process; the default hook is empty, so the event has effect
        // only when a subclass overrides gapCreatedNotify.
        listener.gapCreatedNotify(m_bandId, m_gap);
    }

    public String toString()
    {
        return "Gap created in " + m_bandId + ": " + m_gap;
    }
}
