/*
 * Holds the settings a retrieval project carries: name, output directory and format, channel
 * selection, SCNL table and a list of store specifications. It turns them into the channel lists,
 * time ranges, summaries and download settings that callers use. Selected channels are found by
 * opening the retrieval stores for each specification, reading each instrument's time-series
 * resources from metadata, and passing them through flag, instrument and SCNL filters. Settings
 * round-trip through a TemplatedEntry: copyIntoTemplatedEntry writes them, and loadAttributes
 * reads them back before handing off to the subclass's doLoadAttributes. validate gathers every
 * base-level error into one exception and runs doValidate only when there are none. Most setters
 * are synchronized, while getters read the fields without locking.
 */
package ca.syberia.apollo.server.project;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.core.store.registry.StoreSpecificationDateComparator;
import ca.syberia.apollo.core.store.registry.StoreSpecificationFactory;
import ca.syberia.apollo.core.store.retrieval.ChannelMapItem;
import ca.syberia.apollo.core.store.retrieval.ScnlTable;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationServiceFinder;
import ca.syberia.apollo.server.scheduling.ProjectScheduleType;
import ca.syberia.apollo.server.status.ProjectStatusServiceFinder;
import ca.syberia.apollo.server.store.b.b;
import ca.syberia.apollo.server.store.b.h;
import ca.syberia.apollo.server.store.registry.AllStoreSpecificationFactory;
import ca.syberia.apollo.server.ui.project.client.ChannelSettingsUiAdapter;
import ca.syberia.apollo.server.ui.project.client.ProjectSummaryUiAdaptor;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * <p>
 * Title: <code>AbstractProjectBase</code>
 * </p>
 * <p>
 * base implementation of a Project.
 * </p>
 * 
 * 
 */
public abstract class AbstractProjectBase implements ProjectSpec, Cloneable
{
	/**
	 * Constant <code>ILLEGAL_CHARS="#!:`'&|*?"<></code>
	 */
	public final static String ILLEGAL_CHARS = "#!:`'&|*?\"<>";
	/**
	 * Project names are checked against this set, which adds both path separators to the
	 * characters refused in directory paths.
	 */
	private static final String ILLEGAL_PROJECT_NAME_CHARS = "/\\#!:`'&|*?\"<>";
	/**
	 * In matches, a token equal to this alone accepts any text, while a token containing it
	 * elsewhere is turned into a pattern.
	 */
	private static final String WILDCARD = "*";

	/**
	 * Format is declared, but the constructor registers only Channels, Output and Sources;
	 * subclasses can add more through addComponentId.
	 */
	public final static String COMPONENT_ID_FORMAT = "Format";
	public final static String COMPONENT_ID_OUTPUT = "Output";
	public final static String COMPONENT_ID_SOURCES = "Sources";
	public final static String COMPONENT_ID_CHANNELS = "Channels";

	// field and record separators used when converting store specs to a string
	protected static final char FIELD_SEPARATOR = '\u00a7';
	/**
	 * Both separators split the serialized store specs, so neither may occur inside a spec's type
	 * or expression text, or loading would split the record in the wrong place.
	 */
	protected static final char RECORD_SEPARATOR = '\u00a5';

	/**
	 * Each serialized record holds a type and an expression, and loading rejects any record with a
	 * different token count.
	 */
	private static final int NUMBER_OF_STORE_SPEC_FIELDS = 2;

	private static final String COMMA = ",";

	protected String m_projectName;
	protected ProjectType m_projectType;
	protected Date m_creationTime;
	protected Date m_modificationTime;
	protected NmxField m_projectIdentifier;
	protected String m_outputBaseDirectory;
	protected String m_subDirectorySpec;
	protected OutputFormat m_outputDataFormat;
	protected ChannelSettingsUiAdapter m_channelSettings;
	/**
	 * Changed only in synchronized methods; the channel scan iterates a copy, and
	 * getStoreSpecifications exposes a read-only live view.
	 */
	protected ArrayList<StoreSpecification> m_storeSpecs;

	private String m_scnlTableFileName;
	/**
	 * Cache for getScnlTable; null means the table is loaded on the next call.
	 */
	private ScnlTable m_scnlTable;
	/**
	 * Integer.MAX_VALUE means no limit until setStoreSpecificationStorageLimit is called.
	 */
	private int m_numSpecificationsToKeep = Integer.MAX_VALUE;

	// stores list of component ids with this project
	private ArrayList<String> m_projectComponentIds;

	/**
	 * <p>
	 * Constructor for AbstractProjectBase.
	 * </p>
	 * 
	 * @param name
	 *            a {@link java.lang.String} object.
	 * @param projectType
	 *            a {@link ca.syberia.apollo.server.project.ProjectType}
	 *            object.
	 */
	public AbstractProjectBase(String name, ProjectType projectType)
	{
		// Validation runs on the untrimmed name, so a null or whitespace-only name is rejected
		// before trim is reached.
		validateProjectName(name);
		m_projectName = name.trim();
		m_projectType = projectType;

		// Output location and subdirectory spec start from the application-wide defaults;
		// loadAttributes or the setters replace them.
		m_outputBaseDirectory = ApplicationConfigurationServiceFinder.get().getBaseDirectory();
		m_subDirectorySpec = ApplicationConfigurationServiceFinder.get().getSubdirSpec();
		m_channelSettings = new ChannelSettingsUiAdapter();
		m_storeSpecs = new ArrayList<StoreSpecification>();
		// MiniSEED is the default output format, looked up by its display name.
		m_outputDataFormat = OutputFormatFactory.createOutputFormatFromDisplayName(OutputDataFormatType.MINISEED
				.toString());
		m_scnlTableFileName = ApplicationConfigurationServiceFinder.get().getDefaultScnlTableFileName();

		// getComponentIds returns this same list, so the order set here is the order callers see.
		m_projectComponentIds = new ArrayList<String>();
		m_projectComponentIds.add(COMPONENT_ID_CHANNELS);
		m_projectComponentIds.add(COMPONENT_ID_OUTPUT);
		m_projectComponentIds.add(COMPONENT_ID_SOURCES);

		// Both times start at construction; loadAttributes overwrites the creation time and, when
		// the stored value is positive, the modification time.
		m_creationTime = new Date();
		m_modificationTime = new Date();

	}

	/** {@inheritDoc} */
	public synchronized void setName(String name)
	{
		// Same rule as the constructor: check first, then store the trimmed name.
		validateProjectName(name);
		m_projectName = name.trim();
	}

	/**
	 * <p>
	 * validateProjectName.
	 * </p>
	 * 
	 * @param name
	 *            a {@link java.lang.String} object.
	 */
	public static void validateProjectName(String name)
	{
		// Example: "  " trims to empty and fails here; "a/b" passes this test but fails the loop
		// below on '/'.
		if (null == name || name.trim().length() == 0)
		{
			throw new IllegalArgumentException("Project name cannot be empty.");
		}
		// One occurrence of any listed character fails, and the message lists the whole set rather
		// than the offending character.
		for (int i = 0; i < ILLEGAL_PROJECT_NAME_CHARS.length(); i++)
		{
			if (name.indexOf(ILLEGAL_PROJECT_NAME_CHARS.charAt(i)) >= 0)
			{
				throw new IllegalArgumentException("Project name cannot contain the characters "
						+ ILLEGAL_PROJECT_NAME_CHARS);
			}
		}
	}

	/** {@inheritDoc} */
	public synchronized Object clone()
	{
		try
		{
			// super.clone gives a shallow copy; the fields below are replaced with fresh objects
			// so that the copy does not share them with the original.
			AbstractProjectBase instance = (AbstractProjectBase) super.clone();
			if (m_creationTime != null)
			{
				instance.m_creationTime = (Date) m_creationTime.clone();
			}
			if (m_modificationTime != null)
			{
				instance.m_modificationTime = (Date) m_modificationTime.clone();
			}
			if (m_projectIdentifier != null)
			{
				// The identifier is rebuilt from its string form rather than shared.
				instance.m_projectIdentifier = NmxFieldFactory.load(m_projectIdentifier.getString());
			}
			if (m_storeSpecs != null)
			{
				// Each spec is rebuilt through the factory from its type, expression and date,
				// giving the copy its own list of new spec objects.
				StoreSpecificationFactory ssf = new AllStoreSpecificationFactory();
				instance.m_storeSpecs = new ArrayList<StoreSpecification>(m_storeSpecs.size());
				for (StoreSpecification spec : m_storeSpecs)
				{
					instance.m_storeSpecs.add(ssf.load(spec.getType(), spec.getExpression(), spec.getDate()));
				}
			}
			if (m_projectComponentIds != null)
			{
				instance.m_projectComponentIds = (ArrayList<String>) m_projectComponentIds.clone();
			}
			if (m_channelSettings != null)
			{
				// Channel settings are rebuilt from the current adapter's getters, keeping all
				// seven values.
				boolean isAllChannels = getChannelSettings().isAllChannels();
				boolean[] channelFlags = getChannelSettings().getChannelFlags();
				String networkSpec = getChannelSettings().getNetworkSpec();
				String stationSpec = getChannelSettings().getStationSpec();
				String locationSpec = getChannelSettings().getLocationSpec();
				String channelSpec = getChannelSettings().getChannelSpec();
				String instrumentSpec = getChannelSettings().getInstrumentSpec();

				instance.m_channelSettings = new ChannelSettingsUiAdapter(isAllChannels, channelFlags, networkSpec,
						stationSpec, locationSpec, channelSpec, instrumentSpec);
			}
			if (m_scnlTable != null)
			{
				instance.m_scnlTable = (ScnlTable) m_scnlTable.clone();
			}

			return instance;
		}
		catch (CloneNotSupportedException e)
		{
			// Object.clone throws this only for classes that are not Cloneable, which this class
			// is; if it is thrown anyway, the method returns null.
			Log.warning(this, 1, "Failed to clone", e);
		}
		return null;
	}

	/** {@inheritDoc} */
	public String getName()
	{
		return m_projectName;
	}

	/** {@inheritDoc} */
	public ProjectType getType()
	{
		return m_projectType;
	}

	/** {@inheritDoc} */
	public synchronized void setId(NmxField id)
	{
		m_projectIdentifier = id;
	}

	/** {@inheritDoc} */
	public NmxField getId()
	{
		return m_projectIdentifier;
	}

	/** {@inheritDoc} */
	public final Date getCreationTime()
	{
		// Returns a copy so callers cannot change the stored time.
		return (Date) m_creationTime.clone();
	}

	/** {@inheritDoc} */
	public final Date getModificationTime()
	{
		return (Date) m_modificationTime.clone();
	}

	/** {@inheritDoc} */
	public ProjectSummaryUiAdaptor getShortSummary()
	{
		String projectState;
		try
		{
			// When this lookup throws b, the state is shown as N/A and the summary is still built.
			projectState = h.b().d(m_projectIdentifier).name().toString();
		}
		catch (b e)
		{
			projectState = "N/A"; // not available
		}
		// Both percentages come from the status service, keyed by the project identifier.
		int downloadProgress = ProjectStatusServiceFinder.get().getPercentAvailableOfRequestedData(m_projectIdentifier);
		int extractionProgress = ProjectStatusServiceFinder.get().getPercentDownloadedOfAvailableData(
				m_projectIdentifier);
		DateFormatter iso39Format = DateFormats.getISO8601NoZone();
		String creationTimeString = iso39Format.format(getCreationTime());
		String modificationTimeString = iso39Format.format(getModificationTime());
		// A null last run time is shown as Never.
		Date lastRunTime = ProjectStatusServiceFinder.get().getProjectLastRunTime(m_projectIdentifier);
		String lastRunTimeString = "Never";
		if (lastRunTime != null)
		{
			lastRunTimeString = iso39Format.format(lastRunTime);
		}

		String startDateString = iso39Format.format(getStartDate());
		String endDateString = null;
		// A null end date is shown as N/A (Archive) instead of a formatted time.
		Date endDate = getEndDate();
		if (endDate != null)
		{
			endDateString = iso39Format.format(endDate);
		}
		else
		{
			endDateString = "N/A (Archive)";
		}

		// default is manual
		String nextRunTime = "N/A (Manual)";
		// Non-scheduled projects stay manual and disabled. For a ScheduledProject, an enabled
		// schedule clears manual, and so does isManual returning false, so manual stays true only
		// when the schedule is disabled and isManual is true.
		boolean isScheduleManual = true;
		boolean isScheduleEnabled = false;
		if (this instanceof ScheduledProject)
		{
			if (((ScheduledProject) this).isScheduleEnabled())
			{
				isScheduleEnabled = true;
				isScheduleManual = false;
			}
			if (!((ScheduledProject) this).isManual())
			{
				isScheduleManual = false;
			}

			try
			{
				// no next run time is reported as manual
				Date nrt = h.b().g(m_projectIdentifier);
				// A null next run time gives the MANUAL schedule type's text; a lookup failure is
				// logged and leaves N/A (Manual) in place.
				if (nrt != null)
				{
					nextRunTime = iso39Format.format(nrt);
				}
				else
				{
					nextRunTime = ProjectScheduleType.MANUAL.toString();
				}
			}
			catch (b e)
			{
				Log.error(this, 5, "Error getting next run time " + getName(), e);
			}

		}

		// The file interval is cut to whole seconds by integer division, e.g. 3,600,500,000,000 ns
		// becomes 3600; m_projectIdentifier must be set, or getString fails here.
		return new ProjectSummaryUiAdaptor(m_projectIdentifier.getString(), m_projectName, m_projectType.toString(),
				creationTimeString, modificationTimeString, projectState, downloadProgress, extractionProgress,
				lastRunTimeString, isScheduleManual, isScheduleEnabled, nextRunTime, (int) (getFileIntervalNanos() / 1000000000), startDateString, endDateString, this.getNumberOfDiscreteEvents());

	}

	/**
	 * <p>
	 * getSelectedInstruments.
	 * </p>
	 * 
	 * @return a {@link java.util.List} object.
	 */
	protected List<InstrumentId> getSelectedInstruments()
	{
		// Each selected channel is mapped to its instrument; the set removes duplicates so several
		// channels on one instrument count once.
		List<NmxField> channels = getSelectedChannels();
		Set<InstrumentId> selectedInstruments = new HashSet<InstrumentId>();
		try
		{
			for (NmxField channel : channels)
			{
				selectedInstruments.add(ApolloServiceLocator.getServiceLocator().getMetadata()
						.getInstrumentIdForResource(channel));
			}
		}
		catch (Exception e)
		{
			// A metadata failure stops the loop, but the instruments found before it are still
			// returned.
			Log.error(this, 2, "Error getting selected instruments", e);
		}

		ArrayList<InstrumentId> sortedIds = new ArrayList<InstrumentId>(selectedInstruments);
		// Sorted so that callers get a stable instrument order.
		Collections.sort(sortedIds);

		return sortedIds;
	}

	/**
	 * <p>
	 * getNumberOfFilesProduced.
	 * </p>
	 * 
	 * @return a int.
	 */
	public abstract int getNumberOfFilesProduced();
	
	/**
	 * <p>
	 * getNumberOfDiscreteEvents.
	 * </p>
	 * 
	 * @return a int.
	 */
	public int getNumberOfDiscreteEvents(){
		// Base value passed into the short summary for projects that do not override it.
		return 0;
	}

	/**
	 * <p>
	 * getFileIntervalNanos.
	 * </p>
	 * 
	 * @return a long.
	 */
	public long getFileIntervalNanos()
	{
		// Base value of zero, which getShortSummary reports as a 0-second file interval.
		return 0;
	}
	
	protected int getNumFilesProduced(int numberOfIntervals)
	{
		// Combined output writes one file per interval; otherwise there is one file per interval
		// per instrument, e.g. 24 intervals and 3 instruments give 72 files.
		if (getDataFormat().isCombineIntoSingleFile())
		{
			return numberOfIntervals;
		}

		// Finding the instruments goes through getSelectedChannels, which opens every store, so
		// this branch is the costly one.
		return (numberOfIntervals * getSelectedInstruments().size());
	}

	/** {@inheritDoc} */
	public List<String> getComponentIds()
	{
		// Returns the live list, not a copy, so a caller's changes show up in the project.
		return m_projectComponentIds;
	}

	/**
	 * <p>
	 * addComponentId.
	 * </p>
	 * 
	 * @param id
	 *            a {@link java.lang.String} object.
	 */
	protected void addComponentId(String id)
	{
		m_projectComponentIds.add(id);
	}

	/** {@inheritDoc} */
	public final synchronized DownloadSettings getDownloadSettings(RetrievalStore store)
	{
		// Channels for this one store, with the project's filters applied, grouped by instrument.
		return new DownloadSettings(getName(), m_projectIdentifier, getType(), store,
				getChannelsForStore(false, store), getDataFormat(), getBaseDirectory(), getScnlTable());
	}

	/** {@inheritDoc} */
	public ScnlTable getScnlTable()
	{
		// The table is loaded once and cached. setScnlTableFileName clears the cache so the table is
		// reloaded; setScnlTable replaces it.
		if (m_scnlTable != null)
		{
			return m_scnlTable;
		}

		// With no file name configured, an empty table is cached, so later calls skip the file
		// check.
		if (getScnlTableFileName() == null)
		{
			m_scnlTable = new ScnlTable();
			return m_scnlTable;
		}

		if (new File(getScnlTableFileName()).exists())
		{
			try
			{
				m_scnlTable = new ScnlTable(getScnlTableFileName());
				// A file that loads with no entries is treated like no file at all.
				if (m_scnlTable.size() == 0)
				{
					m_scnlTable = new ScnlTable();
				}
				return m_scnlTable;
			}
			catch (IOException e)
			{
				// On a read error the method falls through and caches an empty table, so the load
				// is not retried until setScnlTableFileName clears the cache.
				Log.error(this, 7, "Problem opening SCNL Table", e);
			}
		}
		m_scnlTable = new ScnlTable();
		return m_scnlTable;
	}

	/** {@inheritDoc} */
	public List<TimeRange> getTimeRanges()
	{
		// Delegates to the subclass's own range calculation.
		return getTimeRangesToDownload();
	}

	/**
	 * <p>
	 * getStartDate.
	 * </p>
	 * 
	 * @return a {@link java.util.Date} object.
	 */
	protected abstract Date getStartDate();

	/**
	 * <p>
	 * getEndDate.
	 * </p>
	 * 
	 * @return a {@link java.util.Date} object.
	 */
	protected abstract Date getEndDate();

	/** {@inheritDoc} */
	public abstract List<TimeRange> getTimeRangesToDownload();

	/**
	 * <p>
	 * getTimeRanges.
	 * </p>
	 * 
	 * @param startTimeNanos
	 *            a long.
	 * @param endTimeNanos
	 *            a long.
	 * @param timeRangeSizeNanos
	 *            a long.
	 * @return a {@link java.util.List} object.
	 */
	protected List<TimeRange> getTimeRanges(long startTimeNanos, long endTimeNanos, long timeRangeSizeNanos)
	{
		ArrayList<TimeRange> timeRangesToDownload = new ArrayList<TimeRange>();
		// A zero size means no splitting: the whole span becomes a single range.
		if (timeRangeSizeNanos == 0)
		{
			timeRangesToDownload.add(new InclusiveExclusiveTimeRange(startTimeNanos, endTimeNanos));
			return timeRangesToDownload;
		}
		else
		{
			// break the interval up into consecutive ranges of the given size,
			// with a shorter final range for any remainder
			long delta = startTimeNanos;
			// Trace with start 0, end 10, size 4: the loop adds [0,4) and [4,8); with 2 left, the
			// remainder branch adds [8,10), and the loop stops at end 12 > 10.
			long startEventTime = delta;
			delta += timeRangeSizeNanos; // add our time range in nanoseconds
			// If the first step passes the end, the first range is clipped, e.g. start 0, end 3,
			// size 4 gives only [0,3).
			long endEventTime = delta > endTimeNanos ? endTimeNanos : delta;

			while (endEventTime <= endTimeNanos)
			{
				timeRangesToDownload.add(new InclusiveExclusiveTimeRange(startEventTime, endEventTime));
				long timeRemaining = endTimeNanos - endEventTime;
				startEventTime += timeRangeSizeNanos;
				endEventTime += timeRangeSizeNanos;
				// The extra range is added only when what is left is shorter than one step and not
				// zero; with end 8 and size 4, nothing is left after [4,8), so no extra range
				// appears.
				if (timeRemaining < timeRangeSizeNanos && timeRemaining != 0L)
				{
					timeRangesToDownload.add(new InclusiveExclusiveTimeRange(startEventTime, startEventTime
							+ timeRemaining));
				}
			}
		}
		return timeRangesToDownload;

	}

	/** {@inheritDoc} */
	public synchronized void addStoreSpecification(StoreSpecification store)
	{
		// Adding does not apply the storage limit; the limit is enforced only inside
		// setStoreSpecificationStorageLimit.
		m_storeSpecs.add(store);
	}

	/** {@inheritDoc} */
	public Collection<StoreSpecification> getStoreSpecifications()
	{
		// Read-only but live: the view reflects later adds and removes and is read without the
		// lock.
		return Collections.unmodifiableCollection(m_storeSpecs);
	}

	/** {@inheritDoc} */
	public synchronized void removeStoreSpecification(StoreSpecification specificationToRemove)
	{
		// Removes the first spec equal to the argument; a spec not in the list leaves it
		// unchanged.
		m_storeSpecs.remove(specificationToRemove);
	}

	/** {@inheritDoc} */
	public synchronized void removeAllStoreSpecifications()
	{
		m_storeSpecs.clear();
	}

	/** {@inheritDoc} */
	public synchronized void setStoreSpecificationStorageLimit(int numberToStore)
	{
		// Limits below 1 are rejected, so at least one spec can always be kept.
		if (numberToStore < 1)
		{
			throw new IllegalArgumentException("Number of specifications to store must be >= 1");
		}

		m_numSpecificationsToKeep = numberToStore;
		// Example: 5 specs and a new limit of 3 remove the first 2 in date-comparator order.
		if (m_storeSpecs.size() > m_numSpecificationsToKeep)
		{
			enforceStoreSpecLimit();
		}
	}

	/** {@inheritDoc} */
	public int getStoreSpecificationStorageLimit()
	{
		return m_numSpecificationsToKeep;
	}

	private void enforceStoreSpecLimit()
	{
		if (m_storeSpecs.size() > m_numSpecificationsToKeep)
		{
			// Sorting reorders the list itself, so after trimming, the remaining specs stay in
			// comparator order rather than insertion order.
			Collections.sort(m_storeSpecs, new StoreSpecificationDateComparator());
			int overflow = m_storeSpecs.size() - m_numSpecificationsToKeep;
			for (int i = 0; i < overflow; i++)
			{
				// Removing at index 0 repeatedly drops the specs that sort first.
				m_storeSpecs.remove(0);
			}
		}
	}

	/** {@inheritDoc} */
	public ChannelSettingsUiAdapter getChannelSettings()
	{
		return m_channelSettings;
	}

	/** {@inheritDoc} */
	public boolean setChannelSettings(ChannelSettingsUiAdapter channelSettings)
	{
		// Replaces the adapter without any checks; the result is always true.
		m_channelSettings = channelSettings;
		return true;
	}

	/** {@inheritDoc} */
	public boolean[] getChannelFlags()
	{
		// Callers read this array at indexes 0 to 2, so it must hold at least three flags.
		return getChannelSettings().getChannelFlags();
	}

	/** {@inheritDoc} */
	public void setChannelFlags(boolean[] channelFlags)
	{
		// Every other setting is copied from the current adapter, so only the flags change.
		boolean isAllChannels = getChannelSettings().isAllChannels();
		String networkSpec = getChannelSettings().getNetworkSpec();
		String stationSpec = getChannelSettings().getStationSpec();
		String locationSpec = getChannelSettings().getLocationSpec();
		String channelSpec = getChannelSettings().getChannelSpec();
		String instrumentSpec = getChannelSettings().getInstrumentSpec();

		setChannelSettings(new ChannelSettingsUiAdapter(isAllChannels, channelFlags, networkSpec, stationSpec,
				locationSpec, channelSpec, instrumentSpec));
	}

	/**
	 * <p>
	 * getChannelChoices.
	 * </p>
	 * 
	 * @return a {@link java.util.List} object.
	 */
	protected List<NmxField> getChannelChoices()
	{
		List<NmxField> channels = new ArrayList<NmxField>();
		// Each of the first three flags selects one fixed time-series URI, in order.
		if (getChannelFlags()[0])
		{
			channels.add(ProjectTemplateCreator.TIME_SERIES1_RELATIVE_URI);
		}
		if (getChannelFlags()[1])
		{
			channels.add(ProjectTemplateCreator.TIME_SERIES2_RELATIVE_URI);
		}
		if (getChannelFlags()[2])
		{
			channels.add(ProjectTemplateCreator.TIME_SERIES3_RELATIVE_URI);
		}

		return channels;
	}

	private synchronized List<StoreSpecification> copyStoreSpecifications()
	{
		// The copy is taken under the lock, so the channel scan iterates a snapshot while other
		// threads add or remove specs.
		return new ArrayList<StoreSpecification>(m_storeSpecs);
	}

	private List<NmxField> getSelectedChannels(boolean ignoreFilters) throws StoreException
	{
		// A set merges the same channel when it is reached through several specs or stores.
		Set<NmxField> allChannels = new HashSet<NmxField>();
		try
		{
			for (StoreSpecification spec : copyStoreSpecifications())
			{

				@SuppressWarnings("unchecked")
				Collection<RetrievalStore> retreivalStores = (Collection<RetrievalStore>) (Collection<?>) StoreRegistryFinder
						.get().getRetrievalStores(spec);

				try
				{
					for (RetrievalStore store : retreivalStores)
					{
						// The ignoreFilters argument passes through: getSelectedChannels uses
						// false and getTotalNumberOfChannels uses true.
						Map<InstrumentId, List<NmxField>> instruments = getChannelsForStore(ignoreFilters, store);
						for (List<NmxField> channels : instruments.values())
						{
							allChannels.addAll(channels);
						}
						// A failure ends the scan, and the channels collected so far are returned.
					}
				}
				finally
				{
					// Every fetched store is closed once the channels are read or a read fails.
					for (RetrievalStore store : retreivalStores)
					{
						store.close();
					}
				}

			}
		}
		catch (Exception e)
		{
			Log.error(this, 2, "Error getting retrieval stores", e);
		}

		// Sorted so that callers get channels in a fixed order, whatever the store or set
		// iteration order.
		ArrayList<NmxField> sortedChannels = new ArrayList<NmxField>(allChannels);
		Collections.sort(sortedChannels);

		return sortedChannels;
	}

	@SuppressWarnings("unchecked")
	private Map<InstrumentId, List<NmxField>> getChannelsForStore(boolean ignoreFilters, RetrievalStore store)
	{
		Map<InstrumentId, List<NmxField>> instruments = new HashMap<InstrumentId, List<NmxField>>();
		// Each data source of the store becomes a map key with its own channel list.
		for (InstrumentId instrumentId : (Set<InstrumentId>) (Set<?>) store.getDataSources())
		{
			instruments.put(instrumentId, getChannelsForInstrument(ignoreFilters, instrumentId));
		}

		return instruments;
	}

	private List<NmxField> getChannelsForInstrument(boolean ignoreFilters, InstrumentId instrumentId)
	{
		// Time-series resources come from the instrument's metadata, not from the store.
		InstrumentMetadata instrumentMetadata = ApolloServiceLocator.getServiceLocator().getMetadata()
				.getInstrumentMetadata(instrumentId);

		List<NmxField> channels = new ArrayList<NmxField>();
		@SuppressWarnings("unchecked")
		Set<NmxField> tmpChannels = instrumentMetadata.getResourcesOfType(PredefinedTokens.NMX_TYPE_TIME_SERIES,
					-1);
		// With ignoreFilters true, or with the all-channels setting on, every time-series resource
		// is kept and no flag or spec filter applies.
		if (!ignoreFilters && !getChannelSettings().isAllChannels())
		{
			channels.addAll(filterChannels(tmpChannels, instrumentMetadata, getScnlTable()));
		}
		else
		{
			channels.addAll(tmpChannels);
		}
		return channels;
	}

	protected List<NmxField> filterChannels(Set<NmxField> allChannels, InstrumentMetadata metadata,
			ScnlTable stationNameTable)
	{

		// Settings are read once here, while the flags are fetched for each channel through
		// getChannelFlags.
		ChannelSettingsUiAdapter channelSettings = getChannelSettings();

		List<NmxField> matchingChannels = new ArrayList<NmxField>();
		for (NmxField field : allChannels)
		{

			// A channel must pass every check; the first failing check skips it, and the later
			// checks are not evaluated.
			if (!filterForChannel(field, getChannelFlags(), metadata))
			{
				continue;
			}

			// instrument filter
			if (!filterForInstrument(field, channelSettings.getInstrumentSpec(), metadata))
			{
				continue;
			}

			// scnl filters
			if (!filterForNetworkName(field, channelSettings.getNetworkSpec(), stationNameTable))
			{
				continue;
			}
			if (!filterForStationName(field, channelSettings.getStationSpec(), stationNameTable))
			{
				continue;
			}
			if (!filterForLocation(field, channelSettings.getLocationSpec(), stationNameTable))
			{
				continue;
			}
			if (!filterForChannelName(field, channelSettings.getChannelSpec(), stationNameTable))
			{
				continue;
			}

			// matched all filters ...
			matchingChannels.add(field);
		}

		return matchingChannels;
	}

	protected boolean filterForChannel(NmxField field, boolean[] channelFlags, InstrumentMetadata metadata)
	{
		// The metadata index is treated as one-based: index 1 reads flag 0 and index 3 reads flag
		// 2.
		int index = metadata.getMetaBundle().getIndex(field);
		return channelFlags[index - 1];
	}

	protected boolean filterForInstrument(NmxField field, String spec, InstrumentMetadata metadata)
	{
		// The instrument's long string is tested against the comma-separated spec, e.g. a spec of
		// * accepts every instrument.
		InstrumentId dsId = metadata.getInstrumentIdForResource(field);
		if (matches(dsId.getLongString(), spec))
		{
			return true;
		}

		return false;
	}

	/**
	 * <p>
	 * filterForNetworkName.
	 * </p>
	 * 
	 * @param field
	 *            a {@link ca.syberia.field.NmxField} object.
	 * @param spec
	 *            a {@link java.lang.String} object.
	 * @param stationNameTable
	 *            a {@link ca.syberia.apollo.core.store.retrieval.ScnlTable}
	 *            object.
	 * @return a boolean.
	 */
	protected boolean filterForNetworkName(NmxField field, String spec, ScnlTable stationNameTable)
	{
		// A channel with no entry in the SCNL table passes this filter and the other three SCNL
		// filters, so only listed channels are restricted by the network, station, location and
		// channel specs.
		ChannelMapItem channelItem = stationNameTable.get(field);
		if (channelItem == null)
		{
			return true;
		}

		if (matches(channelItem.getNetworkName(), spec))
		{
			return true;
		}

		return false;
	}

	protected boolean filterForStationName(NmxField field, String spec, ScnlTable stationNameTable)
	{
		ChannelMapItem channelItem = stationNameTable.get(field);
		if (channelItem == null)
		{
			return true;
		}

		if (matches(channelItem.getStationName(), spec))
		{
			return true;
		}

		return false;
	}

	protected boolean filterForLocation(NmxField field, String spec, ScnlTable stationNameTable)
	{
		ChannelMapItem channelItem = stationNameTable.get(field);
		if (channelItem == null)
		{
			return true;
		}

		if (matches(channelItem.getLocation(), spec))
		{
			return true;
		}

		return false;
	}

	protected boolean filterForChannelName(NmxField field, String spec, ScnlTable stationNameTable)
	{
		ChannelMapItem channelItem = stationNameTable.get(field);
		if (channelItem == null)
		{
			return true;
		}

		if (matches(channelItem.getChannelName(), spec))
		{
			return true;
		}

		return false;
	}

	private boolean matches(String text, String tokenString)
	{
		// Both spec and text are lowercased, so matching ignores case; tokens are not trimmed, so
		// in "hhz, bhz" the second token keeps its leading space.
		StringTokenizer tokenizer = new StringTokenizer(tokenString.toLowerCase(), COMMA);
		String lc = text.toLowerCase();
		while (tokenizer.hasMoreTokens())
		{
			// An empty spec has no tokens and matches nothing; a token that is just * matches
			// anything.
			String token = tokenizer.nextToken();
			if (token.equals(WILDCARD))
			{
				return true;
			}
			// crude, wildcards are turned into a regex over word characters
			if (token.contains("*"))
			{
				// Each * becomes a run of letters, digits, underscores or spaces, and
				// String.matches requires the whole text to fit. For example, "hh*" matches "hhz"
				// but not "xhhz". Other characters in the token are matched literally.
				StringBuilder searchString = new StringBuilder();
				// Splitting with limit -1 keeps empty parts, so a leading or trailing * still
				// inserts the run pattern, e.g. "*z" becomes an empty quoted part, the run
				// pattern, then a quoted z.
				String[] parts = token.split("\\*", -1);
				for (int i = 0; i < parts.length; i++)
				{
					if (i > 0)
					{
						searchString.append("[ a-zA-Z_0-9]*");
					}
					searchString.append(Pattern.quote(parts[i]));
				}
				if (lc.matches(searchString.toString()))
				{
					return true;
				}
			}
			else if (lc.equals(token))
			{
				return true;
			}
		}

		// no matches
		return false;
	}

	/** {@inheritDoc} */
	public List<NmxField> getSelectedChannels()
	{
		// Filters are applied; on failure the error is logged and null is returned.
		List<NmxField> channels = null;
		try
		{
			channels = getSelectedChannels(false);
		}
		catch (Exception e)
		{
			Log.error(this, 3, "Failed to get selected channels", e);
		}

		return channels;
	}

	/** {@inheritDoc} */
	public int getTotalNumberOfChannels()
	{
		try
		{
			// Counts channels with all filters ignored, i.e. every time-series channel in every
			// store.
			return getSelectedChannels(true).size();
		}
		catch (Exception e)
		{
			Log.error(this, 4, "Failed to get selected channels", e);
		}
		return 0;
	}

	/** {@inheritDoc} */
	public List<NmxField> getSelectedChannelsForInstrument(InstrumentId instrumentId)
	{
		// Unlike getSelectedChannels, this reads metadata for one instrument and opens no stores.
		return getChannelsForInstrument(false, instrumentId);
	}

	/** {@inheritDoc} */
	public synchronized void setBaseDirectory(String baseDirectory)
	{
		// Stored trimmed; a null argument throws from trim.
		m_outputBaseDirectory = baseDirectory.trim();
	}

	/** {@inheritDoc} */
	public String getBaseDirectory()
	{
		return m_outputBaseDirectory;
	}

	/** {@inheritDoc} */
	public synchronized void setSubDirectorySpec(String subdirSpec)
	{
		m_subDirectorySpec = subdirSpec.trim();
	}

	/** {@inheritDoc} */
	public String getSubDirectorySpec()
	{
		return m_subDirectorySpec;
	}

	/** {@inheritDoc} */
	public synchronized void setDataFormat(OutputFormat dataFormat)
	{
		m_outputDataFormat = dataFormat;
	}

	/** {@inheritDoc} */
	public OutputFormat getDataFormat()
	{
		return m_outputDataFormat;
	}

	/** {@inheritDoc} */
	public synchronized void copyIntoTemplatedEntry(TemplatedEntry entry) throws Exception
	{
		NmxField root = ProjectTemplateCreator.TYPE_RETRIEVAL_PROJECT;

		// project name
		entry.setValue(root, ProjectTemplateCreator.PROJECT_NAME_TYPE, new NmxString(m_projectName));
		entry.setValue(root, ProjectTemplateCreator.PROJECT_TYPE_TYPE, new NmxString(m_projectType.name()));

		// data output settings
		entry.setValue(root, ProjectTemplateCreator.OUTPUT_DIRECTORY_BASE_TYPE, new NmxString(m_outputBaseDirectory));
		entry.setValue(root, ProjectTemplateCreator.OUTPUT_DIRECTORY_SPEC_TYPE, new NmxString(m_subDirectorySpec));

		// The SCNL file name is written only when set, while loadAttributes reads it back without
		// a presence check.
		if (m_scnlTableFileName != null)
		{
			entry.setValue(root, ProjectTemplateCreator.SNCL_TABLE_FILENAME_TYPE, new NmxString(m_scnlTableFileName));
		}

		// data output format
		m_outputDataFormat.copyIntoTemplatedEntry(entry);

		// channel selection settings
		entry.setValue(root, ProjectTemplateCreator.ALL_INSTRUMENTS_TYPE, new NmxBoolean(getChannelSettings()
				.isAllChannels()));
		// Exactly three flags are stored, matching the three-element array that loadAttributes
		// builds.
		boolean[] bb = getChannelSettings().getChannelFlags();
		entry.setValue(root, ProjectTemplateCreator.TIME_SERIES1_TYPE, new NmxBoolean(bb[0]));
		entry.setValue(root, ProjectTemplateCreator.TIME_SERIES2_TYPE, new NmxBoolean(bb[1]));
		entry.setValue(root, ProjectTemplateCreator.TIME_SERIES3_TYPE, new NmxBoolean(bb[2]));
		entry.setValue(root, ProjectTemplateCreator.NETWORK_SPEC_TYPE, new NmxString(getChannelSettings()
				.getNetworkSpec()));
		entry.setValue(root, ProjectTemplateCreator.STATION_SPEC_TYPE, new NmxString(getChannelSettings()
				.getStationSpec()));
		entry.setValue(root, ProjectTemplateCreator.LOCATION_SPEC_TYPE, new NmxString(getChannelSettings()
				.getLocationSpec()));
		entry.setValue(root, ProjectTemplateCreator.CHANNEL_SPEC_TYPE, new NmxString(getChannelSettings()
				.getChannelSpec()));
		entry.setValue(root, ProjectTemplateCreator.INSTRUMENT_SPEC_TYPE, new NmxString(getChannelSettings()
				.getInstrumentSpec()));

		// now store specs
		entry.setValue(root, ProjectTemplateCreator.STORE_SPECIFICATIONS_TYPE, new NmxString(
				getStoreSpecificationsAsString()));

		// Times are saved in whole seconds, e.g. 1,234,567 ms saves as 1234 and reloads as
		// 1,234,000 ms.
		entry.setValue(root, ProjectTemplateCreator.CREATIONTIME_TYPE, new NmxNumber(m_creationTime.getTime() / 1000));

		// Saving also stamps a new modification time on the project itself.
		m_modificationTime = new Date();
		entry.setValue(root, ProjectTemplateCreator.MODIFICATIONTIME_TYPE, new NmxNumber(
				(m_modificationTime.getTime() / 1000)));

	}

	private String getStoreSpecificationsAsString()
	{
		// Each record is type, separator, expression, separator, record separator; the spec's date
		// is not written, so reloaded specs are built from type and expression only.
		StringBuffer allRecords = new StringBuffer();
		for (StoreSpecification spec : m_storeSpecs)
		{
			allRecords.append(spec.getType()).append(FIELD_SEPARATOR);
			allRecords.append(spec.getExpression()).append(FIELD_SEPARATOR);
			allRecords.append(RECORD_SEPARATOR);
		}
		return allRecords.toString();
	}

	/**
	 * <p>
	 * loadAttributes.
	 * </p>
	 * 
	 * @param entry
	 *            a {@link ca.syberia.cfg.templates.TemplatedEntry} object.
	 * @throws ca.syberia.apollo.server.project.ProjectRegistryException
	 *             if any.
	 */
	public void loadAttributes(TemplatedEntry entry) throws ProjectRegistryException
	{
		m_outputBaseDirectory = entry.getConfigResource(ProjectTemplateCreator.OUTPUT_DIRECTORY_BASE_TYPE, -1)
				.getValue().getString();
		m_subDirectorySpec = entry.getConfigResource(ProjectTemplateCreator.OUTPUT_DIRECTORY_SPEC_TYPE, -1).getValue()
				.getString();

		entry.getConfigResource(ProjectTemplateCreator.DATA_FORMAT_TYPE, -1);
		m_outputDataFormat = DataFormatFactory.load(entry);

		m_scnlTableFileName = entry.getConfigResource(ProjectTemplateCreator.SNCL_TABLE_FILENAME_TYPE, -1).getValue()
				.getString();

		// Values are cast to NmxBoolean or NmxNumber, so an entry holding another field type fails
		// with ClassCastException.
		boolean allChannels = ((NmxBoolean) entry.getConfigResource(ProjectTemplateCreator.ALL_INSTRUMENTS_TYPE, -1)
				.getValue()).booleanValue();

		boolean[] channelFlags = new boolean[3];
		channelFlags[0] = ((NmxBoolean) entry.getConfigResource(ProjectTemplateCreator.TIME_SERIES1_TYPE, -1)
				.getValue()).booleanValue();
		channelFlags[1] = ((NmxBoolean) entry.getConfigResource(ProjectTemplateCreator.TIME_SERIES2_TYPE, -1)
				.getValue()).booleanValue();
		channelFlags[2] = ((NmxBoolean) entry.getConfigResource(ProjectTemplateCreator.TIME_SERIES3_TYPE, -1)
				.getValue()).booleanValue();
		String networkSpec = entry.getConfigResource(ProjectTemplateCreator.NETWORK_SPEC_TYPE, -1).getValue()
				.getString();
		String stationSpec = entry.getConfigResource(ProjectTemplateCreator.STATION_SPEC_TYPE, -1).getValue()
				.getString();
		String locationSpec = entry.getConfigResource(ProjectTemplateCreator.LOCATION_SPEC_TYPE, -1).getValue()
				.getString();
		String channelSpec = entry.getConfigResource(ProjectTemplateCreator.CHANNEL_SPEC_TYPE, -1).getValue()
				.getString();
		String instrumentSpec = entry.getConfigResource(ProjectTemplateCreator.INSTRUMENT_SPEC_TYPE, -1).getValue()
				.getString();
		ChannelSettingsUiAdapter channelSettings = new ChannelSettingsUiAdapter(allChannels, channelFlags, networkSpec,
				stationSpec, locationSpec, channelSpec, instrumentSpec);
		setChannelSettings(channelSettings);

		long creationTime = ((NmxNumber) entry
				.getConfigResource(ProjectTemplateCreator.CREATIONTIME_TYPE, -1).getValue()).longValue();
		// Stored seconds are turned back into milliseconds.
		m_creationTime = new Date(creationTime * 1000);

		long modificationTime = ((NmxNumber) entry
				.getConfigResource(ProjectTemplateCreator.MODIFICATIONTIME_TYPE, -1).getValue()).longValue();
		// A stored time of zero or less keeps the modification time set at construction.
		if (modificationTime > 0)
		{
			m_modificationTime = new Date(modificationTime * 1000);
		}

		// store specs
		String storeSpecString = entry
				.getConfigResource(ProjectTemplateCreator.STORE_SPECIFICATIONS_TYPE, -1).getValue().getString();
		// The list is replaced, not merged, so specs added before loading are dropped.
		m_storeSpecs = loadStoreSpecificationsFromString(storeSpecString);

		// Subclass fields load last, after every base field is set.
		doLoadAttributes(entry);
	}

	private ArrayList<StoreSpecification> loadStoreSpecificationsFromString(String storeSpecs)
			throws ProjectRegistryException
	{
		ArrayList<StoreSpecification> specs = new ArrayList<StoreSpecification>();

		StoreSpecificationFactory ssf = new AllStoreSpecificationFactory();

		// StringTokenizer skips empty tokens, so the trailing field separator in each record adds
		// no third token.
		StringTokenizer entryTokenizer = new StringTokenizer(storeSpecs, Character.toString(RECORD_SEPARATOR));
		while (entryTokenizer.hasMoreTokens())
		{
			String entry = entryTokenizer.nextToken();
			StringTokenizer spectokenizer = new StringTokenizer(entry, Character.toString(FIELD_SEPARATOR));
			// An empty type or expression collapses the record to one token and fails this check.
			if (spectokenizer.countTokens() != NUMBER_OF_STORE_SPEC_FIELDS)
			{
				throw new ProjectRegistryException("Expected " + NUMBER_OF_STORE_SPEC_FIELDS
						+ " store specifications attributes but found " + spectokenizer.countTokens());
			}
			// With the count fixed at two, this loop runs once per record, reading the type and
			// then the expression.
			while (spectokenizer.hasMoreTokens())
			{
				NmxField typeStr = NmxFieldFactory.load(spectokenizer.nextToken());
				specs.add(ssf.load(typeStr, spectokenizer.nextToken()));
			}

		}

		return specs;
	}

	abstract void doLoadAttributes(TemplatedEntry entry) throws ProjectRegistryException;

	/** {@inheritDoc} */
	public final void validate() throws ProjectValidationException
	{
		// Errors are collected rather than thrown one by one, so the exception reports every base
		// problem together.
		List<String> errors = new ArrayList<String>();

		validateBaseDirectory(m_outputBaseDirectory, errors);
		// java.io.File resolves a relative path against the process's working directory for this
		// write check.
		if (!new File(m_outputBaseDirectory).canWrite())
		{
			errors.add("Output directory " + new File(m_outputBaseDirectory).getAbsolutePath() + " is not writeable.");
		}

		validateSubdirectorySpec(errors);
		validateOuputFormat(errors);
		validateStoreSpecs(errors);
		// validateChannels goes through getSelectedChannels, so validation opens every store.
		validateChannels(errors);
		validateScnlTable(errors);

		if (errors.size() > 0)
		{
			// doValidate runs only when all the base checks pass.
			throw new ProjectValidationException(errors);
		}

		// derived project specific validation
		doValidate();
	}

	/**
	 * <p>
	 * validateScnlTable.
	 * </p>
	 * 
	 * @param errors
	 *            a {@link java.util.List} object.
	 */
	protected void validateScnlTable(List<String> errors)
	{
		// A null file name means no SCNL table is in use, which is valid, while an empty name is
		// an error.
		if (getScnlTableFileName() == null)
		{
			return;
		}

		if (getScnlTableFileName().length() == 0)
		{
			errors.add("A station name file must be specified.");
		}
		else if (getScnlTable().size() == 0)
		{
			// getScnlTable returns an empty table for a missing, empty or unreadable file, so all
			// those cases end here.
			errors.add("Invalid station name file.");
		}
	}

	private void validateStoreSpecs(List<String> errors)
	{
		if (m_storeSpecs == null || m_storeSpecs.size() == 0)
		{
			errors.add("At least one store must be selected.");
		}
	}

	/**
	 * <p>
	 * validateOuputFormat.
	 * </p>
	 * 
	 * @param errors
	 *            a {@link java.util.List} object.
	 */
	private void validateOuputFormat(List<String> errors)
	{
		if (m_outputDataFormat == null)
		{
			errors.add("Output data format must be specified.");
		}
	}

	/**
	 * <p>
	 * validateBaseDirectory.
	 * </p>
	 * 
	 * @param baseDirectory
	 *            a {@link java.lang.String} object.
	 * @param errors
	 *            a {@link java.util.List} object.
	 */
	public static void validateBaseDirectory(String baseDirectory, List<String> errors)
	{
		// Returns at the first empty-name or character error, so at most one of those messages is
		// added.
		if (null == baseDirectory || baseDirectory.length() == 0)
		{
			errors.add("Output directory name cannot be empty.");
			return;
		}

		for (int i = 0; i < ILLEGAL_CHARS.length(); i++)
		{
			if (baseDirectory.indexOf(ILLEGAL_CHARS.charAt(i)) >= 0)
			{

				/*
				 * For Windows paths (eg. C:\Temp), ':' is allowed if it
				 * belongs to a drive letter specification at the start.
				 */

				// first check if a ':'
				if (ILLEGAL_CHARS.charAt(i) == ':' && baseDirectory.lastIndexOf(':') == 1
						&& Character.isLetter(baseDirectory.charAt(0)))
				{
					// Example: "C:\out" passes because its last ':' is at index 1, after a letter;
					// "C:\a:b" fails because its last ':' is at index 4.
					continue; // possible windows specification
				}

				errors.add("Output directory path cannot contain the characters " + ILLEGAL_CHARS);
				return;
			}
		}

		File f = new File(baseDirectory);
		// A path starting with the separator passes even where File does not call it absolute,
		// e.g. "\out" on Windows.
		if (!f.isAbsolute() && f.getPath().charAt(0) != File.separatorChar)
		{
			errors.add("Output directory path must be absolute.");
		}
	}

	private void validateSubdirectorySpec(List<String> errors)
	{
		if (null == m_subDirectorySpec || m_subDirectorySpec.length() == 0)
		{
			errors.add("Output subdirectory cannot be empty.");
		}
		else
		{
			// getOutputFile throws IllegalArgumentException if the spec is invalid
			try
			{
				// The spec is tested by building an output file for a dummy range [0,1) with null
				// arguments; only IllegalArgumentException is caught, and its message becomes the
				// error.
				getDataFormat().getOutputFile(this, null, null, null,
						null,
						new InclusiveExclusiveTimeRange(0L, 1L), false);
			}
			catch (IllegalArgumentException e)
			{
				errors.add(e.getMessage());
			}
		}
	}

	private void validateChannels(List<String> errors)
	{
		int numChannels = getSelectedChannels().size();
		// The configured maximum caps the selected channel count; a count equal to the limit is
		// allowed.
		int maxFromLicense = ApplicationConfigurationServiceFinder.get().getMaxChannelsPerProject();
		if (numChannels > maxFromLicense)
		{
			errors.add(numChannels + " channels exceeds license limit of " + maxFromLicense + ".");
		}

		// Zero selected channels, whether because there are no stores or because the filters
		// exclude everything, is an error.
		if (numChannels <= 0)
		{
			errors.add("At least one channel must be selected.");
		}

	}

	/**
	 * <p>
	 * doValidate.
	 * </p>
	 * 
	 * @exception ca.syberia.apollo.server.project.ProjectValidationException
	 *                if any.
	 */
	abstract void doValidate() throws ProjectValidationException;

	/** {@inheritDoc} */
	public String getScnlTableFileName()
	{
		return m_scnlTableFileName;
	}

	/** {@inheritDoc} */
	public void setScnlTableFileName(String scnlTableFileName)
	{
		m_scnlTableFileName = scnlTableFileName;
		// Clearing the cache makes the next getScnlTable call load the new file.
		m_scnlTable = null;
	}

	/** {@inheritDoc} */
	public void setScnlTable(ScnlTable scnlTable)
	{
		// The given table is used as is until setScnlTableFileName clears it; the file name is
		// left unchanged.
		m_scnlTable = scnlTable;
	}

}
