/*
 * Archives each time-series band on its own, running the shared per-period MiniSEED loop once per
 * band so that each file holds one channel. The band list found for the range start is kept in a
 * field, so the SCNL table built for each single-band run still covers the channels of all bands.
 */
package ca.syberia.apollo.retrieval.store.archive.timeseries;

import ca.syberia.apollo.retrieval.store.archive.ArchiveBandProvider;
import ca.syberia.apollo.retrieval.store.archive.ArchiveChecker;
import ca.syberia.apollo.retrieval.store.archive.ArchiveOutputFactory;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalException;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.range.TimeRange;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PerChannelTimeSeriesArchiver extends AbstractTimeSeriesArchiver {
	
	/**
	 * Set by doArchive before any per-band run; getChannels reads it, so it must be set before
	 * settings are built.
	 */
	private List<BandId> m_allBands;

	public PerChannelTimeSeriesArchiver(ArchiveChecker checker, ArchiveBandProvider bandProvider, ArchiveOutputFactory outputFactory, NpPacketObserver packetObserver) {
		super(checker, bandProvider, outputFactory, packetObserver);
	}
	
	protected ArchiveTimeSeriesFormat getFormat() {
		return ArchiveTimeSeriesFormat.PER_CHANNEL;
	}

	public long doArchive(File directory, long periodNanos, TimeRange time) throws RetrievalException, IOException {
		
		m_allBands = getTimeSeriesBandsToArchive(time.getStart());
		
		long sizeWritten = 0;
		// Three bands, for example, give three passes over the whole time range, each with a
		// one-band selection, and their byte counts are summed.
		for (BandId band : m_allBands)
			sizeWritten += doArchive(directory, periodNanos, time, Collections.singleton(band));

		return sizeWritten; 
	}
	
	protected Set<NmxField> getChannels(RetrievalSettings settings) {
		// Returns the channels of every band, not just the selected one, and recomputes the
		// band-to-channel map on each call.
		return getChannelsForBands(m_allBands, MetadataFinder.getGlobal()).keySet();
	}

}
