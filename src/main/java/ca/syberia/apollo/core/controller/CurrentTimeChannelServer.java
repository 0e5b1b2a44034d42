/*
 * Publishes the controller's current time as a time-typed channel under the controller resource.
 * The channel is on demand and uses the on-demand state-of-health payload, and each read takes a
 * fresh timestamp.
 */
package ca.syberia.apollo.core.controller;

import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.Time;

public class CurrentTimeChannelServer extends AbstractChannelServer {
	
	public CurrentTimeChannelServer(InstrumentId prefix) {
		super(prefix, PredefinedTokens.RESOURCE_CURRENT_TIME);
	}

	@Override
	public boolean isOnDemand() {
		return true;
	}
	
	
	@Override
	public NmxField getPayloadNameForData() {
		return PredefinedTokens.PAYLOAD_SOH_TINU_ON_DEMAND;
	}

	@Override
	public NmxField getValue() {
		// Nanosecond clock reading taken at the moment of the call, not cached.
		return NmxTime.get(Time.nowNanos());
	}

	@Override
	public NmxField getType() {
		return PredefinedTokens.NMX_TYPE_TIME;
	}

	@Override
	protected NmxField getLabel() {
		return PredefinedTokens.LABEL_CURRENT_TIME;
	}

	@Override
	protected NmxField getParentName() {
		return PredefinedTokens.RESOURCE_CONTROLLER;
	}



}
