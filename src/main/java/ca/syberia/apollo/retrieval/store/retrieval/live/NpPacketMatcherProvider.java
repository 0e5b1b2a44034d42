/*
 * Builds packet matchers from filter strings through a replaceable static factory. The default
 * factory returns an always-matching matcher for a null filter and otherwise a band-id matcher
 * parsed from the string.
 */
package ca.syberia.apollo.retrieval.store.retrieval.live;

import ca.syberia.apollo.core.acq.filter.NpPacketFilterFactory;
import ca.syberia.packet.np.matcher.BandIdNpPacketMatcher;
import ca.syberia.packet.np.matcher.NmxPacketMatcher;

public class NpPacketMatcherProvider
{
	private static volatile NpPacketFilterFactory s_factory = new BandIdNpPacketFilterFactory();

	private NpPacketMatcherProvider() { }

	/**
	 * Replaces the factory for every later getMatcher call; the field is volatile so other threads
	 * see the change.
	 */
	public static final void setFactory(final NpPacketFilterFactory factory)
	{
		s_factory = factory;
	}

	public static final NmxPacketMatcher getMatcher(final String filter)
	{
		return s_factory.createMatcher(filter);
	}

	private static class BandIdNpPacketFilterFactory implements NpPacketFilterFactory
	{
		BandIdNpPacketFilterFactory() { }

		@Override
		public NmxPacketMatcher createMatcher(final String filter)
		{
			return filter == null ? NmxPacketMatcher.ALWAYS_MATCHER : BandIdNpPacketMatcher.create(filter);
		}
	}
}
