package ca.syberia.store.handler.availability;

/**
 * A processor of available packet ranges that throws no checked exception.
 *
 * @param <V> the result
 */
public interface AvailableRangesProcessor<V> extends CheckedAvailableRangesProcessor<V, RuntimeException>
{
}
