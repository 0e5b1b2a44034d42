package ca.syberia.apollo.server.ui.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.StationProcess.Client;
import ca.syberia.apollo.StationProcess.Response;
import ca.syberia.b.DataServer;

import com.google.gwt.user.server.Base64Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The project UI as the data server serves it: the GWT module that the build compiles into
 * ${buildDir}/web, the host page /apollo/Apollo.html and the services that WebServletApp maps under
 * /apollo/. The server runs in a JVM of its own (APOLLO_LOCATION is read from the environment), as
 * bin/server starts it. The page is driven in Debian's headless Chromium through chromedriver's
 * WebDriver protocol; that test is skipped where the two are not installed.
 */
public class ProjectUiTest
{
    @ClassRule
    public static TemporaryFolder s_temp = new TemporaryFolder();

    private static final String CHROMIUM = "/usr/bin/chromium";
    private static final String CHROMEDRIVER = "/usr/bin/chromedriver";
    private static final String ELEMENT = "element-6066-11e4-a52e-4f735466cecf";
    private static final long SECOND = 1000000000L;
    /** 2020-01-01 00:00:00 UTC, the time of the store's metadata packets. */
    private static final long T0 = 1577836800L * SECOND;

    private static File s_apollo;
    private static File s_storeFile;
    private static StationProcess s_server;
    private static String s_base;

    @BeforeClass
    public static void startDataServer() throws Exception
    {
        File dir = s_temp.getRoot();
        s_apollo = new File(dir, "apollo");
        // the metadata packets of a Taurus's three channels
        s_storeFile = DataServer.makeStore(s_temp.newFolder("store"), 0);
        File web = DataServer.web();
        assertTrue("the GWT module is not compiled into " + web, new File(web, "apollo/apollo.nocache.js").isFile());
        s_server = DataServer.start(dir, s_apollo);
        s_base = s_server.url("");
    }

    @AfterClass
    public static void stopDataServer() throws InterruptedException
    {
        if (s_server != null)
        {
            s_server.stop();
        }
    }

    private static String read(File file)
    {
        try
        {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        }
        catch (IOException e)
        {
            return e.toString();
        }
    }

    /** The answer as the assertions read it: the status, a space and the body. */
    private static String answer(Response response)
    {
        return response.status + " " + new String(response.body, StandardCharsets.UTF_8);
    }

    /** A GWT-RPC call with String arguments, as the page's client makes it, in the session of the client. */
    private static String rpc(Client session, String service, String serviceInterface, String method, String... arguments)
        throws IOException
    {
        List<String> strings = new ArrayList<String>(Arrays.asList(s_base + "/apollo/", "0",
            "ca.syberia.apollo.server.ui.project.client." + serviceInterface, method, "java.lang.String/2004016611"));
        StringBuilder call = new StringBuilder("1|2|3|4|").append(arguments.length).append('|');
        for (String argument : arguments)
        {
            call.append("5|");
        }
        for (String argument : arguments)
        {
            strings.add(argument);
            call.append(strings.size()).append('|');
        }
        StringBuilder body = new StringBuilder("7|0|").append(strings.size()).append('|');
        for (String string : strings)
        {
            body.append(string).append('|');
        }
        return answer(session.send("POST", s_base + "/apollo/" + service, "text/x-gwt-rpc; charset=utf-8",
            body.append(call).toString().getBytes(StandardCharsets.UTF_8), "X-GWT-Permutation", "0"));
    }

    @Test
    public void servicesAndTriggerUploadAnswerAtTheirPaths() throws IOException
    {
        Client session = new Client();
        // paths that need no project being edited
        String config = rpc(session, "overallConfigService", "OverallConfigService", "getOverallConfig");
        assertTrue(config, config.startsWith("200 //OK") && config.contains("1.0-SNAPSHOT"));
        assertEquals("200 //OK[\"" + Base64Utils.toBase64(T0 + 5 * SECOND) + "\",[],0,7]",
            rpc(session, "projectTypeShotsService", "ProjectTypeShotsService", "validateShotTime", "2020-01-01 00:00:05"));
        assertEquals("200 //OK[1,[],0,7]", rpc(session, "scnlTableService", "ScnlTableService", "validateFileName", s_storeFile.getPath()));
        assertEquals("200 //OK[0,[],0,7]", rpc(session, "scnlTableService", "ScnlTableService", "validateFileName", s_storeFile.getPath() + ".none"));
        // no project has that id: the service fails (the registry gives null), and the RPC servlet
        // answers as it does for a failed call; a servlet without the interface would answer //EX
        assertEquals("500 The call failed on the server; see server log for details",
            rpc(session, "projectStatusService", "ProjectStatusService", "getChannelStatusList", "apollo_0000/project/library/table/entry#_9"));

        // paths that work on the project that this session edits
        assertTrue(rpc(session, "projectGeneralService", "ProjectGeneralService", "createNewProject", "archive", "Archive").startsWith("200 //OK"));
        String archive = rpc(session, "projectTypeArchiveService", "ProjectTypeArchiveService", "getArchiveSettings");
        assertTrue(archive, archive.startsWith("200 //OK") && archive.contains("ArchiveProjectUiAdapter"));
        String format = rpc(session, "outputFormatService", "OutputFormatService", "getOutputFormatSettings");
        assertTrue(format, format.startsWith("200 //OK") && format.contains("OutputFormatUiAdapter"));

        // the triggers page's upload (a multipart form) fills the session's triggers project
        assertTrue(rpc(session, "projectGeneralService", "ProjectGeneralService", "createNewProject", "triggers", "Triggers").startsWith("200 //OK"));
        String boundary = "----boundary1234";
        String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadFormElement\"; filename=\"triggers.csv\"\r\n"
            + "Content-Type: text/csv\r\n\r\nStart Time(ns),Name\r\n" + (T0 + 5 * SECOND) + ",shot\r\n\r\n--" + boundary + "--\r\n";
        assertEquals("200 ", answer(session.post(s_base + "/apollo//uploadTriggerData", "multipart/form-data; boundary=" + boundary,
            form.getBytes(StandardCharsets.ISO_8859_1))));
        assertEquals("200 //OK[2,1,1,[\"[Ljava.lang.String;/2600011424\",\"2020-01-01 00:00:05\"],0,7]",
            rpc(session, "projectTypeTriggersService", "ProjectTypeTriggersService", "getTriggers"));
        // a record whose last value is blank is a trigger too
        form = form.replace((T0 + 5 * SECOND) + ",shot\r\n", (T0 + 6 * SECOND) + ",\r\n");
        assertEquals("200 ", answer(session.post(s_base + "/apollo//uploadTriggerData", "multipart/form-data; boundary=" + boundary,
            form.getBytes(StandardCharsets.ISO_8859_1))));
        assertEquals("200 //OK[2,1,1,[\"[Ljava.lang.String;/2600011424\",\"2020-01-01 00:00:06\"],0,7]",
            rpc(session, "projectTypeTriggersService", "ProjectTypeTriggersService", "getTriggers"));
    }

    @Test
    public void projectMadeInThePageIsSavedAndListed() throws Exception
    {
        Assume.assumeTrue("needs Debian's chromium and chromium-driver",
            new File(CHROMIUM).canExecute() && new File(CHROMEDRIVER).canExecute());
        File output = s_temp.newFolder("output");
        try (Browser browser = new Browser(s_temp.newFolder("chromium")))
        {
            browser.open(s_base + "/apollo/Apollo.html");
            // the list page: its header row and its buttons
            browser.find("//table//div[text()='Last Run']");
            browser.click("//button[text()='New']");
            // the new project dialog: a name and a type
            browser.type("//b[text()='Project Name : ']/ancestor::tr[1]//input[@type='text']", "uiProject");
            browser.click("//label[text()='One Time']");
            browser.click("//button[text()='OK']");
            // the editor: a store, the station table's channels, a format and a base directory
            browser.find("//div[text()='uiProject (One Time)']");
            browser.click("//div[contains(@class,'gwt-TabBarItem')]//div[text()='Store Selection']");
            String fileTab = "//div[starts-with(text(),'Select a single store')]/ancestor::table[1]";
            browser.type(fileTab + "//input[@type='text']", s_storeFile.getPath());
            browser.click(fileTab + "//button[text()='Add']");
            browser.find("//div[contains(@class,'status-value-valid')]/b[text()='1']");
            browser.click("//div[contains(@class,'gwt-TabBarItem')]//div[text()='Channel Selection']");
            browser.click("//button[text()='Create Default Station Table']");
            // the three channels of the store's instrument, all selected, named by the default table
            browser.find("//div[contains(@class,'status-value-valid') and b[1]='3' and b[2]='3']");
            browser.assertValue("NE.A1234.  .BHZ", "//tr[td/div[text()='taurus_1234/digitizer/timeSeries1']]//input");
            browser.click("//div[contains(@class,'gwt-TabBarItem')]//div[text()='Output Format']");
            browser.click("//b[text()='MiniSEED']/ancestor::tr[1]//input[@type='radio']");
            browser.click("//option[text()='1024']");
            browser.click("//div[contains(@class,'gwt-TabBarItem')]//div[text()='Output Location']");
            String baseDirectory = "//b[text()='Base Directory:']/ancestor::tr[1]//input[@type='text']";
            browser.type(baseDirectory, output.getPath());
            browser.find("//div[contains(@class,'status-value-valid') and starts-with(text(),'" + output.getPath() + "')]");
            // each key sends the text so far; the End key, once those calls are answered, sends it last
            browser.keys(baseDirectory, "\uE010");
            browser.click("//button[normalize-space(text())='OK']");
            // the saved project's page: its summary as the server keeps it
            browser.find("//a[text()='uiProject']");
            browser.find("//td[div[text()='Selected Channels']]/following-sibling::td/div[text()='3 of 3']");
            browser.find("//td/div[text()='MiniSEED (1024)']");
            browser.find("//td/div[text()='" + output.getPath() + "']");

            // the saved project is listed when the page is loaded anew
            browser.open(s_base + "/apollo/Apollo.html");
            browser.find("//tr[.//div[text()='uiProject']]/td[2]/div[text()='One Time']");
            browser.find("//tr[.//div[text()='uiProject']]/td[3]//div[text()='NEVER_RUN']");
        }
        String saved = read(new File(s_apollo, "config/apolloProject.ttl"));
        assertTrue(saved, saved.contains(s_storeFile.getPath()) && saved.contains(output.getPath()));
    }

    @Test
    public void configureDialogSavesTheSettings() throws Exception
    {
        Assume.assumeTrue("needs Debian's chromium and chromium-driver",
            new File(CHROMIUM).canExecute() && new File(CHROMEDRIVER).canExecute());
        String dialog = "//img[@title='Configure Application Behaviour and Defaults']";
        String network = "//b[text()='Network Name : ']/ancestor::td[1]/following-sibling::td[1]//input";
        String channel1 = "//b[text()='Channel 1 Name : ']/ancestor::td[1]/following-sibling::td[1]//input";
        String ok = "//div[text()='Behaviour and Defaults']/ancestor::table//button[text()='OK']";
        // a data server of its own on a new directory, where this OK is the first save
        File dir = s_temp.newFolder("configure");
        File apollo = new File(dir, "apollo");
        StationProcess server = DataServer.start(dir, apollo);
        try (Browser browser = new Browser(s_temp.newFolder("chromium-configure")))
        {
            browser.open(server.url("/apollo/Apollo.html"));
            browser.click(dialog);
            browser.assertValue("NE", network);
            browser.type(network, "QW");
            browser.type(channel1, "HHZ");
            browser.click("//label[text()='Verbose']");
            // the settings are committed (the project owner's and the system owner's log
            // verbosity); an alert would fail the next command
            browser.click(ok);
            browser.open(server.url("/apollo/Apollo.html"));
            browser.click(dialog);
            browser.assertValue("QW", network);
            String saved = read(new File(apollo, "config/apolloProject.ttl"));
            assertTrue(saved, saved.contains("\"QW\"") && saved.contains("\"HHZ\"") && saved.contains("log/severity/verbose"));

            // started again on that directory, the server shows what was saved
            server.stop();
            server = DataServer.start(dir, apollo);
            browser.open(server.url("/apollo/Apollo.html"));
            browser.click(dialog);
            browser.assertValue("QW", network);
            browser.assertValue("HHZ", channel1);
            assertTrue(browser.selected("//label[text()='Verbose']/preceding-sibling::input"));
            // an empty network name is refused
            browser.type(network, "");
            browser.click(ok);
            String alert = browser.alert();
            assertTrue(alert, alert.contains("Network Name"));
        }
        finally
        {
            server.stop();
        }
    }

    /**
     * Chromium, headless, driven by chromedriver through the WebDriver protocol (JSON over HTTP).
     * Elements are found by XPath, waiting up to the implicit wait for them to appear.
     */
    private static final class Browser implements AutoCloseable
    {
        private final Process m_driver;
        private final String m_session;

        Browser(File profile) throws Exception
        {
            int port = StationProcess.freePort();
            m_driver = new ProcessBuilder(CHROMEDRIVER, "--port=" + port).redirectErrorStream(true)
                .redirectOutput(new File(profile.getParentFile(), "chromedriver.out")).start();
            String driver = "http://127.0.0.1:" + port;
            long end = System.currentTimeMillis() + 20000;
            while (true)
            {
                try
                {
                    if (new Client().get(driver + "/status").status == 200)
                    {
                        break;
                    }
                }
                catch (IOException notYet)
                {
                    // not listening yet
                }
                assertTrue("chromedriver did not answer in time", System.currentTimeMillis() < end && m_driver.isAlive());
                Thread.sleep(100);
            }
            JSONArray args = new JSONArray(Arrays.asList("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + profile.getPath(), "--window-size=1280,1024"));
            JSONObject options = new JSONObject().put("binary", CHROMIUM).put("args", args);
            JSONObject capabilities = new JSONObject().put("browserName", "chrome").put("goog:chromeOptions", options);
            Object session;
            try
            {
                session = send(driver + "/session", "POST", new JSONObject().put("capabilities", new JSONObject().put("alwaysMatch", capabilities)));
            }
            catch (Exception | AssertionError e)
            {
                m_driver.destroy();
                throw e;
            }
            m_session = driver + "/session/" + ((JSONObject) session).getString("sessionId");
            send(m_session + "/timeouts", "POST", new JSONObject().put("implicit", 20000));
        }

        /** The value of a WebDriver command; an error fails the test with its message (an alert's text among them). */
        private static Object send(String url, String method, JSONObject body) throws IOException
        {
            Response answer = new Client().send(method, url, "application/json; charset=utf-8",
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
            Object value = new JSONObject(new String(answer.body, StandardCharsets.UTF_8)).opt("value");
            if (value instanceof JSONObject && ((JSONObject) value).has("error"))
            {
                throw new AssertionError(((JSONObject) value).getString("error") + ": " + ((JSONObject) value).optString("message"));
            }
            return value;
        }

        void open(String url) throws IOException
        {
            send(m_session + "/url", "POST", new JSONObject().put("url", url));
        }

        String find(String xpath) throws IOException
        {
            try
            {
                return ((JSONObject) send(m_session + "/element", "POST", new JSONObject().put("using", "xpath").put("value", xpath))).getString(ELEMENT);
            }
            catch (AssertionError e)
            {
                throw new AssertionError(xpath + ": " + e.getMessage(), e);
            }
        }

        /**
         * Waits until the input that xpath finds holds the text; the page may build the input anew
         * meanwhile, so it is looked up again each time.
         */
        void assertValue(String expected, String xpath) throws Exception
        {
            String script = "var e = document.evaluate(arguments[0], document, null, 9, null).singleNodeValue; return e ? e.value : null;";
            Object value = null;
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !expected.equals(value); Thread.sleep(100))
            {
                value = send(m_session + "/execute/sync", "POST", new JSONObject().put("script", script).put("args", new JSONArray().put(xpath)));
            }
            assertEquals(xpath, expected, value);
        }

        boolean selected(String xpath) throws IOException
        {
            return (Boolean) send(m_session + "/element/" + find(xpath) + "/selected", "GET", null);
        }

        /** The text of the alert that the page shows within 20 seconds. */
        String alert() throws Exception
        {
            for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100))
            {
                try
                {
                    return (String) send(m_session + "/alert/text", "GET", null);
                }
                catch (AssertionError noAlertYet)
                {
                    assertTrue(noAlertYet.getMessage(), System.currentTimeMillis() < end);
                }
            }
        }

        void click(String xpath) throws IOException
        {
            send(m_session + "/element/" + find(xpath) + "/click", "POST", new JSONObject());
        }

        /** Types the text into the element in place of what it held. */
        void type(String xpath, String text) throws IOException
        {
            send(m_session + "/element/" + find(xpath) + "/clear", "POST", new JSONObject());
            keys(xpath, text);
        }

        void keys(String xpath, String text) throws IOException
        {
            send(m_session + "/element/" + find(xpath) + "/value", "POST", new JSONObject().put("text", text));
        }

        @Override
        public void close() throws Exception
        {
            try
            {
                send(m_session, "DELETE", null);
            }
            finally
            {
                m_driver.destroy();
                if (!m_driver.waitFor(10, TimeUnit.SECONDS))
                {
                    m_driver.destroyForcibly().waitFor();
                }
            }
        }
    }
}
