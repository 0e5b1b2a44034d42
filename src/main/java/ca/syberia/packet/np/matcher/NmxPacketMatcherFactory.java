package ca.syberia.packet.np.matcher;

/**
 * Makes a new matcher each time, from whatever settings the factory holds at that moment.
 */
public interface NmxPacketMatcherFactory
{
    public NmxPacketMatcher createNpPacketMatcher();
}
