/*
 * Writes SOH archives as CSV through a CSVStreamer subclass. The first doArchive walks each
 * instrument period by period across a time range; the second makes one file per instrument and
 * output, from a start time parsed out of an existing archive file's name up to the end of the
 * Store's data. Both send every file through doSohArchive, which skips files that already exist.
 */
package ca.syberia.apollo.retrieval.store.archive.soh;

import ca.syberia.apollo.retrieval.store.archive.ArchiveBandProvider;
import ca.syberia.apollo.retrieval.store.archive.ArchiveChecker;
import ca.syberia.apollo.retrieval.store.archive.ArchiveFile;
import ca.syberia.apollo.retrieval.store.archive.ArchiveOutputFactory;
import ca.syberia.apollo.retrieval.store.retrieval.CSVStreamer;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalException;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalStreamer;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class CsvSohArchiver extends AbstractSohArchiver {
    public CsvSohArchiver(ArchiveChecker checker, ArchiveBandProvider bandProvider, ArchiveOutputFactory outputFactory) {
        super(checker, bandProvider, outputFactory);
    }

    public CsvSohArchiver(ArchiveChecker checker, ArchiveBandProvider bandProvider) {
        super(checker, bandProvider);
    }

    @Override
    protected ArchiveSohFormat getFormat() {
        return ArchiveSohFormat.CSV;
    }

    @Override
    RetrievalStreamer getSohStreamer() {
        return new CsvSohArchiveStreamer();
    }

    @Override
    public long doArchive(File directory, long periodNanos, TimeRange time) throws RetrievalException, IOException {
        long overallStartTimeNanos = time.getStart();
        long mostRecentPeriodToAttempt = time.getEnd();
        long startTimeNanos;
        Set<InstrumentId> instruments = getInstruments(overallStartTimeNanos);
        long sizeWritten = 0;
        for (InstrumentId instrument : instruments) {
            Collection<RetrievalSettings> allSettings = getSohSettings(instrument);
            Collection<BandId> sohBands = getSohBands(allSettings);
            // For each instrument the periods restart at the range start and advance by
            // periodNanos; the loop ends at the range end or at the first period after which the
            // Store has no data for the instrument's SOH bands. With start 0, end 3 h and period 1
            // h it tries 0, 1 h and 2 h while data continues.
            for (startTimeNanos = overallStartTimeNanos; (startTimeNanos < mostRecentPeriodToAttempt)
                    && storeHasDataAfterThePeriod(periodNanos, startTimeNanos, sohBands); startTimeNanos += periodNanos) {
                for (RetrievalSettings settings : allSettings) {
                    // Each settings object is tagged with its instrument before the file is
                    // written.
                    settings.setAssociatedInstrument(instrument);
                    sizeWritten += doSohArchive(directory, periodNanos, startTimeNanos, settings);
                }
            }
        }
        return sizeWritten;
    }

    public void doArchive(File file, File outputDirectory) throws Exception {
        long startTimeNanos = ArchiveFile.parseStartTimeNanosFromName(file);
        // The period runs from the parsed start to the end of the Store's available time, so each
        // output lands in one file; a start 90 minutes before that end gives a 90-minute period.
        long periodNanos = getStore().getOverallAvailableTime().getEnd() - startTimeNanos;
        // Every data source the Store knows is used rather than the band provider's filtered list,
        // and the values doSohArchive returns are not summed here.
        Set<InstrumentId> instruments = getStore().getDataSources();
        for (InstrumentId instrument : instruments) {
            Log.info(this, 69, "Creating CSV for " + instrument);
            Collection<RetrievalSettings> allSettings = getSohSettings(instrument);
            for (RetrievalSettings settings : allSettings) {
                settings.setAssociatedInstrument(instrument);
                doSohArchive(outputDirectory, periodNanos, startTimeNanos, settings);
            }
        }
    }

    /**
     * CSV streamer used for the SOH archive files, which does nothing to keep a UI alive.
     */
    static class CsvSohArchiveStreamer extends CSVStreamer {
        /**
         * Empty override, so writing SOH archive files does no UI keep-alive work.
         */
        @Override
        protected void keepUIAlive() {
        }// Do nothing
    }
}
