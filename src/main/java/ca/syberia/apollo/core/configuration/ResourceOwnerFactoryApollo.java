/*
 * Contract for factories that build each resource group of an Apollo instrument, extending
 * ResourceOwnerFactory. AbstractResourceOwnerFactoryApollo implements every method except
 * createStoreRegistry. ResourceOwnerApollo calls createSystem, createDiscovery and
 * createStoreRegistry while adding its children.
 */
package ca.syberia.apollo.core.configuration;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.apollo.core.discovery.ResourceOwnerApolloDiscovery;
import ca.syberia.apollo.core.nt.ResourceOwnerNt;
import ca.syberia.apollo.core.sensor.SensorResourceLibrary;
import ca.syberia.apollo.core.store.registry.StoreRegistryLibrary;
import ca.syberia.apollo.core.ui.ResourceOwnerSecurity;
import ca.syberia.apollo.core.ui.ResourceOwnerUI;
import ca.syberia.cfg.ResourceOwnerFactory;
import ca.syberia.field.NmxField;

/**
 * Interface which all apollo instrument resource factories must implement
 *
 */
public  interface ResourceOwnerFactoryApollo extends ResourceOwnerFactory {


	StoreRegistryLibrary createStoreRegistry();

	ResourceOwnerSystem createSystem();

	ResourceOwnerApolloDiscovery createDiscovery();

	/**
	 * Creates a user interface resource
	 *
	 * @return ResourceOwnerUI
	 */
	ResourceOwnerUI createUI();

	/**
	 * This is the only creation method that takes an argument: each call yields an NT owner for
	 * the given relative URI.
	 */
	ResourceOwnerNt createNT(NmxField relativeUri);


	SensorResourceLibrary  createSensorLibrary();

	ResourceOwnerSecurity createSecurity();


}
