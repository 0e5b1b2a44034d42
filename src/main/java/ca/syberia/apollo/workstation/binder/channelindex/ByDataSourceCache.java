package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.field.InstrumentId;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * A cache for values built (and rebuilt) by using lower-level instances of arguments.
 *
 * @param <T1> the first level of index
 * @param <T2> the secondary level of index
 * @param <V> the type of values
 */
@NotThreadSafe
public class ByDataSourceCache<T1, T2, V> {
    /**
     * Keyed only by data source. The builder arguments are not part of the key, so a new pair of
     * arguments for the same source updates the earlier value.
     */
    private final Map<InstrumentId, V> m_cache = new HashMap<>();
    private final CacheValueBuilder<T1, T2, V> m_builder;

    /**
     * Builds a new instance
     * @param builder the strategy for building and updating the associated values
     */
    public ByDataSourceCache(CacheValueBuilder<T1, T2, V> builder) {
        m_builder = builder;
    }

    /**
     * After clearing, the next evaluate for each source goes through createValue again.
     */
    public void clear() {
        m_cache.clear();
    }

    /**
     * True even when the stored value is null.
     */
    public final boolean contains(InstrumentId dataSource) {
        return m_cache.containsKey(dataSource);
    }

    /**
     * Retrieves the value associated with the arguments and creates or updates it.
     * @param dataSource the key, corresponding to a source of data
     * @param arg1 the first argument for building the value
     * @param arg2 the second argument for building the value
     * @return the created or updated, and cached, value
     * @throws PositionTimeRangesException
     */
    public final V evaluate(InstrumentId dataSource, T1 arg1, T2 arg2) throws PositionTimeRangesException {
        // A stored null cannot be told apart from no entry, so a builder returning null causes
        // createValue on the next call.
        V previousValue = m_cache.get(dataSource);
        V value;

        if (previousValue == null) {
            value = m_builder.createValue(arg1, arg2);
        } else {
            value = m_builder.updateValue(previousValue, arg1, arg2);
        }

        // Stored even on update, because updateValue may return a new object rather than changing
        // the previous one. If the builder throws, this is not reached and the old value stays.
        m_cache.put(dataSource, value);
        return value;
    }

    /**
     * A strategy to build (and rebuild) values based upon primary and secondary index values.
     *
     * @param <T1> the first level of index
     * @param <T2> the secondary level of index
     * @param <V> the type of value
     */
    public interface CacheValueBuilder<T1, T2, V> {
        /**
         * Constructs the first value in the cache for the specified arguments.
         * @param channelGroupPositions the positions of the channels
         * @param inputData the data processed, inputs.
         * @return the built value
         * @throws PositionTimeRangesException
         */
        V createValue(T1 channelGroupPositions, T2 inputData) throws PositionTimeRangesException;

        /**
         * Updates the previous value, for the specified arguments.
         * @param previousValue the previous value
         * @param positionAndAvailabilitySupplier the means of getting positions and time ranges for gaps
         * @param inputData the data processed, inputs.
         * @return the built value
         * @throws PositionTimeRangesException
         */
        V updateValue(V previousValue, T1 positionAndAvailabilitySupplier, T2 inputData) throws PositionTimeRangesException;
    }
}
