package ca.syberia.store.handler;

import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * A packet handler that stores packets in a Collection
 * Can specify whether or not the Collection should be sorted
 * (defaults to true)
 */
public class CollectionNPPacketHandler extends AbstractNpPacketHandler {
	private Collection m_result;
	private boolean m_sorted = true;
	
	public CollectionNPPacketHandler() {
		super();
	}

	/**
	 * reverseOrder takes precedence over sorted: the result becomes a TreeSet with
	 * ReverseComparator, and m_sorted stays true. After reset the result is rebuilt with
	 * PacketComparator, so reverse order is lost.
	 */
	public CollectionNPPacketHandler(boolean sorted, boolean reverseOrder) {
		super();
		if (reverseOrder == false) {
			setSorted(sorted);
		}
		else {
			m_result = new TreeSet(new ReverseComparator());
		}
	}

	/* (non-Javadoc)
	 * @see ca.syberia.store.handler.NPPacketHandler#processPacket(ca.syberia.np.NPPacket)
	 */
	protected void processPacket(NPPacket packet) {
		if (getResult() == null) {
			initResult(isSorted());
		}
		// A copy of each packet is stored. A sorted result drops a packet that matches one already
		// held on time, end time and sequence number.
		getResult().add(NpPacketFactory.instance().create(packet));
	}
	

	/**
	 * Returns the Collection that this object stores data in.
	 * @return the collected packets
	 */
	public Collection getResult() {
		return m_result;
	}

	/**
	 * Resets this packet handler, but keeps the sort method
	 * the same.
	 */
	public void reset() {
		// The bands and the result are cleared, but m_sorted is kept. The result is rebuilt on the
		// next packet.
		setBandIds(null);
		m_result = null;
		init();
	}
	
	/**
	 * Sets whether or not the Collection will be sorted
	 * On switch, it will convert existing result structure
	 * @param sorted whether the result should be sorted
	 */
	public void setSorted(boolean sorted) {
		// With no result yet, only the flag changes, and the collection is built on the first
		// packet.
		if (getResult() != null) {
			Collection oldResult = getResult();
			boolean redo = false;
			if (sorted == true && m_sorted == false) {
				initResult(true);
				redo = true;
			}
			else if (sorted == false && m_sorted == true) {
				initResult(false);
				redo = true;
			}
			if (redo == true) {
				// there was a change, copy old result in
				Iterator it = oldResult.iterator();
				while (it.hasNext()) {
					getResult().add(it.next());
				}
			}
		}
		m_sorted = sorted;
	}
	
	public boolean isSorted() {
		return m_sorted;
	}

	private void initResult(boolean sorted) {
		if (sorted == true) {
			m_result = new TreeSet(new PacketComparator());
		}
		else {
			m_result = new ArrayList();
		}
	}
	
	/**
	 * Orders by start time, then end time, then sequence number. A TreeSet treats a packet equal
	 * in all three as a duplicate.
	 */
	class PacketComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			NPPacket np1 = (NPPacket) o1;
			NPPacket np2 = (NPPacket) o2;
			if (np1.getTime() < np2.getTime()) return -1;
			if (np1.getTime() > np2.getTime()) return 1;
			if (np1.getEndTime() < np2.getEndTime()) return -1;
			if (np1.getEndTime() > np2.getEndTime()) return 1;
			if (np1.getSeqNo() > np2.getSeqNo()) return 1;
			if (np1.getSeqNo() < np2.getSeqNo()) return -1;
			return 0;
		}		
	}

	
	/**
	 * The exact inverse of PacketComparator: latest start time first.
	 */
	class ReverseComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			NPPacket np1 = (NPPacket) o1;
			NPPacket np2 = (NPPacket) o2;
			if (np1.getTime() < np2.getTime()) return 1;
			if (np1.getTime() > np2.getTime()) return -1;
			if (np1.getEndTime() < np2.getEndTime()) return 1;
			if (np1.getEndTime() > np2.getEndTime()) return -1;
			if (np1.getSeqNo() > np2.getSeqNo()) return -1;
			if (np1.getSeqNo() < np2.getSeqNo()) return 1;
			return 0;
		}		
	}
	
	

}
