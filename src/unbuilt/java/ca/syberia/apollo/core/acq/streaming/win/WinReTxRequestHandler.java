/*
 * Turns incoming retransmission request bytes into queued requests and passes each one to a
 * WinPacketSender to resend. receive drops null or empty input and hands the bytes to put, which
 * builds a request from the first byte. put skips any request whose sequence number is already
 * queued, then appends it. process takes each queued request, blocks first while paused, calls
 * reTxPacket, and counts the request as processed even if sending fails. pause and unpause share
 * the m_paused flag, guarded by this object's monitor.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.nt.ByteReceiver;
import ca.syberia.util.BufferedConsumer;
import ca.syberia.util.ByteArray;
import ca.syberia.util.Log;

public class WinReTxRequestHandler extends BufferedConsumer implements ByteReceiver {

  /**
   * Queue capacity passed to the BufferedConsumer constructor.
   */
  private final static int MAX_QUEUE_SIZE = 25;
  
  /**
   * Counts only requests actually queued; duplicates and unreadable input are not counted.
   */
  private int m_requestsReceived = 0;
  private int m_requestsProcessed = 0;

  /**
   * Set by pause and cleared by unpause; process checks it before handling each request.
   */
  private boolean m_paused = false;
  
  private final WinPacketSender m_winPacketSender;
  
  public WinReTxRequestHandler(WinPacketSender winPacketSender) {
    
    super("ReTxRequestHandler", MAX_QUEUE_SIZE);   
  
    m_winPacketSender = winPacketSender;
  }

  public void open() {
    
    if (Log.isInfo()) {
      Log.report(this, 1, 2, "Starting ...");
    }
    
  
  }
  
  public void stop() {
    super.stop();
  }
  
  public int size() {
    return getQsize();
  }

  public synchronized void pause() {
    m_paused = true;
  }

  /**
   * Waits on this object's monitor until unpause clears the flag. An interrupt ends the wait early
   * with a warning, so processing resumes while still paused.
   */
  private synchronized void doPause() {
    try {
      while (m_paused) wait();
    } catch (InterruptedException e) {
      Log.warning(this, 1, "Failed waiting", e);
    }
  }

  /**
   * Clears the flag before notify, so the thread waiting in doPause sees false when it wakes and
   * leaves the loop.
   */
  public synchronized void unpause() {
    m_paused = false;
    notify();
  }

  public void close() {
    
    reportStatus();
    
    if (Log.isInfo()) {
      Log.report(this, 2, 2, "Closing thread.");
    }
    
  }

  private void reportStatus() {
    
    if (Log.isVerbose()) {
      Log.verbose(this, 99, 
          "ReTxRequests received: " + m_requestsReceived +
          " Requests processed: " + m_requestsProcessed +
          " Packets process to send: " + getNumPacketsProcessed()); 
    }
    
  }
  
  private String getNumPacketsProcessed() {
    return Integer.toString(m_requestsProcessed);
  }
  
  /**
   * Any exception while building or queuing is logged as a warning, and the request is dropped.
   */
  protected void put(byte[] request) {

    try {
      
      ReTxRequest reTxRequest = makeReTxRequest(request);
      if (reTxRequest == null) return;

      // only queue unique Requests 
      if (doesQContain(reTxRequest)) return;

      this.append(reTxRequest);
      m_requestsReceived++;
      return;

    } catch (Exception e) {

      if (Log.isWarning()) Log.warning(this, 21, "Could not read ReTxRequest", e);            
    
      return;
      
    }
  }
  
  public void receive(ByteArray byteArray) {    
    if (byteArray == null || byteArray.getLength() <= 0) return;
    put(byteArray.toArray());
  }

  private ReTxRequest makeReTxRequest(byte[] buffer) {
    
    // Only the first byte is used, read as unsigned, so 0x00 to 0xFF give 0 to 255.
    int sequenceNumber = buffer[0] & 0xFF; 
    return new ReTxRequest(sequenceNumber);
    
  }
  
  /**
   * A null object is ignored and not counted as processed.
   */
  protected void process(Object obj) {
    
    if (obj == null) return;

    if (m_paused) doPause();
    
    ReTxRequest request = (ReTxRequest) obj;
    
    if (Log.isDebug()) Log.debug(this, 10, "WinReTxRequest for " + request.m_sequenceNumber);
    
    try {
      processRequest(request.m_sequenceNumber);
    } catch (Exception e) {
      Log.error(this, 6, "Failed to ReTx data", e);    
    }    

    // Incremented after every attempt, including failed sends; status is reported on each multiple
    // of 5 (5, 10, 15 ...).
    m_requestsProcessed++;
    
    // report status every so often
    if (m_requestsProcessed % 5 == 0) reportStatus();
    
  }
  
  private void processRequest(int sequenceNumber) {

    try {
      m_winPacketSender.reTxPacket(sequenceNumber);
    } catch (Exception e) {
      Log.error(this, 6, "Failed to ReTx data", e);    
    }
    
  }
  
  /**
   * Equality is by sequence number alone, which is what doesQContain relies on: two requests for
   * sequence 7 leave one queued.
   */
  static class ReTxRequest {
    
    final int m_sequenceNumber;
    
    ReTxRequest(int sequenceNumber) {
      m_sequenceNumber = sequenceNumber;
    }
    
    public boolean equals(Object obj) {
      ReTxRequest that = (ReTxRequest) obj;
      return (that.m_sequenceNumber == m_sequenceNumber);
    }
    
  }


}
