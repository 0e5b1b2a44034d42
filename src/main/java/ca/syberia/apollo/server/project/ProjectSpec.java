package ca.syberia.apollo.server.project;

import ca.syberia.apollo.core.store.registry.StoreSpecificationKeeper;
import ca.syberia.apollo.core.store.retrieval.ScnlTable;
import ca.syberia.apollo.server.ui.project.client.ChannelSettingsUiAdapter;
import ca.syberia.apollo.server.ui.project.client.ProjectSummaryUiAdaptor;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.range.TimeRange;
import ca.syberia.store.RetrievalStore;

import java.util.Date;
import java.util.List;

/**
 * Specification of one retrieval project. The registry stores and returns clones of these, so
 * implementations must give clone a copy that is independent of the original.
 */
public interface ProjectSpec extends StoreSpecificationKeeper {

    public void setName(final String projectName);

    public String getName();

    public NmxField getId();

    public void setId(NmxField id);

    public ProjectType getType();

    public List<TimeRange> getTimeRanges();

    public List<TimeRange> getTimeRangesToDownload();

    public List<String> getComponentIds();

    public ProjectSummaryUiAdaptor getShortSummary();

    public Date getCreationTime();

    public Date getModificationTime();

    /**
     * Returns Object, so callers cast the result back to ProjectSpec.
     */
    public Object clone();

    public String getScnlTableFileName();

    public void setScnlTableFileName(final String clname);

    public ScnlTable getScnlTable();

    public void setScnlTable(final ScnlTable intable);

    /**
     * Return the total number of discrete events contained by the project. For example if the
     * project is a shots file, this would return the number of shots contained by the file.
     */
    public int getNumberOfDiscreteEvents();

    public boolean setChannelSettings(final ChannelSettingsUiAdapter channelsFromUi);

    public ChannelSettingsUiAdapter getChannelSettings();

    public boolean[] getChannelFlags();

    public void setChannelFlags(final boolean[] channelFlags);

    public List<NmxField> getSelectedChannels();

    public List<NmxField> getSelectedChannelsForInstrument(final InstrumentId instrumentId);

    public int getTotalNumberOfChannels();

    /**
     * Should return the number of files which this project will produce. Projects may create one or
     * more files depending on the project settings.
     */
    public int getNumberOfFilesProduced();

    public void setBaseDirectory(final String baseDirectory);

    public String getBaseDirectory();

    public void setSubDirectorySpec(final String subDirectorySpec);

    public String getSubDirectorySpec();

    public void setDataFormat(final OutputFormat dataFormat);

    public OutputFormat getDataFormat();

    public DownloadSettings getDownloadSettings(final RetrievalStore retrievalStore);

    public void copyIntoTemplatedEntry(final TemplatedEntry cfgDef) throws Exception;

    /**
     * Called before any persistence in add and modify. A failure here stops the operation before
     * any file is written.
     */
    public void validate() throws ProjectValidationException;
}
