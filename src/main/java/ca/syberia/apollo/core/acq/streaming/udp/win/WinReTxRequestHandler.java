/*
 * Turns incoming retransmission requests into resends by the WinPacketSender. receive takes the
 * raw bytes and reads the first byte as a sequence number. The request is queued in a bounded
 * queue, and a request whose number is already queued is dropped. The consumer thread of the base
 * class then calls process, which asks the sender to resend that packet. Processing can be paused
 * and resumed through wait/notify, and a paused handler still reports itself as running OK. A
 * progress monitor for the request being processed supplies the reason given when the handler is
 * not running OK.
 */
package ca.syberia.apollo.core.acq.streaming.udp.win;

import ca.syberia.apollo.core.acq.streaming.udp.ReTxRequestHandler;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;
import ca.syberia.util.criticalservice.WatchdogWatchableCountBufferedConsumer;
import ca.syberia.util.progress.ProgressMonitor;

import net.jcip.annotations.Immutable;

public class WinReTxRequestHandler
  extends WatchdogWatchableCountBufferedConsumer<WinReTxRequestHandler.WinReTxRequest>
  implements ReTxRequestHandler
{
  /**
   * Capacity passed to the base queue.
   */
  private static final int MAX_QUEUE_SIZE = 255;

  private final WinPacketSender m_winPacketSender;

  /**
   * Updated by the receiving path in put and read when status is logged.
   */
  private volatile int m_requestsReceived = 0;

  /**
   * Updated by the consumer thread in process; it also serves as the retransmitted count.
   */
  private volatile int m_requestsProcessed = 0;

  private volatile boolean m_paused = false;

  /**
   * Tracks the request currently being sent; replaced for each request.
   */
  private volatile ProgressMonitor m_processRequestMonitor;


  public WinReTxRequestHandler(WinPacketSender winPacketSender)
  {
    super("WinReTxRequestHandler", MAX_QUEUE_SIZE);

    m_winPacketSender = winPacketSender;
  }


  @Override
  public void open()
  {
    super.open();

    Log.info(this, 1, "Starting WinReTxRequestHandler");
  }


  @Override
  public void stop()
  {
    super.stop();
  }


  public int size()
  {
    return getQsize();
  }


  /**
   * Only sets the flag; the consumer blocks in doPause when it next processes a request.
   */
  @Override
  public synchronized void pause()
  {
    m_paused = true;
  }


  /**
   * Waits in a loop so a wakeup while still paused waits again; an interrupt ends the wait with a
   * warning, and the request is then processed even if the flag is still set.
   */
  private synchronized void doPause()
  {
    try
    {
      while(m_paused)
      {
        this.wait();
      }
    }
    catch(InterruptedException ex)
    {
      Log.warning(this, 1, "Failed waiting", ex);
    }
  }


  /**
   * notify wakes the waiting consumer thread.
   */
  @Override
  public synchronized void unpause()
  {
    if(m_paused)
    {
      m_paused = false;
  
      notify();
    }
  }


  /**
   * A paused handler is reported healthy and its failure reason is cleared, so a deliberate pause
   * is not flagged.
   */
  @Override
  public synchronized boolean isRunningOk()
  {
    if(m_paused)
    {
      clearWhyNotIsRunningOk();

      return true;
    }

    return super.isRunningOk();
  }


  @Override
  public String whyNotRunningOk()
  {
    // Reads the volatile field once, so the null check and the report use the same monitor.
    ProgressMonitor monitor = m_processRequestMonitor;

    if(monitor == null || monitor.isDone())
    {
      return "unknown reason";
    }

    return monitor.getProgressReport();
  }


  public void close()
  {
    reportStatus();

    if(Log.isInfo())
    {
      Log.report(this, 2, Log.INFO, "Closing thread.");
    }
  }


  private void reportStatus()
  {
    if(Log.isVerbose())
    {
      Log.verbose
      (
        this,
        99,
        "ReTxRequests received: " + m_requestsReceived +
        " Requests processed: " + m_requestsProcessed +
        " Packets process to send: " + Integer.toString(getNumPacketsRetransmitted())
      );
    }
  }


  protected int getNumPacketsRetransmitted()
  {
    return m_requestsProcessed;
  }


  /**
   * Duplicate detection uses WinReTxRequest.equals, so repeated requests for a packet that is
   * still queued are ignored and not counted.
   */
  protected void put(byte request[])
  {
    try
    {
      WinReTxRequest reTxRequest = makeReTxRequest(request);

      if(reTxRequest == null)
      {
        // Logging done in makeReTxRequest()
      }
      else
      if(doesQContain(reTxRequest))
      {
        // Already have it.
      }
      else
      {
        append(reTxRequest);

        m_requestsReceived++;
      }
    }
    catch(Exception e)
    {
      Log.warning(this, 21, "Could not read ReTxRequest", e);
    }
  }


  @Override
  public void receive(ByteArray byteArray)
  {
    // Empty input is skipped because makeReTxRequest reads byte 0.
    if(byteArray != null && byteArray.getLength() > 0)
    {
      put(byteArray.toArray());
    }
  }


  private WinReTxRequest makeReTxRequest(byte[] buffer)
  {
    // Only the first byte is read as the sequence number; any further bytes are ignored.
    int sequenceNumber = BigEndian.readUByte(buffer, 0);

    if(sequenceNumber < 0)
    {
      StringBuilder contents = null;

      if(buffer.length > 0)
      {
        contents = new StringBuilder("0x");

        for(byte element : buffer)
        {
          contents.append(Integer.toHexString(element));
        }
      }

      Log.warning
      (
        this,
        15,
        "Negative sequence number received: " + sequenceNumber +
          " (" + buffer.length + "bytes received" + ((contents == null) ? ")" : ": " + contents + ")")
      );

      return null;
    }

    return new WinReTxRequest(sequenceNumber);
  }


  @Override
  protected void process(WinReTxRequest request)
  {
    if(request == null)
    {
      return;
    }

    // The flag is checked before waiting, so the lock is not taken on the normal path.
    if(m_paused)
    {
      doPause();
    }

    if(Log.isDebug())
    {
      Log.debug(this, 10, "Processing WinReTxRequest for " + request.getSequenceNumber());
    }

    try
    {
      processRequest(request.getSequenceNumber());
    }
    catch(Exception e)
    {
      Log.error(this, 6, "Failed to ReTx data", e);
    }

    // Counted even when the resend failed, because the exception is caught above.
    m_requestsProcessed++;

    // Status is reported on every fifth request processed.
    if((m_requestsProcessed % 5) == 0)
    {
      reportStatus();
    }
  }


  private void processRequest(int sequenceNumber)
  {
    try
    {
      // Created before the send, so if the send stalls, whyNotRunningOk reports this packet
      // number; finally marks it done.
      m_processRequestMonitor = new ProgressMonitor("WIN Packet #" + sequenceNumber);

      m_winPacketSender.reTxPacket(sequenceNumber);
    }
    catch(Exception anySendingException)
    {
      Log.error
      (
        this,
        6,
        "Failed to ReTx data",
        anySendingException
      );
    }
    finally
    {
      m_processRequestMonitor.setDone(this);
    }
  }


  /**
   * These condition queries all delegate to the base class's running-OK condition.
   */
  @Override
  public boolean conditionMet()
  {
    return getRunningOkCondition().conditionMet();
  }


  @Override
  public String why()
  {
    return getRunningOkCondition().why();
  }


  @Override
  public String whyLast()
  {
    return getRunningOkCondition().whyLast();
  }


  @Override
  public String whyNot()
  {
    return getRunningOkCondition().whyNot();
  }


  @Override
  public String whyNotLast()
  {
    return getRunningOkCondition().whyNotLast();
  }


  /**
   * Equality and hash depend only on the sequence number, which is what lets put drop duplicate
   * requests.
   */
  @Immutable
  static class WinReTxRequest
  {
    private final int m_sequenceNumber;

    WinReTxRequest(int sequenceNumber)
    {
      m_sequenceNumber = sequenceNumber;
    }

    public int getSequenceNumber()
    {
      return m_sequenceNumber;
    }

    @Override
    public boolean equals(Object obj)
    {
      return ((WinReTxRequest)obj).getSequenceNumber() == getSequenceNumber();
    }

    @Override
    public int hashCode()
    {
      return m_sequenceNumber;
    }
  }
}
