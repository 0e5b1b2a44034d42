/*
 * Reports the JVM's free heap memory in bytes, typed as free memory under the processor memory
 * resource. It sits beside the total memory channel, which has the same parent.
 */
package ca.syberia.apollo.core.controller;

import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class FreeMemoryChannelServer extends AbstractChannelServer {

	public FreeMemoryChannelServer(InstrumentId prefix) {
		super(prefix, PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_FREE);
	}

	@Override
	public NmxField getPayloadNameForData() {
		return PredefinedTokens.PAYLOAD_SYSTEM;
	}

	@Override
	public NmxField getValue() {
		// Runtime.freeMemory is sampled on each call, so the value changes with garbage collection
		// and heap growth.
		return NmxNumber.get(Runtime.getRuntime().freeMemory());
	}

	@Override
	public NmxField getType() {
		return PredefinedTokens.NMX_TYPE_FREE_MEMORY;
	}

	@Override
	protected NmxField getParentName() {
		return PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY;
	}

	@Override
	protected NmxField getLabel() {
		return PredefinedTokens.LABEL_CONTROLLER_PPC_MEMORY_FREE;
	}
	
	@Override
	public NmxField getUnits() {
		return PredefinedTokens.NMX_UNIT_BYTES;
	}

}
