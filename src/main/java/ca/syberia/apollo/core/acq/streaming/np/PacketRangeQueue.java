/*
 * Queue of packet ranges that keeps out redundant entries. A range already covered by a queued
 * range counts as contained, and put drops it. A range that can merge into a queued one extends
 * that element in place instead of being added.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.range.PacketRange;
import ca.syberia.util.QueueImpl;

import java.util.Iterator;

public class PacketRangeQueue extends QueueImpl {

    /**
     * True for an equal element or for any queued range that covers the argument. A
     * non-PacketRange argument throws ClassCastException.
     */
    public synchronized boolean contains( Object one ) {
        if( super.contains(one) )
            return true;
        PacketRange packetRangeOne = (PacketRange) one;
        Iterator it = getList().iterator();
        while( it.hasNext() ) {
            PacketRange packetRangeTwo = (PacketRange) it.next();
            if( packetRangeTwo.contains(packetRangeOne) ) {
                return true;
            }
        }
        return false;
    }

    public synchronized int put(Object one) {
        PacketRange packetRangeOne = (PacketRange) one;
        Iterator it = getList().iterator();
        while( it.hasNext() ) {
            PacketRange packetRangeTwo = (PacketRange) it.next();
            if( packetRangeTwo.contains(packetRangeOne) ) {
                return 0;
            }
            // A merge changes a queued element, so waiting threads are woken just as for a new
            // one.
            if( packetRangeTwo.merge(packetRangeOne) ) {
                notifyAll();
                return 0;
            }
        }
        // Only ranges that neither fit inside nor merge with a queued range become new elements.
        return super.put(one);
    }
}
