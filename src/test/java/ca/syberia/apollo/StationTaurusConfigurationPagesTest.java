package ca.syberia.apollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        assertEquals(302, anonymous.status);
        assertTrue(anonymous.location, anonymous.location.contains("/pages/util/login.jsp"));

        Client tech = login("tech", "tech");
        String page = tech.get(s_station.url(configuration)).text();
        assertTrue(page, page.contains("<B>Configuration</B>"));
        assertTrue(page, page.contains("NAME=\"" + PREFIX + "/arm/runningMode\""));
        assertTrue(page, page.contains("/pages/taurus/configuration/configuration.jsp?target=" + PREFIX + "/configPageDisplayGroup&noPrevButton=true"));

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
        Response user = login("user", "user").post(s_station.url("/config/commit"), "application/turtle", new byte[0]);
        assertEquals(403, user.status);
    }

    private static Client login(String user, String password) throws Exception
    {
        Client client = new Client();
        Response form = client.follow(s_station.url("/login/"));
        Matcher key = Pattern.compile("hex_md5\\(document.loginForm.password.value\\) \\+ \"([0-9a-f]+)\"").matcher(form.text());
        assertTrue(form.text(), key.find());
        String digest = md5(md5(password) + key.group(1));
        Response response = client.post(s_station.url("/pages/util/j_security_check"), "application/x-www-form-urlencoded",
            ("j_username=" + user + "&j_password=" + digest).getBytes(StandardCharsets.US_ASCII));
        assertEquals(302, response.status);
        // a good login goes on to the page that asked for it, which sends the user on
        if (!response.location.contains("message="))
        {
            response = client.get(new java.net.URL(new java.net.URL(s_station.url("/")), response.location).toString());
        }
        assertTrue(response.location, response.location.contains("message=Login%20Successful"));
        return client;
    }

    private static String md5(String text) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
