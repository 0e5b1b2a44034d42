/*
 * Serves the running total of duplicate retransmitted packets received as one named channel. It
 * builds the channel name from the parent name and reads the count from the shared
 * AcquisitionStatistics object each time a value is requested.
 */
package ca.syberia.apollo.core.acq.statistics.total;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

/**
 * Channel server implementation for total statistics for the name "DuplicateRetxPacketsReceived". 
 * This channel serves statistic values from the {@link AcquisitionStatistics} object.
 *
 */
public class DuplicateRetxPacketsReceivedChannelServer extends AbstractTotalAcquisitionStatisticsChannelServer 
{

	public DuplicateRetxPacketsReceivedChannelServer(InstrumentId describedDataSource, 
			AcquisitionStatistics statistics, 
			NmxField parentName,
			int typeIndex) 
	{
		// The channel name is the parent name prefixed onto the resource token, so each parent
		// gets a distinct channel; the parent name is also passed on by itself.
		super (describedDataSource,
				NmxFieldFactory.makePrefixedField(parentName, PredefinedTokens.RESOURCE_DUPLICATE_RETX_RECEIVED),
				parentName,
				statistics,
				typeIndex);
	}

	@Override
	protected NmxField getLabel() {
		return PredefinedTokens.LABEL_DUPLICATE_RETX_RECEIVED;
	}   

	@Override
	public NmxField getType() {
		return PredefinedTokens.NMX_TYPE_DUPLICATE_RETX_RECEIVED;
	}
	
	@Override
	public NmxField getValue() throws ChannelServerException 
	{
		// Reads the counter on every call and wraps it in an NmxNumber, so each read shows the
		// current state of the shared statistics rather than a stored copy.
		return NmxNumber.get(this.getAcquisitionStatistics().getTotalDuplicateRetxPacketsReceived());
	}

}
