package ca.syberia.store.handler.availability;

import ca.syberia.range.GapRange;

import java.util.List;

/**
 * Works on the gaps between a band's available packet ranges. The store may hand the gaps over
 * in several runs (oldest first); the result of each run is then merged with combine.
 *
 * @param <V> the result
 * @param <E> the exception processRanges may throw
 */
public interface CheckedPacketGapsProcessor<V, E extends Exception>
{
    /**
     * @param gaps one run of gaps, oldest first; never null, possibly empty
     */
    V processRanges(List<GapRange> gaps) throws E;

    /**
     * Merges the results of two runs, the earlier run first.
     */
    V combine(V first, V second);
}
