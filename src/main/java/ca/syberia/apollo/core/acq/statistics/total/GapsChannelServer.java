package ca.syberia.apollo.core.acq.statistics.total;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

/**
 * Channel server implementation for total statistics for the name "Gaps". 
 * This channel serves statistic values from the {@link AcquisitionStatistics} object.
 *
 */
public class GapsChannelServer extends AbstractTotalAcquisitionStatisticsChannelServer 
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
	public GapsChannelServer(InstrumentId describedDataSource, AcquisitionStatistics currentStatistics, 
			NmxField parentName,
			int typeIndex) 
	{
		// The channel name is parentName prefixed onto the gaps resource token, while parentName
		// itself is handed on as the parent, so the two always agree.
		super (describedDataSource,
				NmxFieldFactory.makePrefixedField(parentName, PredefinedTokens.RESOURCE_GAPS),
				parentName,
				currentStatistics,
				typeIndex);
	}

	/**
	 * The label token is the total-gaps one, named differently from the resource and type tokens.
	 */
	@Override
	protected NmxField getLabel() {
		return PredefinedTokens.LABEL_TOTAL_GAPS;
	}

	@Override
	public NmxField getType() {
		return PredefinedTokens.NMX_TYPE_GAPS;
	}
	
	/**
	 * Read on every call rather than kept, so the value tracks the current total; this class has
	 * no units override and uses the base class units.
	 */
	@Override
	public NmxField getValue() throws ChannelServerException 
	{
		return NmxNumber.get(this.getAcquisitionStatistics().getTotalGaps());
	}

}
