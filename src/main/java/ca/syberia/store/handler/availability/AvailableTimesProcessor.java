package ca.syberia.store.handler.availability;

/**
 * A processor of available time ranges that throws no checked exception.
 *
 * @param <V> the result
 */
public interface AvailableTimesProcessor<V> extends CheckedAvailableTimesProcessor<V, RuntimeException>
{
}
