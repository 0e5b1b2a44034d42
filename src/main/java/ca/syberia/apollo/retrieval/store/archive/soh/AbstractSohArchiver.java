/*
 * Shared base for SOH archivers; each subclass chooses the file format and the RetrievalStreamer
 * that writes it. A subclass such as CsvSohArchiver finds instruments with getInstruments, builds
 * one RetrievalSettings per SOH output with getSohSettings, gathers their bands with getSohBands
 * to test for data, and writes each file through doSohArchive.
 */
package ca.syberia.apollo.retrieval.store.archive.soh;

import ca.syberia.apollo.retrieval.store.archive.AbstractArchiver;
import ca.syberia.apollo.retrieval.store.archive.ArchiveBandProvider;
import ca.syberia.apollo.retrieval.store.archive.ArchiveChecker;
import ca.syberia.apollo.retrieval.store.archive.ArchiveFile;
import ca.syberia.apollo.retrieval.store.archive.ArchiveOutputFactory;
import ca.syberia.apollo.retrieval.store.archive.ArchiveOutputFactoryImpl;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalConstants;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalException;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalStreamer;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.MetadataFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractSohArchiver extends AbstractArchiver {
    public AbstractSohArchiver(ArchiveChecker checker, ArchiveBandProvider bandProvider,
            ArchiveOutputFactory outputFactory) {
        super(checker, bandProvider, outputFactory);
    }

    public AbstractSohArchiver(ArchiveChecker checker, ArchiveBandProvider bandProvider) {
        this(checker, bandProvider, new ArchiveOutputFactoryImpl());
    }

    /**
     * Gets {@link RetrievalStreamer} that this specific SOH archiver uses to get the correct data.<br />
     * Different streamers for csv and NP
     * 
     * @return Retrieval used to access data and write the archive file
     */
    abstract RetrievalStreamer getSohStreamer();

    @Override
    abstract protected ArchiveSohFormat getFormat();

    /**
     * Instruments are the data sources of time-series bands that have data after startTimeNanos;
     * the set drops duplicates, so three bands from one instrument give one entry. The size passed
     * to HashSet is only an initial capacity.
     */
    Set<InstrumentId> getInstruments(long startTimeNanos) {
        List<BandId> bands = getTimeSeriesBandsToArchive(startTimeNanos);
        Set<InstrumentId> instruments = new HashSet<InstrumentId>(bands.size() / 3);
        for (BandId band : bands) {
            instruments.add(band.getDataSource());
        }
        return instruments;
    }

    /**
     * Model 13 gets INCLUDED_SOH_TRIDENT305; every other model gets INCLUDED_SOH.
     */
    public static RetrievalConstants.Output[] getIncludedSoh(InstrumentId instrument) {
        return instrument.getModel() == 13 ? INCLUDED_SOH_TRIDENT305 : INCLUDED_SOH;
    }

    /**
     * Writes one SOH file and returns what copyPartFileToFinalFile reports, which callers add up
     * as size written. If the final file already exists nothing is written and 0 is returned, so
     * repeating a period leaves its file alone. A new streamer is taken for each file, and the
     * streamer's error is checked against the archive media before the part file is copied to its
     * final name.
     */
    final long doSohArchive(File directory, long periodNanos, long fileTimeNanos, RetrievalSettings settings)
            throws RetrievalException, IOException {
        ArchiveFile archiveFile = getFileToCreate(directory, fileTimeNanos, periodNanos, settings);
        if (! archiveFile.getFile().exists()) {
            RetrievalStreamer streamer = getSohStreamer();
            streamer.setRetrievalSettings(updateRetrievalSettings(archiveFile, settings));
            archiveData(archiveFile, streamer);
            checkArchiveMedia(streamer.getError());
            return copyPartFileToFinalFile(archiveFile);
        }
        return 0;
    }

    /**
     * One settings object per included output, in the list's order, all for the same instrument.
     */
    final Collection<RetrievalSettings> getSohSettings(InstrumentId instrument) {
        RetrievalConstants.Output[] includedSoh = getIncludedSoh(instrument);
        Collection<RetrievalSettings> allSettings = new ArrayList<RetrievalSettings>(includedSoh.length);
        for (RetrievalConstants.Output output : includedSoh) {
            allSettings.add(createSohRetrievalSettings(instrument, output));
        }
        return allSettings;
    }

    /**
     * Union of the selected bands of every settings object; a band shared by several outputs
     * appears once.
     */
    final Collection<BandId> getSohBands(Collection<RetrievalSettings> allSettings) {
        Collection<BandId> bands = new HashSet<BandId>(3);
        for (RetrievalSettings settings : allSettings) {
            bands.addAll(settings.getSelectedBands());
        }
        return bands;
    }

    final RetrievalSettings createSohRetrievalSettings(InstrumentId instrument, RetrievalConstants.Output output) {
        // Global metadata is fetched on each call.
        GlobalMetadata globalMetadata = MetadataFinder.getGlobal();
        RetrievalSettings settings = createRetrievalSettings(instrument, globalMetadata);
        // The output format is set after the factory method returns, so it overrides any format a
        // subclass's createRetrievalSettings may have set.
        settings.setOutputFormat(output);
        return settings;
    }

    /**
     * Create the bare settings for this instrument. This is a factory method so that subclasses can set up other
     * settings bits.
     * 
     * @param instrument Instrument id to create the settings for
     * @param globalMetadata Current global metadata
     * @return The newly created settings
     */
    protected RetrievalSettings createRetrievalSettings(InstrumentId instrument, GlobalMetadata globalMetadata) {
        return new RetrievalSettings(instrument, globalMetadata);
    }
}
