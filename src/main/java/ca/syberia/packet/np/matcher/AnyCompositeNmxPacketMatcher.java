package ca.syberia.packet.np.matcher;

import ca.syberia.packet.core.NmxPacket;

import java.util.Arrays;

/**
 * Matches a packet that at least one of its matchers matches; with no matchers, no packet.
 */
public class AnyCompositeNmxPacketMatcher implements NmxPacketMatcher
{
    private final NmxPacketMatcher[] m_matchers;

    public AnyCompositeNmxPacketMatcher(NmxPacketMatcher... matchers)
    {
        m_matchers = matchers.clone();
    }

    public boolean matches(NmxPacket packet)
    {
        for (NmxPacketMatcher matcher : m_matchers) {
            if (matcher.matches(packet))
                return true;
        }
        return false;
    }

    public String toString()
    {
        return "any of " + Arrays.toString(m_matchers);
    }
}
