/*
 * Supplies the shared creation logic for Apollo resource-owner factories. The root name is taken
 * from ResourceOwnerApollo. System, UI, discovery, security, NT and sensor-library owners are each
 * built by a static create call that receives this factory. The store registry and store creation
 * owners stay abstract, so each concrete factory decides how stores are built.
 */
package ca.syberia.apollo.core.configuration;

import ca.syberia.apollo.core.ResourceOwnerSystem;
import ca.syberia.apollo.core.discovery.ResourceOwnerApolloDiscovery;
import ca.syberia.apollo.core.nt.ResourceOwnerNt;
import ca.syberia.apollo.core.sensor.SensorResourceLibrary;
import ca.syberia.apollo.core.store.StoreCreationResourceOwner;
import ca.syberia.apollo.core.store.registry.StoreRegistryLibrary;
import ca.syberia.apollo.core.ui.ResourceOwnerSecurity;
import ca.syberia.apollo.core.ui.ResourceOwnerUI;
import ca.syberia.field.NmxField;

/**
 * Abstract base class for apollo instrument resource factories
 *
 */
public abstract class AbstractResourceOwnerFactoryApollo implements
		ResourceOwnerFactoryApollo {

	/**
	 * Return the predefined Apollo resource name
	 *
	 * @return NmxField
	 */
	public NmxField getRootName() {
		// This is the same constant the default ResourceOwnerApollo constructor uses as its name,
		// so the factory and the root owner report one name.
		return ResourceOwnerApollo.RESOURCE_NAME;
	}

	/**
	 * Create a store registry resource owner
	 *
	 * @return StoreRegistryLibrary
	 */
	@Override
	public abstract StoreRegistryLibrary  createStoreRegistry();

	/**
	 * Create a store creation resource owner
	 *
	 * @return StoreCreationResourceOwner
	 */
	public abstract StoreCreationResourceOwner createStoreCreation();



	@Override
	public ResourceOwnerSystem createSystem() {
		// Passing this hands the concrete subclass instance, not the abstract type, to every owner
		// created here.
		return ResourceOwnerSystem.create(this);
	}

	@Override
	public ResourceOwnerUI createUI() {
		return ResourceOwnerUI.create(this);
	}

	@Override
	public ResourceOwnerApolloDiscovery createDiscovery() {
		return ResourceOwnerApolloDiscovery.create(this);
	}

	@Override
	public ResourceOwnerSecurity createSecurity() {
		return ResourceOwnerSecurity.create(this);
	}

	@Override
	public ResourceOwnerNt createNT(NmxField relativeUri) {
		// The relative URI is passed through unchanged, ahead of the factory, so a separate NT
		// owner can be built for each URI.
		return ResourceOwnerNt.create(relativeUri, this);
	}

	@Override
	public SensorResourceLibrary createSensorLibrary() {
		return SensorResourceLibrary.create(this);
	}

}
