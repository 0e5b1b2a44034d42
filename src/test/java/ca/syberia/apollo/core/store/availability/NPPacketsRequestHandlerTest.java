package ca.syberia.apollo.core.store.availability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.core.acq.AcquisitionManager;
import ca.syberia.apollo.retrieval.StoreFixture;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Test;

/**
 * The live NP packets a request (/retrieval/NPPacket) still waits for once the stores have been
 * searched.
 */
public class NPPacketsRequestHandlerTest
{
    private final ByteArrayOutputStream m_body = new ByteArrayOutputStream();
    private final HashMap<ReceivedChannel, String> m_expected = new HashMap<ReceivedChannel, String>();

    /** A request for the latest packet of the fixture's band, which no store held. */
    private NPPacketsRequestHandler waitingHandler()
    {
        NPPacketsRequestHandler handler = new NPPacketsRequestHandler();
        handler.setResponse(StoreFixture.response(m_body));
        ReceivedChannel channel = new ReceivedChannel("channel", null, null);
        channel.setBandId(StoreFixture.BAND.toString());
        handler.getReceivedChannels().add(channel);
        m_expected.put(channel, "1");
        handler.setChannelsWithExpectedPacketNum(m_expected);
        handler.setMonitor(new Thread());
        return handler;
    }

    @Test
    public void withNoActiveStoreALivePacketOfAnyStoreIsSent() throws Exception
    {
        NPPacketsRequestHandler handler = waitingHandler();
        // every store was searched, so the store is left unset
        handler.processPacket(StoreFixture.timeSeries(StoreFixture.BAND, 5), "store");

        assertEquals(1, handler.getSentPacketsNumber());
        assertTrue(m_body.size() > 0);
        assertTrue(m_expected.isEmpty());
    }

    @Test
    public void aPacketTheAcquisitionManagerGivesDuringTheWaitIsSent() throws Exception
    {
        NPPacketsRequestHandler handler = waitingHandler();
        // as the wait does before it registers with the manager, which then hands over each packet
        handler.setManager(new AcquisitionManager(null, null, 0));
        handler.processPacket(StoreFixture.timeSeries(StoreFixture.BAND, 5));

        assertEquals(1, handler.getSentPacketsNumber());
        assertTrue(m_body.size() > 0);
        assertTrue(m_expected.isEmpty());
    }
}
