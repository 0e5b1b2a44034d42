package ca.syberia.apollo.discovery;

import ca.syberia.field.InstrumentIdLocator;

/**
 * Gives access to the discovery service alongside the instrument id lookup.
 */
public interface DiscoveryLocator extends InstrumentIdLocator
{
	/** return the discovery service */
	public Discovery getDiscovery();
}
