package ca.syberia.store.handler;

import ca.syberia.field.BandId;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.matcher.NpPacketMatcher;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds where the source of one band was at a given time, asking one store after another until
 * one of them knows: the position is that of the newest packet of the band, at or before the
 * time, that carries one. A store that fails is remembered and the next one is asked.
 *
 * @param <S> the kind of store asked
 */
public abstract class BandPositionCollector<S extends RetrievalStore>
{
    /**
     * How far before the time a store that cannot search backwards quickly is searched.
     */
    public static final long SLOW_SEARCH_WINDOW_NANOS = 60L * 1000L * 1000L * 1000L;

    private static final NpPacketMatcher HAS_POSITION = new NpPacketMatcher()
    {
        public boolean matches(NPPacket packet)
        {
            return packet.getPosition() != null;
        }
    };

    private final BandId m_bandId;
    private final long m_whenNanos;
    private Position m_position;
    private final List<Exception> m_exceptions = new ArrayList<Exception>();

    public BandPositionCollector(BandId bandId, long whenNanos)
    {
        m_bandId = bandId;
        m_whenNanos = whenNanos;
    }

    /**
     * Whether the store can look back through a band's packets without reading them all.
     */
    protected abstract boolean isFastSeachBackwardsSupported(S store);

    /**
     * Asks the store for the position, unless one was found already.
     *
     * @return true while no position is known, so that the next store is asked too.
     */
    protected boolean addPositions(S store)
    {
        if (m_position != null)
        {
            return false;
        }
        long start = isFastSeachBackwardsSupported(store) ? 0L : Math.max(0L, m_whenNanos - SLOW_SEARCH_WINDOW_NANOS);
        try
        {
            NPPacket packet = store.getMostRecentMatchingPacket(m_bandId, HAS_POSITION,
                new InclusiveExclusiveTimeRange(start, m_whenNanos + 1));
            if (packet != null)
            {
                m_position = packet.getPosition();
            }
        }
        catch (StoreException e)
        {
            Log.warning(this, 1, "could not get the position of " + m_bandId + " from " + store.getId(), e);
            m_exceptions.add(e);
        }
        catch (IOException e)
        {
            Log.warning(this, 2, "could not read the packets of " + m_bandId + " from " + store.getId(), e);
            m_exceptions.add(e);
        }
        return m_position == null;
    }

    /**
     * The position found, or null if no store had one.
     *
     * @throws PositionTimeRangesException if none was found and at least one store failed.
     */
    public Position checkPositionResults(BandId bandId, long whenNanos) throws PositionTimeRangesException
    {
        if (m_position == null && !m_exceptions.isEmpty())
        {
            throw new PositionTimeRangesException("no position found for " + bandId + " at " + whenNanos
                + " and at least one store failed", m_exceptions.get(m_exceptions.size() - 1));
        }
        return m_position;
    }

    public Position getPosition()
    {
        return m_position;
    }

    public BandId getBandId()
    {
        return m_bandId;
    }

    public long getWhenNanos()
    {
        return m_whenNanos;
    }

    /**
     * The failures of the stores asked so far.
     */
    public List<Exception> getExceptions()
    {
        return m_exceptions;
    }
}
