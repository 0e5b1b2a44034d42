/*
 * Answers which bands the retrieval stores hold data for. getStoreInfo merges each store's band
 * ids into one set, so a band held by several stores appears once. createTriples then emits one
 * band branch per distinct band under the all-bands root, with none of the per-band data nodes the
 * parent would add. Because stopStoreIteration is not overridden, every store is visited on the
 * no-active-store path.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.store.RetrievalStore;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AvailableBandsRequestHandler extends AbstractRequestHandlerTriples {
	
	private Set m_bandsFromAllStores;
	

	public AvailableBandsRequestHandler (HttpServletRequest request, HttpServletResponse response) {
		super(request, response);
		setBandsFromAllStores(new HashSet());
	}

	protected boolean getStoreInfo (RetrievalStore store) {
		Set storeInfo = getBandsFromAllStores();
		Set bands = store.getBandIds();

		// A store without bands yields false, which does not stop the loop.
		if (bands != null && !bands.isEmpty()) { 
			Iterator iter = bands.iterator();
			while (iter.hasNext()) {
				BandId bandId = (BandId)iter.next();
				if (bandId != null ) {
					storeInfo.add(bandId);
				}
			}
		return true;
		}
		else {
			return false;
		}
	}	
	
	protected void createTriples (HttpServletRequest request, NmxField rootType, NmxField rootResource) throws Exception {
		// The set may be empty, in which case only the root node is written.
		Set bandSet = getBandsFromAllStores();
		NmxField allBandsMultiField = addRootTriple(rootResource, rootType);
		Iterator iterator = bandSet.iterator();
		while (iterator.hasNext()) {
			BandId bandId = (BandId) iterator.next();
			// Bands without a name are left out of the reply.
			if (bandId != null && bandId.getBandName() != null) 
				addBandTriples(allBandsMultiField, bandId);
		}
	}
	


	protected boolean areSpecificParamsValid() throws Exception {
		return super.areSpecificParamsValid();
	}
	
	public Set getBandsFromAllStores() {
		return m_bandsFromAllStores;
	}

	public void setBandsFromAllStores(Set fromAllStores) {
		m_bandsFromAllStores = fromAllStores;
	}

	
	public NmxField getRootType(){
		return PredefinedTokens.NMX_TYPE_ALL_BANDS;
	}
	
	public NmxField getRootResource(){
		return PredefinedTokens.RESOURCE_ALL_BANDS;
	}

}
