/*
 * Publishes the running Apollo version as a literal on the system payload. It is typed as a
 * version and placed under the Apollo controller resource with its own label. Every method returns
 * a fixed token except getValue, which reads ApolloVersion on each call.
 */
package ca.syberia.apollo.core.controller;

import ca.syberia.apollo.core.ApolloVersion;
import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;

public class ApolloVersionChannelServer extends AbstractChannelServer {

	public ApolloVersionChannelServer(InstrumentId prefix) {
		super(prefix, PredefinedTokens.RESOURCE_CONTROLLER_APOLLO_VERSION);
	}

	@Override
	public NmxField getPayloadNameForData() {
		return PredefinedTokens.PAYLOAD_SYSTEM;
	}

	@Override
	public NmxField getValue() {
		return NmxFieldFactory.loadLiteral(ApolloVersion.getVersion());
	}

	@Override
	public NmxField getType() {
		return PredefinedTokens.NMX_TYPE_VERSION;
	}
	
	@Override
	protected NmxField getParentName() {
		return PredefinedTokens.RESOURCE_CONTROLLER_APOLLO;
	}
	
	@Override
	protected NmxField getLabel() {
		return PredefinedTokens.LABEL_CONTROLLER_APOLLO_VERSION;
	}

}
