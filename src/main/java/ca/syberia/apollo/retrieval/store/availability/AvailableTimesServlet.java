/*
 * Answers which time ranges hold data for the requested bands, as RDF triples. The constructor
 * reads start and end times from the request. getStoreInfo then asks the store for each requested
 * band's ranges within that time range and keeps them in a band-keyed map. createTriples walks
 * that map to add a root triple, the band triples and one numbered resource per range with an
 * inclusive start and an exclusive end. Because createTriples depends on the map that getStoreInfo
 * fills, it must run afterwards.
 */
package ca.syberia.apollo.retrieval.store.availability;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler;
import ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRetrievalServlet;
import ca.syberia.field.BandId;
import ca.syberia.field.IntegerField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.rdf.NmxRdfModel;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.store.RetrievalStore;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AvailableTimesServlet extends AbstractTriplesRetrievalServlet {
	public static final String BASE_URI = "/retrieval/availability/times";

	@Override
	protected AbstractTriplesRequestHandler createRequestHandler(HttpServletRequest request,
			HttpServletResponse response) throws ParseException {
		return new AvailableTimesRequestHandler(request, response);
	}

	static class AvailableTimesRequestHandler extends AbstractTriplesRequestHandler {

		/**
		 * Insertion-ordered, so band triples come out in the order getStoreInfo visited the bands;
		 * it also holds null or empty lists for bands without data.
		 */
		private final Map<BandId, TimeRangeList>   m_availableTimes;

		public AvailableTimesRequestHandler(HttpServletRequest request, HttpServletResponse response) throws ParseException {
			super(request, response);
			// Runs in the constructor, which declares ParseException, so the time range used by
			// getStoreInfo is set before any store is queried.
			this.setStartAndEndTimes(request);
			m_availableTimes = new LinkedHashMap<BandId, TimeRangeList>();
		}

		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#areParametersValid()
		 */
		@Override
		public boolean areParametersValid() {
			// Both checks must pass; because && short-circuits, the band check runs only when the
			// inherited checks succeed.
			return super.areParametersValid() && this.areBandsValid(true);
		}

		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#getStoreInfo(ca.syberia.store.RetrievalStore, javax.servlet.http.HttpServletRequest)
		 */
		@Override
		protected boolean getStoreInfo(RetrievalStore store, HttpServletRequest request) throws Exception {

			Set<BandId> bands = this.getBandIds();
			boolean dataWasFound = false;

			if (bands == null || bands.isEmpty()) {
				return false;
			}

			// Every band is stored even when its list is null or empty. So if two of three bands
			// have ranges, the method returns true while the map still lists all three; it returns
			// false only when no band had any range.
			for (BandId band : bands) {
				TimeRangeList list = store.getAvailableTimes(band, this.getTimeRange());
				if (list!=null && !list.isEmpty()) {
					dataWasFound = true;
				}

				this.getAvailableTimes().put(band, list);
			}

			if (dataWasFound) {
				return true;
			}

			return false;
		}

		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#createTriples(javax.servlet.http.HttpServletRequest, ca.syberia.field.NmxField, ca.syberia.field.NmxField)
		 */
		@Override
		protected void createTriples(HttpServletRequest request, NmxField rootType, NmxField rootResource) {

			if (this.getAvailableTimes() != null && this.getAvailableTimes().size() > 0) {
				NmxRdfModel bundle = getModel();
				Set<BandId> bandSet = this.getAvailableTimes().keySet();
				NmxField availableDataMultiField = this.addRootTriple(rootResource, rootType);

				for (BandId band : bandSet) {
					this.addTimeRangesForEachBand(bundle, availableDataMultiField, band);
				}

			}
			else {
				// An empty map produces a 500 response instead of triples.
				ErrorResponse.sendErrorMessage(this, this.getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"No packet ranges found");
			}
		}

		private void addTimeRangesForEachBand(NmxRdfModel model, NmxField availableDataMultiField,  BandId band) {


			NmxField bandResource = this.addBandTriples(availableDataMultiField, band);

			TimeRangeList times = this.getAvailableTimes().get(band);
			if (times != null) {
				// Ranges are numbered from 1 in list order, and the number keeps each range
				// resource distinct under its band.
				int i = 1;
				for (TimeRange time : times) {
					addTimeTriples(model, bandResource, i, time);
					i++;
				}
			}
		}

		private void addTimeTriples(NmxRdfModel model, NmxField bandResource, int i, TimeRange time) {
			// The start is written as inclusive and the end as exclusive, so a range from 100 to
			// 200 covers 100 but not 200.
			long startNanos = time.getStart();
			long endNanos = time.getEnd();

			NmxField timeRangeResource = NmxFieldFactory.loadResource(new NmxField[]{bandResource, PredefinedTokens.RESOURCE_TIME_RANGE, IntegerField.get(i)});
			model.addPart(bandResource, timeRangeResource);
			model.setType(timeRangeResource, PredefinedTokens.NMX_TYPE_TIME);

			// triple with uri, predicate, object
			model.addTriple(TripleFactory.triple(timeRangeResource, PredefinedTokens.NMX_TERMS_START_INCLUSIVE, NmxTime.get(startNanos), true));
			model.addTriple(TripleFactory.triple(timeRangeResource, PredefinedTokens.NMX_TERMS_END_EXCLUSIVE, NmxTime.get(endNanos), true));
		}


		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#isStoreInfoFound()
		 */
		@Override
		protected boolean isStoreInfoFound() {
			// True as soon as the map has any entry, even if every list in it is empty, unlike the
			// value getStoreInfo returns.
			return this.getAvailableTimes() != null && !this.getAvailableTimes().isEmpty();
		}

		/**
		 * @return the m_availableTimes
		 */
		public Map<BandId, TimeRangeList> getAvailableTimes() {
			return m_availableTimes;
		}


		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#getRootType()
		 */
		@Override
		public NmxField getRootType() {
			return PredefinedTokens.NMX_TYPE_AVAILABLETIMES;
		}

		/* (non-Javadoc)
		 * @see ca.syberia.apollo.retrieval.store.retrieval.servlet.AbstractTriplesRequestHandler#getRootResource()
		 */
		@Override
		public NmxField getRootResource() {
			return PredefinedTokens.RESOURCE_AVAILABLETIMES;
		}

	}

}
