/*
 * A timer task that asks the streamer to poll the server for pending data. Each run is skipped if
 * a check was reported since the previous run.
 */
package ca.syberia.apollo.core.acq.streaming.http.np;

import ca.syberia.apollo.core.acq.streaming.http.HttpPrioritizedPacketStreamer;
import ca.syberia.packet.core.NmxPacket;
import ca.syberia.util.Log;
import ca.syberia.util.timer.AbstractSaferTimerTask;

/**
 * Repeatedly requests new packets from the server.
 */
public class NpHttpStreamingMailChecker
    extends AbstractSaferTimerTask
{

    private final HttpPrioritizedPacketStreamer<NmxPacket> m_streamer;

    /**
     * Volatile because mailChecked is called from threads other than the timer thread.
     */
    private volatile boolean m_checked;


    public NpHttpStreamingMailChecker(HttpPrioritizedPacketStreamer<NmxPacket> streamer)
    {
        super(Log.getSimpleName(NpHttpStreamingMailChecker.class));
        m_streamer = streamer;
    }


    public void mailChecked()
    {
        m_checked = true;
    }


    protected void doRun()
    {
        // skip one run if the mailbox was checked since the last run
        if (m_checked)
        {
            m_checked = false;
        }
        else
        {
            m_streamer.checkMailboxIfCheckNotInProgress();
        }
    }
}
