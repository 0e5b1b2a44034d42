package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.retrieval.store.retrieval.RetrievalSettings;
import ca.syberia.field.BandId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.Store;
import ca.syberia.store.handler.BasicNpPacketHandler;
import ca.syberia.util.Log;
import ca.syberia.util.files.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

/**
 * Base for the archivers. Subclasses pick the format; the shared steps build the file name, stream
 * store data into the .part file, move it to its final name and update the settings.
 */
public abstract class AbstractArchiver implements Archiver
{
	private final ArchiveChecker m_checker;
	private final ArchiveOutputFactory m_outputFactory;
	private final ArchiveBandProvider m_bandProvider;
	
	/**
	 * Base class the handles the checking of media 
	 * @param checker check media
	 * @param bandProvider provides bands to archive
	 * @param outputFactory provides the outputstream based on the format
	 */
	protected AbstractArchiver(ArchiveChecker checker, ArchiveBandProvider bandProvider, ArchiveOutputFactory outputFactory)
	{
		m_checker = checker;
		m_bandProvider = bandProvider;
		m_outputFactory = outputFactory;		
	}
	
	/**
	 * Get the archive format to use
	 * @return the format
	 */
	protected abstract ArchiveFormat getFormat();

	/**
	 * Return a collection of bands to archive.
	 * @param startTimeNanos start time for band activity
	 * @return {@code List} of bands
	 */
	protected List<BandId> getTimeSeriesBandsToArchive(long startTimeNanos)
	{
		return m_bandProvider.getTimeSeriesBandsToArchive(startTimeNanos);
	} 

	/**
	 * Allow access to the privately held checker
	 */
	protected final void checkArchiveMedia(Exception exception)
	{
		m_checker.checkArchiveMedia(exception);
	}

	/**
	 * Generate a file given a period, the start time and a directory where to put the file
	 * @param directory directory that contains the archive files
	 * @param startTime start time the the archived file
	 * @param period length in nanoseconds of the archive file
	 * @param settings retrieval settings
	 * @return {@code ArchiveFile} object with the correct archive name
	 * @throws IOException will be thrown if a problem occurs creating the file prefix
	 */
	
	protected final ArchiveFile getFileToCreate(File directory, long startTime, long period, RetrievalSettings settings) throws IOException
	{
		// The end is exclusive, so back-to-back files do not share an instant. For example, start
		// 0 with a period of 3600000000000 covers up to, but not including, 3600000000000.
		TimeRange timeRange = new InclusiveExclusiveTimeRange(startTime, startTime+period);
		return ArchiveFile.createArchiveFile(directory, timeRange, settings, getFormat());	
	}

	/**
	 * Check if all the bands have data to archive
	 * @param periodNanos period to archive
	 * @param fileTimeNanos start time of the file
	 * @param bands bands to check
	 * @return true if all the bands have data, false otherwise
	 */
	protected final boolean storeHasDataAfterThePeriod( long periodNanos, long fileTimeNanos, Collection<BandId> bands)
	{
		// True only when every band passes. An empty collection also gives true, because 0 equals
		// its size.
		int hasDataCount = 0;
		
		for (BandId bandId : bands)
		{
			// Each band is checked against the end of the file, which is its start plus the
			// period.
			hasDataCount += storeHasDataAfterTime(getStore(), bandId, periodNanos+fileTimeNanos) ? 1 : 0; 			
		}
		
		return hasDataCount == bands.size();
	}

	static final boolean storeHasDataAfterTime(Store store, BandId bandId, long timeNanos)
	{		
		// we are going to get the available time of the store and check
		// if the store will have data after the time we are interested in retrieving (timeNanos)
		long availableEndTime = store.getOverallAvailableTime(bandId).getEnd();
		
		// The comparison is strict, so data that ends exactly at timeNanos does not count as
		// "after".
		if (  availableEndTime > timeNanos )
			return true;		
		
		return false;
	}
	
	/**
	 * Copies a section of Apollo's data store to file. Does nothing if no output
	 * stream is provided for the temp file.
	 * 
	 * @param archiveFile Archive file to write to
	 * @param packetStreamer outputstream to the archive file to write to
	 * @throws IOException thrown if a problem occurs writing data 
	 */
	protected final void archiveData(ArchiveFile archiveFile, BasicNpPacketHandler packetStreamer) throws IOException
	{
		// Kept outside the inner try so the finally block can close whatever stream was opened.
		OutputStream fos = null;
		
		try
		{
			fos = m_outputFactory.getTempFileStream(archiveFile);
						
			// A null stream from the factory means nothing is written. The method returns without
			// error and leaves nothing to close.
			if (fos == null)
			{
				return;
			}
			
			try
			{		
				Log.verbose(this, 89, "Writing " + archiveFile.getFile());					
				
				packetStreamer.setOutputStream(fos);
				getStore().getUsingTime(packetStreamer, archiveFile.getRange());	// get data from the store				
				// Flushed before the close in the finally block, so buffered packets reach the
				// temp file.
				fos.flush();
			}

			catch (IOException e)
			{				
				Log.error(this, 3, "Downloading data: " + archiveFile.getTempFile().getAbsolutePath() + ".", e);
				// Rethrown after logging so the caller can pass it to the media checker. The
				// finally block still closes the stream.
				throw e;							
			}
		}
		
		finally
		{
			if ( fos != null)
			{
				try
				{
					fos.close();					
				}

				catch (IOException exception)
				{
					Log.error(this, 26, "Unable to close " + archiveFile.getFile(), exception);
					// A close failure is rethrown too. If the body already threw, this exception
					// replaces that one.
					throw exception;
				}
			}
		}
	}
	
	/**
	 * Copy the temp file (.part) to the file that will remain on the disk after closing the file
	 * @param archiveFile archive file whose temp file is copied
	 * @return the length of the partial file
	 * @throws IOException thrown if an error occurs copying the file
	 */
	protected final long copyPartFileToFinalFile(ArchiveFile archiveFile) throws IOException
	{
		// The length is read before the move. A zero-length temp file is deleted instead of moved,
		// so no empty final file is created and the caller gets 0.
		long length = archiveFile.getTempFile().length();

		if ( length > 0)
		{
			FileHelper.moveFile(archiveFile.getTempFile(), archiveFile.getFile());
		}		
		
		else
		{			
			archiveFile.getTempFile().delete();			
		}
		
		return length;
	}
	
	/**
	 * Update the retrieval settings with the start and end times from the archive file range
	 * @param archiveFile archive file with information to update the retrieval settings
	 * @param settings retrieval settings to update
	 * @return  the updated settings
	 */
	protected final RetrievalSettings updateRetrievalSettings(ArchiveFile archiveFile,RetrievalSettings settings)
	{
		// The settings object is changed in place, and the same instance is returned.
		settings.setStartTime(archiveFile.getRange().getStart());
		settings.setEndTime(archiveFile.getRange().getEnd());
		
		return settings;
	}
	
	/**
	 * Return the default store
	 * @return the default {@code Store}
	 */
	protected Store getStore()
	{
		return StoreRegistryFinder.get().getDefaultStore();
	}
}
