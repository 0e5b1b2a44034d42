package ca.syberia.apollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.PacketMaker;
import ca.syberia.store.MetaManager;
import ca.syberia.store.NPStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Runs the station program as it starts (MissionControl.main) in a JVM of its own, in a working
 * directory of its own: the station reads and writes its files (web/, fonts/, users.txt,
 * authModel.ttl, config.ttl, logs, the store) relative to the current directory, and a JVM cannot
 * change its own; other programs (the data server) run the same way. Also a small HTTP client
 * that keeps the session cookie, for the station's pages.
 */
public final class StationProcess
{
    private static final String[] FONTS = {"helvR10", "helvR12", "helvB14", "helvB18"};
    private static final File FONT_DIR = new File("/usr/share/fonts/X11/75dpi");

    private final File m_dir;
    private final int m_port;
    private final Process m_process;

    private StationProcess(File dir, int port, Process process)
    {
        m_dir = dir;
        m_port = port;
        m_process = process;
    }

    /**
     * Fills a working directory with the station's run-time files from the resources, and the
     * fonts of its images when asked and installed.
     */
    public static void prepare(File dir, boolean withFonts) throws IOException
    {
        File resources = new File(System.getProperty("basedir", "."), "src/main/resources");
        for (String name : new String[] {"web", "users.txt.template", "authModel.ttl.template"})
        {
            copy(resources.toPath().resolve(name), dir.toPath().resolve(name));
        }
        new File(dir, "logs").mkdirs();
        if (withFonts && fontsInstalled())
        {
            File fonts = new File(dir, "fonts");
            fonts.mkdirs();
            for (int i = 0; i < FONTS.length; i++)
            {
                String name = FONTS[i] + "-ISO8859-1.pcf";
                try (InputStream in = new GZIPInputStream(Files.newInputStream(new File(FONT_DIR, name + ".gz").toPath())))
                {
                    Files.copy(in, new File(fonts, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Whether the X fonts that the station draws its images with are installed here. */
    public static boolean fontsInstalled()
    {
        for (int i = 0; i < FONTS.length; i++)
        {
            if (!new File(FONT_DIR, FONTS[i] + "-ISO8859-1.pcf.gz").isFile())
            {
                return false;
            }
        }
        return true;
    }

    private static void copy(java.nio.file.Path from, java.nio.file.Path to) throws IOException
    {
        if (Files.isDirectory(from))
        {
            Files.createDirectories(to);
            try (java.util.stream.Stream<java.nio.file.Path> children = Files.list(from))
            {
                for (java.nio.file.Path child : (Iterable<java.nio.file.Path>) children::iterator)
                {
                    copy(child, to.resolve(child.getFileName().toString()));
                }
            }
        }
        else
        {
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void write(File file, String text) throws IOException
    {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A TCP port that is free on 127.0.0.1 now. */
    public static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            return socket.getLocalPort();
        }
    }

    /** A UDP port that is free now. */
    public static int freeUdpPort() throws IOException
    {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(0)))
        {
            return socket.getLocalPort();
        }
    }

    /** A free UDP port on the loopback address whose successor is free too: discovery binds port and port + 1. */
    public static int freePortPair() throws IOException
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (int attempt = 0; ; attempt++)
        {
            DatagramSocket first = new DatagramSocket(0, loopback);
            int port = first.getLocalPort();
            try
            {
                new DatagramSocket(port + 1, loopback).close();
                return port;
            }
            catch (IOException e)
            {
                if (attempt > 20)
                    throw e;
            }
            finally
            {
                first.close();
            }
        }
    }

    /**
     * Starts MissionControl with the given system properties and arguments in dir, its output in
     * dir/station.out.
     */
    public static StationProcess start(File dir, int port, String[] properties, String[] args) throws IOException
    {
        return start(dir, port, properties, "ca.syberia.apollo.MissionControl", args);
    }

    /**
     * Starts the main class in a JVM of its own in dir, with the JVM options, the arguments and
     * the environment variables given as name, value pairs; its output in dir/station.out.
     */
    public static StationProcess start(File dir, int port, String[] options, String mainClass, String[] args,
                                       String... environment) throws IOException
    {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Xmx256m");
        command.addAll(Arrays.asList(options));
        command.add("-cp");
        command.add(classPath);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "station.out"));
        for (int i = 0; i < environment.length; i += 2)
        {
            builder.environment().put(environment[i], environment[i + 1]);
        }
        return new StationProcess(dir, port, builder.start());
    }

    /**
     * Lays out dir as prepare does (without fonts), with a store/ directory, and starts the
     * station in Central mode on a free port; returns once its status page answers.
     */
    public static StationProcess startCentral(File dir) throws IOException, InterruptedException
    {
        prepare(dir, false);
        new File(dir, "store").mkdirs();
        int port = freePort();
        return start(dir, port, new String[0], new String[] {"port=" + port})
            .waitForStart("/pages/central/status.page", "Apollo Central");
    }

    /**
     * An NP store of that name in dir, made as the station makes its own (8 MB), holding the
     * packets of source, each as the station receives it; closed again.
     */
    public static void writeStore(File dir, String name, InstrumentId source, List<NPPacket> packets) throws Exception
    {
        dir.mkdirs();
        NPStore store = NPStore.instance(dir.getPath(), name, 8 << 20, 8 << 20, 64 << 10, new MetaManager(source));
        try
        {
            for (NPPacket packet : packets)
            {
                store.put(PacketMaker.read(packet));
            }
            store.flush();
        }
        finally
        {
            store.shutdown();
        }
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + m_port + path;
    }

    /**
     * Waits until the page answers with the given text in it; fails with the station's output if
     * it does not in time.
     */
    public void waitFor(String path, String text, long millis) throws IOException, InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        Client client = new Client();
        while (System.currentTimeMillis() < end)
        {
            if (!m_process.isAlive())
            {
                throw new IllegalStateException("The station ended (" + m_process.exitValue() + "): " + output());
            }
            try
            {
                Response response = client.get(url(path));
                if (response.status == 200 && response.text().contains(text))
                {
                    return;
                }
            }
            catch (IOException notYet)
            {
                // not listening yet
            }
            Thread.sleep(250);
        }
        throw new IllegalStateException(path + " did not show " + text + " in " + millis + " ms: " + output());
    }

    /**
     * Waits up to a minute as waitFor does; a process whose page does not show the text by then
     * is stopped before the failure is thrown.
     */
    public StationProcess waitForStart(String path, String text) throws IOException, InterruptedException
    {
        try
        {
            waitFor(path, text, 60000);
            return this;
        }
        catch (IOException | InterruptedException | RuntimeException e)
        {
            stop();
            throw e;
        }
    }

    /**
     * Logs in as a user does on the login page, the password sent as the page's script sends it;
     * fails unless the login succeeds. The client keeps the session of the login.
     */
    public Client login(String user, String password) throws Exception
    {
        Client client = new Client();
        Response response = submitLogin(client, user, password);
        assertTrue(response.location, response.location.contains("message=Login%20Successful"));
        return client;
    }

    /**
     * The login form as its page's script fills it: the password goes as the MD5 digest of its
     * digest and the session's time key. The answer is the redirect that tells how it went.
     */
    public Response submitLogin(Client client, String user, String password) throws Exception
    {
        Response form = client.follow(url("/login/"));
        Matcher key = Pattern.compile("hex_md5\\(document.loginForm.password.value\\) \\+ \"([0-9a-f]+)\"").matcher(form.text());
        assertTrue(form.text(), key.find());
        String digest = md5(md5(password) + key.group(1));
        Response response = client.post(url("/pages/util/j_security_check"), "application/x-www-form-urlencoded",
            ("j_username=" + user + "&j_password=" + digest).getBytes(StandardCharsets.US_ASCII));
        assertEquals(302, response.status);
        // A good login goes on to the page that asked for it, which sends the user on.
        return response.location.contains("message=") ? response : client.get(new URL(new URL(url("/")), response.location).toString());
    }

    private static String md5(String text) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Waits for the station to end by itself; its exit value, or -1 if it did not end in time. */
    public int waitForExit(long millis) throws InterruptedException
    {
        return m_process.waitFor(millis, TimeUnit.MILLISECONDS) ? m_process.exitValue() : -1;
    }

    public void stop() throws InterruptedException
    {
        m_process.destroy();
        if (!m_process.waitFor(10, TimeUnit.SECONDS))
        {
            m_process.destroyForcibly().waitFor();
        }
    }

    /** The end of the station's output, for failure messages. */
    public String output()
    {
        try
        {
            String out = new String(Files.readAllBytes(new File(m_dir, "station.out").toPath()), StandardCharsets.ISO_8859_1);
            return out.length() > 4000 ? out.substring(out.length() - 4000) : out;
        }
        catch (IOException e)
        {
            return e.toString();
        }
    }

    public static final class Response
    {
        public final int status;
        public final String location;
        public final String contentType;
        public final byte[] body;

        Response(int status, String location, String contentType, byte[] body)
        {
            this.status = status;
            this.location = location;
            this.contentType = contentType;
            this.body = body;
        }

        public String text()
        {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * HTTP exchanges that keep the session cookie, without following redirects.
     */
    public static final class Client
    {
        private String m_cookie;

        public Response get(String url) throws IOException
        {
            return send("GET", url, null, null);
        }

        public Response post(String url, String contentType, byte[] body) throws IOException
        {
            return send("POST", url, contentType, body);
        }

        /** GETs, following redirects on the same server. */
        public Response follow(String url) throws IOException
        {
            Response response = get(url);
            for (int i = 0; i < 5 && response.location != null; i++)
            {
                url = new URL(new URL(url), response.location).toString();
                response = get(url);
            }
            return response;
        }

        /**
         * One exchange: the body, when not null, sent with its content type; the headers given as
         * name, value pairs.
         */
        public Response send(String method, String url, String contentType, byte[] body, String... headers) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            for (int i = 0; i < headers.length; i += 2)
            {
                connection.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (m_cookie != null)
            {
                connection.setRequestProperty("Cookie", m_cookie);
            }
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null)
            {
                m_cookie = cookie.split(";")[0];
            }
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null)
            {
                try
                {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0)
                    {
                        bytes.write(buffer, 0, read);
                    }
                }
                finally
                {
                    in.close();
                }
            }
            return new Response(status, connection.getHeaderField("Location"), connection.getContentType(), bytes.toByteArray());
        }
    }
}
