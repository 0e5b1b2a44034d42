/*
 * Describes the MiniSEED output format for a retrieval project. It holds three settings: sorted,
 * combine-into-single-file and data record size. It writes them into a project's templated entry
 * and reads them back, and from them picks the downloader, retrieval format code, file-name tag
 * and store converter. Each of those choices goes through isSortedMiniSeed, so any record size
 * other than the default is treated like sorted output even when the sorted flag is false. The
 * record size is limited to a fixed set of powers of two from 512 to 8192, checked in
 * setDataRecordSize.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.apollo.server.store.b.j;
import ca.syberia.apollo.server.store.b.k;
import ca.syberia.apollo.server.store.b.l;
import ca.syberia.apollo.server.store.conversion.NoConversionConverter;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.range.TimeRange;
import ca.syberia.toMiniSeed.ToMiniSeed;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class OutputFormatMiniSeed extends OutputFormat
{
	/**
	 * Record size used when none is given; only an unsorted format at exactly this size counts as
	 * plain MiniSEED in isSortedMiniSeed.
	 */
	public static final int DEFAULT_DATA_RECORDSIZE = 512;

	private static final String FORMAT_FILE_NAME =
		"MiniSeed";

	private static final String SORTED_FORMAT_FILE_NAME =
		"MiniSeedSorted";

	/**
	 * Shared by every instance and filled once by the static block below; the TreeSet keeps the
	 * sizes ascending, which is the order getPossibleDataRecordSizes and the error message report
	 * them in.
	 */
	private static SortedSet<Integer> m_dataRecordSizes =
		new TreeSet<Integer>();

	static
	{
		m_dataRecordSizes.add(new Integer(512));
		m_dataRecordSizes.add(new Integer(1024));
		m_dataRecordSizes.add(new Integer(2048));
		m_dataRecordSizes.add(new Integer(4096));
		m_dataRecordSizes.add(new Integer(8192));
	}

	private boolean m_sorted =
		false;

	private boolean m_combineIntoSingleFile =
		false;

	/**
	 * Starts at 512 and can only change through setDataRecordSize, so it always holds a member of
	 * m_dataRecordSizes.
	 */
	private int m_dataRecordSize =
		DEFAULT_DATA_RECORDSIZE;

	public OutputFormatMiniSeed()
	{
	}

	/**
	 * Goes through the setters, so an invalid record size makes this constructor throw
	 * IllegalArgumentException just as setDataRecordSize does.
	 */
	public OutputFormatMiniSeed(
		boolean sorted,
		boolean combineIntoSingleFile,
		int dataRecordSize)
	{
		setSorted(sorted);
		setCombineIntoSingleFile(combineIntoSingleFile);
		setDataRecordSize(dataRecordSize);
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

	@Override
	public void setDataRecordSize(int dataRecordSize)
	{
		// Example: 1024 is accepted; 1000 throws, and the message ends with the set printed as
		// [512, 1024, 2048, 4096, 8192].
		if (m_dataRecordSizes.contains(new Integer(dataRecordSize)))
		{
			m_dataRecordSize = dataRecordSize;
		}
		else
		{
			throw new IllegalArgumentException(
				"Illegal data record size.  Allowable values are: "
					+ m_dataRecordSizes);
		}
	}

	@Override
	public int getDataRecordSize()
	{
		return m_dataRecordSize;
	}

	public SortedSet<Integer> getAllowableDataRecordSizes()
	{
		// A read-only view of the shared set, so callers cannot add a size that setDataRecordSize
		// would then accept for every instance.
		return Collections.unmodifiableSortedSet(m_dataRecordSizes);
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#copyIntoTemplatedEntry(ca.syberia.cfg.templates.TemplatedEntry)
	 */
	@Override
	public void copyIntoTemplatedEntry(TemplatedEntry entryToTakeMyValues) throws Exception
	{
		// The base attributes are written first; the three MiniSEED values then go under the
		// retrieval-project owner with the same types loadAttributes reads them by.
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

		entryToTakeMyValues.setValue(owner,
			ProjectTemplateCreator.DATA_FORMAT_ATTR_DATARECORDSIZE_TYPE,
			new NmxNumber(m_dataRecordSize));

	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#loadAttributes(ca.syberia.cfg.templates.TemplatedEntry)
	 */
	@Override
	public void loadAttributes(TemplatedEntry newEntry)
	{
		// Each value is cast to the type copyIntoTemplatedEntry writes, so an entry holding
		// another type for one of these attributes throws ClassCastException.
		super.loadAttributes(newEntry);

		// read in the extra attributes -- only the miniseed stuff
		NmxNumber drsValue =
			(NmxNumber) newEntry.getConfigResource(
				ProjectTemplateCreator.DATA_FORMAT_ATTR_DATARECORDSIZE_TYPE,
				-1).getValue();

		// Uses the setter rather than the field, so a stored size outside the allowed set throws
		// IllegalArgumentException before the sorted and combined flags are read.
		setDataRecordSize(drsValue.intValue());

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
	 * @see ca.syberia.apollo.server.project.OutputFormat#getType()
	 */
	@Override
	public OutputDataFormatType getType()
	{
		return OutputDataFormatType.MINISEED;
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#createDataDownloader(ca.syberia.apollo.server.project.DownloadSettings)
	 */
	@Override
	public j createDataDownloader(
		DownloadSettings downloadSettings)
	{
		// Returns an l in the sorted case and a k otherwise; the test is isSortedMiniSeed, not
		// isSorted alone.
		return (isSortedMiniSeed()
			? (j) new l(downloadSettings)
			: (j) new k(downloadSettings));
	}

	protected boolean isSortedMiniSeed()
	{
		// Example: sorted false with size 512 gives false; sorted false with size 4096 gives true,
		// so that format is downloaded, named and converted as sorted output.
		return (isSorted() || getDataRecordSize() != DEFAULT_DATA_RECORDSIZE);
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#getRetrievalSettingsFormat()
	 */
	@Override
	public short getRetrievalSettingsFormat()
	{
		// Returns 17 in the sorted case and 4 otherwise, on the same test as the downloader and
		// the file-name tag.
		return (isSortedMiniSeed()
			? (short) 17
			: (short) 4);
	}

	@Override
	protected String getFileExtension()
	{
		return ".seed";
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#getDataFormatForFileName()
	 */
	@Override
	public String getDataFormatForFileName()
	{
		// Gives MiniSeedSorted or MiniSeed for output file names, again following
		// isSortedMiniSeed.
		return (isSortedMiniSeed()
			? SORTED_FORMAT_FILE_NAME
			: FORMAT_FILE_NAME);
	}

	/* (non-Javadoc)
	 * @see ca.syberia.apollo.server.project.OutputFormat#getPossibleDataRecordSizes()
	 */
	@Override
	public String[] getPossibleDataRecordSizes()
	{
		// Turns the ascending sizes into strings in the same order, giving "512", "1024", "2048",
		// "4096", "8192".
		SortedSet<Integer> formats =
			getAllowableDataRecordSizes();

		String ourFormats[] =
			new String[formats.size()];

		int count = 0;
		Iterator<Integer> i =
			formats.iterator();

		while (i.hasNext())
		{
			ourFormats[count] =
				i.next().toString();

			++count;
		}

		return ourFormats;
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
		// Unsorted output from exactly one input file is copied as it is by a
		// NoConversionConverter, so neither record length nor time range is applied to it. An
		// empty list or more than one file, and every sorted case, builds a ToMiniSeed.
		ToMiniSeed converter = null;

		// if it's single file miniseed just copy it over
		if (!isSortedMiniSeed())
		{
			// if there's only one file, we can just return a no conversion converter and copy it over
			if (inputDataFiles.size() == 1)
			{
				return new NoConversionConverter(inputDataFiles.get(0),
					outputFile);
			}
			else
			{
				converter =
					new ToMiniSeed(inputDataFiles, false, true);
			}
		}
		else
		{
			converter =
				new ToMiniSeed(inputDataFiles, false, true);
		}

		// Only the ToMiniSeed paths reach here; record length, absolute output path and time range
		// are set on the converter after it is built.
		converter.setRecordLength(getDataRecordSize());
		converter.setOutputFileName(outputFile.getAbsolutePath());
		converter.setTimeRange(timeRange);

		return converter;
	}
}
