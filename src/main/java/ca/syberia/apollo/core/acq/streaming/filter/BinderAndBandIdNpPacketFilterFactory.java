package ca.syberia.apollo.core.acq.streaming.filter;

import ca.syberia.apollo.core.acq.filter.NpPacketFilterFactory;
import ca.syberia.binder.filter.BinderChannelPathNmxPacketMatcher;
import ca.syberia.packet.np.matcher.AnyCompositeNmxPacketMatcher;
import ca.syberia.packet.np.matcher.BandIdNpPacketMatcher;
import ca.syberia.packet.np.matcher.NmxPacketMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches a packet if either its binder channel path or its band id matches the filter text.
 */
public class BinderAndBandIdNpPacketFilterFactory implements NpPacketFilterFactory
{
	/**
	 * Creates a matcher for NpPackets that matches either the channel path or the band id filter.
	 *
	 * A null or "*" filter matches every packet.
	 * 
	 * Note that a filter that cannot be parsed as a channel path is silently ignored for the channel
	 * path part of the matcher.
	 */
	@Override
	public NmxPacketMatcher createMatcher(final String filter) 
	{
		if (filter == null || filter.equals("*"))
		{
			return NmxPacketMatcher.ALWAYS_MATCHER;
		}
		else
		{
			final NmxPacketMatcher channelPathFilter = createChannelPath(filter);
			final NmxPacketMatcher bandIdFilter = BandIdNpPacketMatcher.create(filter);

			final List<NmxPacketMatcher> matchers = new ArrayList<>(3);

			// Either part may be absent, so a filter that neither parser accepts yields a
			// composite holding no matchers.
			if (channelPathFilter != null) matchers.add(channelPathFilter);
			if (bandIdFilter != null) matchers.add(bandIdFilter);

			return new AnyCompositeNmxPacketMatcher(matchers.toArray(new NmxPacketMatcher[matchers.size()]));
		}
	}

	/**
	 * Turns a filter that is not a valid channel path into null, so the band id part can still
	 * apply.
	 */
	private NmxPacketMatcher createChannelPath(final String filter) 
	{
		try 
		{
			return BinderChannelPathNmxPacketMatcher.create(filter);
		} 
		catch (final IllegalArgumentException e) 
		{
			return null;
		}
	}
}
