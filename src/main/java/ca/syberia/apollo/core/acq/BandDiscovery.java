/*
 * Exposes the discovered bands and the map tracking their acquisition.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.field.BandId;

import java.util.Collection;

public interface BandDiscovery 
{
	public Collection<BandId> getBands();
	public BandAcquisitionMap getBandAcquisitionMap();
}
