/*
 * Builds the configuration template for an HTTP-based NP streaming resource by supplying the
 * HTTP-specific values that AbstractNpStreamingTemplateCreator asks for: suffixed resource and
 * type URIs, a default address and port, and a validator for each. Both static create methods end
 * in the two-argument one, which constructs the creator and then calls init(true, ownerFactory)
 * before returning it.
 */
package ca.syberia.apollo.core.acq.streaming.http.np;

import ca.syberia.apollo.core.acq.streaming.np.AbstractNpStreamingTemplateCreator;
import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.cfg.validate.IntegerRangeValidator;
import ca.syberia.cfg.validate.InterfaceIpAddressValidator;
import ca.syberia.cfg.validate.IpAddressValidator;
import ca.syberia.cfg.validate.UnrestrictedPortNumberValidator;
import ca.syberia.field.IpAddressField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;

public class NpHttpStreamingTemplateCreator extends
		AbstractNpStreamingTemplateCreator {

	private static final String DESCRIPTION = "NP HTTP Streamer";

	/**
	 * Default IP address
	 */
	public static final IpAddressField DEFAULT_IP_ADDRESS = IpAddressField
			.get(new byte[] { 10, 0, 0, 0 });

	/**
	 * Default port number
	 */
	public static final NmxField DEFAULT_PORT_NUMBER = NmxNumber.get(8787L);

	public static NpHttpStreamingTemplateCreator create(
			ResourceOwnerFactoryApollo ownerFactory) {
		// The default URI is the streaming-data resource token with the HTTP suffix appended.
		return create(addSuffix(PredefinedTokens.RESOURCE_STREAMINGDATA),
				ownerFactory);
	}

	public static NpHttpStreamingTemplateCreator create(NmxField uri,
			ResourceOwnerFactoryApollo ownerFactory) {
		NpHttpStreamingTemplateCreator owner = new NpHttpStreamingTemplateCreator(
				uri);
		// Initialization runs only after the constructor chain has finished, so the creator that
		// is returned is already initialized.
		owner.init(true, ownerFactory);
		return owner;
	}

	private NpHttpStreamingTemplateCreator(NmxField uri) {
		// The type URI is the streaming type token with the same HTTP suffix.
		this(uri, addSuffix(PredefinedTokens.NMX_TYPE_STREAMING));
	}

	protected NpHttpStreamingTemplateCreator(NmxField uri, NmxField typeUri) {
		super(DESCRIPTION, uri, typeUri);
	}

	@Override
	protected NmxField getResourceUri(NmxField uri) {
		// Each resource URI the base class asks for comes back with the HTTP suffix appended.
		return addSuffix(uri);
	}

	/**
	 * Delegates to NmxFieldFactory.addSuffixToUri with the HTTP suffix token.
	 */
	public static NmxField addSuffix(NmxField uri) {
		return NmxFieldFactory.addSuffixToUri(uri,
				PredefinedTokens.SUFFIX_HTTP);
	}

	@Override
	protected NmxField getDefaultIpAddress() {
		return DEFAULT_IP_ADDRESS;
	}

	@Override
	protected IpAddressValidator getIpAddressValidator() {
		// Addresses are checked with InterfaceIpAddressValidator, and a new instance is returned
		// on each call.
		return new InterfaceIpAddressValidator();
	}

	@Override
	protected NmxField getDefaultPort() {
		return DEFAULT_PORT_NUMBER;
	}

	@Override
	protected IntegerRangeValidator getPortValidator() {
		// Ports are checked by the shared validator from UnrestrictedPortNumberValidator.get().
		return UnrestrictedPortNumberValidator.get();
	}
}
