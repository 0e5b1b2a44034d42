/*
 * Lists every band id offered by the stores as RDF triples. The servlet only supplies an
 * AvailableBandsRequestHandler per request. The handler fills one shared set from each store
 * handed to getStoreInfo. createTriples later turns that set into a root triple under
 * RESOURCE_ALL_BANDS plus band triples for each entry, so the store lookups have to come before
 * triple creation.
 */
package ca.syberia.apollo.retrieval.store.availability;

import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRetrievalServlet;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.store.RetrievalStore;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AvailableBandsServlet  extends AbstractTriplesRetrievalServlet {
	public static final String BASE_URI = "/retrieval/availability/allBands";

	@Override
	protected AbstractTriplesRequestHandler createRequestHandler(HttpServletRequest request,
			HttpServletResponse response) {
		return new AvailableBandsRequestHandler(request, response);
	}

	static class AvailableBandsRequestHandler extends AbstractTriplesRequestHandler {

		/**
		 * Band ids gathered over every getStoreInfo call for this request; because it is a set, a
		 * band reported by two stores appears once, as judged by BandId equality.
		 */
		private Set<BandId> m_bandsFromAllStores;

		public AvailableBandsRequestHandler(HttpServletRequest request, HttpServletResponse response) {
			super(request, response);
			// Starts empty so that getStoreInfo can add to it at once; since the setter is final,
			// no subclass override runs while the object is still being built.
			setBandsFromAllStores(new HashSet<BandId>());
		}

		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#getStoreInfo(ca.syberia.store.RetrievalStore, javax.servlet.http.HttpServletRequest)
		 */
		@Override
		protected boolean getStoreInfo(RetrievalStore store, HttpServletRequest request) {

			Collection<BandId> bands = store.getBandIds();


			// A store with no bands reports false and leaves the set unchanged.
			if (bands == null || bands.isEmpty()) {
				return false;
			}

			for (BandId bandId : bands) {
				if (bandId != null) {
					this.getBandsFromAllStores().add(bandId);
				}
			}

			return true;
		}

		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#createTriples(javax.servlet.http.HttpServletRequest, ca.syberia.field.NmxField, ca.syberia.field.NmxField)
		 */
		@Override
		protected void createTriples(HttpServletRequest request, NmxField rootType, NmxField rootResource) {

			Set<BandId> bandSet = this.getBandsFromAllStores();
			NmxField allBandsMultiField = this.addRootTriple(rootResource, rootType);

			// HashSet order is unspecified, so bands are emitted in no fixed order; a band with a
			// null name is skipped rather than given triples.
			for (BandId bandId : bandSet) {
				if (bandId != null && bandId.getBandName() != null) {
					this.addBandTriples(allBandsMultiField, bandId);
				}
			}
		}

		/**
		 * @return the m_bandsFromAllStores
		 */
		public Set<BandId> getBandsFromAllStores() {
			return m_bandsFromAllStores;
		}

		/**
		 * @param fromAllStores
		 *            the m_bandsFromAllStores to set
		 */
		public final void setBandsFromAllStores(Set<BandId> fromAllStores) {
			this.m_bandsFromAllStores = fromAllStores;
		}

		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#getRootType()
		 */
		@Override
		public NmxField getRootType() {
			return PredefinedTokens.NMX_TYPE_ALL_BANDS;
		}

		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#getRootResource()
		 */
		@Override
		public NmxField getRootResource() {
			return PredefinedTokens.RESOURCE_ALL_BANDS;
		}

	}


}
