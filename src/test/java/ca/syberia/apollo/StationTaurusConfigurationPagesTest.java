/*
 * Checks that the Taurus configuration pages and the /config/ servlet of a station in Taurus debug
 * mode sit behind its login. An anonymous request for the configuration page is redirected to the
 * login page. A technician logged in through StationProcess.login sees the page group, the
 * advanced page and the configuration download. One station is started before all tests and
 * stopped after them, and each test uses its own Client so that their session cookies stay apart.
 * The servlet answers 403 both to an anonymous download and to a commit posted by the plain user
 * account.
 */
package ca.syberia.apollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Taurus menu's Configuration and Advanced Configuration pages and the configuration
 * servlet, behind the station's security, on the station in Taurus debug mode against the ARM
 * stand-in.
 */
public class StationTaurusConfigurationPagesTest
{
    private static final String SERIAL = "2345";
    private static final String PREFIX = "http://example.org/taurus_" + SERIAL;

    @ClassRule
    public static TemporaryFolder s_folder = new TemporaryFolder();

    private static TaurusDebugStation s_taurus;
    private static StationProcess s_station;

    @BeforeClass
    public static void startStation() throws Exception
    {
        s_taurus = TaurusDebugStation.start(s_folder.newFolder("taurus"), SERIAL, false);
        s_station = s_taurus.station;
    }

    @AfterClass
    public static void stopStation() throws Exception
    {
        // Null when starting failed in startStation, and then there is nothing to stop.
        if (s_taurus != null)
        {
            s_taurus.stop();
        }
    }

    /**
     * The menu's two items, as a technician: the configuration page group (with the ARM's running
     * mode, read through its proxy) and the root group with the download of the configuration.
     */
    @Test
    public void configurationMenuItemsShowTheirGroupsToATechnician() throws Exception
    {
        String configuration = "/pages/taurus/configuration/configuration.page?noPrevButton=true&target="
            + PREFIX + "/configPageDisplayGroup&pageTitle=Configuration";
        Response anonymous = new Client().get(s_station.url(configuration));
        // Client never follows redirects, so the 302 itself is seen here rather than the login
        // page it points to.
        assertEquals(302, anonymous.status);
        assertTrue(anonymous.location, anonymous.location.contains("/pages/util/login.jsp"));

        Client tech = s_station.login("tech", "tech");
        // This client carries the session cookie kept from the login, which is what lets the page
        // through.
        String page = tech.get(s_station.url(configuration)).text();
        assertTrue(page, page.contains("<B>Configuration</B>"));
        assertTrue(page, page.contains("NAME=\"" + PREFIX + "/arm/runningMode\""));
        // The link carries its target URL-encoded, so the expected text encodes the same string
        // the same way.
        assertTrue(page, page.contains("/pages/taurus/configuration/configuration.jsp?target=" + URLEncoder.encode(PREFIX + "/configPageDisplayGroup", "UTF-8") + "&noPrevButton=true"));

        String advanced = tech.get(s_station.url("/pages/taurus/configuration/configuration.page?newbread=true&pageTitle=Advanced+Configuration")).text();
        assertTrue(advanced, advanced.contains(">Advanced Configuration</B>"));
        assertTrue(advanced, advanced.contains("<form method=\"get\" action=\"/config/\">"));
        Response download = tech.get(s_station.url("/config/?Download=Download"));
        assertEquals(200, download.status);
        assertTrue(download.text(), download.text().contains("<" + PREFIX + "/general/uiTimeOut>"));
    }

    @Test
    public void configServletRefusesWhoMayNotConfigureTheSystem() throws Exception
    {
        assertEquals(403, new Client().get(s_station.url("/config/?Download=Download")).status);
        Response user = s_station.login("user", "user").post(s_station.url("/config/commit"), "application/turtle", new byte[0]);
        assertEquals(403, user.status);
    }
}
