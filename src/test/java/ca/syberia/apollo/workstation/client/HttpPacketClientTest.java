/*
 * Tests HttpPacketClient against a fake station, a recording timer and a collecting consumer. The
 * fake station answers over a raw loopback ServerSocket on its own thread. The Timer subclass
 * records each retry instead of running it, and the consumer keeps the packets it is handed.
 * Retries happen only when a test calls run on a recorded task, so the test decides exactly when
 * each reconnect attempt occurs. stop disconnects the client, then closes the station's sockets,
 * then cancels the timer.
 */
package ca.syberia.apollo.workstation.client;

import static ca.syberia.apollo.retrieval.StoreFixture.BAND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.core.acq.AddressableNpDataBlock;
import ca.syberia.apollo.core.acq.AddressableNpDataBlockConsumer;
import ca.syberia.apollo.core.acq.DataBlockCounter;
import ca.syberia.apollo.core.acq.shortTermComplete.DisabledShortTermCompleteConfiguration;
import ca.syberia.apollo.discovery.NetworkInstrumentImpl;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.apollo.retrieval.store.retrieval.live.LiveAndHistoricalNpRetrievalParameters;
import ca.syberia.apollo.workstation.client.HttpSourceDescription.SourceStatus;
import ca.syberia.field.InstrumentId;
import ca.syberia.packet.np.core.NPPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;

/**
 * The workstation's live packet client over HTTP: it connects to a station's live NP servlet,
 * hands the packets it reads to the acquisition, and on failure retries on the host's timer,
 * unless the station does not serve live packets at all.
 */
public class HttpPacketClientTest
{
    /** The host's timer; the retries it is given are kept here and run by the test. */
    private static final class RetryTimer extends Timer
    {
        /**
         * Parallel to m_delays: entry i of each comes from the same schedule call.
         */
        final List<TimerTask> m_tasks = new ArrayList<TimerTask>();
        final List<Long> m_delays = new ArrayList<Long>();

        RetryTimer()
        {
            // true makes the timer's thread a daemon, so it cannot keep the JVM alive.
            super(true);
        }

        /**
         * Only the three-argument fixed-delay overload is intercepted. The task is recorded and
         * never started by the timer, and the period is dropped.
         */
        public void schedule(TimerTask task, long delay, long period)
        {
            m_tasks.add(task);
            m_delays.add(delay);
        }
    }

    private static final class Consumer implements AddressableNpDataBlockConsumer
    {
        /**
         * Synchronized because the client's reading thread adds packets while the test thread
         * polls the size.
         */
        final List<NPPacket> m_packets = Collections.synchronizedList(new ArrayList<NPPacket>());

        public void consumeNpDataBlock(AddressableNpDataBlock addressable)
        {
            // Records only what getNextNpPacket returns for each block handed over.
            m_packets.add(addressable.getBlock().getNextNpPacket());
        }

        public int getNpDataBlocksConsumed()
        {
            return m_packets.size();
        }

        public DataBlockCounter getSourcesWithCount()
        {
            return null;
        }
    }

    /** A station's live servlet: answers each request with the status and body set, and keeps the connection open. */
    private static final class Station extends Thread
    {
        final ServerSocket m_socket;
        /**
         * Volatile, together with m_body, so values the test thread sets between requests are seen
         * by the accept loop for the next answer.
         */
        volatile String m_status;
        volatile byte[] m_body;
        final List<String> m_requests = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Accepted connections are never closed by run; they are kept here so close can shut them.
         */
        final List<Socket> m_open = Collections.synchronizedList(new ArrayList<Socket>());

        Station(int port, String status, byte[] body) throws IOException
        {
            m_socket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
            m_status = status;
            m_body = body;
            setDaemon(true);
            start();
        }

        public void run()
        {
            try
            {
                while (true)
                {
                    Socket socket = m_socket.accept();
                    m_open.add(socket);
                    InputStream in = socket.getInputStream();
                    StringBuilder request = new StringBuilder();
                    // Reads one byte at a time until the blank line that ends the headers. If the
                    // stream ends first, the partial request is still recorded.
                    while (!request.toString().endsWith("\r\n\r\n"))
                    {
                        int c = in.read();
                        if (c < 0)
                        {
                            break;
                        }
                        // The byte-to-char cast is enough for the ASCII request lines the client
                        // sends.
                        request.append((char) c);
                    }
                    m_requests.add(request.toString());
                    OutputStream out = socket.getOutputStream();
                    // There is no Content-Length header and the socket stays open, so the client
                    // keeps reading the body as a live stream.
                    out.write(("HTTP/1.1 " + m_status + "\r\nContent-Type: application/dns.ca.nmx.np\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                    out.write(m_body);
                    out.flush();
                }
            }
            catch (IOException closed)
            {
                // stopped
            }
        }

        /**
         * Closing the server socket makes the blocked accept throw, which ends run.
         */
        void close() throws IOException
        {
            m_socket.close();
            for (Socket socket : m_open)
            {
                socket.close();
            }
        }
    }

    private final RetryTimer m_timer = new RetryTimer();
    private final Consumer m_consumer = new Consumer();
    private final HttpPacketClient m_client = new HttpPacketClient(m_consumer, m_timer);
    private Station m_station;

    @After
    public void stop() throws IOException
    {
        // The client disconnects before the station closes its side of the connections.
        m_client.disconnect();
        if (m_station != null)
        {
            m_station.close();
        }
        m_timer.cancel();
    }

    /**
     * Each number becomes the sequence number of one time-series packet, for example packets(3, 4,
     * 7) yields seqNos 3, 4 and 7. The packets are written back to back.
     */
    private static byte[] packets(int... seconds) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int s : seconds)
        {
            StoreFixture.timeSeries(BAND, s).write(new DataOutputStream(bytes));
        }
        return bytes.toByteArray();
    }

    private static void waitFor(HttpSourceDescription source, SourceStatus status) throws InterruptedException
    {
        // Polls up to 100 times at 50 ms, about 5 s, then asserts so that a timeout reports the
        // actual status.
        for (int i = 0; i < 100 && source.getStatus() != status; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(status, source.getStatus());
    }

    @Test
    public void aDeadStationIsRetriedOnTheTimerUntilItAnswersAndOneWithoutLivePacketsIsGivenUp() throws Exception
    {
        // Nothing listens on this port yet, so the first connection attempt fails.
        int port = StationProcess.freePort();
        HttpSourceDescription source = HttpSourceRegistry.get().getSource(
            new NetworkInstrumentImpl(new InstrumentId(InstrumentId.TAURUS, 1234), InetAddress.getByName("127.0.0.1"),
                System.currentTimeMillis(), null, port), "*", null, true);
        LiveAndHistoricalNpRetrievalParameters live = new LiveAndHistoricalNpRetrievalParameters(-1L, "*",
            LiveAndHistoricalNpRetrievalParameters.ChannelCategory.ALL, DisabledShortTermCompleteConfiguration.INSTANCE, false);

        // nothing listens: not available, and a retry every 30 s from now on
        m_client.addConnection(source, live);
        assertEquals(SourceStatus.NOT_AVAILABLE, source.getStatus());
        // The failed connect scheduled exactly one task, with a 30000 ms delay.
        assertEquals(1, m_timer.m_tasks.size());
        assertEquals(30000L, m_timer.m_delays.get(0).longValue());
        // the retry fails the same way, and schedules no second task
        m_timer.m_tasks.get(0).run();
        assertEquals(SourceStatus.NOT_AVAILABLE, source.getStatus());
        assertEquals(1, m_timer.m_tasks.size());

        // the station now answers, with packets: the retry connects and the packets arrive
        m_station = new Station(port, "200 OK", packets(3, 4, 7));
        // The same recorded task runs again, now that the station is listening.
        m_timer.m_tasks.get(0).run();
        waitFor(source, SourceStatus.RECEIVING);
        // Packets arrive on the client's thread, so the test polls for all three.
        for (int i = 0; i < 100 && m_consumer.m_packets.size() < 3; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(3, m_consumer.m_packets.size());
        // Order is kept: the third packet is the one given sequence number 7.
        assertEquals(7, m_consumer.m_packets.get(2).getSeqNo());
        assertEquals(BAND, m_consumer.m_packets.get(0).getBandId());
        // The first request line must carry the live parameters' servlet path and query.
        assertTrue(m_station.m_requests.get(0), m_station.m_requests.get(0).startsWith("GET " + live.getServletPathWithQuery() + " HTTP/1.1"));
        // the retry that connected cancelled itself
        assertFalse(m_timer.m_tasks.get(0).cancel());

        // a station that does not serve live packets is given up
        m_client.disconnect();
        // The next connection gets a 404 with an empty body. These fields are volatile, so the
        // station thread sees the change.
        m_station.m_status = "404 Not Found";
        m_station.m_body = new byte[0];
        m_client.addConnection(source, live);
        assertEquals(SourceStatus.NOT_SUPPORTED, source.getStatus());
        // Still one task: the NOT_SUPPORTED outcome scheduled no new retry.
        assertEquals(1, m_timer.m_tasks.size());
    }

    @Test
    public void aRetryAlreadyUnderWayWhenTheClientDisconnectsDoesNotConnectAgain() throws Exception
    {
        int port = StationProcess.freePort();
        // Serial 1235 gives this test an instrument distinct from the first test's.
        HttpSourceDescription source = HttpSourceRegistry.get().getSource(
            new NetworkInstrumentImpl(new InstrumentId(InstrumentId.TAURUS, 1235), InetAddress.getByName("127.0.0.1"),
                System.currentTimeMillis(), null, port), "*", null, true);
        LiveAndHistoricalNpRetrievalParameters live = new LiveAndHistoricalNpRetrievalParameters(-1L, "*",
            LiveAndHistoricalNpRetrievalParameters.ChannelCategory.ALL, DisabledShortTermCompleteConfiguration.INSTANCE, false);
        m_client.addConnection(source, live);
        assertEquals(1, m_timer.m_tasks.size());

        // the user disconnects while the timer's thread is starting the retry; the station is back
        m_client.disconnect();
        // The station starts only after the disconnect, so a connecting retry would show up as a
        // recorded request.
        m_station = new Station(port, "200 OK", packets(3));
        m_timer.m_tasks.get(0).run();
        // The retry scheduled before the disconnect sent nothing to the station.
        assertTrue(m_station.m_requests.isEmpty());
        assertEquals(SourceStatus.NOT_AVAILABLE, source.getStatus());
    }
}
