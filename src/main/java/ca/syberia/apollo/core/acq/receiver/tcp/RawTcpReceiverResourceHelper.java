/*
 * Resource helper for a raw-data TCP receiver, adding socket timeout, channel index and raw data
 * type lookups to the address and port from its base class; create builds the helper and runs init
 * before returning it.
 */
package ca.syberia.apollo.core.acq.receiver.tcp;

import ca.syberia.apollo.core.acq.receiver.resourcehelper.AbstractNetworkReceiverResourceHelper;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class RawTcpReceiverResourceHelper extends AbstractNetworkReceiverResourceHelper
{
	public static RawTcpReceiverResourceHelper create(final InstrumentId instrumentId, final NmxField entry)
	{
		final RawTcpReceiverResourceHelper helper = new RawTcpReceiverResourceHelper(instrumentId, entry);
		// Going through create ensures init has run before any getter is used.
		helper.init();
				
		return helper;
	}

	
	
	protected RawTcpReceiverResourceHelper(InstrumentId id, NmxField entry)
	{
		super(id, entry);
	}	
	
	
	@Override
	public NmxField getType()
	{
		return PredefinedTokens.NMX_TYPE_TCPRECEIVER;
	}
	
	
	protected NmxField getSocketTimeoutType()
	{
		return PredefinedTokens.NMX_TYPE_TCPRECEIVERSOCKETTIMEOUT;
	}
	
	
	protected NmxField getChannelIndexType()
	{
		return PredefinedTokens.NMX_TYPE_RAWDATA_CHANNELINDEX;
	}
	
	
	public int getSocketTimeoutSeconds()
	{
		NmxNumber number = getNumber(getResourceValueWithType(getSocketTimeoutType()));
		// Expects the timeout value to be configured; unlike getPort there is no fallback value.
		return number.intValue();
	}

	
	public NmxField getResourceRawDataType()
	{
		return getResourceValueWithType(getRawDataTypeType());
	}
	
	
	public NmxField getRawDataTypeType()
	{
		return PredefinedTokens.NMX_TYPE_RAWDATA_TYPE;
	}

	
	public int getChannelIndex()
	{
		// Expects a configured channel index, with no fallback value.
		return getNumber(getResourceValueWithType(getChannelIndexType())).intValue();
	}
}
