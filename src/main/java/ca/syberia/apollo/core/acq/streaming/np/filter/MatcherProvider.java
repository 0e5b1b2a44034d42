/*
 * Holds the packet matcher most recently built by a factory and swaps in a new one on init and on
 * each configuration update. When the timePacketMatching property is enabled, each match is timed,
 * and any match over 2 seconds is logged at verbose level.
 */
package ca.syberia.apollo.core.acq.streaming.np.filter;

import ca.syberia.packet.core.NmxPacket;
import ca.syberia.packet.np.matcher.NmxPacketMatcher;
import ca.syberia.packet.np.matcher.NmxPacketMatcherFactory;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.PropertyHelper;
import ca.syberia.util.Time;

public class MatcherProvider {
    private static final long THRESHOLD_TOO_LONG_TO_MATCH_MS = Time.secondsToMillis(2);
    /**
     * Read once, when the class loads.
     */
    private static final boolean DO_TIMINGS = PropertyHelper.isEnabled("timePacketMatching");

    private final NmxPacketMatcherFactory m_factory;
    /**
     * Volatile, so matching threads see a replacement without locking. It is null until init or
     * updateConfiguration runs, and matches would throw NullPointerException before then.
     */
    private volatile NmxPacketMatcher m_matcher;

    public MatcherProvider(NmxPacketMatcherFactory factory) {
        m_factory = factory;
    }

    public void init() {
        createMatcher();
    }

    public boolean matches(NmxPacket packet) {
        long startMatchMark = 0;
        if (DO_TIMINGS)
            startMatchMark = MonotonicTime.mark();

        // The field is read once, so a swap during this call does not affect the result.
        boolean matches = m_matcher.matches(packet);

        if (DO_TIMINGS) {
            long elapsedMillis = MonotonicTime.elapsedMillis(startMatchMark);
            if (elapsedMillis > THRESHOLD_TOO_LONG_TO_MATCH_MS)
                Log.verbose(this, 165, "Took longer than expected to match (" + elapsedMillis + "ms): " + packet);
        }
        return matches;
    }

    public void updateConfiguration() {
        createMatcher();
    }

    // A thread may still use a matcher after it has been replaced; matching does not block.
    private void createMatcher() {
        m_matcher = m_factory.createNpPacketMatcher();
    }
}
