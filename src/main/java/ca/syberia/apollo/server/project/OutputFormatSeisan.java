/*
 * Describes the SEISAN output format, which has no settings of its own. Its downloader, format
 * code, file-name tag and extension are fixed, it lists no record sizes, and it reports false for
 * createOutputDirectory. Its converter is built from the input files and the time range alone.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.apollo.server.store.b.j;
import ca.syberia.apollo.server.store.b.m;
import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.range.TimeRange;
import ca.syberia.toSeisan.ToSeisan;

import java.io.File;
import java.util.List;

public class OutputFormatSeisan extends OutputFormat
{
	private static final String SEISAN_FORMAT_EXT =
		".seisan_format";

	private static final String FORMAT_FILE_NAME =
		"SEISAN";

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#createDataDownloader(ca.syberia.apollo.server.project.DownloadSettings)
	 */
	@Override
	public j createDataDownloader(DownloadSettings downloadSettings)
	{
		// Returns an m regardless of any settings.
		return new m(downloadSettings);
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#getType()
	 */
	@Override
	public OutputDataFormatType getType()
	{
		return OutputDataFormatType.SEISAN;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#getRetrievalSettingsFormat()
	 */
	@Override
	public short getRetrievalSettingsFormat()
	{
		return 14;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#getDataFormatForFileName()
	 */
	@Override
	public String getDataFormatForFileName()
	{
		return FORMAT_FILE_NAME;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#createOutputDirectory()
	 */
	@Override
	public boolean createOutputDirectory()
	{
		// Replaces the inherited answer with false for this format.
		return false;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#getPossibleDataRecordSizes()
	 */
	@Override
	public String[] getPossibleDataRecordSizes()
	{
		return new String[0];
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#getStoreDataConverter(java.util.List, java.io.File, ca.syberia.range.TimeRange)
	 */
	@Override
	public AbstractDataConverter getStoreDataConverter(
		List<File> inputDataFiles,
		File outputFile,
		TimeRange timeRange)
	{
		// Both constructor flags are false; only the time range is set afterwards, and the
		// outputFile argument is not used.
		ToSeisan converter =
			new ToSeisan(
				inputDataFiles,
				false,
				false);

		converter.setTimeRange(timeRange);

		return converter;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#getFileExtension()
	 */
	@Override
	protected String getFileExtension()
	{
		return SEISAN_FORMAT_EXT;
	}
}
