package ca.syberia.apollo.retrieval.store.availability;

import static ca.syberia.apollo.retrieval.StoreFixture.BAND;
import static ca.syberia.apollo.retrieval.StoreFixture.SECOND;
import static ca.syberia.apollo.retrieval.StoreFixture.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.field.InstrumentId;
import ca.syberia.store.FileStore;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The month view of the availability page: after a refresh, the percent of each day and the
 * store's end time come from the store's ranges of that day and of the whole store.
 */
public class AvailabilityBeanTest
{
    private static final long DAY = 86400 * SECOND;

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    @Test
    public void eachDayAndTheStoreEndAreReadAfterARefresh() throws Exception
    {
        // the fixture's seconds 0-9 of the first day, with 5 and 6 missing, and seconds 0-3 of the next day
        FileStore store = StoreFixture.makeStore(m_temp.newFolder("store"));
        for (int s = 0; s < 4; s++)
        {
            assertTrue(store.put(StoreFixture.timeSeries(BAND, 10 + s, T0 + DAY + s * SECOND)));
        }
        StoreFixture.Locator locator = new StoreFixture.Locator(store)
        {
            public InstrumentId getInstrumentId()
            {
                return StoreFixture.TAURUS;
            }
        };
        try
        {
            AvailabilityBean bean = new AvailabilityBean();
            bean.refresh();
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            day.setTimeInMillis(T0 / 1000000);
            assertEquals(80f, bean.getPercentAvailable(day, true, true), 0.001f);
            day.setTimeInMillis((T0 + DAY) / 1000000);
            assertEquals(100f, bean.getPercentAvailable(day, true, true), 0.001f);
            assertEquals((T0 + DAY + 4 * SECOND) / 1000000, bean.getStoreEndTimeForTimeSeriesChannels());
        }
        finally
        {
            locator.restore();
            store.close();
        }
    }
}
