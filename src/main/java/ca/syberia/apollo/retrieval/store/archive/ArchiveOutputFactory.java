package ca.syberia.apollo.retrieval.store.archive;

import ca.syberia.apollo.retrieval.store.archive.timeseries.ArchiveTimeSeriesFormat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Archive output factory. This factory produces the output stream where the
 * archive will be written
 *
 */
public interface ArchiveOutputFactory
{
	/**
	 * Return the time series format (e.g. per band or per channel)
	 * @return an implementation of the ArchiveTimeSeriesFormat
	 */
	ArchiveTimeSeriesFormat getTimeSeriesFormat();
	
	/**
	 * Create an output stream that writes to the temp file (with .part extension) of the Archive file
	 * @param archiveFile the archive file definition
	 * @return an implementation of the OutputStream
	 * @throws IOException if an error occurs creating the .part file.
	 */
	OutputStream getTempFileStream(ArchiveFile archiveFile) throws IOException;

}
