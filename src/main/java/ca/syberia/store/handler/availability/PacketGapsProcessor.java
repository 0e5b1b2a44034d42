package ca.syberia.store.handler.availability;

/**
 * A processor of packet gaps that throws no checked exception.
 *
 * @param <V> the result
 */
public interface PacketGapsProcessor<V> extends CheckedPacketGapsProcessor<V, RuntimeException>
{
}
