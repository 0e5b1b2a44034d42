/*
 * Registers a resource library for raw TCP receivers and the template owner that produces receiver
 * templates. create builds the library and calls init(true, factory). The init(viewCompositeUri)
 * override runs the base init first and then adds a TcpReceiverConfigRule to the global
 * ConfigServiceFinder. The library and its template owner share the same LABEL, and the template
 * owner obtains its templates from RawTcpReceiverTemplateCreator.
 */
package ca.syberia.apollo.core.acq.receiver.tcp;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.cfg.generate.java.AbstractResourceLibrary;
import ca.syberia.cfg.generate.java.ResourceOwnerLocal;
import ca.syberia.cfg.templates.JavaDefinedTemplateOwner;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.schema.Label;

public class TcpReceiverLibrary extends
		AbstractResourceLibrary<ResourceOwnerFactory> {
	public static final NmxField TYPE_TCP_RECEIVER_LIBRARY = PredefinedTokens.NMX_TYPE_TCPRECEIVERLIBRARY;

	public static final NmxField TCP_RECEIVER_RESOURCE_URI = PredefinedTokens.RESOURCE_TCPRECEIVERLIBRARY;
	public static final NmxField TCP_RECEIVER_RESOURCE_TABLE_URI = PredefinedTokens.RESOURCE_TCPRECEIVERLIBARY_TABLE;

	static final NmxField LABEL = NmxString
			.getLiteral("Raw TCP Receiving");

	public static TcpReceiverLibrary create(ResourceOwnerFactory factory) {
		// The constructor only passes identifiers to the base class, so create is the path that
		// also runs init on the new instance.
		TcpReceiverLibrary impl = new TcpReceiverLibrary();
		impl.init(true, factory);
		return impl;
	}

	protected TcpReceiverLibrary() {
		super(TCP_RECEIVER_RESOURCE_URI, TYPE_TCP_RECEIVER_LIBRARY, -1,
				new Label(LABEL));
	}

	protected void init(NmxField viewCompositeUri) {
		super.init(viewCompositeUri);
		// The rule is added after the base init has completed.
		ConfigServiceFinder.getGlobal().addRule(new TcpReceiverConfigRule());
	}

	protected RawTcpReceiverTemplateOwner createTemplateOwner(
			ResourceOwnerFactory resourceOwnerFactory) {
		return new RawTcpReceiverTemplateOwner(resourceOwnerFactory);
	}

	/**
	 * This is an inner, non-static class, so each template owner belongs to the library instance
	 * that created it.
	 */
	protected class RawTcpReceiverTemplateOwner extends
			JavaDefinedTemplateOwner<ResourceOwnerFactory> {
		public RawTcpReceiverTemplateOwner(
				ResourceOwnerFactory resourceOwnerFactory) {
			super(TCP_RECEIVER_RESOURCE_TABLE_URI, new Label(LABEL),
					PredefinedTokens.NMX_TYPE_TCPRECEIVER, -1);
			// The template owner calls init in its own constructor, unlike the library, which
			// depends on create for that step.
			init(true, resourceOwnerFactory);
		}

		@Override
		protected ResourceOwnerLocal<ResourceOwnerFactory> createTemplateCreator(
				ResourceOwnerFactory resourceOwnerFactory) {
			return RawTcpReceiverTemplateCreator.create(resourceOwnerFactory);
		}
	}
}
