/*
 * Builds matchers that combine the band-based streaming check with an optional channel-path filter
 * taken from the helper's filter string. createMatcherProvider wraps a new factory in a
 * MatcherProvider and initialises it, so the provider is ready to match.
 */
package ca.syberia.apollo.core.acq.streaming.np.filter;

import ca.syberia.apollo.core.acq.streaming.np.NpStreamingResourceHelper;
import ca.syberia.binder.filter.BinderChannelPathNmxPacketMatcher;
import ca.syberia.packet.np.matcher.AllCompositeNmxPacketMatcher;
import ca.syberia.packet.np.matcher.NmxPacketMatcher;
import ca.syberia.packet.np.matcher.NmxPacketMatcherFactory;

public class FilteredNpStreamingMatcherFactory implements NmxPacketMatcherFactory {
    private final NpStreamingResourceHelper m_helper;

    public static MatcherProvider createMatcherProvider(NpStreamingResourceHelper helper) {
        MatcherProvider matcher = new MatcherProvider(new FilteredNpStreamingMatcherFactory(helper));
        // The provider's matcher is null until init runs, so init must come before any call to
        // matches.
        matcher.init();
        return matcher;
    }

    public FilteredNpStreamingMatcherFactory(NpStreamingResourceHelper helper) {
        m_helper = helper;
    }

    @Override
    public NmxPacketMatcher createNpPacketMatcher() {
        BasicNpStreamingMatcher basicNpStreamingMatcher = new BasicNpStreamingMatcher(m_helper);

        NmxPacketMatcher channelPathFilter = createChannelPathFilter(m_helper.getFilter());
        // When the filter string is rejected, only the band check applies.
        if (channelPathFilter == null)
            return basicNpStreamingMatcher;

        // Wraps both the band check and the channel-path filter in one composite matcher.
        return new AllCompositeNmxPacketMatcher(basicNpStreamingMatcher, channelPathFilter);
    }

    private NmxPacketMatcher createChannelPathFilter(String filter) {
        try {
            return BinderChannelPathNmxPacketMatcher.create(filter);
        }
        catch (IllegalArgumentException e) {
            // An IllegalArgumentException from parsing the filter means no channel-path filtering,
            // instead of a failure to build the matcher.
            return null;
        }
    }
}
