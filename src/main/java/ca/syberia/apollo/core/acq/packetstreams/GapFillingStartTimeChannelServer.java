/*
 * Channel server that reports, for one band, the permanent gap-filling start time held by
 * GapFillingStartTimeTracker as a time field. Its channel name and label are derived from the
 * band, and its parent is the band's gap-filling resource. The value is read again on every
 * request.
 */
package ca.syberia.apollo.core.acq.packetstreams;

import ca.syberia.apollo.core.acq.store.GapFillingStartTimeTracker;
import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;

public class GapFillingStartTimeChannelServer extends AbstractBandBasedChannelServer
{
	public GapFillingStartTimeChannelServer(final InstrumentId prefix, final int index, final BandId bandId)
	{
		// Name and label come from static helpers because they must exist before the superclass
		// constructor runs and registers the server.
		super(prefix, bandId, index, getGapFillingStartTimeChannelName(bandId), getGapFillingStartTimeLabel(bandId));
	}
	
	public static NmxField getGapFillingStartTimeChannelName(final BandId bandId)
	{
		return AbstractChannelServer.getChannelName(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_GAP_FILLING_START_TIME, bandId);
	}
	
	private static NmxField getGapFillingStartTimeLabel(final BandId bandId)
	{
		// The label is the band's text, a colon, then the predefined label token; band text B
		// gives B followed by ':' and that token.
		return NmxString.get(bandId.toString() + ':' + PredefinedTokens.LABEL_CONTROLLER_PACKETSTREAM_GAP_FILLING_START_TIME, null, true);
	}
	
	@Override
	public NmxField getPayloadNameForData()
	{
		return PredefinedTokens.PAYLOAD_SOH_PACKETSTREAM;
	}
	@Override
	public NmxField getValue()
	{
		return getGapFillingStartTimeForBand();
	}
	@Override
	public NmxField getType()
	{
		return PredefinedTokens.NMX_TYPE_GAP_FILLING_START_TIME;
	}
	@Override
	protected NmxField getParentName()
	{
		// The parent is the band's gap-filling channel, which SohPacketStreamsPacketSource's
		// metadata factory declares as part of the band's packet stream, so this channel sits one
		// level below the stream.
		return AbstractChannelServer.getChannelName(PredefinedTokens.RESOURCE_CONTROLLER_PACKETSTREAM_GAP_FILLING, getBandId());
	}
	private NmxField getGapFillingStartTimeForBand()
	{
		return NmxTime.get(getGapFillingStartTime());
	}
	
	/**
	 * The tracker is asked on each getValue() call; nothing is cached in this server.
	 */
	private long getGapFillingStartTime()
	{
		return GapFillingStartTimeTracker.getPermanentGapFillingStartTime(getBandId());
	}
}
