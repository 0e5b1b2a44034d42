package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import static ca.syberia.apollo.retrieval.StoreFixture.BAND;
import static ca.syberia.apollo.retrieval.StoreFixture.TAURUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.StationProcess;
import ca.syberia.apollo.StationProcess.Response;
import ca.syberia.apollo.core.channeldata.ChannelDataGuru;
import ca.syberia.apollo.core.channeldata.ChannelDataGuruImpl;
import ca.syberia.apollo.core.channeldata.ChannelDataGuruLocator;
import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.field.BandId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.GlobalMetadataImpl;
import ca.syberia.meta.MetadataLocator;
import ca.syberia.meta.MetadataSource;
import ca.syberia.meta.UniversalMetadata;
import ca.syberia.meta.source.SimpleMetadataSourceGetter;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.store.FileStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Server;

/**
 * The NP packets a data server gives of its store by channel and sequence number (/retrieval/np).
 */
public class NPPacketServletTest
{
    /**
     * A second band of the same instrument, so the store holds two channels to ask for.
     */
    private static final BandId BAND_2 = BandId.get(TAURUS, PredefinedTokens.BAND_TIME_SERIES_2);

    /** The host's locator, with the store's metadata and a data guru that reads the store. */
    private static final class Locator extends StoreFixture.Locator implements ChannelDataGuruLocator, MetadataLocator
    {
        private final ChannelDataGuru m_guru = new ChannelDataGuruImpl(null);
        private GlobalMetadata m_metadata;

        Locator(FileStore store)
        {
            super(store);
            // The metadata comes from the same store, so the store's channels are known to the
            // request.
            m_metadata = new GlobalMetadataImpl(new SimpleMetadataSourceGetter(store));
        }

        public ChannelDataGuru getDataGuru() { return m_guru; }
        public UniversalMetadata getUniversalMetadata() { return null; }
        public GlobalMetadata getMetadata() { return m_metadata; }
        public void setMetadata(GlobalMetadata globalMeta) { m_metadata = globalMeta; }
        public MetadataSource getMetadataSource(String id) { return null; }
        public MetadataSource getDefaultMetadataSource() { return null; }
        public boolean isMetadataSourceAvailable() { return false; }
    }

    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private FileStore m_store;
    private Locator m_locator;
    private Server m_server;
    private String m_url;

    @Before
    public void start() throws Exception
    {
        m_store = StoreFixture.makeStore(m_temp.newFolder("store"));
        // Only sequence numbers 0 to 9 exist for BAND_2, so a request for 50 finds nothing stored.
        for (int s = 0; s < 10; s++)
        {
            m_store.put(StoreFixture.timeSeries(BAND_2, s));
        }
        m_locator = new Locator(m_store);
        int port = StationProcess.freePort();
        m_url = "http://127.0.0.1:" + port + "/retrieval/np";
        m_server = StoreFixture.startServer(port, "/retrieval/np/*", NPPacketServlet.class.getName());
    }

    @After
    public void stop() throws Exception
    {
        // The server stops first, so no request is still served once the locator is restored and
        // the store is closed.
        m_server.stop();
        m_locator.restore();
        m_store.close();
    }

    @Test
    public void aChannelWhoseSequenceNumberTheStoreLacksGetsNoPacketsOfAnEarlierChannelsTime() throws Exception
    {
        // Each channels value is "band;start;" and is URL-encoded as a query value. The request
        // asks for one packet per channel with a timeOut of 0.
        Response response = new StationProcess.Client().get(m_url + "?numberOfPackets=1&timeOut=0"
            + "&channels=" + URLEncoder.encode(BAND + ";9;", StandardCharsets.UTF_8.name())
            + "&channels=" + URLEncoder.encode(BAND_2 + ";50;", StandardCharsets.UTF_8.name()));
        assertEquals(200, response.status);

        List<String> sent = new ArrayList<String>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(response.body));
        // For a ByteArrayInputStream, available() is the exact count of unread bytes, so the loop
        // ends right after the last packet is decoded.
        while (in.available() > 0)
        {
            NPPacket packet = NpPacketFactory.instance().create(in);
            // Keys such as BAND#9 let the assertion compare both band and sequence number in one
            // list.
            sent.add(packet.getBandId() + "#" + packet.getSeqNo());
        }
        // the first channel's packet 9; the second channel's packet 50 is not stored yet
        assertEquals(List.of(BAND + "#9"), sent);
    }

    @Test
    public void aLivePacketOfAChannelStillWaitedForIsSent() throws Exception
    {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The handler is driven directly here, with the body captured in a byte buffer.
        NPPacketsRequestHandler handler = new NPPacketsRequestHandler();
        handler.setResponse(StoreFixture.response(body));
        ReceivedChannel channel = new ReceivedChannel("channel", null, null);
        channel.setBandId(BAND_2.toString());
        handler.getReceivedChannels().add(channel);
        HashMap<ReceivedChannel, String> expected = new HashMap<ReceivedChannel, String>();
        expected.put(channel, "1");
        // The channel is entered in the map of channels still waited for, and the last assertion
        // expects this entry to be gone.
        handler.setChannelsWithExpectedPacketNum(expected);
        // the request's thread, as the wait sets it before it registers with the data monitor
        handler.setMonitor(new Thread());

        // A BAND_2 packet with sequence number 10, the band of the awaited channel.
        handler.processPacket(StoreFixture.timeSeries(BAND_2, 10));

        assertEquals(1, handler.getSentPacketsNumber());
        assertTrue(body.size() > 0);
        // Sending the awaited channel's packet removes its entry from the map.
        assertTrue(expected.isEmpty());
    }
}
