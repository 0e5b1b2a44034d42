/*
 * Answers every status query with a fixed result that lets streaming go ahead: starting reports
 * the destination usable, stopping does nothing, and no address ever triggers a stop.
 */
package ca.syberia.apollo.core.acq.streaming.udp;

import ca.syberia.apollo.core.nt.UdpDestination;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TimerTask;

/**
 * Represents the NullObject of a StreamingSystemStatusMonitor; always returns positively
 * in light of any possible query
 */
final class NullStreamingSystemStatusMonitor implements StreamingSystemStatusMonitor
{

    /**
     * Ignores both arguments, so no task is scheduled and no UnknownHostException is thrown.
     */
    @Override
    public boolean startMonitoring(final UdpDestination destination, final TimerTask task) throws UnknownHostException
    {
        return true;
    }

    
    @Override
    public void stopMonitoring()
    {
        /* noop */
    }    


    @Override
    public boolean shouldDiscontinueStreaming(final InetAddress destination)
    {
        return false;
    }

    
    @Override
    public boolean shouldContinueStreaming(final InetAddress destination)
    {
        return true;
    }
}
