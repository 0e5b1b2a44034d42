/*
 * Sends WinPackets wrapped in transport packets numbered 0 to 255. The latest wrapper for each
 * number is kept so that a request naming that number can be answered by sending the packet again.
 * Numbers wrap, so a slot is overwritten once 256 more packets have been numbered.
 */
package ca.syberia.apollo.core.acq.streaming.win;

import ca.syberia.apollo.core.acq.streaming.DestinationUpdater;
import ca.syberia.apollo.core.acq.streaming.PacketQueue;
import ca.syberia.apollo.core.acq.streaming.PacketSender;
import ca.syberia.apollo.core.nt.ByteConsumer;

public class WinPacketSender extends PacketSender {

	private static final int MAX_PACKETS = 256;
	private final WinTransportPacket[] m_sentPackets = new WinTransportPacket[MAX_PACKETS];
	private int m_sequenceNumber;
	
	public WinPacketSender( ByteConsumer consumer, PacketQueue secondaryQueue, 
		DestinationUpdater destUpdater ) {
		super( "WinPacketSender", consumer, secondaryQueue, destUpdater );
	}
	
	/**
	 * Queues the wrapper and records it under its number in one locked step, so reTxPacket sees a
	 * consistent table.
	 */
	public synchronized void put( WinPacket packet ) {
		WinTransportPacket tPacket = new WinTransportPacket( packet, nextSequenceNumber() );
		super.put( tPacket );
		m_sentPackets[tPacket.getSeqNo()] = tPacket;
	}
	
	private int nextSequenceNumber() {
		// Post-increment returns the current number, then the counter wraps to 0 after 255.
		int tmp = m_sequenceNumber++;
		if( m_sequenceNumber >= MAX_PACKETS ) {
			// Start over
			m_sequenceNumber = 0;
		}
		return tmp;
	}
	
	/**
	 * seqNo must be 0 to 255 or the array lookup throws, and an empty slot is ignored. The resent
	 * packet gets a new number, also carries the old one, and is stored under the new number.
	 */
	public synchronized void reTxPacket( int seqNo ) {
		WinTransportPacket tPacket = m_sentPackets[seqNo];
		if( tPacket != null ) {
			// Renumber this win packet and re-enqueue
			WinTransportPacket newPacket = 
				new WinTransportPacket( tPacket.getWinPacket(), nextSequenceNumber(), seqNo );
			super.put( newPacket );
			m_sentPackets[newPacket.getSeqNo()] = newPacket;
		}
	}
}
