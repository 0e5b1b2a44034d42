/*
 * Provides shared MiniSEED archiving for a set of bands over a time range, one file per period.
 * doArchive builds one retrieval setting from the bands. For each period start it creates the
 * target file only if the file does not yet exist: it streams data into a part file, then copies
 * that to the final file. The settings map each band to a channel through the global metadata and
 * carry an SCNL table whose channel set comes from the subclass through getChannels. Each streamed
 * packet is also passed to an optional observer.
 */
package ca.syberia.apollo.retrieval.store.archive.timeseries;

import ca.syberia.apollo.retrieval.binder.RetrievalBinderService;
import ca.syberia.apollo.retrieval.store.archive.AbstractArchiver;
import ca.syberia.apollo.retrieval.store.archive.ArchiveBandProvider;
import ca.syberia.apollo.retrieval.store.archive.ArchiveChecker;
import ca.syberia.apollo.retrieval.store.archive.ArchiveFile;
import ca.syberia.apollo.retrieval.store.archive.ArchiveOutputFactory;
import ca.syberia.apollo.retrieval.store.retrieval.ChannelMapItem;
import ca.syberia.apollo.retrieval.store.retrieval.MiniSeedStreamer;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalConstants;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalException;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalStreamer;
import ca.syberia.apollo.retrieval.store.retrieval.ScnlTable;
import ca.syberia.binder.services.BinderServiceLocator;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.range.TimeRange;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.Log;
import ca.syberia.util.channelpath.ChannelPath;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractTimeSeriesArchiver extends AbstractArchiver {

	/**
	 * May be null; getMiniSeedStreamer then uses an observer that does nothing.
	 */
	private final NpPacketObserver m_packetObserver;

	public AbstractTimeSeriesArchiver(ArchiveChecker checker, ArchiveBandProvider bandProvider, ArchiveOutputFactory outputFactory, NpPacketObserver packetObserver) {
		super(checker, bandProvider, outputFactory);
		m_packetObserver = packetObserver;
	}

	protected abstract ArchiveTimeSeriesFormat getFormat();
	
	final long doArchive(File directory, long periodNanos, TimeRange time, Collection<BandId> bands) throws RetrievalException, IOException {
		
		long startTimeNanos = time.getStart();
		long mostRecentPeriodToAttempt = time.getEnd();
		
		RetrievalSettings settings = createMiniseedRetrievalSettings(bands);
		
		long sizeWritten = 0;
		// Happens when no band could be mapped to a channel; nothing is written and 0 is returned.
		if (settings.getSelectedChannels().isEmpty()) {
			Log.warning(this, 61, "No selected channels for " + time);
		} else {

			// Runs from the range start in steps of periodNanos while the start is before the
			// range end and the store still has data after the period.
			for ( ;startTimeNanos < mostRecentPeriodToAttempt 
									&& storeHasDataAfterThePeriod(periodNanos, startTimeNanos, settings.getSelectedBands());
									startTimeNanos += periodNanos ) {
				
				ArchiveFile archiveFile = getFileToCreate(directory, startTimeNanos, periodNanos, settings);
				// Existing files are skipped, so a repeated run over the same range fills in only
				// missing periods and counts only their size.
				if (!archiveFile.getFile().exists()) {

					RetrievalStreamer streamer = getMiniSeedStreamer(archiveFile, settings);
					archiveData(archiveFile, streamer);
					// The streamer's error goes to checkArchiveMedia before the part file is
					// copied to its final name.
					checkArchiveMedia(streamer.getError());
					sizeWritten += copyPartFileToFinalFile(archiveFile);
				}
			}
		}
		return sizeWritten;
	}

	final RetrievalStreamer getMiniSeedStreamer(ArchiveFile archiveFile, RetrievalSettings settings) throws RetrievalException {

		// Replacing null with a no-op observer lets the streamer call the handler without a null
		// check.
		final NpPacketObserver handler = m_packetObserver == null ? new NpPacketObserver() {
			@Override
			public void processPacket(NPPacket packet) {
			}
		} : m_packetObserver;

		RetrievalStreamer streamer = new MiniSeedStreamer() {
			public void processPacket(NPPacket packet) {
				// The MiniSEED conversion sees each packet before the observer does.
				super.processPacket(packet);
				handler.processPacket(packet);
			}

			// Overridden with an empty body, so archiving does nothing for a user interface while
			// streaming.
			protected void keepUIAlive() {
			}
		};

		// The settings are adjusted for this archive file before the streamer uses them.
		streamer.setRetrievalSettings(updateRetrievalSettings(archiveFile, settings));
		return streamer;
	}

	final RetrievalSettings createMiniseedRetrievalSettings(Collection<BandId> bands) {

		GlobalMetadata globalMetadata = MetadataFinder.getGlobal();
		RetrievalSettings settings = new RetrievalSettings(null, globalMetadata);
		settings.setOutputFormat(RetrievalConstants.Output.MINISEED);

		Map<NmxField, BandId> channelToBand = getChannelsForBands(bands, globalMetadata);
		settings.addSelectedChannels(channelToBand);
		// The SCNL table is built after the channels are selected because getChannels may read the
		// selection from these same settings.
		settings.setScnlTable(createScnlTable(settings));
		return settings;
	}

	/**
	 * Bands without a channel are logged and left out; when two bands map to the same channel, the
	 * later band replaces the earlier one in the map.
	 */
	protected final Map<NmxField, BandId> getChannelsForBands(Collection<BandId> bands, GlobalMetadata globalMetadata) {
		Map<NmxField, BandId> channelToBand = new HashMap<NmxField, BandId>();
		for (BandId band : bands) {

			NmxField channel = getChannelForBand(globalMetadata, band);
			if (channel != null) {
				channelToBand.put(channel, band);
			} else {
				Log.warning(this, 368, "No channel for band:  " + band);
			}
		}
		return channelToBand;
	}

	private NmxField getChannelForBand(GlobalMetadata globalMetadata, BandId band) {
		// Looks up the metadata of the band's data source and returns the first channel whose band
		// property equals the band's field, or null when none matches.
		InstrumentMetadata metadata = globalMetadata.getInstrumentMetadata(band.getDataSource());
		Collection<NmxField> channels = metadata.getSubjectsWithPredicateObject(PredefinedTokens.NMX_TERMS_BAND, band.toField());				
		// With several matches, the one returned depends on the collection's iteration order.
		return channels.isEmpty() ? null : channels.iterator().next();
	}

	protected abstract Set<NmxField> getChannels(RetrievalSettings settings);

	protected final ScnlTable createScnlTable(RetrievalSettings settings) {

		final Set<NmxField> channels = getChannels(settings);
		// The binder service supplies a default channel path per channel; the network, station,
		// channel and location of each path become that channel's SCNL entry.
		final Map<NmxField, ChannelPath> channelNames = getBinderService().getDefaultChannelPaths(channels);

		ScnlTable scnlTable = new ScnlTable();
		for (Map.Entry<NmxField, ChannelPath> entry : channelNames.entrySet()) {
			ChannelPath value = entry.getValue();
			scnlTable.put(entry.getKey(), new ChannelMapItem(value.getNetwork(), value.getStation(), value.getChannel(), value.getLocation()));
		}
		return scnlTable;
	}

	private static RetrievalBinderService getBinderService() {
		// Reaches the binder through the global service locator; the casts require the locator and
		// its binder service to be of these types.
		return (RetrievalBinderService) ((BinderServiceLocator) GlobalServiceLocator.getServiceLocator()).getBinderService();
	}
}
