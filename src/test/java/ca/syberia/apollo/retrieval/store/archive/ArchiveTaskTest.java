/*
 * Tests the archive run against a real file store that holds a channel's metadata packet and one
 * time-series packet every twenty seconds for twenty minutes, ending a minute or more before now.
 * Host replaces the global service locator so the archive code finds its configuration, metadata
 * and binder. start() points the static ResourceOwnerArchive.s_archiveDirectory at a temporary
 * folder, and stop() puts it and the previous locator back. The first test runs
 * PeriodicArchiveTask twice and then CleanupArchiveTask. The second feeds ArchiveService's error
 * observer alternating statuses, through a timer that never runs a task.
 */
package ca.syberia.apollo.retrieval.store.archive;

import static ca.syberia.apollo.retrieval.StoreFixture.BAND;
import static ca.syberia.apollo.retrieval.StoreFixture.RATE;
import static ca.syberia.apollo.retrieval.StoreFixture.SECOND;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.apollo.retrieval.binder.RetrievalBinderService;
import ca.syberia.binder.services.BinderService;
import ca.syberia.binder.services.BinderServiceLocator;
import ca.syberia.cfg.ConfigServiceLocator;
import ca.syberia.cfg.GlobalConfigService;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.NmxNumber;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.GlobalMetadataImpl;
import ca.syberia.meta.MetadataLocator;
import ca.syberia.meta.MetadataSource;
import ca.syberia.meta.UniversalMetadata;
import ca.syberia.meta.source.SimpleMetadataSourceGetter;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.MiniSeed;
import ca.syberia.store.FileStore;
import ca.syberia.util.Time;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The station's data archive: every period, the store's time series of the periods that have
 * ended are written to MiniSEED files in the archive directory, once; leftover partial files
 * are removed.
 */
public class ArchiveTaskTest
{
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    /**
     * Five minutes in nanoseconds, the period that Host's configuration gives the archive; file
     * start times are checked against it.
     */
    private static final long PERIOD = Time.minutesToNanos(5);
    /**
     * The spacing of the stored packets, so fifteen packets fall in each PERIOD.
     */
    private static final long STEP = 20 * SECOND;

    /**
     * The static archive directory that was set before the test; stop() puts it back.
     */
    private File m_previousDirectory;
    private File m_archive;
    private FileStore m_store;
    private Host m_host;
    /** The start of the packets, one each STEP up to a minute ago. */
    private long m_first;
    /**
     * The number of time-series packets written, used as the next sequence number while writing;
     * with 60 steps from m_first to the last packet it ends at 61.
     */
    private int m_count;

    /**
     * The station's services as the archive uses them: its configuration (nothing set but an
     * archive period of five minutes), the metadata of its store, and its binder.
     */
    private static final class Host extends StoreFixture.Locator implements ConfigServiceLocator, MetadataLocator,
        BinderServiceLocator
    {
        /**
         * A proxy answers every GlobalConfigService call. Primitive return types get a default
         * value rather than null, because a proxy that returns null for a primitive return type
         * throws NullPointerException.
         */
        private final GlobalConfigService m_config = (GlobalConfigService) Proxy.newProxyInstance(
            GlobalConfigService.class.getClassLoader(), new Class<?>[] {GlobalConfigService.class}, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    // Only a lookup by name of the archive period gets a value; a lookup of any
                    // other name falls through to the defaults below.
                    if (method.getName().equals("getValueByName") && ResourceOwnerArchive.RESOURCE_ARCHIVE_PERIOD.equals(args[0]))
                    {
                        return NmxNumber.get(5L);
                    }
                    // nothing else is configured
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class)
                    {
                        return Boolean.FALSE;
                    }
                    // int and long get zero; every other return type that is not boolean gets
                    // null.
                    return type == int.class ? (Object) Integer.valueOf(0) : type == long.class ? (Object) Long.valueOf(0) : null;
                }
            });
        /**
         * Set in the constructor, because it is built from the store that the constructor
         * receives.
         */
        private final GlobalMetadata m_metadata;
        private final BinderService m_binder = RetrievalBinderService.create();

        Host(FileStore store)
        {
            // The superclass constructor installs this Host as the global service locator, so the
            // archive code reaches the configuration, metadata and binder below.
            super(store);
            // The metadata is read from the store itself, so it includes the metadata packet that
            // start() writes.
            m_metadata = new GlobalMetadataImpl(new SimpleMetadataSourceGetter(store));
        }

        public GlobalConfigService getGlobalConfigService()
        {
            return m_config;
        }

        public GlobalMetadata getMetadata()
        {
            return m_metadata;
        }

        /**
         * The given metadata is ignored, so m_metadata stays the one built from the store.
         */
        public void setMetadata(GlobalMetadata globalMeta)
        {
        }

        public UniversalMetadata getUniversalMetadata()
        {
            return null;
        }

        public MetadataSource getMetadataSource(String id)
        {
            return null;
        }

        public MetadataSource getDefaultMetadataSource()
        {
            return null;
        }

        /**
         * Reports a source as available even though the source getters above return null.
         */
        public boolean isMetadataSourceAvailable()
        {
            return true;
        }

        public BinderService getBinderService()
        {
            return m_binder;
        }
    }

    @Before
    public void start() throws Exception
    {
        // Saved before the static is changed, so stop() can restore it.
        m_previousDirectory = ResourceOwnerArchive.s_archiveDirectory;
        m_archive = m_temp.newFolder("archive");
        ResourceOwnerArchive.s_archiveDirectory = m_archive;
        m_store = new FileStore(null, m_temp.newFolder("store").getPath(), "store", 4 << 20, 4 << 20, 65536, false);
        // A minute before now, rounded down to a multiple of STEP by integer division. For
        // example, 125 s past a multiple of STEP becomes 120 s.
        long last = (Time.nowNanos() - 60 * SECOND) / STEP * STEP;
        // Sixty steps, or twenty minutes, earlier, so the 61 packets cover several whole
        // five-minute periods.
        m_first = last - 60 * STEP;
        // the metadata of the channel, as the station writes it
        assertTrue(m_store.put(StoreFixture.meta(BAND, PredefinedTokens.BAND_TIME_SERIES_1_META, m_first, StoreFixture.POSITION)));
        // Packet k is at m_first + k * STEP and carries the samples of StoreFixture.sample(k, i),
        // so the test can recover k from a record's start time.
        for (long time = m_first; time <= last; time += STEP)
        {
            assertTrue(m_store.put(StoreFixture.timeSeries(BAND, m_count++, time)));
        }
        // Created only after the store holds its packets, and it becomes the global locator for
        // the tests.
        m_host = new Host(m_store);
    }

    @After
    public void stop()
    {
        // The previous locator is restored before the store that this one pointed at is closed.
        m_host.restore();
        m_store.close();
        ResourceOwnerArchive.s_archiveDirectory = m_previousDirectory;
    }

    private List<File> files()
    {
        // Sorting orders the files by path, so the first and last files hold the earliest and
        // latest archived periods.
        List<File> files = new ArrayList<File>(Arrays.asList(ArchiveFile.getAllArchiveFiles(m_archive)));
        java.util.Collections.sort(files);
        return files;
    }

    @Test
    public void periodicArchiveWritesEachEndedPeriodOnceAndCleanupRemovesPartialFiles() throws Exception
    {
        PeriodicArchiveTask task = new PeriodicArchiveTask();
        final List<String> statuses = new ArrayList<String>();
        task.addObserver(new ArchiveObserver()
        {
            public void archiveStatusUpdate(ArchiveStatus status, String message)
            {
                statuses.add(status + " " + message);
            }
        });
        // The task runs on this thread, so the archive is written when run() returns.
        task.run();
        // The whole status list is the failure message; only the last status must be the completed
        // one.
        assertEquals(statuses.toString(), "OK Archive completed", statuses.get(statuses.size() - 1));

        // one file a five-minute period that has data and has ended, before the last five minutes
        long now = Time.nowNanos();
        List<File> files = files();
        assertFalse(files.isEmpty());
        int archived = 0;
        for (File file : files)
        {
            long start = ArchiveFile.parseStartTimeNanosFromName(file);
            // The start time in each file name is aligned to a five-minute boundary.
            assertEquals(file.getName(), 0, start % PERIOD);
            // This reduces to start <= now - 5 minutes: each archived period starts at least five
            // minutes before now.
            assertTrue(file.getName(), start + PERIOD <= now - Time.minutesToNanos(5) + PERIOD);
            byte[] bytes = Files.readAllBytes(file.toPath());
            // The records are walked by the size that each record's header gives, until the end of
            // the file.
            for (int offset = 0; offset < bytes.length; offset += MiniSeed.getRecordSize(bytes, offset))
            {
                DataRecord record = MiniSeed.decodeHeader(Arrays.copyOfRange(bytes, offset, offset + MiniSeed.getRecordSize(bytes, offset)));
                long time = record.getRecordStartTimeInNs();
                assertTrue(file.getName(), time >= start && time < start + PERIOD);
                // The record's start time maps back to the stored packet's sequence number, whose
                // samples the record must hold.
                int seqNo = (int) ((time - m_first) / STEP);
                int[] expected = new int[RATE];
                for (int i = 0; i < RATE; i++)
                {
                    expected[i] = StoreFixture.sample(seqNo, i);
                }
                assertArrayEquals(expected, record.decodeToInt(null));
                // Counts records. The count is compared below with the number of stored packets in
                // the archived span, so each packet needs exactly one record.
                archived++;
            }
        }
        // every packet of the archived periods is in the archive
        long end = ArchiveFile.parseStartTimeNanosFromName(files.get(files.size() - 1)) + PERIOD;
        // the period of the newest data is left until data after it arrives
        assertTrue(end <= m_first + (m_count - 1) * STEP);
        // Counts the stored packets whose time lies between the first file's period start and the
        // last file's period end.
        int expected = 0;
        for (int p = 0; p < m_count; p++)
        {
            long time = m_first + p * STEP;
            if (time >= ArchiveFile.parseStartTimeNanosFromName(files.get(0)) && time < end)
            {
                expected++;
            }
        }
        assertEquals(expected, archived);

        // a second run leaves the finished files as they are
        long[] modified = new long[files.size()];
        for (int f = 0; f < files.size(); f++)
        {
            // Setting small known times makes any rewrite during the second run show up as a
            // changed time. The value is read back because the file system may round it.
            files.get(f).setLastModified(1000L * (f + 1));
            modified[f] = files.get(f).lastModified();
        }
        task.run();
        // The second run adds no file and removes none.
        assertEquals(files, files());
        for (int f = 0; f < files.size(); f++)
        {
            assertEquals(modified[f], files.get(f).lastModified());
        }

        // cleanup removes the partial file an interrupted archive leaves beside its file, and only that
        File part = new File(files.get(0).getPath() + ArchiveFile.EXTENSION_PART);
        // createNewFile returning true shows that the partial file did not exist before.
        assertTrue(part.createNewFile());
        new CleanupArchiveTask().run();
        assertFalse(part.exists());
        assertEquals(files, files());
    }

    @Test
    public void errorsSeparatedBySuccessfulArchivesDoNotStopArchiving()
    {
        ArchiveService service = new ArchiveService(null);
        // schedule() is overridden to do nothing, so starting periodic archiving runs no task; the
        // observer calls below act as the runs.
        service.startPeriodicArchiving(new Timer(true)
        {
            @Override
            public void schedule(TimerTask task, long delay, long period)
            {
                // the statuses below stand for the runs
            }
        });
        // The inner observer is bound to this service and updates its status.
        ArchiveObserver stopper = service.new StopArchiveWhenErrors();
        for (int run = 0; run < 12; run++)
        {
            // Even runs report ERROR and odd runs report OK, so no two errors follow one another
            // and the twelfth run, run 11, ends on OK.
            stopper.archiveStatusUpdate(run % 2 == 0 ? ArchiveStatus.ERROR : ArchiveStatus.OK, "run " + run);
        }
        assertEquals(ArchiveStatus.OK, ArchiveService.getStatusCondition().getStatus());
    }
}
