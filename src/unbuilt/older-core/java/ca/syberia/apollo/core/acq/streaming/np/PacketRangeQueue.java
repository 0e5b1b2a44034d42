/*
 * A queue of PacketRange entries that skips ranges already covered by a queued entry and folds a
 * range into an existing entry when that entry's merge accepts it. Both methods are synchronized,
 * so the coverage scan and the insert happen under the same lock as QueueImpl's own methods.
 */
package ca.syberia.apollo.core.acq.streaming.np;

import ca.syberia.range.PacketRange;
import ca.syberia.util.QueueImpl;

import java.util.Iterator;

public class PacketRangeQueue extends QueueImpl
{
   /**
    *  
    * @see ca.syberia.util.QueueImpl#contains(Object)
    */
   public synchronized boolean contains(Object pr)
   {
       // An exact match is tried first. After that, any queued range that contains the argument
       // counts as a match.
       if ( super.contains(pr) )
           return true; 

      PacketRange packetRange = (PacketRange)pr;
      Iterator it = getList().iterator();
      while( it.hasNext() )
      {
         PacketRange pairs = (PacketRange)it.next();
         if( pairs.contains(packetRange) )
            return true;
      }
      return false;
   }

   public synchronized void put( Object pr )
   {
      PacketRange packetRange = (PacketRange)pr;
      Iterator it = getList().iterator();
      while( it.hasNext() )
      {
         PacketRange pairs = (PacketRange)it.next();
         if( pairs.contains(packetRange) )
            return;
         // A merge changes a queued entry without calling super.put, so waiting threads are woken
         // here directly.
         if( pairs.merge(packetRange) )
         {
            notifyAll();
            return;
         }
      }
      super.put(pr);
   }

}
