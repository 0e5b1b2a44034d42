/*
 * Splits the satellite-information resources found in metadata across
 * GpsSatelliteInformationBundleCreator instances, two satellite indices each, then chains them to
 * write consecutive bundles into one buffer. processMetadata must run first to fill the list.
 * makeBundle then hands each creator the offset left by the previous one and returns the total
 * bytes they added.
 */
package ca.syberia.npToNmxp.bundleCreators;

import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.TriplesBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class MultiGpsSatelliteInformationBundleCreator implements NmxpBundleCreator {
	private final Collection<GpsSatelliteInformationBundleCreator> m_creators = new ArrayList<GpsSatelliteInformationBundleCreator>(6);

	public int makeBundle(NPPacket npPacket, TriplesBundle data, long seconds, byte[] guts, int offset) {
		int nextOffset = offset;
		for (GpsSatelliteInformationBundleCreator creator:m_creators) {
			// Stops once the buffer is full, so any remaining creators are skipped.
			if (nextOffset >= guts.length) {
				break;
			}
			nextOffset += creator.makeBundle(npPacket, data, seconds, guts, nextOffset);
		}
		return nextOffset-offset;
	}

	int getNumCreators() {
		return m_creators.size();
	}

	@SuppressWarnings("unchecked")
	public void processMetadata(MetaBundle metadata) {
		Set satelliteInfos = metadata.getResourcesOfType(PredefinedTokens.NMX_TYPE_SATELLITE_INFO);
		if (satelliteInfos != null) {
			int numSatellites = satelliteInfos.size();
			// With an empty list and five satellites this builds the pairs (0,1), (2,3) and
			// (4,-1); -1 marks the missing partner when the count is odd.
			for (int i=m_creators.size(); i<numSatellites; i+=2) {
				if (i+1<numSatellites) {
					GpsSatelliteInformationBundleCreator gpsSatelliteBundle = new GpsSatelliteInformationBundleCreator(i, i+1);
					m_creators.add(gpsSatelliteBundle);
					gpsSatelliteBundle.processMetadata(metadata);
				} else {
					GpsSatelliteInformationBundleCreator gpsSatelliteBundle = new GpsSatelliteInformationBundleCreator(i, -1);
					m_creators.add(gpsSatelliteBundle);
					gpsSatelliteBundle.processMetadata(metadata);
				}
			}
		}
	}
}
