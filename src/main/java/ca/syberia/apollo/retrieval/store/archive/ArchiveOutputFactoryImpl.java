package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.apollo.retrieval.store.archive.timeseries.ArchiveTimeSeriesFormat;
import ca.syberia.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Archive output factory for Apollo. 
 *
 */
public class ArchiveOutputFactoryImpl implements ArchiveOutputFactory
{
	/**
	 * Create an output stream that writes to the temp file (with .part extension) of the Archive file
	 * @param archiveFile the archive file definition
	 * @return an implementation of the OutputStream
	 * @throws IOException if an error occurs creating the .part file. A single retry will be attempted
	 */
	@Override
	public OutputStream getTempFileStream(ArchiveFile archiveFile) throws IOException
	{
		// On failure the open is retried once, immediately, with no delay.
		FileOutputStream fos;		
		
		try
		{
			// FileOutputStream truncates an existing .part file, so a leftover from an earlier run
			// is overwritten.
			fos = new FileOutputStream(archiveFile.getTempFile());   // use the part file while we write it					
		}

		catch (IOException ioe)
		{
			Log.error(this, 1, "Failed to create temp file " + archiveFile.getTempFile().getAbsolutePath() + " - A single retry will be attempted", ioe);
			
			try
			{
				fos = new FileOutputStream(archiveFile.getTempFile());   // use the part file while we write it					
			}
			
			catch (IOException e)
			{
				Log.error(this, 2, "Failed in second attempt to create temp file " + archiveFile.getTempFile().getAbsolutePath(), e);
				fos = null;
				// Only the second failure is thrown; the first was only logged.
				throw e;
			}
		}
		
		// Either a stream is returned or an exception is thrown, so this implementation never
		// returns null.
		return fos;
		
	}
	
	/**
	 * Return the time series format (e.g. per band or per channel)
	 * @return an implementation of the ArchiveTimeSeriesFormat
	 */
	@Override
	public ArchiveTimeSeriesFormat getTimeSeriesFormat()
	{
		// The setting is read on every call, so a change takes effect on the next archive run.
		return ResourceOwnerArchive.getArchiveTimeSeriesFormat();
	}
}
