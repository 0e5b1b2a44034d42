/*
 * Channel group holding a mutable, ordered list of channels for one instrument, filled through add
 * and addAll. Bands for data are derived from the channels through a metadata result cache.
 * Positions come from one authority band chosen among this instrument's bands in the stores: a
 * time-series band first, then a listed SOH band, then any SOH band. getChannelIndex is
 * unsupported.
 */
package ca.syberia.apollo.workstation.binder.channelindex.group;

import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexHelper;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.store.StoreProcessor;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.GenericMetadataQuery;
import ca.syberia.meta.GenericMetadataResultCache;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.MetadataCache;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;
import ca.syberia.workstation.functor.ProcedureT;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiChannelGroup extends ChannelGroup {
	
	/**
	 * Checked in array order, so the ARM band wins over the CONTROLLER band when both are present.
	 */
	private static final NmxField[] NON_TIMESERIES_AUTHORITY_BAND_NAMES = new NmxField[] {
		PredefinedTokens.BAND_SOH_ARM,
		PredefinedTokens.BAND_SOH_CONTROLLER
	};
	
	private final List<NmxField> m_channels = new ArrayList<NmxField>();
	/**
	 * Caches the band set computed from the channel list against the instrument metadata.
	 */
	private final GenericMetadataResultCache<BandIdQuery, List<NmxField>, Set<BandId>> m_bandIds;
	
	public MultiChannelGroup(NmxField name, InstrumentId instrumentId, InstrumentMetadata metadata) {
		super(name, instrumentId);
		m_bandIds = new GenericMetadataResultCache<BandIdQuery, List<NmxField>, Set<BandId>>(metadata, new BandIdQuery());
	}
	
	public MultiChannelGroup(NmxField name, InstrumentId instrumentId) {
		// Instrument metadata comes from the global MetadataFinder.
		this(name, instrumentId, MetadataFinder.getGlobal().getInstrumentMetadata(instrumentId));
	}
	
	/**
	 * @return an unmodifiable list
	 */
	@Override
	public List<NmxField> getChannels() {
		// The unmodifiable view still reflects channels added later.
		return Collections.unmodifiableList(m_channels);
	}

	@Override
	public Set<BandId> getBandIdsForData() {
		return m_bandIds.get(m_channels);
	}
	
	@Override
	public int getChannelIndex() {
		// A group of many channels has no single channel index.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Set<BandId> getBandIdsToDeterminePositions(Collection<StoreSpecification> specifications) throws BinderChannelIndexUpdaterException {
		BandId authorityBand = getAuthorityBand(getInstrumentId(), specifications);
		
		return Collections.singleton(authorityBand);
	}
	
	private static BandId getAuthorityBand(InstrumentId dataSource, Collection<StoreSpecification> specifications) throws BinderChannelIndexUpdaterException {
		// All bands across the stores, filtered down to this instrument's data source.
		Set<BandId> allBands = StoreProcessor.getAllBandsInStores(specifications);

		Set<BandId> bands = new HashSet<BandId>();
		for (BandId band : allBands) {
			if (band.getDataSource().equals(dataSource)) {
				bands.add(band);
			}
		}
		
		// Prefer the first time series band
		return getAuthorityBand(dataSource, bands);
	}
	
	private static BandId getAuthorityBand(InstrumentId dataSource, Set<BandId> bands) throws BinderChannelIndexUpdaterException {
		
		// The set is a HashSet, so with several time-series bands the one returned depends on
		// iteration order.
		for (BandId bandId : bands) {
			if (bandId.isTimeSeries()) {
				return bandId;				
			}
		}

		// If there are no time series bands, try to pick an authoritative SOH band
		for (NmxField bandName : NON_TIMESERIES_AUTHORITY_BAND_NAMES) {
			BandId bandId = BandId.get(dataSource, bandName);
			if (bands.contains(bandId)) {
				return bandId;
			}
		}

		String notFoundMessage = "Could not find time series or known authoritative SOH in Stores";
		Log.warning(BinderChannelIndexHelper.class, 1, notFoundMessage + ". Choosing a random SOH band for position index authority"); 
		
		// Last resort: the first SOH band in iteration order.
		for (BandId band : bands) {
			if(band.isSoh()){
				Log.warning(BinderChannelIndexHelper.class, 2, "Choosing " + band + " as position index authority.");
				return band;				
			}
		}
		
		// Reached when no band qualifies, including when the stores hold no band for this
		// instrument.
		throw new BinderChannelIndexUpdaterException(notFoundMessage + " to use as position index authority.");
	}
	
	protected static <T> T getLast(List<T> list) {
		// Throws IndexOutOfBoundsException on an empty list.
		return list.get(list.size() - 1);
	}
	
	Set<BandId> getBandsFromStore(RetrievalStore retrievalStore) {
		try {
			return retrievalStore.getBandIds();
		} catch (StoreException e) {
			Log.error(this, 1, "could not get bands from " + retrievalStore.getId());
			// Logs which store failed and rethrows the same exception; StoreException must be
			// unchecked since this method declares none.
			throw e;
		}
	}

	public boolean add(NmxField channel) {
		return m_channels.add(channel);
	}

	public boolean addAll(Collection<NmxField> channels) {
		return m_channels.addAll(channels);
	}
	
	protected final class BandCollector implements ProcedureT<RetrievalStore> {
		/**
		 * Accumulates band ids across every store passed to run; read afterwards with getResults.
		 */
		private final Set<BandId> m_result = new HashSet<BandId>();
		
		BandCollector() {}
		
		@Override
		public void run(RetrievalStore retrievalStore) throws Exception, InterruptedException {
			m_result.addAll(getBandsFromStore(retrievalStore));
		}
		Set<BandId> getResults() {
			return m_result;
		}
	}
	
	final class BandIdQuery implements GenericMetadataQuery<List<NmxField>, Set<BandId>> {
		@Override
		public Set<BandId> get(MetadataCache meta, List<NmxField> resources) {
			// Delegates to ChannelGroup.getBandIds, so channels without a band are left out.
			return getBandIds(meta, resources);
		}
	}
	
}
