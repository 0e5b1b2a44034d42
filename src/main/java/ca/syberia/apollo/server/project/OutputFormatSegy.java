/*
 * Describes the SEG-Y output format for a retrieval project. It keeps sorted and
 * combine-into-single-file flags and stores them in the project's templated entry beside the base
 * attributes. It reloads them from that entry the same way. Its downloader, retrieval format code,
 * file-name tag and extension are fixed and do not depend on the flags. It offers no record sizes
 * to choose from, and its converter is set up with only the input files and the output path.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.apollo.server.store.b.f;
import ca.syberia.apollo.server.store.b.j;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.range.TimeRange;
import ca.syberia.toSegy.ToSegy;

import java.io.File;
import java.util.List;

public class OutputFormatSegy extends OutputFormat
{
	private static final String SEGY_FORMAT_EXT =
		".sgy";

	private static final String FORMAT_FILE_NAME =
		"segy";

	/**
	 * Both flags are false after the no-argument constructor; within this class they are only
	 * stored, reported and saved, and change nothing else it returns.
	 */
	private boolean m_sorted;

	private boolean m_combineIntoSingleFile;

	public OutputFormatSegy()
	{
	}

	public OutputFormatSegy(
		boolean sorted,
		boolean combineIntoSingleFile)
	{
		// Plain flags, so the values are assigned directly with nothing to validate.
		m_sorted = sorted;
		m_combineIntoSingleFile = combineIntoSingleFile;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#setSorted(boolean)
	 */
	@Override
	public void setSorted(boolean sorted)
	{
		m_sorted = sorted;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#isSorted()
	 */
	@Override
	public boolean isSorted()
	{
		return m_sorted;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#setCombineIntoSingleFile(boolean)
	 */
	@Override
	public void setCombineIntoSingleFile(boolean combineIntoSingleFile)
	{
		m_combineIntoSingleFile = combineIntoSingleFile;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#isCombineIntoSingleFile()
	 */
	@Override
	public boolean isCombineIntoSingleFile()
	{
		return m_combineIntoSingleFile;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#copyIntoTemplatedEntry(ca.syberia.cfg.templates.TemplatedEntry)
	 */
	@Override
	public void copyIntoTemplatedEntry(TemplatedEntry entryToTakeMyValues) throws Exception
	{
		// The base attributes are written first, then the two flags under the retrieval-project
		// owner, using the same types loadAttributes reads back.
		super.copyIntoTemplatedEntry(entryToTakeMyValues);

		// add the extra params
		NmxField owner =
			ProjectTemplateCreator.TYPE_RETRIEVAL_PROJECT;

		entryToTakeMyValues.setValue(owner,
			ProjectTemplateCreator.DATA_FORMAT_ATTR_SORTED_TYPE,
			new NmxBoolean(m_sorted));

		entryToTakeMyValues.setValue(owner,
			ProjectTemplateCreator.DATA_FORMAT_ATTR_COMBINED_TYPE,
			new NmxBoolean(m_combineIntoSingleFile));

	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#loadAttributes(ca.syberia.cfg.templates.TemplatedEntry)
	 */
	@Override
	public void loadAttributes(TemplatedEntry newEntry)
	{
		// Reads the flags written by copyIntoTemplatedEntry; each is cast to NmxBoolean, so an
		// entry holding another type there throws ClassCastException.
		super.loadAttributes(newEntry);

		// read in the extra attributes -- sorted and combined
		NmxBoolean sortedValue =
			(NmxBoolean) newEntry.getConfigResource(
				ProjectTemplateCreator.DATA_FORMAT_ATTR_SORTED_TYPE,
				-1).getValue();

		m_sorted = sortedValue.booleanValue();

		NmxBoolean combinedValue =
			(NmxBoolean) newEntry.getConfigResource(
				ProjectTemplateCreator.DATA_FORMAT_ATTR_COMBINED_TYPE,
				-1).getValue();

		m_combineIntoSingleFile = combinedValue.booleanValue();
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#createDataDownloader(ca.syberia.apollo.server.project.DownloadSettings)
	 */
	@Override
	public j createDataDownloader(DownloadSettings downloadSettings)
	{
		// Always an f, whatever the flags are set to.
		return new f(downloadSettings);
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#getType()
	 */
	@Override
	public OutputDataFormatType getType()
	{
		return OutputDataFormatType.SEGY;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#getRetrievalSettingsFormat()
	 */
	@Override
	public short getRetrievalSettingsFormat()
	{
		// A fixed format code, independent of the sorted and combined flags.
		return 16;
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
	 * @see ca.syberia.apollo.server.project.OutputFormat#getPossibleDataRecordSizes()
	 */
	@Override
	public String[] getPossibleDataRecordSizes()
	{
		// An empty array, since this format has no record size to choose.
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
		// Builds one ToSegy over all input files and sets only the absolute output path; the time
		// range argument is not used here.
		ToSegy converter =
			new ToSegy(
				inputDataFiles,
				false);

		converter.setOutputFileName(outputFile.getAbsolutePath());

		return converter;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#getFileExtension()
	 */
	@Override
	protected String getFileExtension()
	{
		return SEGY_FORMAT_EXT;
	}
}
