package ca.syberia.store.handler.availability;

import ca.syberia.range.PacketRange;

import java.util.List;

/**
 * Works on a band's available packet ranges without copying them out of the store. The store may
 * hand the ranges over in several runs (oldest first); the result of each run is then merged with
 * combine.
 *
 * @param <V> the result
 * @param <E> the exception processRanges may throw
 */
public interface CheckedAvailableRangesProcessor<V, E extends Exception>
{
    /**
     * @param availableRanges one run of available ranges, oldest first; never null, possibly empty
     */
    V processRanges(List<PacketRange> availableRanges) throws E;

    /**
     * Merges the results of two runs, the earlier run first.
     */
    V combine(V first, V second);
}
