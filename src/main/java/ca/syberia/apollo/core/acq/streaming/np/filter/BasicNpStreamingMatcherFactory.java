/*
 * Creates a new BasicNpStreamingMatcher on every call, so each matcher starts with an empty band
 * cache and reads the helper's current flags.
 */
package ca.syberia.apollo.core.acq.streaming.np.filter;

import ca.syberia.apollo.core.acq.streaming.np.NpStreamingResourceHelper;
import ca.syberia.packet.np.matcher.NmxPacketMatcher;
import ca.syberia.packet.np.matcher.NmxPacketMatcherFactory;

public class BasicNpStreamingMatcherFactory implements NmxPacketMatcherFactory {

    private final NpStreamingResourceHelper m_helper;

    public BasicNpStreamingMatcherFactory(NpStreamingResourceHelper helper) {
        m_helper = helper;
    }

    @Override
    public NmxPacketMatcher createNpPacketMatcher() {
        return new BasicNpStreamingMatcher(m_helper);
    }
}
