/*
 * Archives state-of-health data as NP packets, splitting a time range into consecutive files of a
 * fixed period. doArchive gathers the state-of-health bands of every instrument found for the
 * range start into one retrieval selection. It then calls the inherited per-period archive step
 * until it reaches the range end or the store has no data after the current period, and sums the
 * bytes written. The inner streamer writes each packet to the output stream and writes each
 * distinct metadata packet once, just before the first data packet that refers to it.
 */
package ca.syberia.apollo.retrieval.store.archive.soh;

import ca.syberia.apollo.retrieval.store.archive.ArchiveBandProvider;
import ca.syberia.apollo.retrieval.store.archive.ArchiveChecker;
import ca.syberia.apollo.retrieval.store.archive.ArchiveOutputFactory;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalException;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalStreamer;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.meta.MetadataException;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class NpSohArchiver extends AbstractSohArchiver {

	public NpSohArchiver(ArchiveChecker checker, ArchiveBandProvider bandProvider, ArchiveOutputFactory outputFactory) {
		super(checker, bandProvider, outputFactory);
	}

	protected ArchiveSohFormat getFormat() {
		return ArchiveSohFormat.NP;
	}

	/**
	 * Each call returns a new streamer, so its record of written metadata starts empty.
	 */
	RetrievalStreamer getSohStreamer() {
		return new NpSohArchiveStreamer();
	}

	public long doArchive(File directory, long periodNanos, TimeRange time) throws RetrievalException, IOException {
		
		long sizeWritten = 0;
		
		long overallStartTimeNanos = time.getStart();
		long mostRecentPeriodToAttempt = time.getEnd();

		// The instrument set is looked up once, for the range start time, and reused for every
		// period.
		final Set<InstrumentId> instruments = getInstruments(overallStartTimeNanos);
		// The size is only an initial capacity; the set grows as needed, and a band shared by
		// several instruments is kept once.
		final Set<BandId> sohBands = new HashSet<BandId>(3 + instruments.size());
		for (InstrumentId instrument : instruments) {
			Collection<RetrievalSettings> allSettings = getSohSettings(instrument);			
			sohBands.addAll(getSohBands(allSettings));
		}
		
		RetrievalSettings settings = new RetrievalSettings();
		// Each band is selected under its own field as the channel, and every period reuses this
		// one settings object.
		for (BandId band : sohBands)
			settings.addSelectedChannel(band.toField(), band);

		// With a start of 0, a one-hour period and a three-hour range, the starts are 0, 1 h and 2
		// h at most; the loop stops earlier once storeHasDataAfterThePeriod is false.
		for (long startTimeNanos = overallStartTimeNanos; startTimeNanos < mostRecentPeriodToAttempt 
													&& storeHasDataAfterThePeriod(periodNanos, startTimeNanos, sohBands); 
													startTimeNanos += periodNanos ) {
			
			sizeWritten += doSohArchive(directory, periodNanos, startTimeNanos, settings);
		}
		
		return sizeWritten;
	}
	
	class NpSohArchiveStreamer extends RetrievalStreamer {

		/**
		 * Meta band ids whose metadata has been handled; an id is added only after the lookup
		 * returns without an exception.
		 */
		private final Set<BandId> m_writtenMetadata = new HashSet<BandId>();

		public void processPacket(NPPacket packet) {

			BandId metaBandId = packet.getHeader().getMetaBandId();
			// A failed lookup leaves the id unrecorded, so the next packet with the same id tries
			// again; the data packet itself is written in either case.
			if (!m_writtenMetadata.contains(metaBandId)) {
				Log.verbose(this, 536, "Writing metadata packet " + metaBandId);
				try {
					NPPacket metadataPacket = MetadataFinder.getGlobal().getMetadataPacketFor(packet);
					// null when the packet refers to no metadata packet
					if (metadataPacket != null)
						writePacket(metadataPacket);
					m_writtenMetadata.add(metaBandId);
				} catch (MetadataException e) {
					Log.warning(this, 544, "Could not get metadata for " + packet);
				}								
			}
			
			writePacket(packet);
		}

		private void writePacket(NPPacket packet) {
			try {
				packet.write((DataOutput) getOutputStream());
			} catch (IOException e) {
				// A write failure is handed to setDone instead of being thrown out of
				// processPacket.
				setDone(e);
			}
		}
	}

}
