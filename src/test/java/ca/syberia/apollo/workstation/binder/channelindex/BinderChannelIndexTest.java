/*
 * Tests that the time-series binder channel index, built from one file store, maps the store's
 * channel to the binder record valid at each time and reports a channel the binder has no row for.
 * Each test gets a fresh store in a temporary folder. start makes the store and wraps it in a
 * StoreFixture.Locator, and stop restores that locator before closing the store. The binder helper
 * writes a CSV binder, loads it, and routes every reported error into m_errors so the test can
 * count them.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import static ca.syberia.apollo.retrieval.StoreFixture.BAND;
import static ca.syberia.apollo.retrieval.StoreFixture.SECOND;
import static ca.syberia.apollo.retrieval.StoreFixture.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.core.store.registry.FileStoreSpecificationFactory;
import ca.syberia.apollo.core.store.registry.StoreSpecification;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.binder.core.ErrorReport;
import ca.syberia.field.BandId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.binder.core.FileBinder;
import ca.syberia.store.FileStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workstation's binder channel index: which binder record (network, station, location,
 * channel) names a store's channel at each time, built from the packets of the stores.
 */
public class BinderChannelIndexTest
{
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private FileStore m_store;
    private StoreFixture.Locator m_locator;
    /**
     * Filled by the binder's ErrorReport. JUnit builds a new test instance per test, so errors
     * from one test never reach another.
     */
    private final List<Throwable> m_errors = new ArrayList<Throwable>();

    @Before
    public void start() throws Exception
    {
        m_store = StoreFixture.makeStore(m_temp.newFolder("store"));
        m_locator = new StoreFixture.Locator(m_store);
    }

    @After
    public void stop()
    {
        // Undoes the steps of start in reverse order: the locator goes first, then the store it
        // wraps.
        m_locator.restore();
        m_store.close();
    }

    private FileBinder binder(String... lines) throws Exception
    {
        File file = m_temp.newFile("binder.csv");
        // The rows passed in must follow this header's column order. An empty end field, as in the
        // test's second row, leaves the record open, which is why a time 8 s in still finds NEW.
        StringBuilder text = new StringBuilder("network,station,location,channel,instrument,channelIndex,start,end,sampleRate,azimuth,dip\n");
        for (String line : lines)
        {
            text.append(line).append('\n');
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        FileBinder binder = new FileBinder(file, new ErrorReport()
        {
            public void report(Throwable t)
            {
                m_errors.add(t);
            }
        });
        // Reads the file written above, so the rows are loaded before the binder is handed to the
        // index updater.
        binder.update();
        return binder;
    }

    @Test
    public void indexGivesTheRecordThatNamesTheChannelAtEachTimeAndReportsChannelsWithoutRecord() throws Exception
    {
        // a second channel that the binder has no record of
        BandId second = BandId.get(StoreFixture.TAURUS, PredefinedTokens.BAND_TIME_SERIES_2);
        m_store.put(StoreFixture.timeSeries(second, 3));
        // Binder times are whole seconds. For example, the row ending at t0 + 6 closes 6 * SECOND
        // after T0.
        long t0 = T0 / SECOND;
        // the station was renamed six seconds into the store's data
        FileBinder binder = binder("XX,OLD,00,HHZ," + StoreFixture.TAURUS + ",1," + t0 + "," + (t0 + 6) + ",10,0,-90",
            "XX,NEW,00,HHZ," + StoreFixture.TAURUS + ",1," + (t0 + 6) + ",,10,0,-90");
        List<StoreSpecification> stores = Collections.singletonList(
            new FileStoreSpecificationFactory().load(m_store));
        BinderChannelIndexUpdater updater = BinderChannelIndexUpdaterFactory.createTimeSeriesBinderChannelIndexUpdater(binder,
            BinderChannelIndexUpdaterParameters.defaultBuilder().build(), stores);

        BinderChannelIndex index = updater.updateIndex();
        // A single key, because the second band has no binder row and so forms no group.
        assertEquals(1, index.keySet().size());
        ChannelGroup key = index.keySet().iterator().next();
        assertEquals(BAND, key.getBandIdsForData().iterator().next());
        // Two records under that key: OLD up to t0 + 6 and NEW from then on.
        assertEquals(2, index.size());
        // T0 + 1 s lies inside OLD's span [t0, t0 + 6).
        assertEquals("OLD", index.getRecordAssociatedWithKeyAtTime(key, T0 + SECOND).getStationPath().getStation());
        assertEquals("NEW", index.getRecordAssociatedWithKeyAtTime(key, T0 + 8 * SECOND).getStationPath().getStation());

        // the channel without record is reported, and written beside the binder for the user
        assertEquals(1, m_errors.size());
        assertTrue(m_errors.get(0) instanceof ChannelRecordNotFoundException);
        // The unknown-channels file sits beside the binder and is read as UTF-8 to look for the
        // unrecorded band's name.
        String unknown = new String(Files.readAllBytes(new File(binder.getBinderUnknown().toURI()).toPath()), StandardCharsets.UTF_8);
        assertTrue(unknown, unknown.contains("timeSeries2"));
    }
}
