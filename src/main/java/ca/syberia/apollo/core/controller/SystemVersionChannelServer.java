/*
 * Publishes the system software version as a literal on the system payload, with no parent
 * resource. Its label is built from the product name, and both value and label fetch the version
 * from the service locator on each call.
 */
package ca.syberia.apollo.core.controller;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.channeldata.channelserver.AbstractChannelServer;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.util.Version;

public class SystemVersionChannelServer extends AbstractChannelServer {

	public SystemVersionChannelServer(InstrumentId prefix) {
		super(prefix, PredefinedTokens.RESOURCE_SYSTEM_SOFTWARE_VERSION);
	}

	@Override
	public NmxField getPayloadNameForData() {
		return PredefinedTokens.PAYLOAD_SYSTEM;
	}

	@Override
	public NmxField getValue() {
		return NmxFieldFactory.loadLiteral(getVersion().getVersion());
	}

	@Override
	public NmxField getType() {
		return PredefinedTokens.NMX_TYPE_VERSION;
	}
	
	@Override
	protected NmxField getParentName() {
		// The blank token stands in for a parent, unlike the other controller channels, which name
		// a controller resource.
		return TokenConstants.BLANK_TOKEN;
	}
	
	@Override
	protected NmxField getLabel() {
		// The label is the product name plus " Version"; for a product "X" it reads "X Version".
		Version version = getVersion();
		return NmxFieldFactory.loadLiteral(version.getProduct() + " Version");
	}
	
	private Version getVersion() {
		return ApolloServiceLocator.getServiceLocator().getSystemVersion();
	}
}
