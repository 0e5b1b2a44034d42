package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.core.ExtensionHeader;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.rdf.Triple;
import ca.syberia.store.handler.NPPacketHandler;
import ca.syberia.util.ByteArray;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Extracts data packet from original packet by adding extension header that marks packet for retransmission.
 */
class NpExtractHandler extends NPPacketHandler {

   /**
    * Extension header added to every extracted packet to flag it as a retransmission.
    */
   private static final Triple RETX_FLAG_EXTENSION_HEADER = 
      new Triple( PredefinedTokens.NMX_NP_RETX_FLAG, NmxBoolean.TRUE, true );

   private static final int MINIMUM_DELAY = 250; /// find empty space in queue

   private final PacketQueue m_retxPacketQueue;
   private int m_packetsExtracted = 0;

   NpExtractHandler( PacketQueue queue ) {
      m_retxPacketQueue = queue;
   }

   /**
    * Always seen by client as new object, sharing the same queue.
    */
   public NPPacketHandler cloneHandler() {
      // Every clone writes to the same ReTx queue but keeps its own extracted-packet count,
      // starting at 0.
      return new NpExtractHandler( getPacketQueue() );
   }

   private PacketQueue getPacketQueue() {
      return m_retxPacketQueue;
   }

   public int getPacketsProcessed() {
      return m_packetsExtracted;
   }


   /**
    * Copies current packet and stores result on queue.
    */
   protected void processPacket( NPPacket aPacket ) {
      // Work on a copy so the retransmission extension header is never added to the caller's
      // packet.
      NPPacket packet = NpPacketFactory.instance().create( aPacket );

      ExtensionHeader extHdr = new ExtensionHeader( packet.getHeader(), RETX_FLAG_EXTENSION_HEADER );
      packet.addExtHeader( extHdr );

      // retry until the queue accepts the packet or the handler is done
      while ( !(getPacketQueue().putPacket( packet )) && !isDone() )
      { 
         // Retries every 250 ms. An interrupt is swallowed, so only an accepted put or isDone()
         // ends the loop.
         try { Thread.sleep( MINIMUM_DELAY ); } catch (InterruptedException ignore) {}
      }
      m_packetsExtracted++;

      // Debug only. Any failure while reading the sequence number or time back from the bytes is
      // logged and does not stop processing.
      if ( Log.isDebug() )
      try { 
         ByteArray guts = new ByteArray( getGuts( packet ) );
         int actualSeqNo = NpPacketFactory.getSeqNo( guts, 0 );
         String actualTime = DateFormats.getISO8601WithMillis()
         .formatNanos( NpPacketFactory.getTime( guts, 0 ) );
         Log.debug( this, 969, "ReTx: " + packet 
                                + " (in guts: #" + actualSeqNo + " @ " + actualTime + " )" );
      }
      catch ( Exception ignore ) {
         Log.debug( this, 969, "ReTx: " + packet + " (could not read guts!)" );
      }
   }

   /**
    * Obtains whatever is in the guts of this packet.
    */
   private byte[] getGuts( NPPacket packet ) {
      ByteArray byteArray = packet.getByteArray();
      byte[] guts;
      if ( byteArray == null ) { // no cached byte array -- write everything again
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         try { packet.write( new DataOutputStream( stream ) ); }
         catch (IOException ignore) {} // should be impossible to throw an exception writing to a memory stream
         guts = stream.toByteArray();
      }
      else {
         // Copies the whole cached array, from offset 0 to its length.
         guts = byteArray.get( 0, byteArray.getLength() );
      }
      return guts;
   }
}
