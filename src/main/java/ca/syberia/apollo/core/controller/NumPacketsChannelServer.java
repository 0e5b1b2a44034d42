/*
 * Reports how many time-series packets acquisition has processed, as a number on the system
 * payload under the controller resource. The count is read from the acquisition data counter each
 * time a value is requested.
 */
package ca.syberia.apollo.core.controller;

import ca.syberia.apollo.core.acq.AcquisitionLocator;
import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.GlobalServiceLocator;

public class NumPacketsChannelServer extends AbstractChannelServer {

	public NumPacketsChannelServer(InstrumentId prefix) {
		super(prefix, PredefinedTokens.RESOURCE_NUM_TIMESERIAL_PACKET);
	}

	@Override
	public NmxField getPayloadNameForData() {
		return PredefinedTokens.PAYLOAD_SYSTEM;
	}

	@Override
	public NmxField getValue() {
		// The global service locator must be an AcquisitionLocator, or this cast throws
		// ClassCastException.
		AcquisitionLocator acqLocator = (AcquisitionLocator)GlobalServiceLocator.getServiceLocator();
		// Read on each call, so the channel reflects the running total.
		long numPacketProcessed = acqLocator.getDataCounter().getTimeSeriesPacketsProcessed();
		return NmxNumber.get(numPacketProcessed);
	}

	@Override
	public NmxField getType() {
		return PredefinedTokens.NMX_TYPE_NUM_PACKET;
	}
	
	@Override
	protected NmxField getParentName() {
		return PredefinedTokens.RESOURCE_CONTROLLER;
	}
	
	@Override
	protected NmxField getLabel() {
		return PredefinedTokens.LABEL_NUM_TIMESERIES_PACKET;
	}

}
