/*
 * Serves the largest latency seen for packets that were not retransmitted, as a channel under the
 * given parent. The value is read from the shared AcquisitionStatistics object on each request and
 * reported in nanoseconds.
 */
package ca.syberia.apollo.core.acq.statistics.total;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

/**
 * Channel server implementation for total statistics for the name "MaximumLatencyNonRetx". 
 * This channel serves statistic values from the {@link AcquisitionStatistics} object.
 *
 */
public class MaximumLatencyNonRetxChannelServer extends AbstractTotalAcquisitionStatisticsChannelServer 
{

	
	public MaximumLatencyNonRetxChannelServer(InstrumentId describedDataSource, AcquisitionStatistics currentStatistics, 
			NmxField parentName,
			int typeIndex) 
	{
		// The channel name is built by prefixing the parent name onto the resource token, so each
		// parent gets a distinct channel.
		super (describedDataSource,
				NmxFieldFactory.makePrefixedField(parentName, PredefinedTokens.RESOURCE_MAXIMUM_LATENCY_NON_RETX),
				parentName,
				currentStatistics,
				typeIndex);

	}

	@Override
	protected NmxField getLabel() {
		return PredefinedTokens.LABEL_MAXIMUM_LATENCY_NON_RETX_PACKETS;
	}

	@Override
	public NmxField getType() {
		return PredefinedTokens.NMX_TYPE_MAXIMUM_LATENCY_NON_RETX;
	}
	
	@Override
	public NmxField getValue() throws ChannelServerException 
	{
		// Fetches the maximum on every call, so the value follows later updates to the shared
		// statistics object.
		return NmxNumber.get(this.getAcquisitionStatistics().getMaximumLatencyNonRetx());
	}

	@Override
	public NmxField getUnits() {
		// The raw number from getValue is labelled nanoseconds with no conversion, so the
		// statistics object must keep latencies in that unit.
		return PredefinedTokens.NMX_UNIT_NANOSECONDS;
	}

}
