package ca.syberia.packet.np.matcher;

import ca.syberia.packet.core.NmxPacket;

import java.util.Arrays;

/**
 * Matches a packet that every one of its matchers matches; with no matchers, every packet.
 */
public class AllCompositeNmxPacketMatcher implements NmxPacketMatcher
{
    private final NmxPacketMatcher[] m_matchers;

    public AllCompositeNmxPacketMatcher(NmxPacketMatcher... matchers)
    {
        m_matchers = matchers.clone();
    }

    public boolean matches(NmxPacket packet)
    {
        for (NmxPacketMatcher matcher : m_matchers) {
            if (!matcher.matches(packet))
                return false;
        }
        return true;
    }

    public String toString()
    {
        return "all of " + Arrays.toString(m_matchers);
    }
}
