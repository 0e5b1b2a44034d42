/*
 * Runs DataAvailabilitySummaryServlet in Jetty on a free local port, over the fixture's store of
 * seconds 0 to 9 with 5 and 6 missing. StoreFixture.Locator makes that store the default, so the
 * servlet finds it through the global locator. Each test sends GET requests with
 * StationProcess.Client and reads the Turtle reply as triples, which value() and object() pick out
 * by subject suffix and predicate. start() builds the store, the locator and the server in that
 * order, and stop() undoes them in reverse.
 */
package ca.syberia.apollo.retrieval.store.availability;

import static ca.syberia.apollo.retrieval.StoreFixture.BAND;
import static ca.syberia.apollo.retrieval.StoreFixture.SECOND;
import static ca.syberia.apollo.retrieval.StoreFixture.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.StationProcess.Response;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.store.FileStore;

import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Server;

/**
 * The availability summary a data server gives of its store (/retrieval/availability/summary),
 * served by Jetty from a store with a two-second gap.
 */
public class AvailabilityServletTest
{
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private FileStore m_store;
    private StoreFixture.Locator m_locator;
    private Server m_server;
    private String m_summary;
    private final StationProcess.Client m_client = new StationProcess.Client();

    @Before
    public void start() throws Exception
    {
        m_store = StoreFixture.makeStore(m_temp.newFolder("store"));
        m_locator = new StoreFixture.Locator(m_store);
        int port = StationProcess.freePort();
        // The base request with the band; each test appends the start, end and interval count it
        // needs.
        m_summary = "http://127.0.0.1:" + port + DataAvailabilitySummaryServlet.BASE_URI + "?bandId=" + BAND;
        // The servlet is mapped by a path and class-name pair, and the path covers everything
        // under its base URI.
        m_server = StoreFixture.startServer(port, DataAvailabilitySummaryServlet.BASE_URI + "/*",
            DataAvailabilitySummaryServlet.class.getName());
    }

    @After
    public void stop() throws Exception
    {
        // The server is stopped first, so no request can still be served after the locator is
        // restored.
        m_server.stop();
        m_locator.restore();
        m_store.close();
    }

    /** The value of the one subject of the bundle whose name ends with the suffix. */
    private static NmxField value(TriplesBundle bundle, String suffix)
    {
        // Only RDF_VALUE triples count. The assertion inside the loop fails if two subjects end
        // with the same suffix.
        NmxField found = null;
        for (Iterator<?> it = bundle.getTriples().iterator(); it.hasNext();)
        {
            Triple triple = (Triple) it.next();
            if (triple.getSubjectField().toString().endsWith(suffix) && triple.getPredicateField().equals(PredefinedTokens.RDF_VALUE))
            {
                assertTrue(suffix, found == null);
                found = triple.getObjectField();
            }
        }
        assertTrue(suffix, found != null);
        return found;
    }

    /**
     * Returns the first match, with no check that the match is the only one, and fails if there is
     * none.
     */
    private static NmxField object(TriplesBundle bundle, String subjectSuffix, NmxField predicate)
    {
        for (Iterator<?> it = bundle.getTriples().iterator(); it.hasNext();)
        {
            Triple triple = (Triple) it.next();
            if (triple.getSubjectField().toString().endsWith(subjectSuffix) && triple.getPredicateField().equals(predicate))
            {
                return triple.getObjectField();
            }
        }
        throw new AssertionError("no " + predicate + " of " + subjectSuffix);
    }

    @Test
    public void summaryGivesTheShareOfEachIntervalThatTheStoreHolds() throws Exception
    {
        // Ten seconds split into five intervals gives the two-second width checked below.
        Response response = m_client.get(m_summary + "&startNanos=" + T0 + "&endNanos=" + (T0 + 10 * SECOND) + "&numIntervals=5");
        assertEquals(response.text(), 200, response.status);
        TriplesBundle summary = new TurtleReader().read(response.text());

        assertEquals(2 * SECOND, ((NmxNumber) value(summary, "/availability/summary/interval/width")).longValue());
        assertEquals(NmxTime.get(T0), object(summary, "/available/time/range", PredefinedTokens.NMX_TERMS_START_INCLUSIVE));
        assertEquals(NmxTime.get(T0 + 10 * SECOND), object(summary, "/available/time/range", PredefinedTokens.NMX_TERMS_END_EXCLUSIVE));
        // Seconds 5 and 6 form one gap, so the total is 1.
        assertEquals(1, ((NmxNumber) value(summary, "taurus_1234/total/number/of/gaps")).intValue());
        // two-second intervals; seconds 5 and 6 are missing, a gap counted where it starts
        double[] percents = {100, 100, 50, 50, 100};
        // Interval 2 covers seconds 4 and 5, and interval 3 covers seconds 6 and 7; each holds one
        // of its two seconds, 50 percent, and only interval 2 counts the gap.
        int[] gaps = {0, 0, 1, 0, 0};
        for (int i = 0; i < percents.length; i++)
        {
            assertEquals("interval " + i, percents[i],
                ((NmxNumber) value(summary, "/interval/percent/availability/" + i)).doubleValue(), 0.001);
            assertEquals("interval " + i, gaps[i],
                ((NmxNumber) value(summary, "/interval/number/of/gaps/" + i)).intValue());
        }
    }

    @Test
    public void summaryRefusesRequestsWithoutIntervalsOrTimesAndAServerWithoutStore() throws Exception
    {
        String times = "&startNanos=" + T0 + "&endNanos=" + (T0 + 10 * SECOND);
        // These three requests lack numIntervals, exceed the largest count the servlet accepts,
        // and lack endNanos, each giving 400.
        assertEquals(400, m_client.get(m_summary + times).status);
        assertEquals(400, m_client.get(m_summary + times + "&numIntervals=1001").status);
        assertEquals(400, m_client.get(m_summary + "&numIntervals=5&startNanos=" + T0).status);

        // This locator has no default store, so the servlet answers 503. restore() puts m_locator
        // back, and stop() then restores whatever m_locator replaced.
        StoreFixture.Locator noStore = new StoreFixture.Locator(null);
        try
        {
            Response response = m_client.get(m_summary + times + "&numIntervals=5");
            assertEquals(503, response.status);
            assertTrue(response.text(), response.text().contains("No Store"));
        }
        finally
        {
            noStore.restore();
        }
    }
}
