package ca.syberia.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;
import ca.syberia.apollo.TaurusDebugStation;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The digitizer's reports to the station (StatusServlet, /status/*), here its shutdown request:
 * the station tells the digitizer to buffer its data, closes its store and ends.
 */
public class StatusServletTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private TaurusDebugStation m_taurus;

    @After
    public void stopStation() throws Exception
    {
        if (m_taurus != null)
        {
            m_taurus.stop();
        }
    }

    @Test
    public void shutdownRequestEndsTheStationAfterTellingTheDigitizerToBuffer() throws Exception
    {
        m_taurus = TaurusDebugStation.start(m_folder.newFolder("taurus"), "1234", false);
        Client client = new Client();
        // The station asks for streaming once its start-up grab is done.
        for (int i = 0; i < 100 && !client.get(m_taurus.armUrl + "status").text().contains("data=streaming"); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(client.get(m_taurus.armUrl + "status").text().contains("data=streaming"));

        Response response = client.post(m_taurus.station.url("/status/shutdown"), "text/plain", new byte[0]);
        assertEquals(200, response.status);
        assertEquals(m_taurus.station.output(), 0, m_taurus.station.waitForExit(30000));
        assertTrue(client.get(m_taurus.armUrl + "status").text().contains("data=buffered"));
    }
}
