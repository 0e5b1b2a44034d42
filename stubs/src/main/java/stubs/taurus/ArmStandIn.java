/*
 * Stand-in for the ARM of a Taurus digitizer: the processor board that the station program
 * (ca.syberia.apollo.MissionControlTaurus and MissionControlTaurusDebug) reaches over HTTP at a
 * fixed address (1.0.0.2, port 80; its DSP configuration on port 8888) and over UDP for the
 * heartbeat (port 10020). A plain Linux machine has no such board, so this program answers the
 * requests that the station sends it, with answers that it builds from its own settings, in the
 * formats that the station reads:
 *   GET  status/startup            binary RDF (NPTriple.write): running mode, instrument id, key
 *   GET  status/oldestPacketTime   binary RDF: the oldest buffered packet time (ns)
 *   GET  data, data?...            the buffered NP packets of a band: none are buffered here,
 *                                  so they are gone (410)
 *   GET  status/soh?payload=N      the SOH packet of payload N: there are none without SOH
 *                                  metadata, which this stand-in does not make (404)
 *   GET  config/, config/power, config/dsp (DSP port) and config/schema/...   Turtle
 *   POST config/verify..., config/accept..., config/commit...   proposed values, applied on accept
 *   GET  id/hardware/{tap,tdp}/, id/firmware/{fpga,dsp,arm,coeff,power}/    Turtle
 *   POST status/apollo?..., status/data/send?..., status/keycontrol?..., status/power?sensor=...,
 *        sensor?..., status/shutdown|restart|forceShutdown, data/ack/   commands (kept as state)
 *   UDP  heartbeats, counted.
 *
 * Settings, as name=value arguments (names ignore case):
 *   serialNumber=N (required)   port=8080   dspPort=8888   address=127.0.0.1
 *   heartbeatPort=10021   runningMode=communication|buffered   keyPressed=false
 *   sampleRate=100   channels=3   firmwareVersion=1.0
 * The station's debug start points at it:
 *   MissionControl arm=true serialNumber=N http://127.0.0.1:8080/
 * with -Dapollo.arm.address=127.0.0.1 -Dapollo.heartbeat.armPort=<heartbeatPort>. The DSP port
 * is where the station looks for it when the ARM port is 8080 (DSPResourceOwner).
 */
package stubs.taurus;

import ca.syberia.np.InstrumentId;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TurtleTriplesBundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ArmStandIn
{
    private static final String RDF_VALUE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#value";
    private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    private static final String RDFS_LABEL = "http://www.w3.org/2000/01/rdf-schema#label";
    private static final String ID = "http://nmx.ca/04/id/";

    /** Relative URIs of the configuration resources, per owner, with their labels. */
    private static final String[][] ARM_RESOURCES = {
        {"/arm/runningMode", "Running Mode"},
        {"/arm/sensor", "Sensor"}
    };
    private static final String[][] POWER_RESOURCES = {
        {"/powerManager/sensorPower", "Sensor Power"}
    };
    private static final String[][] DSP_RESOURCES = {
        {"/dsp/main/samplerate", "Sample Rate"},
        {"/dsp/main/outputchannels", "Output Channels"},
        {"/dsp/frontend/inputrange", "Input Range"},
        {"/dsp/frontend/softwaregain", "Software Gain"}
    };

    private static final String[] ARM_FIRMWARE = {"fpga", "dsp", "arm", "coeff", "power"};

    private final Map m_settings;
    private final int m_serialNumber;
    private final InstrumentId m_instrumentId;
    private final String m_resourcePrefix;
    private final long m_startNanos;

    /** Configuration values by full resource URI. */
    private final Map m_values = new LinkedHashMap();
    /** Values proposed by verify, applied by accept. */
    private final Map m_proposed = new LinkedHashMap();

    private String m_apolloStatus = "unknown";
    private String m_dataMode = "buffered";
    private String m_keyControl = "arm";
    private String m_lastSensorCommand = "none";
    private long m_bytesAcknowledged = 0;
    private long m_heartbeats = 0;

    public static void main(String[] args) throws Exception
    {
        Map settings = new LinkedHashMap();
        settings.put("port", "8080");
        settings.put("dspport", "8888");
        settings.put("address", "127.0.0.1");
        settings.put("heartbeatport", "10021");
        settings.put("runningmode", "communication");
        settings.put("keypressed", "false");
        settings.put("samplerate", "100");
        settings.put("channels", "3");
        settings.put("firmwareversion", "1.0");
        for (int i = 0; i < args.length; i++)
        {
            int equals = args[i].indexOf('=');
            if (equals < 1)
            {
                throw new IllegalArgumentException("Settings are name=value: " + args[i]);
            }
            settings.put(args[i].substring(0, equals).toLowerCase(), args[i].substring(equals + 1));
        }
        if (!settings.containsKey("serialnumber"))
        {
            throw new IllegalArgumentException("serialNumber=N is required");
        }
        new ArmStandIn(settings).start();
    }

    public ArmStandIn(Map settings)
    {
        m_settings = settings;
        m_serialNumber = Integer.parseInt(setting("serialnumber"));
        // The station's model number for a Taurus is 11.
        m_instrumentId = new InstrumentId(11, m_serialNumber);
        m_resourcePrefix = "http://example.org/" + m_instrumentId.getString();
        m_startNanos = System.currentTimeMillis() * 1000000L;

        m_values.put(uri("/arm/runningMode"), setting("runningmode"));
        m_values.put(uri("/arm/sensor"), "Sensor 1");
        m_values.put(uri("/powerManager/sensorPower"), "on");
        m_values.put(uri("/dsp/main/samplerate"), setting("samplerate"));
        m_values.put(uri("/dsp/main/outputchannels"), setting("channels"));
        m_values.put(uri("/dsp/frontend/inputrange"), "40");
        m_values.put(uri("/dsp/frontend/softwaregain"), "1");
    }

    private String setting(String name)
    {
        return (String) m_settings.get(name);
    }

    private String uri(String relativeUri)
    {
        return m_resourcePrefix + relativeUri;
    }

    public void start() throws IOException
    {
        InetAddress address = InetAddress.getByName(setting("address"));

        HttpServer arm = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(setting("port"))), 0);
        arm.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                handleArm(exchange);
            }
        });
        arm.start();

        HttpServer dsp = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(setting("dspport"))), 0);
        dsp.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                handleDsp(exchange);
            }
        });
        dsp.start();

        final DatagramSocket heartbeat = new DatagramSocket(new InetSocketAddress(address, Integer.parseInt(setting("heartbeatport"))));
        Thread listener = new Thread("Heartbeat") {
            public void run()
            {
                byte[] buffer = new byte[64];
                while (true)
                {
                    try
                    {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        heartbeat.receive(packet);
                        synchronized (ArmStandIn.this)
                        {
                            m_heartbeats++;
                        }
                    }
                    catch (IOException e)
                    {
                        log("heartbeat receive failed: " + e);
                        return;
                    }
                }
            }
        };
        listener.setDaemon(true);
        listener.start();

        log("ARM of " + m_instrumentId.getString() + " on http://" + setting("address") + ":" + setting("port")
            + "/, DSP on port " + setting("dspport") + ", heartbeat on UDP " + setting("heartbeatport"));
    }

    private static void log(String message)
    {
        System.out.println(new java.util.Date() + " " + message);
    }

    private void handleArm(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        byte[] body = readBody(exchange);
        log(method + " " + exchange.getRequestURI());
        try
        {
            if (path.equals("/status/startup"))
            {
                reply(exchange, 200, "application/octet-stream", startupInfo());
            }
            else if (path.equals("/status/oldestPacketTime"))
            {
                reply(exchange, 200, "application/octet-stream",
                      binaryRdf(new NPTriple[] {
                          new NPTriple(PredefinedTokens.RESOURCE_DIGITIZER_ARM_OLDEST_PACKET_TIME,
                                       PredefinedTokens.RDF_VALUE, new Long(m_startNanos))}));
            }
            else if (path.equals("/data") || path.equals("/data/"))
            {
                // Nothing is buffered on this stand-in, so the packets of any band and range are
                // gone (410, as the station's gap requests read it).
                replyText(exchange, 410, "no buffered packets for " + (query == null ? "any band" : query));
            }
            else if (path.equals("/data/ack/") || path.equals("/data/ack"))
            {
                synchronized (this)
                {
                    m_bytesAcknowledged += parseLong(new String(body, "ISO-8859-1").trim());
                }
                replyText(exchange, 200, "acknowledged");
            }
            else if (path.equals("/status/soh"))
            {
                replyText(exchange, 404, "no SOH payload " + query);
            }
            else if (path.equals("/status/apollo"))
            {
                m_apolloStatus = query;
                replyText(exchange, 200, "apollo " + query);
            }
            else if (path.equals("/status/data/send"))
            {
                m_dataMode = query;
                replyText(exchange, 200, "data " + query);
            }
            else if (path.equals("/status/keycontrol"))
            {
                m_keyControl = query;
                replyText(exchange, 200, "keycontrol " + query);
            }
            else if (path.equals("/status/power"))
            {
                // sensor=on or sensor=off
                if (query != null && query.startsWith("sensor="))
                {
                    m_values.put(uri("/powerManager/sensorPower"), query.substring("sensor=".length()));
                }
                replyText(exchange, 200, "power " + query);
            }
            else if (path.equals("/sensor"))
            {
                m_lastSensorCommand = query;
                replyText(exchange, 200, "sensor " + query);
            }
            else if (path.equals("/status/shutdown") || path.equals("/status/restart") || path.equals("/status/forceShutdown"))
            {
                replyText(exchange, 200, path.substring("/status/".length()));
            }
            else if (path.equals("/status"))
            {
                replyText(exchange, 200, state());
            }
            else if (path.startsWith("/config"))
            {
                handleConfig(exchange, path.substring("/config".length()), method, body);
            }
            else if (path.startsWith("/id/"))
            {
                handleId(exchange, path, method);
            }
            else
            {
                replyText(exchange, 404, "unknown " + path);
            }
        }
        catch (Exception e)
        {
            log("failed: " + e);
            replyText(exchange, 500, String.valueOf(e));
        }
    }

    private void handleDsp(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readBody(exchange);
        log("DSP " + exchange.getRequestMethod() + " " + path);
        try
        {
            if (path.startsWith("/config"))
            {
                handleConfig(exchange, path.substring("/config".length()), exchange.getRequestMethod(), body);
            }
            else
            {
                replyText(exchange, 404, "unknown " + path);
            }
        }
        catch (Exception e)
        {
            log("failed: " + e);
            replyText(exchange, 500, String.valueOf(e));
        }
    }

    /**
     * The station's configuration protocol for one owner: "" or "/" the ARM, "/power" the power
     * manager, "/dsp" the DSP; under "/schema" the labels, under "/verify" proposed values, under
     * "/accept" applying them, under "/commit" keeping them.
     */
    private void handleConfig(HttpExchange exchange, String rest, String method, byte[] body) throws Exception
    {
        String action = "";
        String owner = rest;
        String[] actions = {"/schema", "/verify", "/accept", "/commit"};
        for (int i = 0; i < actions.length; i++)
        {
            if (rest.startsWith(actions[i]))
            {
                action = actions[i];
                owner = rest.substring(actions[i].length());
            }
        }
        String[][] resources;
        if (owner.equals("") || owner.equals("/"))
        {
            resources = ARM_RESOURCES;
        }
        else if (owner.equals("/power"))
        {
            resources = POWER_RESOURCES;
        }
        else if (owner.equals("/dsp"))
        {
            resources = DSP_RESOURCES;
        }
        else
        {
            replyText(exchange, 404, "no owner " + owner);
            return;
        }

        if (action.equals("") && method.equals("GET"))
        {
            TurtleTriplesBundle data = new TurtleTriplesBundle();
            for (int i = 0; i < resources.length; i++)
            {
                String resourceUri = uri(resources[i][0]);
                data.addTriple(new Triple(resourceUri, RDF_VALUE, (String) m_values.get(resourceUri)));
            }
            replyTurtle(exchange, data);
        }
        else if (action.equals("/schema") && method.equals("GET"))
        {
            TurtleTriplesBundle schema = new TurtleTriplesBundle();
            for (int i = 0; i < resources.length; i++)
            {
                schema.addTriple(new Triple(uri(resources[i][0]), RDFS_LABEL, resources[i][1]));
            }
            replyTurtle(exchange, schema);
        }
        else if (action.equals("/verify") && method.equals("POST"))
        {
            TurtleTriplesBundle proposed = new TurtleTriplesBundle(new String(body, "UTF-8"));
            synchronized (this)
            {
                for (Iterator triples = proposed.getAllTriples().iterator(); triples.hasNext();)
                {
                    Triple triple = (Triple) triples.next();
                    if (RDF_VALUE.equals(triple.getPredicate()) && owns(resources, triple.getSubject()))
                    {
                        m_proposed.put(triple.getSubject(), triple.getObject());
                    }
                }
            }
            replyText(exchange, 200, "");
        }
        else if (action.equals("/accept") && method.equals("POST"))
        {
            synchronized (this)
            {
                for (Iterator entries = m_proposed.entrySet().iterator(); entries.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) entries.next();
                    if (owns(resources, (String) entry.getKey()))
                    {
                        m_values.put(entry.getKey(), entry.getValue());
                        entries.remove();
                    }
                }
            }
            replyText(exchange, 200, "");
        }
        else if (action.equals("/commit") && method.equals("POST"))
        {
            replyText(exchange, 200, "");
        }
        else
        {
            replyText(exchange, 405, method + " " + action);
        }
    }

    private boolean owns(String[][] resources, String resourceUri)
    {
        for (int i = 0; i < resources.length; i++)
        {
            if (uri(resources[i][0]).equals(resourceUri))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Identification EEPROMs and firmware versions, read by the station's System Info pages.
     */
    private void handleId(HttpExchange exchange, String path, String method) throws Exception
    {
        if (!method.equals("GET"))
        {
            // The EEPROMs of this stand-in are not writable.
            replyText(exchange, 403, "read only");
            return;
        }
        TurtleTriplesBundle id = new TurtleTriplesBundle();
        String serial = String.valueOf(m_serialNumber);
        if (path.equals("/id/hardware/tdp/"))
        {
            String product = "http://nmx.ca/04/product/taurus/" + serial;
            id.addTriple(new Triple(product, ID + "serial", serial));
            id.addTriple(new Triple(product, ID + "type", "Taurus"));
            id.addTriple(new Triple(product, ID + "version", setting("firmwareversion")));
            String board = "http://nmx.ca/04/board/tdp/" + serial;
            id.addTriple(new Triple(board, ID + "serial", serial));
            id.addTriple(new Triple(board, ID + "version", setting("firmwareversion")));
        }
        else if (path.equals("/id/hardware/tap/"))
        {
            String board = "http://nmx.ca/04/board/tap/" + serial;
            id.addTriple(new Triple(board, ID + "serial", serial));
            id.addTriple(new Triple(board, ID + "version", setting("firmwareversion")));
        }
        else
        {
            String firmware = null;
            for (int i = 0; i < ARM_FIRMWARE.length; i++)
            {
                if (path.equals("/id/firmware/" + ARM_FIRMWARE[i] + "/"))
                {
                    firmware = ARM_FIRMWARE[i];
                }
            }
            if (firmware == null)
            {
                replyText(exchange, 404, "unknown " + path);
                return;
            }
            String subject = m_resourcePrefix + "/firmware/" + firmware;
            id.addTriple(new Triple(subject, RDF_TYPE, "http://nmx.ca/04/type/firmware/tdp/" + firmware));
            id.addTriple(new Triple(subject, ID + "version", setting("firmwareversion")));
            id.addTriple(new Triple(subject, ID + "creation-date",
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(m_startNanos / 1000000L))));
        }
        replyTurtle(exchange, id);
    }

    /**
     * The startup message: running mode, instrument id and whether the key was pressed.
     */
    private byte[] startupInfo() throws IOException
    {
        Token runningMode = "buffered".equalsIgnoreCase(setting("runningmode"))
            ? PredefinedTokens.NMX_STATUS_RUNNING_MODE_BUFFERED
            : PredefinedTokens.NMX_STATUS_RUNNING_MODE_COMMUNICATION;
        return binaryRdf(new NPTriple[] {
            new NPTriple(PredefinedTokens.RESOURCE_RUNNING_MODE, PredefinedTokens.RDF_VALUE, runningMode, false),
            new NPTriple(PredefinedTokens.RESOURCE_SERIAL_NUMBER, PredefinedTokens.RDF_VALUE, m_instrumentId, false),
            new NPTriple(PredefinedTokens.RESOURCE_DIGITIZER_ARM_KEY_PRESSED, PredefinedTokens.RDF_VALUE,
                         Boolean.valueOf(setting("keypressed")))
        });
    }

    private static byte[] binaryRdf(NPTriple[] triples) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        for (int i = 0; i < triples.length; i++)
        {
            triples[i].write(stream);
        }
        stream.flush();
        return bytes.toByteArray();
    }

    private synchronized String state()
    {
        return "instrument=" + m_instrumentId.getString()
            + " apollo=" + m_apolloStatus
            + " data=" + m_dataMode
            + " keycontrol=" + m_keyControl
            + " sensor=" + m_lastSensorCommand
            + " acknowledged=" + m_bytesAcknowledged
            + " heartbeats=" + m_heartbeats;
    }

    private static long parseLong(String text)
    {
        try
        {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0)
        {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    private static void replyTurtle(HttpExchange exchange, TurtleTriplesBundle turtle) throws IOException
    {
        reply(exchange, 200, "application/turtle", turtle.writeTriples().getBytes("UTF-8"));
    }

    private static void replyText(HttpExchange exchange, int status, String text) throws IOException
    {
        reply(exchange, status, "text/plain", text.getBytes("UTF-8"));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
