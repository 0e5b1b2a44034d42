package ca.syberia.apollo.server.status;

import ca.syberia.apollo.server.FileLocationServiceFinder;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.range.TimeRange;
import ca.syberia.rdf.BinaryRdfReader;
import ca.syberia.rdf.BinaryRdfWriter;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.MultipleValuesException;
import ca.syberia.rdf.RdfException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.filefilter.PrefixFileFilter;

/**
 * Status for a project.
 */
public class ProjectStatus implements WriteToRdf, Visitable
{
    /**
     * One status per project id, shared by all callers. The map is only touched inside the
     * class-locked static methods, so lookup and creation cannot race.
     */
    private static final Map<NmxField, ProjectStatus> m_projectStatusMap = new HashMap<>();
    /**
     * Store statuses keyed by store id. Each is saved in its own file beside the project file, and
     * its name starts with the project file's name.
     */
    private final Map<String, StoreStatus> m_stores = Collections.synchronizedMap(new HashMap<>());
    private NmxField m_projectId;
    private Date m_lastRunTime;
    private String m_message;

    /**
     * Returns the status for the given project.
     *
     * @param projectId the project id.
     * @return the status.
     */
    public static synchronized ProjectStatus getProjectStatus(NmxField projectId)
    {
        // A miss builds a new status, which loads the project file and its store files if they
        // exist. The first lookup after a restart restores saved state, and later lookups return
        // that same instance.
        ProjectStatus status = m_projectStatusMap.get(projectId);
        if (status == null)
        {
            status = new ProjectStatus(projectId);

            m_projectStatusMap.put(projectId, status);
        }
        return status;
    }

    /**
     * Removes the status for the given project.
     *
     * @param projectId the project id.
     */
    public static synchronized void removeProjectStatus(NmxField projectId)
    {
        // The entry leaves the registry first, so a later lookup builds a fresh instance, which
        // finds no files once these deletes succeed.
        m_projectStatusMap.remove(projectId);

        File file = getFile(projectId);
        if (file.exists())
        {
            // A failed delete is only logged. Store files are looked for only when the project
            // file existed, so store files without a project file stay on disk.
            if (!file.delete())
                Log.warning(ProjectStatus.class.getName(), 2, "Unable to delete project status file " + file.getAbsolutePath());
            for (File f : getStoreStatusFiles(projectId, file.getParentFile()))
                if (!f.delete())
                    Log.warning(ProjectStatus.class.getName(), 2, "Unable to delete store status file " + f.getAbsolutePath());
        }
    }

    /**
     * Returns a list of all project ids.
     *
     * @return list of project ids
     */
    public static synchronized Set<NmxField> getProjectIds()
    {
        // A copy, so callers can iterate without holding the class lock.
        return new HashSet<>(m_projectStatusMap.keySet());
    }

    static File getFile(NmxField projectId)
    {
        // The name is the project id after normalize. Two ids that differ only in removed
        // characters share one file, e.g. "a:b" and "ab" both map to "ab".
        File file = new File(FileLocationServiceFinder.get().getStatusDirectory(), normalize(projectId.getString()));
        // ensure the directory for the file exists
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        return file;
    }

    /**
     * Store status files are those in the directory whose name starts with the normalized project
     * id and '_', as StoreStatus names them. For project "P1" the file "P1" is the project's own,
     * "P1_store" is a store file, and the files of project "P10" are not.
     */
    static File[] getStoreStatusFiles(NmxField projectId, File pathToDir)
    {
        final String filenamePrefix = normalize(projectId.getString());
        // Both accept overloads add the same exclusion, so the rule holds whichever one the
        // directory listing calls.
        File[] fl = pathToDir.listFiles((java.io.FileFilter) new PrefixFileFilter(filenamePrefix + '_')
        {
            @Override
            public boolean accept(File file)
            {
                if (super.accept(file))
                {
                    // make sure it's not the same name as a project status file
                    if (file.getName().equals(filenamePrefix))
                        return false;
                    else
                        return true;
                }
                else
                    return false;
            }

            @Override
            public boolean accept(File dir, String name)
            {
                if (super.accept(dir, name))
                {
                    // make sure it's not the same name as a project status file
                    if (filenamePrefix.equals(name))
                        return false;
                    else
                        return true;
                }
                else
                    return false;
            }
        });

        // listFiles returns null when the directory is missing or cannot be read. The empty array
        // lets callers loop without a check.
        if (fl == null)
            return new File[0];
        else
            return fl;
    }

    static String normalize(String s)
    {
        // Strips # : * ? " < > | / and \ so the id can serve as a single file name, e.g.
        // "net:proj/1" becomes "netproj1".
        return s.replaceAll("#|:|\\*|/|\\?|\"|\\<|\\>|\\||\\\\", "");
    }

    /**
     * Starts empty unless the given file exists. No registry entry is made here; only
     * getProjectStatus registers instances.
     */
    ProjectStatus(NmxField projectId, File file)
    {
        setProjectId(projectId);
        if (file.exists())
            loadFile(file);
    }

    /**
     * Creates a project status using the given project id.
     *
     * @param projectId the project id.
     */
    ProjectStatus(NmxField projectId)
    {
        // The id must be set first, because getFile derives the path from it.
        setProjectId(projectId);
        File file = getFile();
        if (file.exists())
            loadFile(file);
    }

    /**
     * Returns the file used to store the project status as a file.
     *
     * @return the project status file
     */
    protected File getFile()
    {
        return getFile(getProjectId());
    }

    /**
     * Read failures are logged, not thrown, so a corrupt file leaves the status partly or wholly
     * unloaded. Store files in the same directory are loaded afterwards in either case, each
     * replacing any store status with the same store id.
     */
    void loadFile(File file)
    {
        FileInputStream is = null;
        try
        {
            is = new FileInputStream(file);
            TriplesBundle b = new BinaryRdfReader().read(is);
            load(new MetaBundle(b));
        }
        catch (Exception x)
        {
            // Covers RDF errors and wrong value types raised during load as well as I/O errors.
            Log.error(this, 1, "Could not load status", x);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    Log.warning(this, 3, "Unable to close status file " + file.getAbsolutePath(), e);
                }
            }
        }

        // Runs after the stream is closed, even when the project file failed to load.
        // A store file that fails to load is left out and left on disk; its store's status
        // fails to load again when the store is used.
        for (File f : getStoreStatusFiles(m_projectId, file.getParentFile()))
        {
            try
            {
                addStoreStatus(new StoreStatus(f, m_projectId));
            }
            catch (IllegalStateException x)
            {
                Log.error(this, 2, "Could not load store status " + f.getAbsolutePath(), x);
            }
        }
    }

    /**
     * Initializes the project status from the given bundle.
     *
     * @param b the bundle to load from.
     * @throws RdfException on error loading the rdf.
     */
    void load(MetaBundle b) throws RdfException
    {
        // The subject is built from the current project id, so the id must be set before loading
        // or the subject will not match the one that was written.
        load(getSubject(), b);
    }

    /**
     * Returns the subject for writing to RDF.
     *
     * @return the subject.
     */
    protected NmxField getSubject()
    {
        // Writing and loading both use this subject, so it must stay the same for saved files to
        // match.
        return MultiField.get(getProjectId(), RESOURCE_PROJECT_STATUS_PROJECT);
    }

    /**
     * Store status to the status file.
     *
     * @throws IOException On error writing to the status file.
     */
    public synchronized void writeStatusToFile() throws IOException
    {
        writeStatusToFile(getFile());
    }

    /**
     * The project file is written under this object's lock. The store files are written
     * afterwards, each by its own store status, outside that lock.
     */
    void writeStatusToFile(File file) throws IOException
    {
        synchronized (this)
        {
            FileOutputStream fos = null;
            try
            {
                MetaBundle b = new MetaBundle();
                addTriples(getSubject(), b);

                BinaryRdfWriter brw = new BinaryRdfWriter();
                byte[] buffer = brw.write(b);

                // The bundle is fully serialized before the file is opened, so a failure while
                // building it leaves the previous file intact. Opening the stream truncates the
                // file.
                fos = new FileOutputStream(file);
                fos.write(buffer);
            }
            finally
            {
                if (fos != null)
                    fos.close();
            }
        }

        // Iterates a copy, so stores added meanwhile are written on the next call.
        for (StoreStatus ss : getStoreStatusList())
            ss.writeStatusToFile();
    }

    /**
     * Writes the status of the given store to its status file.
     *
     * @param storeId the store id.
     * @throws IOException on error writing the status file.
     */
    public void writeStoreStatusToFile(String storeId) throws IOException
    {
        // getStoreStatus creates the store if absent, so an unknown store id writes a newly
        // created store status.
        StoreStatus ss = getStoreStatus(storeId);
        ss.writeStatusToFile();
    }

    @Override
    public void addTriples(NmxField subject, MetaBundle b)
    {
        synchronized (this)
        {
            // The type is written first; load rejects a subject without it through checkType.
            b.setType(subject, NMX_TYPE_PROJECT_STATUS_PROJECT);
            addProjectIdTriples(subject, b);
            addLastRunTimeTriples(subject, b);
            addMessageTriples(subject, b);
        }
    }

    /**
     * The id is stored as a typed part of the subject that holds an rdf value. Load finds it by
     * that type and expects exactly one such part.
     */
    protected void addProjectIdTriples(NmxField subject, MetaBundle b)
    {
        // add project id resource
        MultiField projectIdResource = MultiField.get(subject, RESOURCE_PROJECT_STATUS_PROJECT_ID);
        b.addPart(subject, projectIdResource);
        b.setType(projectIdResource, NMX_TYPE_PROJECT_STATUS_PROJECT_ID);
        b.addTriple(new Triple(projectIdResource, PredefinedTokens.RDF_VALUE, getProjectId(), false));
    }

    protected void addLastRunTimeTriples(NmxField subject, MetaBundle b)
    {
        // A null time writes no part. On load a missing part leaves the field as it was.
        if (m_lastRunTime != null)
        {
            MultiField resource = MultiField.get(subject, RESOURCE_PROJECT_STATUS_LAST_RUN_TIME);
            b.addPart(subject, resource);
            b.setType(resource, NMX_TYPE_PROJECT_STATUS_LAST_RUN_TIME);
            // Saved as milliseconds since the epoch: new Date(1000) is stored as 1000 and read
            // back as new Date(1000).
            b.addTriple(new Triple(resource, PredefinedTokens.RDF_VALUE, new NmxNumber(m_lastRunTime.getTime()), true));
        }
    }

    protected void addMessageTriples(NmxField subject, MetaBundle b)
    {
        // Same rule as the run time: a null message writes no part.
        if (m_message != null)
        {
            MultiField resource = MultiField.get(subject, RESOURCE_PROJECT_STATUS_MESSAGE);
            b.addPart(subject, resource);
            b.setType(resource, NMX_TYPE_PROJECT_STATUS_MESSAGE);
            b.addTriple(new Triple(resource, PredefinedTokens.RDF_VALUE, new NmxString(m_message), true));
        }
    }

    @Override
    public void load(NmxField subject, MetaBundle b) throws RdfException
    {
        // Throws when the subject is not typed as a project status.
        b.checkType(subject, NMX_TYPE_PROJECT_STATUS_PROJECT);

        loadProjectIdTriples(subject, b);
        loadLastRunTimeTriples(subject, b);
        loadMessageTriples(subject, b);
    }

    private void loadProjectIdTriples(NmxField subject, MetaBundle b) throws MultipleValuesException
    {
        // read project id
        NmxField projectIdResourceId = b.getSinglePartOfType(subject, NMX_TYPE_PROJECT_STATUS_PROJECT_ID);
        // Replaces the id given to the constructor with the one saved in the file.
        NmxField projectId = b.getValue(projectIdResourceId);
        setProjectId(projectId);
    }

    private void loadLastRunTimeTriples(NmxField subject, MetaBundle b) throws MultipleValuesException
    {
        // read last run time (optional)
        List<NmxField> list = b.getPartsOfType(subject, NMX_TYPE_PROJECT_STATUS_LAST_RUN_TIME);
        // No part means the field keeps its current value rather than being reset to null. More
        // than one part aborts the load with an exception, which loadFile logs.
        if (list.size() == 0)
            return;
        else if (list.size() > 1)
            throw new MultipleValuesException("Project status resource had " + list.size() + " last run time parts");

        NmxField id = list.get(0);

        // The value must be a number; anything else throws ClassCastException, which loadFile also
        // catches.
        NmxNumber value = (NmxNumber) b.getValue(id);
        m_lastRunTime = new Date(value.longValue());
    }

    private void loadMessageTriples(NmxField subject, MetaBundle b) throws MultipleValuesException
    {
        // read message (optional)
        List<NmxField> list = b.getPartsOfType(subject, NMX_TYPE_PROJECT_STATUS_MESSAGE);
        // Same rules as the run time: a missing part keeps the current message, duplicates throw,
        // and a non-string value throws ClassCastException.
        if (list.size() == 0)
            return;
        else if (list.size() > 1)
            throw new MultipleValuesException("Project status resource had " + list.size() + " message parts");

        NmxField id = list.get(0);

        NmxString value = (NmxString) b.getValue(id);
        m_message = value.getString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof ProjectStatus))
            return false;
        ProjectStatus pl = (ProjectStatus) o;
        // Equality compares the project id and the store statuses only. The last run time and the
        // message are ignored.
        return pl.getProjectId().equals(getProjectId())
                && pl.getStoreStatusMap().equals(getStoreStatusMap());
    }

    @Override
    public String toString()
    {
        return "ProjectStatus: " + getProjectId().toString();
    }

    private void setProjectId(NmxField projectId)
    {
        m_projectId = projectId;
    }

    /**
     * Returns the project id.
     *
     * @return the project id.
     */
    public NmxField getProjectId()
    {
        return m_projectId;
    }

    /**
     * Returns the live map, not a copy; writes through it bypass getStoreStatus.
     */
    protected Map<String, StoreStatus> getStoreStatusMap()
    {
        return m_stores;
    }

    protected List<StoreStatus> getStoreStatusList()
    {
        // A snapshot, so callers can iterate while other threads add stores.
        return new ArrayList<>(m_stores.values());
    }

    /**
     * Returns the status for the given store id.
     *
     * @param storeId the store id.
     * @return the status for the given store id.
     */
    protected synchronized StoreStatus getStoreStatus(String storeId)
    {
        // Runs under this object's lock, so two threads asking for the same new store id get one
        // instance.
        StoreStatus ss = m_stores.get(storeId);
        if (ss == null)
        {
            ss = new StoreStatus(storeId, getProjectId());
            addStoreStatus(ss);
        }
        return ss;
    }

    private void addStoreStatus(StoreStatus ss)
    {
        m_stores.put(ss.getStoreId(), ss);
    }

    /**
     * Creates the store status if needed.
     */
    public void initializeStatusInfo(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange timeRange)
    {
        StoreStatus ss = getStoreStatus(storeId);
        ss.initializeStatusInfo(instrumentId, channelId, timeRange);
    }

    /**
     * Adds the downloaded sub range to the list of downloaded time ranges for the store.
     * Removes the range from the list of requested time ranges for all other stores.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the requested time range.
     * @param subRange     the downloaded sub range.
     */
    public synchronized void addDownloadedSubRange(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range, TimeRange subRange)
    {
        // The store must already exist; unlike getStoreStatus, this lookup does not create it.
        StoreStatus ss = m_stores.get(storeId);
        // Only when the store reports true, every other store drops the whole requested range from
        // its own status, not just the sub range.
        if (ss.addDownloadedSubRange(instrumentId, channelId, range, subRange))
        {
            for (StoreStatus ss2 : m_stores.values())
            {
                // The store that supplied the data is skipped and keeps its own record.
                if (ss.getStoreId().equals(ss2.getStoreId()))
                    continue;

                ss2.removeRange(instrumentId, channelId, range);
            }
        }
    }

    /**
     * Adds the given sub range to the list of time ranges that could not be downloaded from the store.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the requested time range.
     * @param subRange     the sub range that could not be downloaded.
     */
    public void addFailureSubRange(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range, TimeRange subRange)
    {
        // Like the other range methods below, this neither creates the store nor takes this
        // object's lock; the store must already exist.
        StoreStatus ss = m_stores.get(storeId);
        ss.addFailureSubRange(instrumentId, channelId, range, subRange);
    }

    /**
     * Removes the sub range from the list of time ranges that could not be download for a store.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the requested time range.
     * @param subRange     the sub range.
     */
    public void removeFailureSubRange(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range, TimeRange subRange)
    {
        StoreStatus ss = m_stores.get(storeId);
        ss.removeFailureSubRange(instrumentId, channelId, range, subRange);
    }

    /**
     * Returns a list of time ranges that could not be downloaded from the store.
     *
     * @param storeId      the id of the store.
     * @param instrumentId the id of the instrument.
     * @param channelId    the id of the channel.
     * @param range        the requested time range.
     * @return the list of sub ranges that could not be retrieved.
     */
    public List<TimeRange> getFailureSubRanges(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range)
    {
        StoreStatus ss = m_stores.get(storeId);
        return ss.getFailureSubRanges(instrumentId, channelId, range);
    }

    /**
     * Adds the given sub range to the list of time ranges that were not available from the store.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the requested time range.
     * @param subRange     the sub range.
     */
    public void addNotAvailableSubRange(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range, TimeRange subRange)
    {
        StoreStatus ss = m_stores.get(storeId);
        ss.addNotAvailableSubRange(instrumentId, channelId, range, subRange);
    }

    /**
     * Removes the sub range from the list of time ranges that were not available for a store.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the requested time range.
     * @param subRange     the sub range to remove.
     */
    public void removeNotAvailableSubRange(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range, TimeRange subRange)
    {
        StoreStatus ss = m_stores.get(storeId);
        ss.removeNotAvailableSubRange(instrumentId, channelId, range, subRange);
    }

    /**
     * Returns a list of time ranges that were not available but could be retried.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the requested time range.
     * @return the list of sub ranges that could not be retrieved.
     */
    public List<TimeRange> getRetrievableRanges(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range)
    {
        StoreStatus ss = m_stores.get(storeId);
        return ss.getRetrievableRanges(instrumentId, channelId, range);
    }

    /**
     * Returns a list of time ranges that had no data available that are now considered to be permanent.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the requested time range.
     * @return the list of sub ranges that are permanently unavailable.
     */
    public List<TimeRange> getDataNotAvailableRanges(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range)
    {
        StoreStatus ss = m_stores.get(storeId);
        return ss.getDataNotAvailableRanges(instrumentId, channelId, range);
    }

    /**
     * Increments the retrieve count for the given time range.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the time range.
     * @return the new count.
     */
    public int incrementRetrievalCount(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range)
    {
        StoreStatus ss = m_stores.get(storeId);
        return ss.incrementRetrievalCount(instrumentId, channelId, range);
    }

    /**
     * Returns the current retry count for the given time range.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the time range.
     * @return the retry count.
     */
    public int getRetrievalCount(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range)
    {
        StoreStatus ss = m_stores.get(storeId);
        return ss.getRetrievalCount(instrumentId, channelId, range);
    }

    /**
     * Adds the range to the completed ranges for the channel.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the requested time range.
     */
    public void setComplete(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range)
    {
        StoreStatus ss = m_stores.get(storeId);
        ss.setComplete(instrumentId, channelId, range);
    }

    /**
     * Sets the last run time.
     *
     * @param lastRunTime the last run time for this project.
     */
    public synchronized void setLastRunTime(Date lastRunTime)
    {
        // The Date is kept as given, not copied. Later changes by the caller show up here and in
        // the next write.
        m_lastRunTime = lastRunTime;
    }

    /**
     * Gets the last run time.
     *
     * @return the last run time for this project.
     */
    public synchronized Date getLastRunTime()
    {
        return m_lastRunTime;
    }

    /**
     * Sets the project status message.
     *
     * @param message the project status message.
     */
    public synchronized void setMessage(String message)
    {
        m_message = message;
    }

    /**
     * Returns the status message for the project.
     *
     * @return the status message.
     */
    public synchronized String getMessage()
    {
        return m_message;
    }

    /**
     * Sets the store status message.
     *
     * @param storeId the store id.
     * @param message the message.
     */
    public void setMessage(String storeId, String message)
    {
        // Creates the store status if absent. The other message methods below do the same, getters
        // included.
        getStoreStatus(storeId).setMessage(message);
    }

    /**
     * Returns the store status message.
     *
     * @param storeId the store id.
     * @return the status message.
     */
    public String getMessage(String storeId)
    {
        return getStoreStatus(storeId).getMessage();
    }

    /**
     * Sets the instrument status message.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param message      the status message.
     */
    public void setMessage(String storeId, InstrumentId instrumentId, String message)
    {
        InstrumentStatus is = getStoreStatus(storeId).getInstrumentStatus(instrumentId);
        is.setMessage(message);
    }

    /**
     * Returns the instrument status message.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @return the status message.
     */
    public String getMessage(String storeId, InstrumentId instrumentId)
    {
        return getStoreStatus(storeId).getInstrumentStatus(instrumentId).getMessage();
    }

    /**
     * Sets the channel status message.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param message      the status message.
     */
    public void setMessage(String storeId, InstrumentId instrumentId, NmxField channelId, String message)
    {
        getStoreStatus(storeId).getInstrumentStatus(instrumentId).getChannelStatus(channelId).setMessage(message);
    }

    /**
     * Returns the channel status message
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @return the status message.
     */
    public String getMessage(String storeId, InstrumentId instrumentId, NmxField channelId)
    {
        return getStoreStatus(storeId).getInstrumentStatus(instrumentId).getChannelStatus(channelId).getMessage();
    }

    /**
     * Sets the status message for a time range.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the time range.
     * @param message      the status message.
     */
    public void setMessage(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range, String message)
    {
        getStoreStatus(storeId).getInstrumentStatus(instrumentId).getChannelStatus(channelId).setMessage(range, message);
    }

    /**
     * Returns the status message for a time range.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the time range.
     * @return the status message.
     */
    public String getMessage(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range)
    {
        return getStoreStatus(storeId).getInstrumentStatus(instrumentId).getChannelStatus(channelId).getMessage(range);
    }

    /**
     * Returns all status messages for a project.
     *
     * @param storeId the store id.
     * @return list of all non null status messages for the project store and all parent levels.
     */
    public List<String> getAllMessages(String storeId)
    {
        // Messages are ordered from the project level down, and nulls are skipped. The project
        // message is read under this lock and the store message after releasing it.
        List<String> messages = new ArrayList<>();
        synchronized (this)
        {
            if (m_message != null)
                messages.add(m_message);
        }

        String statusMessage = getStoreStatus(storeId).getMessage();
        if (statusMessage != null)
            messages.add(statusMessage);
        return messages;
    }

    /**
     * Returns all status messages for an instrument.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @return list of all non null status messages for the instrument and all parent levels.
     */
    public List<String> getAllMessages(String storeId, InstrumentId instrumentId)
    {
        List<String> messages = new ArrayList<>();
        messages.addAll(getAllMessages(storeId));

        // Locks the store status while reading its instrument status.
        synchronized (getStoreStatus(storeId))
        {
            String statusMessage = getStoreStatus(storeId).getInstrumentStatus(instrumentId).getMessage();
            if (statusMessage != null)
                messages.add(statusMessage);
        }
        return messages;
    }

    /**
     * Returns all status messages for a channel.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @return list of all non null status messages for the channel and all parent levels.
     */
    public List<String> getAllMessages(String storeId, InstrumentId instrumentId, NmxField channelId)
    {
        List<String> messages = new ArrayList<>();
        messages.addAll(getAllMessages(storeId, instrumentId));

        // Locks the store status while walking down to the channel status.
        synchronized (getStoreStatus(storeId))
        {
            String statusMessage = getStoreStatus(storeId).getInstrumentStatus(instrumentId).getChannelStatus(channelId).getMessage();
            if (statusMessage != null)
                messages.add(statusMessage);
        }
        return messages;
    }

    /**
     * Returns all status messages for a channel for a particular time range.
     *
     * @param storeId      the store id.
     * @param instrumentId the instrument id.
     * @param channelId    the channel id.
     * @param range        the time range.
     * @return list of all non null status messages for the channel and all parent levels.
     */
    public List<String> getAllMessages(String storeId, InstrumentId instrumentId, NmxField channelId, TimeRange range)
    {
        List<String> messages = new ArrayList<>();
        // The coarser levels come first, so for a channel range the list reads project, store,
        // instrument, channel, range, leaving out levels without a message.
        messages.addAll(getAllMessages(storeId, instrumentId, channelId));

        synchronized (getStoreStatus(storeId))
        {
            String statusMessage = getStoreStatus(storeId).getInstrumentStatus(instrumentId).getChannelStatus(channelId).getMessage(range);
            if (statusMessage != null)
                messages.add(statusMessage);
        }
        return messages;
    }

    /**
     * Returns the incomplete time ranges for all channels.
     *
     * @return the incomplete time ranges.
     */
    public synchronized ChannelTimeRanges getIncompleteTimeRanges()
    {
        // Merges the incomplete ranges of every store into one result.
        ChannelTimeRanges ctr = new ChannelTimeRanges();
        for (StoreStatus ss : getStoreStatusList())
        {
            Set<ChannelTimeRange> ctrTemp = ss.getIncompleteTimeRanges();
            ctr.addRanges(ctrTemp);
        }
        return ctr;
    }

    /**
     * Returns a list of the instrument ids from all stores.
     *
     * @return list of instrument ids.
     */
    public synchronized Set<InstrumentId> getInstrumentIds()
    {
        Set<InstrumentId> ids = new HashSet<>();

        // getInstrumentIds(String) takes this lock again, which Java allows because monitors are
        // reentrant.
        for (StoreStatus ss : m_stores.values())
            ids.addAll(getInstrumentIds(ss.getStoreId()));

        return ids;
    }

    private List<String> getStoreIds()
    {
        return new ArrayList<>(m_stores.keySet());
    }

    /**
     * Returns a list of the instrument ids for the given store.
     *
     * @param storeId the store id.
     * @return the instrument ids for the store.
     */
    public synchronized List<InstrumentId> getInstrumentIds(String storeId)
    {
        return new ArrayList<>(getStoreStatus(storeId).getInstrumentStatusMap().keySet());
    }

    private synchronized List<NmxField> getChannels(String storeId, InstrumentId instrumentId)
    {
        return new ArrayList<>(getStoreStatus(storeId).getInstrumentStatus(instrumentId).getChannelStatusMap().keySet());
    }

    /**
     * Returns the time ranges of the first channel of the first instrument of the first store.
     * Time ranges are assumed to be the same for all channels.
     *
     * @return the list of time ranges.
     */
    public synchronized List<TimeRange> getTimeRanges()
    {
        // assume all stores have the same time ranges
        List<String> storeIds = getStoreIds();
        // Each step returns an empty list when nothing is present. "First" means first in each
        // map's iteration order.
        if (storeIds.size() == 0)
            return new ArrayList<>(0);

        // assume all instruments have the same time ranges
        List<InstrumentId> instrumentIds = getInstrumentIds(storeIds.get(0));
        if (instrumentIds.size() == 0)
            return new ArrayList<>(0);

        // assume all channels have the same time ranges
        List<NmxField> channels = getChannels(storeIds.get(0), instrumentIds.get(0));
        if (channels.size() == 0)
            return new ArrayList<>(0);

        return getTimeRanges(storeIds.get(0), instrumentIds.get(0), channels.get(0));
    }

    private synchronized List<TimeRange> getTimeRanges(String storeId, InstrumentId instrumentId, NmxField channelId)
    {
        return getStoreStatus(storeId).getInstrumentStatus(instrumentId).getChannelStatus(channelId).getTimeRanges();
    }

    @Override
    public synchronized void accept(ProjectStatusVisitor visitor)
    {
        // The project is visited before its stores, all under this object's lock.
        visitor.visit(this);

        for (StoreStatus store : m_stores.values())
            store.accept(visitor);
    }
}
