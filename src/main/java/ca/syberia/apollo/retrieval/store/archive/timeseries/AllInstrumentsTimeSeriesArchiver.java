/*
 * Archives the time-series bands found for the range start into one MiniSEED file per period that
 * holds all of them together. The SCNL table covers just the channels selected in the settings.
 */
package ca.syberia.apollo.retrieval.store.archive.timeseries;

import ca.syberia.apollo.retrieval.store.archive.ArchiveBandProvider;
import ca.syberia.apollo.retrieval.store.archive.ArchiveChecker;
import ca.syberia.apollo.retrieval.store.archive.ArchiveOutputFactory;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalException;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.range.TimeRange;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public class AllInstrumentsTimeSeriesArchiver extends AbstractTimeSeriesArchiver {
	
	public AllInstrumentsTimeSeriesArchiver(ArchiveChecker checker, ArchiveBandProvider bandProvider, ArchiveOutputFactory outputFactory, NpPacketObserver packetObserver) {
		super(checker, bandProvider, outputFactory, packetObserver);
	}
	
	protected ArchiveTimeSeriesFormat getFormat() {
		return ArchiveTimeSeriesFormat.ALL_INSTRUMENTS;
	}

	public long doArchive(File directory, long periodNanos, TimeRange time) throws RetrievalException, IOException {
				
		// The band list is taken for the range start and used for the whole range.
		List<BandId> bands = getTimeSeriesBandsToArchive(time.getStart());
		return doArchive(directory, periodNanos, time, bands);
	}

	/**
	 * Returns the settings' own selection, so the table covers every channel of this single
	 * archive run.
	 */
	protected Set<NmxField> getChannels(RetrievalSettings settings) {
		return settings.getSelectedChannels();
	}
}
