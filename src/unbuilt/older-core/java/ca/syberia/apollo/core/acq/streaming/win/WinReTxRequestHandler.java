/*
 * Turns incoming retransmission request bytes into ReTxRequest objects and queues them through
 * BufferedConsumer, dropping any request already queued. process hands each request's sequence
 * number to the WinPacketSender passed in at construction. pause makes process block in doPause
 * until unpause is called. Counts of received and processed requests are logged on close and after
 * every fifth processed request.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.nt.ByteReceiver;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

public class WinReTxRequestHandler extends BufferedConsumer  implements ByteReceiver
{
    /**
     * Queue capacity handed to BufferedConsumer.
     */
    private static final int MAX_QUEUE_SIZE = 25;

    private int m_requestsReceived = 0;
    private int m_requestsProcessed = 0;


    private boolean m_paused = false;


    private final WinPacketSender m_winPacketSender;
    
    
    public WinReTxRequestHandler(WinPacketSender winPacketSender)
    {
        super("ReTxRequestHandler", MAX_QUEUE_SIZE);
        m_winPacketSender = winPacketSender;
    }



    public void open()
    {
        Log.report(this, 1, 2,  "Starting ...");
    }

    /* 
     * @see ca.syberia.util.BufferedConsumer#stop()
     */
    public void stop()
    {
        super.stop();
    }

    /**
     * 
     * @return number of requests sitting in the queue
     */
    public int size()
    {
        return getQsize();
    }



    public synchronized void pause()
    {
        m_paused = true;
    }

    /**
     * On interrupt the wait is abandoned with a warning and processing resumes even though
     * m_paused may still be true.
     */
    private synchronized void doPause()
    {
        try
        {
            while( m_paused )
                wait();
        }
        catch (InterruptedException e)
        {
            Log.warning(this, 1, "Failed waiting", e);
        }
    }

    public synchronized void unpause()
    {
        m_paused = false;
        // notify wakes a single waiter, which is enough for the one thread that blocks in doPause.
        notify();
    }



    public void close()
    {
        reportStatus();
        Log.report(this, 2, 2, "Closing thread.");
    }



    private void reportStatus()
    {
        Log.verbose(this, 99, new StringBuffer()
            .append("ReTxRequests received: ").append(m_requestsReceived)
            .append(" Requests processed: ").append(m_requestsProcessed)
            .append(" Packets process to send: ").append(getNumPacketsProcessed())
            .toString());
    }



    private String getNumPacketsProcessed()
    {
        return null;
    }



   /**
    * Requests that compare equal to one already queued are dropped without counting. Any exception
    * while building or queueing a request is logged as a warning, so a bad packet does not
    * propagate.
    */
   protected void put( byte[] data )
    {
        try
        {
            ReTxRequest request = makeReTxRequest( data );
            if( request == null )
                return;
            if( doesQContain(request) )
                return;
            this.append(request);
            m_requestsReceived++;

        }
        catch( Exception e )
        {
            if( Log.isWarning() )
                Log.warning( this, 21, "Could not read ReTxRequest", e );
        }
    }
    
    protected void process(Object someObject)
    {
        if( someObject == null )
        {
        	return;
        }
        
        // Checked before the request is handled, so a paused handler holds the current request
        // until unpause.
        if( m_paused )
        {
            doPause();
        }

        ReTxRequest request = (ReTxRequest) someObject;

        if(Log.isDebug())
        {
            Log.debug(this, 10, new StringBuffer().append("WinReTxRequest for ").append(request.m_sequenceNumber).toString());
        }
        try
        {
            processRequest(request.m_sequenceNumber);
        }
        catch(Exception e)
        {
            Log.error(this, 6, "Failed to ReTx data", e);
        }

        // Counted even when the retransmission failed, because failures are caught and logged
        // above.
        m_requestsProcessed++;
        // Keyed on requests processed. Status is therefore logged on every 5th processed request.
        if((m_requestsProcessed % 5) == 0)
        {
            reportStatus();
        }
    }

    /**
     * receive: The data received indicates what packet that has been lost
     * @param data ByteArray
     */
    public void receive(ByteArray data)
    {
        // Null or empty input is ignored, which guarantees makeReTxRequest a first byte to read.
        if (data != null && data.getLength() > 0)
        {
        	this.put(data.toArray());
        }
    }
   
    private ReTxRequest makeReTxRequest(byte[] data)
    {
        // Only the first byte is read, as unsigned, so sequence numbers run from 0 to 255.
        int sequenceNumber = data[0] & 0xFF;
        return new ReTxRequest(sequenceNumber);
    }

    private void processRequest(int requestedSequenceNumber)
    {
        try
        {
            // Exceptions from the sender are logged here, so the catch in process is normally not
            // reached.
            m_winPacketSender.reTxPacket(requestedSequenceNumber);
        }
        catch (Exception e)
        {
            Log.error(this, 6, "Failed to ReTx data", e);
        }
    }


    static class ReTxRequest
    {
        final int m_sequenceNumber;

        ReTxRequest(int sequenceNumber)
        {
            m_sequenceNumber = sequenceNumber;
        }

        /**
         * Two requests are equal when their sequence numbers match; any argument that is not a
         * ReTxRequest throws ClassCastException.
         */
        public boolean equals( Object obj )
        {
            ReTxRequest request = (ReTxRequest)obj;
           return( request.m_sequenceNumber == m_sequenceNumber );
        }
    }





}
