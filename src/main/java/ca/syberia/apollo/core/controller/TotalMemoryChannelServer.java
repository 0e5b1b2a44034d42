/*
 * Reports the JVM's total heap memory in bytes, typed as total memory under the processor memory
 * resource. It pairs with the free memory channel under the same parent.
 */
package ca.syberia.apollo.core.controller;

import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class TotalMemoryChannelServer extends AbstractChannelServer {

	public TotalMemoryChannelServer(InstrumentId prefix) {
		super(prefix, PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY_TOTAL);
	}

	@Override
	public NmxField getPayloadNameForData() {
		return PredefinedTokens.PAYLOAD_SYSTEM;
	}

	@Override
	public NmxField getValue() {
		// Runtime.totalMemory is sampled on each call and can grow as the heap expands.
		return NmxNumber.get(Runtime.getRuntime().totalMemory());
	}

	@Override
	public NmxField getType() {
		return PredefinedTokens.NMX_TYPE_TOTAL_MEMORY;
	}

	@Override
	protected NmxField getParentName() {
		return PredefinedTokens.RESOURCE_CONTROLLER_PPC_MEMORY;
	}

	@Override
	protected NmxField getLabel() {
		return PredefinedTokens.LABEL_CONTROLLER_PPC_MEMORY_TOTAL;
	}


	@Override
	public NmxField getUnits() {
		return PredefinedTokens.NMX_UNIT_BYTES;
	}}
