/*
 * Sends packets one at a time to a URL by HTTP POST and feeds any reply bytes to the received-data
 * dispatcher. A fair single-permit semaphore serializes every use of the shared client: sends,
 * mailbox GETs and client recreation. A failed send is retried once with a fresh client. If the
 * retry also fails, the time of failure is recorded and further packets are skipped until a
 * back-off delay has passed. That delay doubles after each later failure, up to a maximum.
 */
package ca.syberia.apollo.core.acq.streaming.http;

import ca.syberia.apollo.core.acq.streaming.PacketAndStatus;
import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.apollo.core.acq.streaming.PrioritizedPacketStreamer;
import ca.syberia.apollo.core.acq.streaming.ReTxHandlerHolder;
import ca.syberia.apollo.core.acq.streaming.http.np.NpHttpStreamingService;
import ca.syberia.apollo.core.acq.streaming.udp.ReceivedDataDispatcher;
import ca.syberia.packet.core.Packet;
import ca.syberia.util.DataBuffer;
import ca.syberia.util.FastUnsafeByteArrayOutputStream;
import ca.syberia.util.Log;
import ca.syberia.util.MonotonicTime;
import ca.syberia.util.Time;
import ca.syberia.web.HttpClient;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;

import net.jcip.annotations.ThreadSafe;

/**
 * This is an HTTP client streamer that sends packets synchronously to a URL.
 * <p>
 * The streamer will pause if this URL is unavailable. It will resume sending packets when it becomes available again.
 */
@ThreadSafe
public class SynchronousHttpPrioritizedPacketStreamer<P extends Packet>
    extends AbstractHttpPrioritizedPacketStreamer<P>
{

    /**
     * Sentinel for m_connectFailedMark meaning there is no outstanding connection failure, so no
     * back-off is in force.
     */
    private static final long CONNECT_SUCCESS = 0;

    /**
     * One permit, so at most one thread uses or replaces the client at a time. Fairness hands the
     * permit to waiting threads in arrival order.
     */
    private final Semaphore m_clientSemaphore = new Semaphore(1, true);

    /**
     * Volatile because the log line in streamPacket reads it without holding the semaphore.
     */
    private volatile HttpClient m_client;

    /**
     * Current back-off delay, kept between failures so each new failure can double it.
     */
    private long m_retryThresholdMillis = 0;
    /**
     * Monotonic mark of the latest failed retry, or CONNECT_SUCCESS after a successful post.
     */
    private long m_connectFailedMark = CONNECT_SUCCESS;


    public SynchronousHttpPrioritizedPacketStreamer(HttpStreamingResourceHelper helper, PacketQueue<P> secondaryQueue,
                                                    ReceivedDataDispatcher receivedDataDispatcher,
                                                    ReTxHandlerHolder retxHandlerHolder,
                                                    PrioritizedPacketStreamer.PacketStreamerObserver<P> observer)
    {
        super(helper, secondaryQueue, receivedDataDispatcher, retxHandlerHolder, observer);
        recreateClient();
    }


    @Override
    protected void recreateClient()
    {
        // If the wait is interrupted, the old client is left in place and no new one is built.
        if (!acquireClientSemaphore())
        {
            return;
        }
        try
        {
            m_client = null;
            m_client = new HttpClient(getUrl(), true, Log.UNKNOWN);
            // A 30-second socket timeout bounds how long a post or get can hold the semaphore.
            m_client.setSocketTimeout((int) Time.secondsToMillis(30));
        }
        finally
        {
            releaseClientSemaphore();
        }
    }


    private HttpClient getClient()
    {
        return m_client;
    }


    @Override
    public void streamPacket(PacketAndStatus<P> packet, PrioritizedPacketStreamer.PacketStreamerObserver<P> observer)
        throws IOException
    {
        streamPacket(packet, observer, true);
    }


    @Override
    public void checkMailboxIfCheckNotInProgress()
    {
        // Non-blocking, so the mailbox check is simply skipped while a send, recreation or another
        // check holds the permit.
        if (m_clientSemaphore.tryAcquire())
        {
            HttpClient client = getClient();
            try
            {
                client.get();
                // Uses the null observer, so a bad mailbox response does not change the streamer's
                // reported status.
                handleResponse(getNullObserver(), client);
            }
            catch (IOException e)
            {
                Log.warning(this, 11, "Could not check mailbox at " + client.getUrl(), e);
            }
            finally
            {
                releaseClientSemaphore();
            }
        }
    }


    /**
     * Sends a single packet. If sending fails and a retry is allowed, the client is recreated and the packet is sent
     * once more.
     *
     * @param packetAndStatus the packet to send
     * @param allowRetry whether a failed send may be retried once; if false, a failure starts the retry back-off
     */
    private void streamPacket(PacketAndStatus<P> packetAndStatus,
                              PrioritizedPacketStreamer.PacketStreamerObserver<P> observer, boolean allowRetry)
        throws IOException
    {
        P packet = packetAndStatus.getPacket();
        // While a back-off is in force, packets arriving before the delay has elapsed are returned
        // without being sent or reported as an error.
        if (m_connectFailedMark != CONNECT_SUCCESS)
        {
            if (MonotonicTime.elapsedMillis(m_connectFailedMark) < m_retryThresholdMillis)
            {
                return;
            }
            HttpClient client = getClient();
            Log.verbose(this, 5, "Trying to connect to " + (client == null ? null : client.getUrl())
                                 + " after earlier failures");
        }

        HttpClient client = null;
        try
        {
            // The packet is serialized before taking the semaphore, so the permit is held only for
            // the request and its response.
            FastUnsafeByteArrayOutputStream output = new FastUnsafeByteArrayOutputStream(packet.getSize());
            packet.write(new DataOutputStream(output));
            byte[] guts = output.toByteArray();

            boolean acquired = acquireClientSemaphore();
            if (acquired)
            {
                try
                {
                    client = getClient();
                    client.setRequestHeader("Content-Type", NpHttpStreamingService.MEDIA_TYPE_NP);
                    prePut(observer);
                    client.post(guts, 0, guts.length);
                    // success, so the connect didn't fail.
                    m_connectFailedMark = CONNECT_SUCCESS;
                    // Runs only after post returns without throwing, so a packet is counted only
                    // if the request went through.
                    postPut(observer, packetAndStatus, packet.getSize());
                    handleResponse(observer, client);
                }
                finally
                {
                    releaseClientSemaphore();
                }
            }
            else
            {
                // The semaphore wait was interrupted; the packet is not sent and no retry or
                // back-off follows.
                Log.warning(this, 5, "Could not acquire the lock to stream packets to " + m_client.getUrl());
            }
        }
        catch (IOException e)
        {
            observer.setWhyNotIsRunningOk(e.getMessage());
            if (allowRetry)
            {
                Log.warning(this, 1,
                        "Could not send " + getPacketDescription(packet) + ", trying again (" + e.getMessage() + ")");
                // client is still null when serialization itself failed, because no client was
                // obtained yet.
                if (client != null)
                {
                    client.end();
                }
                // The inner finally has already released the permit, so recreateClient can acquire
                // it here without deadlocking on the non-reentrant semaphore.
                recreateClient();
                streamPacket(packetAndStatus, observer, false);
            }
            else
            {
                // The first failure since a success starts at the minimum delay. Each later one
                // doubles it, capped at the maximum. For a minimum m, delays run m, 2m, 4m and so
                // on until the cap.
                m_retryThresholdMillis = m_connectFailedMark == CONNECT_SUCCESS
                        ? MINIMUM_RETRY_THRESHOLD_MILLIS
                        : Math.min(m_retryThresholdMillis * 2, MAXIMUM_RETRY_THRESHOLD_MILLIS);
                m_connectFailedMark = MonotonicTime.mark();

                String seconds = Time.millisToSeconds(m_retryThresholdMillis) + " seconds)";
                observer.setWhyNotIsRunningOk(e.getMessage() + "(retry in " + seconds);
                Log.warning(this, 1, "Could not send to " + (client == null ? null : client.getUrl()) + ": "
                                     + getPacketDescription(packet) + " (will try again in " + seconds, e);
            }
        }
    }


    /**
     * A non-OK result is reported and logged, but any received bytes are still dispatched.
     */
    private void handleResponse(PrioritizedPacketStreamer.PacketStreamerObserver<P> observer, HttpClient client)
    {
        if (!client.isResultOK())
        {
            observer.setWhyNotIsRunningOk(m_client.getResponseMessage());
            Log.warning(this, 2, "Bad response: " + client.getResponseMessage());
        }
        DataBuffer received = client.getDataBufferReceived();
        // A null or empty reply body is skipped so the dispatcher only sees real data.
        if (received != null && received.getLength() > 0)
        {
            getReceivedDataDispatcher().dispatch(received.getByteArray());
        }
    }

    /**
     * Blocks until the permit is free. Returns false only when the wait is interrupted, and
     * callers must then not call releaseClientSemaphore.
     */
    private boolean acquireClientSemaphore()
    {
        boolean acquired = false;
        try
        {
            m_clientSemaphore.acquire();
            acquired = true;
        }
        catch (InterruptedException e)
        {
            // This restores the interrupted status, and the caller is also told through the false
            // return.
            Thread.currentThread().interrupt();
        }
        return acquired;
    }


    private void releaseClientSemaphore()
    {
        m_clientSemaphore.release();
    }

}
