/*
 * Stand-in for the ARM of a Taurus digitizer: the processor board that the station program
 * (ca.syberia.apollo.MissionControlTaurus and MissionControlTaurusDebug) reaches over HTTP at a
 * fixed address (1.0.0.2, port 80; its DSP configuration on port 8888) and over UDP for the
 * heartbeat (port 10020). A plain Linux machine has no such board, so this program answers the
 * requests that the station sends it, with answers that it builds from its own settings, in the
 * formats that the station reads (NP packets and binary RDF written with ca.syberia.np):
 *   GET  status/startup            binary RDF (NPTriple.write): running mode, instrument id, key
 *   GET  status/oldestPacketTime   binary RDF: the time (ns) of the oldest buffered packet
 *   GET  data                      every buffered packet of the data bands (the station's grab)
 *   GET  data?BandName=..&BandNameString=..[&StartTime=..&EndTime=..][&StartSeqNo=..&EndSeqNo=..]
 *                                  the buffered packets of one band in that range: 200 with the
 *                                  packets, 410 when the range is older than the buffer, 404 for
 *                                  a band this ARM does not make or packets not made yet
 *   GET  status/soh?payload=N      an SOH packet (band/soh/arm/) holding payload N as it reads now
 *   GET  config/, config/power, config/dsp (DSP port) and config/schema/...   Turtle (the ARM's
 *                                  values include the sensor's control line functions and modes)
 *   POST config/verify..., config/accept..., config/commit...   proposed values, applied on accept
 *   GET  id/hardware/{tap,tdp}/, id/firmware/{fpga,dsp,arm,coeff,power}/    Turtle
 *   POST status/data/send?streaming|buffered   starts/stops posting new packets to the station
 *   POST status/apollo?..., status/keycontrol?..., status/power?sensor=..., sensor?...,
 *        status/shutdown|restart|forceShutdown, data/ack/   commands (kept as state)
 *   UDP  heartbeats, counted.
 *
 * The packets: the ARM's buffer is a window of the last bufferSeconds seconds, made on demand
 * from its clock. Each output channel k (at most three, band/timeSeries<k>/) gets one Steim1
 * packet a second of a sine wave of period 2k seconds at the configured sample rate; the SOH
 * band (band/soh/arm/) gets a packet every ten seconds, described by one metadata packet
 * (band/soh/arm/meta/). Sequence numbers count packets from bufferSeconds before the start.
 * The SOH values: the supply voltage setting; a digitizer current growing with channels and
 * sample rate, the sensor current while the sensor is powered; the temperature setting with a daily
 * swing of 2 C; the timing error measured as the drift of the wall clock against the monotonic
 * clock since the start (time OK and a fine lock while it stays within 1 ms and 100 us); no GPS
 * receiver (GPS off); a closed media bay door.
 *
 * Settings, as name=value arguments (names ignore case):
 *   serialNumber=N (required)   port=8080   dspPort=8888   address=127.0.0.1
 *   heartbeatPort=10021   runningMode=communication|buffered   keyPressed=false
 *   sampleRate=100   channels=3   firmwareVersion=1.0   bufferSeconds=120
 *   supplyVoltage=12.0 (V)   temperature=25.0 (C)
 *   station=URL   the station's web server (e.g. http://127.0.0.1:18081/); while streaming is
 *                 on, new packets are posted to its acq/ receiver every second. Without it the
 *                 station gets the packets by its grab and gap requests only.
 * The ARM answers on port 80 of its address too, where the station posts data/ack/, unless the
 * station URL is on port 80 (a station there holds port 80 on every address).
 * The station's debug start points at it:
 *   MissionControl arm=true serialNumber=N http://127.0.0.1:8080/
 * with -Dapollo.arm.address=127.0.0.1 -Dapollo.heartbeat.armPort=<heartbeatPort> (and
 * -Dapollo.heartbeat.localPort=<a free UDP port> for its own end). The DSP port is where the
 * station looks for it when the ARM port is 8080 (DSPResourceOwner).
 */
package stubs.taurus;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.compression.EncodeSteim;
import ca.syberia.np.ExtensionHeader;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.BinaryRDFPayload;
import ca.syberia.np.payload.MetadataPayload;
import ca.syberia.np.payload.SteimTimeSeriesPayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.LookupToken;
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
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ArmStandIn
{
    private static final String RDF_VALUE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#value";
    private static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
    private static final String RDFS_LABEL = "http://www.w3.org/2000/01/rdf-schema#label";
    private static final String ID = "http://nmx.ca/04/id/";

    /** Relative URIs of the configuration resources, per owner, with their labels. */
    private static final String[][] ARM_RESOURCES = {
        {"/arm/runningMode", "Running Mode"},
        {"/arm/sensor", "Sensor"},
        {"/arm/ctrlLine1Function/default", "Control Line 1 Function"},
        {"/arm/ctrlLine2Function/default", "Control Line 2 Function"},
        {"/arm/ctrlLine3Function/default", "Control Line 3 Function"},
        {"/arm/ctrlLine4Function/default", "Control Line 4 Function"},
        {"/arm/ctrlLine5Function/default", "Control Line 5 Function"},
        {"/arm/ctrlLine6Function/default", "Control Line 6 Function"},
        {"/arm/spLpMode/default", "SP/LP Mode"},
        {"/arm/xyzUvwMode/default", "XYZ/UVW Mode"}
    };
    /** The functions of the sensor's control lines 1 to 6, by the names that the station's Sensor page looks for. */
    private static final String[] CONTROL_LINE_FUNCTIONS = {
        "Mass Center", "Mass Lock", "Mass Unlock", "Ch 1 Cal Enable", "SP/LP On=LP", "XYZ/UVW On=XYZ"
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

    /** The station's media type for NP packets posted to its acq/ receiver. */
    private static final String NP_MEDIA_TYPE = "application/dns.ca.nmx.np";
    private static final long NANOS_PER_SECOND = 1000000000L;
    /** A time-series packet holds one second of samples. */
    private static final long TIME_SERIES_PERIOD = NANOS_PER_SECOND;
    /** An SOH packet goes into the buffer every ten seconds. */
    private static final long SOH_PERIOD = 10 * NANOS_PER_SECOND;
    /** The station knows three time-series bands; output channel k goes to band k. */
    private static final Token[] TIME_SERIES_BANDS = {
        PredefinedTokens.BAND_TIME_SERIES_1,
        PredefinedTokens.BAND_TIME_SERIES_2,
        PredefinedTokens.BAND_TIME_SERIES_3
    };
    /** Peak of the sine waves, in counts. */
    private static final double AMPLITUDE = 100000;
    /** Current drawn by a powered sensor, and by the controller board, in mA. */
    private static final int SENSOR_MILLIAMPS = 40;
    private static final int CONTROLLER_MILLIAMPS = 250;
    /** The SOH payloads of band/soh/arm/, each answered alone by status/soh?payload=N. */
    private static final Token[] SOH_PAYLOADS = {
        PredefinedTokens.PAYLOAD_SOH_POWER,
        PredefinedTokens.PAYLOAD_SOH_TIMING,
        PredefinedTokens.PAYLOAD_SOH_GPS,
        PredefinedTokens.PAYLOAD_SOH_ADCS
    };

    private final Map m_settings;
    private final int m_serialNumber;
    private final InstrumentId m_instrumentId;
    private final String m_resourcePrefix;
    private final long m_startNanos;
    /** The wall and monotonic clocks at the start, between which the drift is measured. */
    private final long m_startWall;
    private final long m_startMonotonic;
    private final long m_bufferNanos;

    private HttpServer m_arm;
    /** The ARM on port 80 of its address, where the station acknowledges data; null if not there. */
    private HttpServer m_armOnPort80;
    private HttpServer m_dsp;
    private DatagramSocket m_heartbeat;
    /** Posts new packets to the station while streaming is on; null otherwise. */
    private Timer m_streamer;
    /** Time of the next packet that the streamer posts. */
    private long m_nextStreamTime;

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
        new ArmStandIn(args).start();
    }

    /**
     * @param args the settings, as name=value
     */
    public ArmStandIn(String[] args)
    {
        this(parseSettings(args));
    }

    private static Map parseSettings(String[] args)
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
        settings.put("bufferseconds", "120");
        settings.put("supplyvoltage", "12.0");
        settings.put("temperature", "25.0");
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
        return settings;
    }

    private ArmStandIn(Map settings)
    {
        m_settings = settings;
        m_serialNumber = Integer.parseInt(setting("serialnumber"));
        // The station's model number for a Taurus is 11.
        m_instrumentId = new InstrumentId(11, m_serialNumber);
        m_resourcePrefix = "http://example.org/" + m_instrumentId.getString();
        // Packets start on whole seconds.
        m_startNanos = System.currentTimeMillis() / 1000 * NANOS_PER_SECOND;
        m_startWall = wallNanos();
        m_startMonotonic = System.nanoTime();
        m_bufferNanos = Long.parseLong(setting("bufferseconds")) * NANOS_PER_SECOND;

        m_values.put(uri("/arm/runningMode"), setting("runningmode"));
        m_values.put(uri("/arm/sensor"), "Sensor 1");
        for (int i = 0; i < CONTROL_LINE_FUNCTIONS.length; i++)
        {
            m_values.put(uri("/arm/ctrlLine" + (i + 1) + "Function/default"), CONTROL_LINE_FUNCTIONS[i]);
        }
        m_values.put(uri("/arm/spLpMode/default"), "LP");
        m_values.put(uri("/arm/xyzUvwMode/default"), "XYZ");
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

        HttpHandler armHandler = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                handleArm(exchange);
            }
        };
        HttpServer arm = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(setting("port"))), 0);
        m_arm = arm;
        arm.createContext("/", armHandler);
        arm.start();

        // The station posts its data acknowledgements to port 80 of the ARM's address. A station
        // on port 80 listens on every address, so the ARM answers there only when the station is
        // on another port.
        String station = setting("station");
        int stationPort = station == null ? 0 : new URL(station).getPort();
        if (stationPort != 80 && stationPort != -1)
        {
            try
            {
                m_armOnPort80 = HttpServer.create(new InetSocketAddress(address, 80), 0);
                m_armOnPort80.createContext("/", armHandler);
                m_armOnPort80.start();
            }
            catch (IOException e)
            {
                log("port 80 of " + setting("address") + " is taken, so acknowledgements are not counted: " + e);
            }
        }

        HttpServer dsp = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(setting("dspport"))), 0);
        m_dsp = dsp;
        dsp.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                handleDsp(exchange);
            }
        });
        dsp.start();

        final DatagramSocket heartbeat = new DatagramSocket(new InetSocketAddress(address, Integer.parseInt(setting("heartbeatport"))));
        m_heartbeat = heartbeat;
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
                        if (!heartbeat.isClosed())
                        {
                            log("heartbeat receive failed: " + e);
                        }
                        return;
                    }
                }
            }
        };
        listener.setDaemon(true);
        listener.start();

        log("ARM of " + m_instrumentId.getString() + " on http://" + setting("address") + ":" + setting("port")
            + "/" + (m_armOnPort80 != null ? " and port 80" : "") + ", DSP on port " + setting("dspport")
            + ", heartbeat on UDP " + setting("heartbeatport"));
    }

    /**
     * Stops answering: closes the HTTP servers and the heartbeat socket and ends streaming.
     */
    public void stop()
    {
        setStreaming(false);
        m_arm.stop(0);
        if (m_armOnPort80 != null)
        {
            m_armOnPort80.stop(0);
        }
        m_dsp.stop(0);
        m_heartbeat.close();
        log("ARM of " + m_instrumentId.getString() + " stopped");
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
                long oldest = firstTime(PredefinedTokens.BAND_TIME_SERIES_1, System.currentTimeMillis() * 1000000L);
                reply(exchange, 200, "application/octet-stream",
                      binaryRdf(new NPTriple[] {
                          new NPTriple(PredefinedTokens.RESOURCE_DIGITIZER_ARM_OLDEST_PACKET_TIME,
                                       PredefinedTokens.RDF_VALUE, new Long(oldest))}));
            }
            else if (path.equals("/data") || path.equals("/data/"))
            {
                handleData(exchange, query);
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
                handleSoh(exchange, query);
            }
            else if (path.equals("/status/apollo"))
            {
                m_apolloStatus = query;
                replyText(exchange, 200, "apollo " + query);
            }
            else if (path.equals("/status/data/send"))
            {
                m_dataMode = query;
                setStreaming("streaming".equals(query));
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
                    synchronized (this)
                    {
                        m_values.put(uri("/powerManager/sensorPower"), query.substring("sensor=".length()));
                    }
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

    private synchronized String value(String relativeUri)
    {
        return (String) m_values.get(uri(relativeUri));
    }

    private int sampleRate()
    {
        return Integer.parseInt(value("/dsp/main/samplerate"));
    }

    private int channels()
    {
        return Math.min(Integer.parseInt(value("/dsp/main/outputchannels")), TIME_SERIES_BANDS.length);
    }

    private static long now()
    {
        return System.currentTimeMillis() * 1000000L;
    }

    /**
     * The buffer's origin: the ARM has been recording since bufferSeconds before the stand-in
     * started, and sequence numbers count packets from here.
     */
    private long origin()
    {
        return m_startNanos - m_bufferNanos;
    }

    /**
     * The bands whose packets this ARM buffers: the configured output channels, then SOH.
     */
    private List dataBands()
    {
        List bands = new ArrayList();
        for (int i = 0; i < channels(); i++)
        {
            bands.add(TIME_SERIES_BANDS[i]);
        }
        bands.add(PredefinedTokens.BAND_SOH_ARM);
        return bands;
    }

    /**
     * The band of that name (BandNameString) if this ARM makes it, else null.
     */
    private Token band(String bandName)
    {
        List bands = dataBands();
        bands.add(PredefinedTokens.BAND_SOH_ARM_META);
        for (Iterator i = bands.iterator(); i.hasNext();)
        {
            Token band = (Token) i.next();
            if (band.getString().equals(bandName))
            {
                return band;
            }
        }
        return null;
    }

    private static long period(Token band)
    {
        return band.equals(PredefinedTokens.BAND_SOH_ARM) ? SOH_PERIOD : TIME_SERIES_PERIOD;
    }

    /**
     * How many packets of the band have been made by the given time: a time-series packet once
     * its second has passed, an SOH packet at its time; the one metadata packet at the origin.
     */
    private int madeCount(Token band, long time)
    {
        if (band.equals(PredefinedTokens.BAND_SOH_ARM_META))
        {
            return 1;
        }
        long count = Math.floorDiv(time - origin(), period(band));
        if (band.equals(PredefinedTokens.BAND_SOH_ARM))
        {
            count++;
        }
        return (int) Math.max(0, count);
    }

    /**
     * The sequence number of the oldest packet of the band still in the buffer at that time.
     */
    private int firstSeq(Token band, long time)
    {
        if (band.equals(PredefinedTokens.BAND_SOH_ARM_META))
        {
            return 0;
        }
        return (int) Math.max(0, madeCount(band, time) - m_bufferNanos / period(band));
    }

    private long firstTime(Token band, long time)
    {
        return origin() + firstSeq(band, time) * period(band);
    }

    /**
     * The station's data requests (AcquisitionManager.getData): without a query its grab of all
     * buffered packets, with one the packets of one band in a sequence and/or time range.
     */
    private void handleData(HttpExchange exchange, String query) throws IOException
    {
        long now = now();
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        if (query == null || query.length() == 0)
        {
            for (Iterator i = dataBands().iterator(); i.hasNext();)
            {
                Token band = (Token) i.next();
                writePackets(packets, band, firstSeq(band, now), madeCount(band, now) - 1);
            }
            reply(exchange, 200, NP_MEDIA_TYPE, packets.toByteArray());
            return;
        }
        Map params = parseQuery(query);
        Token band = band((String) params.get("bandnamestring"));
        if (band == null)
        {
            replyText(exchange, 404, "this ARM makes no band " + params.get("bandnamestring"));
            return;
        }
        long first = firstSeq(band, now);
        long from = first;
        long to = madeCount(band, now) - 1;
        long startSeqNo = longParam(params, "startseqno");
        long endSeqNo = longParam(params, "endseqno");
        long startTime = longParam(params, "starttime");
        long endTime = longParam(params, "endtime");
        // -1 leaves a bound unset; the metadata band has no times.
        if (startSeqNo >= 0)
        {
            from = Math.max(from, startSeqNo);
        }
        if (endSeqNo >= 0)
        {
            to = Math.min(to, endSeqNo);
        }
        if (!band.equals(PredefinedTokens.BAND_SOH_ARM_META))
        {
            // The packets that overlap [StartTime, EndTime].
            if (startTime >= 0)
            {
                from = Math.max(from, Math.floorDiv(startTime - origin(), period(band)));
            }
            if (endTime >= 0)
            {
                to = Math.min(to, Math.floorDiv(endTime - origin(), period(band)));
            }
        }
        if (from > to)
        {
            boolean older = (endSeqNo >= 0 && endSeqNo < first)
                || (endTime >= 0 && !band.equals(PredefinedTokens.BAND_SOH_ARM_META) && endTime < firstTime(band, now));
            replyText(exchange, older ? 410 : 404, (older ? "no longer buffered: " : "not made yet: ") + query);
            return;
        }
        writePackets(packets, band, (int) from, (int) to);
        reply(exchange, 200, NP_MEDIA_TYPE, packets.toByteArray());
    }

    private static Map parseQuery(String query) throws IOException
    {
        Map params = new LinkedHashMap();
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int equals = pairs[i].indexOf('=');
            if (equals > 0)
            {
                params.put(pairs[i].substring(0, equals).toLowerCase(),
                           URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static long longParam(Map params, String name)
    {
        String text = (String) params.get(name);
        return text == null ? -1 : Long.parseLong(text);
    }

    private void writePackets(ByteArrayOutputStream out, Token band, int from, int to) throws IOException
    {
        DataOutputStream stream = new DataOutputStream(out);
        for (int seqNo = from; seqNo <= to; seqNo++)
        {
            packet(band, seqNo).write(stream);
        }
        stream.flush();
    }

    private NPPacket packet(Token band, int seqNo) throws IOException
    {
        if (band.equals(PredefinedTokens.BAND_SOH_ARM_META))
        {
            return sohMetadataPacket();
        }
        long time = origin() + seqNo * period(band);
        if (band.equals(PredefinedTokens.BAND_SOH_ARM))
        {
            return sohPacket(seqNo, time, SOH_PAYLOADS);
        }
        return timeSeriesPacket(band, seqNo, time);
    }

    /**
     * One second of a sine wave on the band's channel k, of period 2k seconds, Steim1 encoded.
     */
    private NPPacket timeSeriesPacket(Token band, int seqNo, long time) throws IOException
    {
        int rate = sampleRate();
        int channel = 1;
        while (!TIME_SERIES_BANDS[channel - 1].equals(band))
        {
            channel++;
        }
        double frequency = 1.0 / (2 * channel);
        int[] samples = new int[rate];
        for (int i = 0; i < rate; i++)
        {
            double seconds = (double) (time - origin()) / NANOS_PER_SECOND + (double) i / rate;
            samples[i] = (int) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * frequency * seconds));
        }
        // One record holds them all even at one sample a word: 13 in the first frame, 15 in each
        // other frame.
        EncodeSteim encoder = new EncodeSteim(samples, rate, 64 + 64 * (rate / 15 + 2));
        encoder.encodeFromInt();
        DataRecord record = encoder.getDataRecords().get(0);

        NPPacket packet = new NPPacket(seqNo, -1, time, new EarthLocation(), m_instrumentId, band);
        SteimTimeSeriesPayload payload = new SteimTimeSeriesPayload(packet.getHeader(), PredefinedTokens.PAYLOAD_TIME_SERIES);
        payload.setData(record.getCompressedSamples(), (short) rate);
        payload.setNumSamples(rate);
        payload.addExtHeader(new ExtensionHeader(packet.getHeader(),
            new NPTriple(PredefinedTokens.NP_SAMPLE_RATE, new Short((short) rate))));
        payload.addExtHeader(new ExtensionHeader(packet.getHeader(),
            new NPTriple(PredefinedTokens.NP_NUM_SAMPLES, new Short((short) rate))));
        packet.addPayload(payload);
        return packet;
    }

    /**
     * An SOH packet (band/soh/arm/) with the given payloads as they read at that time. Its
     * metadata is the metadata packet, sequence number 0.
     */
    private NPPacket sohPacket(int seqNo, long time, Token[] payloadNames)
    {
        NPPacket packet = new NPPacket(seqNo, 0, time, new EarthLocation(), m_instrumentId, PredefinedTokens.BAND_SOH_ARM);
        for (int i = 0; i < payloadNames.length; i++)
        {
            BinaryRDFPayload payload = new BinaryRDFPayload(packet.getHeader(), payloadNames[i]);
            addSohValues(payload, payloadNames[i], time);
            packet.addPayload(payload);
        }
        return packet;
    }

    private void addSohValues(BinaryRDFPayload payload, Token payloadName, long time)
    {
        if (payloadName.equals(PredefinedTokens.PAYLOAD_SOH_POWER))
        {
            boolean sensorOn = "on".equals(value("/powerManager/sensorPower"));
            int millivolts = (int) Math.round(Double.parseDouble(setting("supplyvoltage")) * 1000);
            addValue(payload, PredefinedTokens.RESOURCE_POWERSUPPLY_VOLTAGE, new Integer(millivolts));
            addValue(payload, PredefinedTokens.RESOURCE_DIGITIZER_CURRENT,
                     new Integer(25 + 10 * channels() + sampleRate() / 50));
            addValue(payload, PredefinedTokens.RESOURCE_SENSOR_CURRENT, new Integer(sensorOn ? SENSOR_MILLIAMPS : 0));
            addValue(payload, PredefinedTokens.RESOURCE_CONTROLLER_CURRENT, new Integer(CONTROLLER_MILLIAMPS));
            // Nothing is attached to the NMX bus or the serial ports.
            addValue(payload, PredefinedTokens.RESOURCE_NMXBUS_CURRENT, new Integer(0));
            addValue(payload, PredefinedTokens.RESOURCE_SERIAL_CURRENT, new Integer(0));
            addValue(payload, PredefinedTokens.RESOURCE_POWER_STATUS, millivolts >= 10000
                     ? PredefinedTokens.NMX_SOH_POWER_OK : PredefinedTokens.NMX_SOH_POWER_NO_POWER_ERROR);
            addValue(payload, PredefinedTokens.RESOURCE_SENSOR_STATUS, sensorOn
                     ? PredefinedTokens.NMX_SOH_POWER_OK : PredefinedTokens.NMX_SOH_POWER_NO_POWER_ERROR);
        }
        else if (payloadName.equals(PredefinedTokens.PAYLOAD_SOH_TIMING))
        {
            long drift = clockDrift();
            long size = Math.abs(drift);
            addValue(payload, PredefinedTokens.RESOURCE_DIGITIZER_TIMING_ERROR, new Long(drift));
            // The wall clock reads microseconds.
            addValue(payload, PredefinedTokens.RESOURCE_DIGITIZER_TIMING_UNCERTAINTY, new Long(size + 1000));
            addValue(payload, PredefinedTokens.RESOURCE_DIGITIZER_TIMING_STATUS, size <= 1000000
                     ? PredefinedTokens.NMX_SOH_TIMING_STATUS_TIME_OK : PredefinedTokens.NMX_SOH_TIMING_STATUS_BAD_TIME);
            addValue(payload, PredefinedTokens.RESOURCE_DIGITIZER_TIMING_PHASELOCK, size <= 100000
                     ? PredefinedTokens.NMX_SOH_TIMING_PHASE_FINE_LOCK
                     : size <= 1000000 ? PredefinedTokens.NMX_SOH_TIMING_PHASE_COARSE_LOCK
                     : PredefinedTokens.NMX_SOH_TIMING_PHASE_NO_LOCK);
        }
        else if (payloadName.equals(PredefinedTokens.PAYLOAD_SOH_GPS))
        {
            // This ARM has no GPS receiver.
            addValue(payload, PredefinedTokens.RESOURCE_GPS_STATUS, PredefinedTokens.NMX_SOH_GPS_STATUS_OFF);
        }
        else if (payloadName.equals(PredefinedTokens.PAYLOAD_SOH_ADCS))
        {
            double day = 86400.0 * NANOS_PER_SECOND;
            double swing = 2 * Math.sin(2 * Math.PI * (time % (long) day) / day);
            addValue(payload, PredefinedTokens.RESOURCE_DIGITIZER_TEMPERATURE,
                     new Double(Double.parseDouble(setting("temperature")) + swing));
            // This ARM has no media bay door to open.
            addValue(payload, PredefinedTokens.RESOURCE_MEDIABAY_DOOR_STATE, PredefinedTokens.NMX_SOH_DOOR_CLOSED);
        }
    }

    private static void addValue(BinaryRDFPayload payload, Token resource, Object value)
    {
        payload.addTriple(new NPTriple(resource, PredefinedTokens.RDF_VALUE, value, true));
    }

    /**
     * How far (ns) the wall clock has moved from the monotonic clock since the start.
     */
    private long clockDrift()
    {
        return (wallNanos() - m_startWall) - (System.nanoTime() - m_startMonotonic);
    }

    private static long wallNanos()
    {
        java.time.Instant wall = java.time.Instant.now();
        return wall.getEpochSecond() * NANOS_PER_SECOND + wall.getNano();
    }

    /**
     * The SOH metadata packet (band/soh/arm/meta/): the resources of the Taurus, which of them are
     * the channels of band/soh/arm/ and in which payload, their units, and the label and severity
     * of each status value.
     */
    private NPPacket sohMetadataPacket()
    {
        NPPacket packet = new NPPacket(0, -1, origin(), new EarthLocation(), m_instrumentId, PredefinedTokens.BAND_SOH_ARM_META);
        MetadataPayload meta = new MetadataPayload(packet.getHeader(), PredefinedTokens.PAYLOAD_META);
        String band = new BandId(m_instrumentId, PredefinedTokens.BAND_SOH_ARM).toString();
        Token power = PredefinedTokens.PAYLOAD_SOH_POWER;
        Token timing = PredefinedTokens.PAYLOAD_SOH_TIMING;
        Token milliamps = PredefinedTokens.NMX_UNIT_MILLIAMPS;

        LookupToken root = new LookupToken("/");
        meta.addType(root, PredefinedTokens.NMX_TYPE_TAURUS);

        meta.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_POWERSUPPLY, PredefinedTokens.NMX_TYPE_POWERSUPPLY, PredefinedTokens.LABEL_POWERSUPPLY);
        addChannel(meta, band, PredefinedTokens.RESOURCE_POWERSUPPLY, PredefinedTokens.RESOURCE_POWERSUPPLY_VOLTAGE,
                   PredefinedTokens.NMX_TYPE_VOLTAGE, PredefinedTokens.LABEL_POWERSUPPLY_VOLTAGE, PredefinedTokens.NMX_UNIT_MILLIVOLTS, power);
        meta.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_NMXBUS, PredefinedTokens.NMX_TYPE_NMXBUS, PredefinedTokens.LABEL_NMXBUS);
        addChannel(meta, band, PredefinedTokens.RESOURCE_NMXBUS, PredefinedTokens.RESOURCE_NMXBUS_CURRENT,
                   PredefinedTokens.NMX_TYPE_CURRENT, PredefinedTokens.LABEL_NMXBUS_CURRENT, milliamps, power);
        meta.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_SERIAL, PredefinedTokens.NMX_TYPE_SERIAL, PredefinedTokens.LABEL_SERIAL);
        addChannel(meta, band, PredefinedTokens.RESOURCE_SERIAL, PredefinedTokens.RESOURCE_SERIAL_CURRENT,
                   PredefinedTokens.NMX_TYPE_CURRENT, PredefinedTokens.LABEL_SERIAL_CURRENT, milliamps, power);
        meta.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.NMX_TYPE_CONTROLLER, PredefinedTokens.LABEL_CONTROLLER);
        addChannel(meta, band, PredefinedTokens.RESOURCE_CONTROLLER, PredefinedTokens.RESOURCE_CONTROLLER_CURRENT,
                   PredefinedTokens.NMX_TYPE_CURRENT, PredefinedTokens.LABEL_CONTROLLER_CURRENT, milliamps, power);
        meta.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_SENSOR, PredefinedTokens.NMX_TYPE_SENSOR, PredefinedTokens.LABEL_SENSOR);
        addChannel(meta, band, PredefinedTokens.RESOURCE_SENSOR, PredefinedTokens.RESOURCE_SENSOR_CURRENT,
                   PredefinedTokens.NMX_TYPE_CURRENT, PredefinedTokens.LABEL_SENSOR_CURRENT, milliamps, power);
        addChannel(meta, band, PredefinedTokens.RESOURCE_SENSOR, PredefinedTokens.RESOURCE_SENSOR_STATUS,
                   PredefinedTokens.NMX_TYPE_SENSOR_STATUS, PredefinedTokens.LABEL_SENSOR_STATUS, null, power);
        meta.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_POWER_MANAGER, PredefinedTokens.NMX_TYPE_POWER_MANAGER, PredefinedTokens.LABEL_POWER_MANAGER);
        addChannel(meta, band, PredefinedTokens.RESOURCE_POWER_MANAGER, PredefinedTokens.RESOURCE_POWER_STATUS,
                   PredefinedTokens.NMX_TYPE_POWER_STATUS, PredefinedTokens.LABEL_POWER_STATUS, null, power);

        meta.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_DIGITIZER, PredefinedTokens.NMX_TYPE_DIGITIZER, PredefinedTokens.LABEL_DIGITIZER);
        addChannel(meta, band, PredefinedTokens.RESOURCE_DIGITIZER, PredefinedTokens.RESOURCE_DIGITIZER_CURRENT,
                   PredefinedTokens.NMX_TYPE_CURRENT, PredefinedTokens.LABEL_DIGITIZER_CURRENT, milliamps, power);
        addChannel(meta, band, PredefinedTokens.RESOURCE_DIGITIZER, PredefinedTokens.RESOURCE_DIGITIZER_TEMPERATURE,
                   PredefinedTokens.NMX_TYPE_TEMPERATURE, PredefinedTokens.LABEL_DIGITIZER_TEMPERATURE, PredefinedTokens.NMX_UNIT_CELSIUS,
                   PredefinedTokens.PAYLOAD_SOH_ADCS);
        meta.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_DIGITIZER, PredefinedTokens.RESOURCE_DIGITIZER_TIMING,
                                    PredefinedTokens.NMX_TYPE_TIMING, PredefinedTokens.LABEL_DIGITIZER_TIMING);
        addChannel(meta, band, PredefinedTokens.RESOURCE_DIGITIZER_TIMING, PredefinedTokens.RESOURCE_DIGITIZER_TIMING_STATUS,
                   PredefinedTokens.NMX_TYPE_TIME_STATUS, PredefinedTokens.LABEL_DIGITIZER_TIMING_STATUS, null, timing);
        addChannel(meta, band, PredefinedTokens.RESOURCE_DIGITIZER_TIMING, PredefinedTokens.RESOURCE_DIGITIZER_TIMING_PHASELOCK,
                   PredefinedTokens.NMX_TYPE_PHASELOCK, PredefinedTokens.LABEL_DIGITIZER_TIMING_PHASELOCK, null, timing);
        addChannel(meta, band, PredefinedTokens.RESOURCE_DIGITIZER_TIMING, PredefinedTokens.RESOURCE_DIGITIZER_TIMING_ERROR,
                   PredefinedTokens.NMX_TYPE_TIME_ERROR, PredefinedTokens.LABEL_DIGITIZER_TIMING_ERROR, PredefinedTokens.NMX_UNIT_NANOSECONDS, timing);
        addChannel(meta, band, PredefinedTokens.RESOURCE_DIGITIZER_TIMING, PredefinedTokens.RESOURCE_DIGITIZER_TIMING_UNCERTAINTY,
                   PredefinedTokens.NMX_TYPE_TIME_UNCERTAINTY, PredefinedTokens.LABEL_DIGITIZER_TIMING_UNCERTAINTY, PredefinedTokens.NMX_UNIT_NANOSECONDS, timing);
        meta.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_DIGITIZER, PredefinedTokens.RESOURCE_GPS,
                                    PredefinedTokens.NMX_TYPE_GPS, PredefinedTokens.LABEL_GPS);
        addChannel(meta, band, PredefinedTokens.RESOURCE_GPS, PredefinedTokens.RESOURCE_GPS_STATUS,
                   PredefinedTokens.NMX_TYPE_GPS_STATUS, PredefinedTokens.LABEL_GPS_STATUS, null, PredefinedTokens.PAYLOAD_SOH_GPS);

        meta.addPartOfTypeWithLabel(root, PredefinedTokens.RESOURCE_MEDIABAY, PredefinedTokens.NMX_TYPE_MEDIABAY, PredefinedTokens.LABEL_MEDIABAY);
        meta.addPartOfTypeWithLabel(PredefinedTokens.RESOURCE_MEDIABAY, PredefinedTokens.RESOURCE_MEDIABAY_DOOR,
                                    PredefinedTokens.NMX_TYPE_DOOR, PredefinedTokens.LABEL_MEDIABAY_DOOR);
        addChannel(meta, band, PredefinedTokens.RESOURCE_MEDIABAY_DOOR, PredefinedTokens.RESOURCE_MEDIABAY_DOOR_STATE,
                   PredefinedTokens.NMX_TYPE_DOOR_STATE, PredefinedTokens.LABEL_MEDIABAY_DOOR_STATE, null, PredefinedTokens.PAYLOAD_SOH_ADCS);

        Token ok = PredefinedTokens.NMX_TERMS_SEVERITY_OK;
        Token warning = PredefinedTokens.NMX_TERMS_SEVERITY_WARNING;
        Token error = PredefinedTokens.NMX_TERMS_SEVERITY_ERROR;
        addState(meta, PredefinedTokens.NMX_SOH_POWER_OK, PredefinedTokens.LABEL_SOH_POWER_OK, ok);
        addState(meta, PredefinedTokens.NMX_SOH_POWER_NO_POWER_ERROR, PredefinedTokens.LABEL_SOH_POWER_NO_POWER, error);
        addState(meta, PredefinedTokens.NMX_SOH_TIMING_STATUS_TIME_OK, PredefinedTokens.LABEL_SOH_TIMING_STATUS_TIME_OK, ok);
        addState(meta, PredefinedTokens.NMX_SOH_TIMING_STATUS_BAD_TIME, PredefinedTokens.LABEL_SOH_TIMING_STATUS_BAD_TIME, error);
        addState(meta, PredefinedTokens.NMX_SOH_TIMING_PHASE_FINE_LOCK, PredefinedTokens.LABEL_SOH_TIMING_PHASE_FINE_LOCK, ok);
        addState(meta, PredefinedTokens.NMX_SOH_TIMING_PHASE_COARSE_LOCK, PredefinedTokens.LABEL_SOH_TIMING_PHASE_COARSE_LOCK, warning);
        addState(meta, PredefinedTokens.NMX_SOH_TIMING_PHASE_NO_LOCK, PredefinedTokens.LABEL_SOH_TIMING_PHASE_NO_LOCK, error);
        addState(meta, PredefinedTokens.NMX_SOH_GPS_STATUS_OFF, PredefinedTokens.LABEL_SOH_GPS_STATUS_OFF, warning);
        addState(meta, PredefinedTokens.NMX_SOH_DOOR_CLOSED, PredefinedTokens.LABEL_SOH_DOOR_CLOSED, ok);

        packet.addPayload(meta);
        return packet;
    }

    /**
     * A channel: a part of its device, typed and labelled, with its units if it has any, found in
     * the given payload of the SOH band.
     */
    private static void addChannel(MetadataPayload meta, String band, Token device, Token channel, Token type,
                                   Token label, Token units, Token payload)
    {
        meta.addPartOfTypeWithLabel(device, channel, type, label);
        if (units != null)
        {
            meta.addTriple(new NPTriple(channel, PredefinedTokens.NMX_TERMS_UNITS, units, false));
        }
        meta.addBandPayload(channel, band, payload);
    }

    /**
     * What a status value means: its label and severity.
     */
    private static void addState(MetadataPayload meta, Token value, Token label, Token severity)
    {
        meta.addLabel(value, label);
        meta.addTriple(new NPTriple(value, PredefinedTokens.NMX_TERMS_SEVERITY, severity, false));
    }

    /**
     * status/soh?payload=N: an SOH packet holding that payload as it reads now.
     */
    private void handleSoh(HttpExchange exchange, String query) throws IOException
    {
        String number = query != null && query.startsWith("payload=") ? query.substring("payload=".length()) : "";
        for (int i = 0; i < SOH_PAYLOADS.length; i++)
        {
            if (String.valueOf(SOH_PAYLOADS[i].getNumber()).equals(number))
            {
                long now = now();
                NPPacket packet = sohPacket(madeCount(PredefinedTokens.BAND_SOH_ARM, now) - 1, now,
                                            new Token[] {SOH_PAYLOADS[i]});
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(bytes);
                packet.write(stream);
                stream.flush();
                reply(exchange, 200, NP_MEDIA_TYPE, bytes.toByteArray());
                return;
            }
        }
        replyText(exchange, 404, "no SOH payload " + query);
    }

    /**
     * Turns posting of new packets to the station on or off.
     */
    private synchronized void setStreaming(boolean streaming)
    {
        String station = setting("station");
        if (streaming && m_streamer == null && station != null)
        {
            m_nextStreamTime = now();
            m_streamer = new Timer("Streamer", true);
            m_streamer.schedule(new TimerTask() {
                public void run()
                {
                    streamNewPackets();
                }
            }, 1000, 1000);
            log("streaming to " + station);
        }
        else if (!streaming && m_streamer != null)
        {
            m_streamer.cancel();
            m_streamer = null;
            log("streaming stopped");
        }
    }

    /**
     * Posts the packets made since the last post to the station's acq/ receiver. Packets whose
     * post fails are left to the station's gap requests.
     */
    private void streamNewPackets()
    {
        long from;
        long now = now();
        synchronized (this)
        {
            from = m_nextStreamTime;
            m_nextStreamTime = now;
        }
        String station = setting("station");
        try
        {
            ByteArrayOutputStream packets = new ByteArrayOutputStream();
            for (Iterator i = dataBands().iterator(); i.hasNext();)
            {
                Token band = (Token) i.next();
                writePackets(packets, band, madeCount(band, from), madeCount(band, now) - 1);
            }
            if (packets.size() == 0)
            {
                return;
            }
            HttpURLConnection post = (HttpURLConnection) new URL(station + (station.endsWith("/") ? "" : "/") + "acq/").openConnection();
            post.setConnectTimeout(5000);
            post.setReadTimeout(10000);
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", NP_MEDIA_TYPE);
            post.setFixedLengthStreamingMode(packets.size());
            OutputStream out = post.getOutputStream();
            packets.writeTo(out);
            out.close();
            int status = post.getResponseCode();
            post.disconnect();
            if (status != 200)
            {
                log("station answered " + status + " to " + packets.size() + " bytes of packets");
            }
        }
        catch (Exception e)
        {
            log("posting packets to " + station + " failed: " + e);
        }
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
