/*
 * Builds packet matchers from a text definition of the matcher.
 */
package ca.syberia.apollo.core.acq.filter;

import ca.syberia.packet.np.matcher.NmxPacketMatcher;

public interface NpPacketFilterFactory {
    
    public abstract NmxPacketMatcher createMatcher(String matcherDefinition);

}
