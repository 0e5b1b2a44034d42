/*
 * Store specification for one remote instrument. Its expression is a single IP address, checked by
 * DefaultNetworkStoreSpecExpressionEvaluator unless another validator is given. It yields exactly
 * one network opener for that address.
 */
package ca.syberia.apollo.server.store.registry;

import ca.syberia.apollo.core.store.registry.AbstractStoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreSpecificationValidator;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class NetworkStoreSpecification extends AbstractStoreSpecification {

	/**
	 * The shorter constructors default the last-seen date to now and the validator to the network
	 * evaluator.
	 */
	public NetworkStoreSpecification(String aSpec) {
		this(aSpec,new Date());
	}

	public NetworkStoreSpecification(String aSpec, Date aLastSeenDate) {
		this(aSpec,aLastSeenDate,new DefaultNetworkStoreSpecExpressionEvaluator());
	}

	public NetworkStoreSpecification(String aSpec, StoreSpecificationValidator aValidator) {
		this(aSpec,new Date(),aValidator);
	}
	
	public NetworkStoreSpecification(String aSpec, Date aLastSeenDate, StoreSpecificationValidator aValidator) {
		super(aSpec,aLastSeenDate,aValidator);
	}
	
	public NmxField getType() {
		return TYPE;
	}

	/**
	 * The stores are reached over the network.
	 */
	public boolean isLocal() {
		return false;
	}

	public String getDefaultName() {
		// The name is the fixed prefix followed by the expression, so it reads IP address: and
		// then the configured address.
		return DEFAULT_NAME_PREFIX + getExpression();
	}

	public String getParameterDescription() {
		return PARAMETER_DESCRIPTION;
	}

	public Collection getStoreOpeners() {
		Collection openers = new ArrayList(1);
		// The expression serves as both the opener's name and its address, so the opener connects
		// to whatever string was configured.
		openers.add(new NetworkStoreOpener(getExpression(),getExpression()));
		return openers;
	}
	
	private static final String PARAMETER_DESCRIPTION = "ip address of a remote instrument";
	private static final String DEFAULT_NAME_PREFIX = "IP address: ";

	public static final NmxField TYPE = PredefinedTokens.NMX_STORE_SPECIFICATION_TYPE_NETWORK;

}
