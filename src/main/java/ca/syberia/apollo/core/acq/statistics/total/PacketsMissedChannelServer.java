package ca.syberia.apollo.core.acq.statistics.total;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

/**
 * Channel server implementation for total statistics for the name "PacketsMissed". 
 * This channel serves statistic values from the {@link AcquisitionStatistics} object.
 *
 */
public class PacketsMissedChannelServer extends AbstractTotalAcquisitionStatisticsChannelServer 
{
	/**
	 * Creates a channel server instance which shares the 
	 * supplied {@link AcquisitionStatistics} object
	 * 
	 * @param describedDataSource the data source described by the instance.
	 * @param currentStatistics the statistics object for the channel. The instance holds a reference to this object.
	 * @param parentName the parent name of the channel.
	 * @param typeIndex the index in the type list.
	 */
	public PacketsMissedChannelServer(InstrumentId describedDataSource, AcquisitionStatistics currentStatistics, 
			NmxField parentName,
			int typeIndex) 
	{
		// The channel name is parentName prefixed onto the packets-missed resource token, while
		// parentName itself is handed on as the parent.
		super (describedDataSource,
				NmxFieldFactory.makePrefixedField(parentName, PredefinedTokens.RESOURCE_PACKETS_MISSED),
				parentName,
				currentStatistics,
				typeIndex);
	}

	/**
	 * The label token is the total variant, named differently from the resource and type tokens.
	 */
	@Override
	protected NmxField getLabel() {
		return PredefinedTokens.LABEL_TOTAL_PACKETS_MISSED;
	}

	@Override
	public NmxField getType() {
		return PredefinedTokens.NMX_TYPE_PACKETS_MISSED;
	}
	
	/**
	 * Read on every call, so the served count follows the current total; with no units override
	 * here, the base class decides the units.
	 */
	@Override
	public NmxField getValue() throws ChannelServerException 
	{
		return NmxNumber.get(this.getAcquisitionStatistics().getTotalPacketsMissed());
	}

}
