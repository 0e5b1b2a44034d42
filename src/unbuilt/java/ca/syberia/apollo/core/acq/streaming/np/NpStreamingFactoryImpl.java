/*
 * Builds the NP streaming parts from the given NtFactory. The sender writes packets as Nt blocks
 * over UDP and gets a new retransmission queue on each call. The receiver passes each datagram
 * through an Nt fragment receiver to the caller's block receiver. The retransmission request
 * handler is paired with an extract handler, and both use one caller-supplied queue. The factory
 * keeps no state beyond the NtFactory.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.acq.udp.UdpByteReceiver;
import ca.syberia.apollo.core.nt.BlockReceiver;
import ca.syberia.apollo.core.nt.ByteConsumer;
import ca.syberia.apollo.core.nt.NtConfig;
import ca.syberia.apollo.core.nt.NtFactory;
import ca.syberia.apollo.core.nt.NtFragmentReceiver;
import ca.syberia.apollo.core.nt.UdpDataSender;

import java.io.IOException;
import java.net.DatagramSocket;

public class NpStreamingFactoryImpl implements NpStreamingFactory {

   /**
    * Capacity passed to each sender's retransmission PacketQueue.
    */
   private static final int RETX_QUEUE_LENGTH = 100;

   private final NtFactory m_ntFactory;

   public NpStreamingFactoryImpl( NtFactory ntFactory ) {
      m_ntFactory = ntFactory;
   }

   /**
    * Creates a sender that writes NP packets as Nt blocks over UDP to the given address and port,
    * with its own ReTx packet queue.
    */
   public PacketSender createNPPacketSender( DatagramSocket datagramSocket, String address, int port, 
                                             NtConfig ntConfig ) throws IOException {
      // A new queue per call, so two senders never share retransmission packets.
      PacketQueue retxPacketQueue = new PacketQueue( RETX_QUEUE_LENGTH );
      UdpDataSender udpsender = getNtFactory().createUdpDataSender( datagramSocket, address, port );
      // The block sender writes through udpsender, so udpsender has to exist first.
      ByteConsumer ntSender = getNtFactory().createNtBlockSender( udpsender, ntConfig );
      PacketSender sender = new PacketSender( ntSender, retxPacketQueue, udpsender );
      return sender;
   }

   public UdpByteReceiver createUdpByteReceiver( DatagramSocket datagramSocket, BlockReceiver blockReceiver, 
                                                 NtConfig ntConfig ) throws IOException {
      // This fragment receiver is handed to the UDP receiver below, so incoming bytes reach
      // blockReceiver through it.
      NtFragmentReceiver ntReceiver = getNtFactory().createNtFragmentReceiver( blockReceiver );

      UdpByteReceiver npReceiver = getNtFactory().createUdpByteReceiver( datagramSocket, ntReceiver );

      return npReceiver;
   }

   /**
    * The extract handler and the request handler both use the given queue.
    */
   public NpReTxRequestHandler createReTxRequestHandler( PacketQueue secondaryQueue ) {
      // Packets the extract handler copies and flags for retransmission land on secondaryQueue,
      // the same queue the request handler is given.
      NpExtractHandler extractHandler = new NpExtractHandler( secondaryQueue );
      NpReTxRequestHandler handler = new NpReTxRequestHandler( extractHandler, secondaryQueue );
      return handler;
   }

   private NtFactory getNtFactory() { return m_ntFactory; }
}
