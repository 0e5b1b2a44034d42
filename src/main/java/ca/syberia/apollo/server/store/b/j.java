package ca.syberia.apollo.server.store.b;

import ca.syberia.apollo.core.store.availability.DataAvailabilityHelperImpl;
import ca.syberia.apollo.core.store.retrieval.ChannelMapItem;
import ca.syberia.apollo.core.store.retrieval.MiniSeedStreamer;
import ca.syberia.apollo.core.store.retrieval.ScnlTable;
import ca.syberia.apollo.core.store.retrieval.StoreDataStreamer;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationService;
import ca.syberia.apollo.server.configuration.application.ApplicationConfigurationServiceFinder;
import ca.syberia.apollo.server.project.DownloadSettings;
import ca.syberia.apollo.server.project.OutputFile;
import ca.syberia.apollo.server.project.OutputFormat;
import ca.syberia.apollo.server.project.ProjectSpec;
import ca.syberia.apollo.server.status.ProjectStatus;
import ca.syberia.apollo.server.status.ProjectStatusServiceFinder;
import ca.syberia.apollo.server.status.ProjectStatusType;
import ca.syberia.apollo.server.status.TimeRangeStatus;
import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRange;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * A data downloader: it retrieves the channels of a project from one retrieval store, time range by
 * time range, and makes the output files of the project's format from what was retrieved.
 * <p>
 * The packets of each instrument and time range are streamed as MiniSEED into the temporary file of
 * the output file that they belong to (see {@link OutputFile#getTempFile()}). Every store of a run
 * adds to the same temporary file. Once no store has anything left to retrieve for the range, the
 * format's converter writes the output file from the temporary file, and the temporary file is
 * removed. The status of every channel and time range is kept in the project status: what was
 * retrieved, what the store did not have, what failed, and how often it was tried.
 * <p>
 * The subclasses choose the streamer, and with it the form of the data handed to the converter.
 */
public abstract class j {

  /** Each request is streamed into a file with this suffix first, then added to the temp file. */
  private static final String PART_SUFFIX = ".part";

  private static final Set<ProjectStatusType> OPEN_TYPES =
    EnumSet.of(ProjectStatusType.INCOMPLETE, ProjectStatusType.NOT_ATTEMPTED_YET);

  private static final Set<ProjectStatusType> DONE_TYPES =
    EnumSet.of(ProjectStatusType.SUCCESS, ProjectStatusType.COMPLETE);

  private final DownloadSettings m_downloadSettings;

  /** Default SCNL names of the channels that the project's station table lacks; built when needed. */
  private ScnlTable m_defaultNames;

  private volatile boolean m_cancelled;

  /** The streamer of the request in progress, so that a cancel can stop it. */
  private volatile MiniSeedStreamer m_streamer;

  protected j(DownloadSettings downloadSettings) {
    m_downloadSettings = downloadSettings;
  }

  public DownloadSettings getDownloadSettings() {
    return m_downloadSettings;
  }

  /**
   * Makes the streamer for one channel.
   *
   * @param names the SCNL names written into the records
   * @param outputFile the output file that the data is for
   */
  protected abstract MiniSeedStreamer createStreamer(ChannelMapItem names, File outputFile);

  /**
   * Stops the retrieval: the request in progress ends and no further one is made.
   */
  public void cancel() {
    m_cancelled = true;
    MiniSeedStreamer streamer = m_streamer;
    if (streamer != null) {
      streamer.setDone(true);
    }
  }

  public boolean isCancelled() {
    return m_cancelled;
  }

  /**
   * Retrieves the given time ranges of every channel of the settings from the store of the
   * settings. A channel and range that another store of the run has already retrieved is left
   * alone.
   *
   * @param storeIds the ids of all stores of the run
   */
  public void download(ProjectSpec project, Collection<TimeRange> timeRanges, Collection<String> storeIds) {
    RetrievalStore store = m_downloadSettings.getStore();
    int maxRetrievals = ApplicationConfigurationServiceFinder.get().getMaxRetrievals();
    for (Map.Entry<InstrumentId, List<NmxField>> entry : m_downloadSettings.getInstrumentChannelsMap().entrySet()) {
      InstrumentId instrumentId = entry.getKey();
      for (TimeRange range : timeRanges) {
        File outputFile = getOutputFile(project, instrumentId, range);
        File tempFile = new OutputFile(outputFile).getTempFile();
        for (NmxField channel : entry.getValue()) {
          if (m_cancelled) {
            return;
          }
          retrieve(store, instrumentId, channel, range, outputFile, tempFile, maxRetrievals, storeIds);
        }
      }
    }
  }

  private void retrieve(RetrievalStore store, InstrumentId instrumentId, NmxField channel, TimeRange range,
    File outputFile, File tempFile, int maxRetrievals, Collection<String> storeIds) {
    String storeId = store.getId();
    ProjectStatus status = ProjectStatus.getProjectStatus(m_downloadSettings.getProjectId());

    for (String otherStoreId : storeIds) {
      if (!otherStoreId.equals(storeId)
        && hasRange(otherStoreId, instrumentId, channel, range, EnumSet.of(ProjectStatusType.SUCCESS))) {
        return;
      }
    }

    List<TimeRange> wantedRanges;
    try {
      status.initializeStatusInfo(storeId, instrumentId, channel, range);
      if (hasRange(storeId, instrumentId, channel, range, DONE_TYPES)) {
        return;
      }
      // what failed or was missing on an earlier attempt is asked for again
      for (TimeRange failed : status.getFailureSubRanges(storeId, instrumentId, channel, range)) {
        status.removeFailureSubRange(storeId, instrumentId, channel, range, failed);
      }
      for (TimeRange missing : status.getDataNotAvailableRanges(storeId, instrumentId, channel, range)) {
        status.removeNotAvailableSubRange(storeId, instrumentId, channel, range, missing);
      }
      wantedRanges = status.getRetrievableRanges(storeId, instrumentId, channel, range);
    } catch (IllegalArgumentException e) {
      // the status keeps no range of its own for a range inside one that was retrieved before
      return;
    }
    if (wantedRanges.isEmpty()) {
      return;
    }

    int retrievalCount = status.incrementRetrievalCount(storeId, instrumentId, channel, range);
    BandId bandId = new DataAvailabilityHelperImpl().getBandIdFromChannel(channel, instrumentId);
    ChannelMapItem names = getNames(channel);
    for (TimeRange wanted : wantedRanges) {
      if (m_cancelled) {
        return;
      }
      try {
        if (bandId == null) {
          throw new IOException("No band is known for channel " + channel);
        }
        if (names == null) {
          throw new IOException("No station table names are known for channel " + channel);
        }
        List<TimeRange> available = getAvailableTimes(store, bandId, wanted);
        for (TimeRange part : available) {
          if (!stream(store, bandId, names, part, outputFile, tempFile)) {
            return;
          }
          status.addDownloadedSubRange(storeId, instrumentId, channel, range, part);
        }
        for (TimeRange gap : getGaps(wanted, available)) {
          status.addNotAvailableSubRange(storeId, instrumentId, channel, range, gap);
        }
      } catch (Exception e) {
        Log.error(this, 1, "Unable to retrieve " + channel + " for " + wanted + " from store " + storeId, e);
        status.addFailureSubRange(storeId, instrumentId, channel, range, wanted);
        status.setMessage(storeId, instrumentId, channel, range, e.getMessage());
      }
    }

    if (retrievalCount >= maxRetrievals
      && !hasRange(storeId, instrumentId, channel, range, EnumSet.of(ProjectStatusType.SUCCESS))) {
      status.setComplete(storeId, instrumentId, channel, range);
    }
  }

  /**
   * The parts of the wanted range that the store has data for, in time order.
   */
  private List<TimeRange> getAvailableTimes(RetrievalStore store, BandId bandId, TimeRange wanted) throws Exception {
    List<TimeRange> available = new ArrayList<TimeRange>();
    TimeRangeList times = store.getAvailableTimes(bandId, wanted);
    for (Iterator<TimeRange> it = times.iterator(); it.hasNext();) {
      LongRange common = wanted.intersect(it.next());
      if (common != null && common.getSpan() > 0) {
        available.add(new InclusiveExclusiveTimeRange(common.getStart(), common.getEnd()));
      }
    }
    Collections.sort(available);
    return available;
  }

  /**
   * The parts of the wanted range that none of the available ranges covers.
   */
  private List<TimeRange> getGaps(TimeRange wanted, List<TimeRange> available) {
    List<TimeRange> gaps = new ArrayList<TimeRange>();
    long from = wanted.getStart();
    for (TimeRange part : available) {
      if (part.getStart() > from) {
        gaps.add(new InclusiveExclusiveTimeRange(from, part.getStart()));
      }
      from = Math.max(from, part.getEnd());
    }
    if (from < wanted.getEnd()) {
      gaps.add(new InclusiveExclusiveTimeRange(from, wanted.getEnd()));
    }
    return gaps;
  }

  /**
   * Streams one band for one range into the part file and adds it to the temp file.
   *
   * @return false if the retrieval was cancelled, in which case nothing is added
   */
  private boolean stream(RetrievalStore store, BandId bandId, ChannelMapItem names, TimeRange part,
    File outputFile, File tempFile) throws Exception {
    File partFile = new File(tempFile.getPath() + PART_SUFFIX);
    MiniSeedStreamer streamer = createStreamer(names, outputFile);
    OutputStream out = new FileOutputStream(partFile);
    try {
      streamer.setBandIds(Collections.singletonList(bandId));
      streamer.setStartTime(part.getStart());
      streamer.setEndTime(part.getEnd());
      streamer.setOutputStream(out);
      m_streamer = streamer;
      if (m_cancelled) {
        return false;
      }
      store.getUsingTime(streamer, part);
      out.flush();
    } finally {
      m_streamer = null;
      out.close();
    }

    try {
      if (m_cancelled) {
        return false;
      }
      append(partFile, tempFile, streamer instanceof StoreDataStreamer);
      return true;
    } finally {
      if (!partFile.delete()) {
        Log.warning(this, 2, "Unable to delete " + partFile);
      }
    }
  }

  /**
   * Adds the part file to the end of the temp file. Only the first part of a temp file keeps the
   * data conversion description that a store data streamer writes before its records, so that the
   * records of the later parts follow on.
   */
  private void append(File partFile, File tempFile, boolean hasDescription) throws IOException {
    long skip = (hasDescription && tempFile.length() > 0) ? StoreDataStreamer.DATA_CONVERSION_DESCRIPTION_SIZE : 0;
    if (partFile.length() <= skip) {
      return;
    }
    InputStream in = new FileInputStream(partFile);
    try {
      OutputStream out = new FileOutputStream(tempFile, true);
      try {
        IOUtils.skipFully(in, skip);
        IOUtils.copy(in, out);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  /**
   * Writes the output files of the given time ranges from their temp files. The output file of a
   * range is written once no store has anything left to retrieve for it, and its temp file is then
   * removed; with <code>evenIfIncomplete</code> it is also written from what was retrieved so far,
   * and the temp file is kept for what is still to come.
   *
   * @param storeIds the ids of the stores whose status counts
   */
  public void writeOutputFiles(ProjectSpec project, Collection<TimeRange> timeRanges, Collection<String> storeIds,
    boolean evenIfIncomplete) {
    for (TimeRange range : timeRanges) {
      // with combined output several instruments share one file, which is complete when all are
      Map<File, Boolean> outputFiles = new LinkedHashMap<File, Boolean>();
      for (Map.Entry<InstrumentId, List<NmxField>> entry : m_downloadSettings.getInstrumentChannelsMap().entrySet()) {
        File outputFile = getOutputFile(project, entry.getKey(), range);
        boolean complete = isComplete(entry.getKey(), entry.getValue(), range, storeIds);
        Boolean before = outputFiles.get(outputFile);
        outputFiles.put(outputFile, Boolean.valueOf(complete && (before == null || before.booleanValue())));
      }
      for (Map.Entry<File, Boolean> outputFile : outputFiles.entrySet()) {
        if (m_cancelled) {
          return;
        }
        boolean complete = outputFile.getValue().booleanValue();
        if (complete || evenIfIncomplete) {
          writeOutputFile(project, outputFile.getKey(), range, complete);
        }
      }
    }
  }

  private void writeOutputFile(ProjectSpec project, File outputFile, TimeRange range, boolean complete) {
    File tempFile = new OutputFile(outputFile).getTempFile();
    if (!tempFile.isFile()) {
      return;
    }
    if (tempFile.length() == 0) {
      tempFile.delete();
      return;
    }
    try {
      AbstractDataConverter converter = project.getDataFormat().getStoreDataConverter(
        Collections.singletonList(tempFile), outputFile, range);
      // a converter that writes a file per channel puts them beside the output file
      if (converter.getOutputFileName() == null) {
        converter.setOutputFileName(outputFile.getAbsolutePath());
      }
      converter.doConversion();
      if (Log.isInfo()) {
        Log.info(this, 3, "Wrote " + outputFile + " for project " + project.getName());
      }
      if (complete && !tempFile.delete()) {
        Log.warning(this, 4, "Unable to delete " + tempFile);
      }
    } catch (RuntimeException e) {
      Log.error(this, 5, "Unable to write " + outputFile + " from " + tempFile, e);
    }
  }

  /**
   * True if no store has a channel of the instrument still to retrieve for the range.
   */
  private boolean isComplete(InstrumentId instrumentId, List<NmxField> channels, TimeRange range,
    Collection<String> storeIds) {
    for (String storeId : storeIds) {
      for (NmxField channel : channels) {
        if (hasRange(storeId, instrumentId, channel, range, OPEN_TYPES)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * True if the status of the store has a range of one of the types that contains the given range.
   */
  private boolean hasRange(String storeId, InstrumentId instrumentId, NmxField channel, TimeRange range,
    Set<ProjectStatusType> types) {
    NmxField projectId = m_downloadSettings.getProjectId();
    if (!ProjectStatus.getProjectStatus(projectId).getInstrumentIds(storeId).contains(instrumentId)) {
      return false;
    }
    for (TimeRangeStatus status : ProjectStatusServiceFinder.get().getTimeRanges(projectId, storeId, instrumentId,
      channel, types)) {
      if (status.getTimeRange().contains(range)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The output file of an instrument for a time range: one file for all instruments when the
   * format combines them, otherwise one per instrument, named with the station and network of the
   * instrument's first channel.
   */
  public File getOutputFile(ProjectSpec project, InstrumentId instrumentId, TimeRange range) {
    OutputFormat format = project.getDataFormat();
    if (format.isCombineIntoSingleFile()) {
      return format.getOutputFile(project, null, null, null, null, range);
    }
    List<NmxField> channels = new ArrayList<NmxField>(m_downloadSettings.getChannelsForInstrument(instrumentId));
    Collections.sort(channels);
    for (NmxField channel : channels) {
      ChannelMapItem names = getNames(channel);
      if (names != null) {
        return format.getOutputFile(project, instrumentId, names.getNetworkName(), names.getStationName(), null,
          range);
      }
    }
    return format.getOutputFile(project, instrumentId, null, null, null, range);
  }

  /**
   * The SCNL names of a channel: those of the project's station table, else the default names of
   * the application configuration.
   *
   * @return null if the channel has neither
   */
  private ChannelMapItem getNames(NmxField channel) {
    ScnlTable table = m_downloadSettings.getScnlTable();
    ChannelMapItem names = (table == null) ? null : table.get(channel);
    if (names == null) {
      names = getDefaultNames().get(channel);
    }
    return names;
  }

  private synchronized ScnlTable getDefaultNames() {
    if (m_defaultNames == null) {
      List<NmxField> channels = new ArrayList<NmxField>();
      for (List<NmxField> instrumentChannels : m_downloadSettings.getInstrumentChannelsMap().values()) {
        channels.addAll(instrumentChannels);
      }
      ApplicationConfigurationService config = ApplicationConfigurationServiceFinder.get();
      try {
        m_defaultNames = new ScnlTable(null, config.getDefaultNetworkName(), config.getDefaultChannelNames(),
          config.getDefaultLocation(), channels);
      } catch (Exception e) {
        Log.warning(this, 6, "Unable to make the default station names", e);
        m_defaultNames = new ScnlTable();
      }
    }
    return m_defaultNames;
  }
}
