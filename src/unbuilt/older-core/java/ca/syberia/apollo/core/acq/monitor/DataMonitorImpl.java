/*
 * Fans packets and data blocks out to registered observers, which are kept in five lists: plain
 * packet observers and addressable observers, each split into all-data and metadata lists, plus
 * block observers. Every register or remove call changes a master list and then swaps in a fresh
 * clone of it, and dispatch iterates only those clones. A registration made while a packet is
 * being dispatched therefore does not disturb the iteration in progress. Each observer call is
 * wrapped so that an exception from one observer is logged and the remaining observers are still
 * called.
 */
package ca.syberia.apollo.core.acq.monitor;

import ca.syberia.apollo.core.acq.AddressableNPPacket;
import ca.syberia.apollo.core.acq.AddressablePacketObserver;
import ca.syberia.apollo.core.acq.NpDataBlockObserver;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpDataBlock;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * This class is responsible for keeping track of packets and data blocks processed.
 * 
 */
public class DataMonitorImpl implements DataMonitor  {
    
	/**
	 * Master lists, changed only by the register and remove methods; each has a matching clone
	 * field that dispatch reads.
	 */
	private final ArrayList m_metadataObservers = new ArrayList ();
	private final ArrayList m_allDataObservers = new ArrayList ();
	/**
	 * Not final because every change to the master list replaces this snapshot with a new clone.
	 */
	private ArrayList m_allDataObserversClone = new ArrayList ();
	private ArrayList m_metadataObserversClone = new ArrayList ();

	private final ArrayList m_metadataAddressableObservers = new ArrayList ();
	private final ArrayList m_allDataAddressableObservers = new ArrayList ();
	private ArrayList m_allDataAddressableObserversClone = new ArrayList ();
	private ArrayList m_metadataAddressableObserversClone = new ArrayList ();
	private final ArrayList m_blockObservers = new ArrayList ();
	private ArrayList m_blockObserversClone = new ArrayList ();
	
    /**
     * ArrayList allows duplicates, so registering the same observer twice makes it receive every
     * metadata packet twice.
     */
    public void registerMetadataObserver ( NpPacketObserver observer ) {
		m_metadataObservers.add ( observer );
		m_metadataObserversClone = ( ArrayList ) m_metadataObservers.clone ();
	}

    public void registerMetadataObserver ( AddressablePacketObserver observer ) {
		m_metadataAddressableObservers.add ( observer );
		m_metadataAddressableObserversClone = ( ArrayList ) m_metadataAddressableObservers.clone ();
	}

    /**
     * Only addressable all-data observers can become block observers; the block list is filled
     * nowhere else.
     */
    public void registerAllDataObserver ( AddressablePacketObserver observer  ) {
		m_allDataAddressableObservers.add ( observer );
		m_allDataAddressableObserversClone = ( ArrayList ) m_allDataAddressableObservers.clone ();
		
		// keep a list of which observers are also block observers
		if (observer instanceof NpDataBlockObserver)
			m_blockObservers.add ( observer );
		// Re-cloned on every call, even when the observer was not added to the block list.
		m_blockObserversClone = ( ArrayList ) m_blockObservers.clone ();
	}
    
    public void registerAllDataObserver ( NpPacketObserver observer ) {
		m_allDataObservers.add ( observer );
		m_allDataObserversClone = ( ArrayList ) m_allDataObservers.clone ();
    }

    /**
     * Takes the observer out of both plain lists; when it is in neither, both lists stay as they
     * were.
     */
    public void removeObserver ( NpPacketObserver observer ) {
		m_allDataObservers.remove ( observer );
		m_metadataObservers.remove ( observer );
		m_metadataObserversClone = ( ArrayList ) m_metadataObservers.clone ();
		m_allDataObserversClone = ( ArrayList ) m_allDataObservers.clone ();
    }
    
    /**
     * Also drops the observer from the block list, so it stops receiving block notifications.
     */
    public void removeObserver ( AddressablePacketObserver observer ) {
		m_allDataAddressableObservers.remove ( observer );
		m_metadataAddressableObservers.remove ( observer );
		m_blockObservers.remove ( observer );
		m_metadataAddressableObserversClone = ( ArrayList ) m_metadataAddressableObservers.clone ();
		m_allDataAddressableObserversClone = ( ArrayList ) m_allDataAddressableObservers.clone ();
		m_blockObserversClone = ( ArrayList ) m_blockObservers.clone ();
	}
    
    /**
     * Process the packet against all data observers, and against the metadata
     * observers if the packet is metadata
     * 
     * @param packet
     */
    public synchronized void processPacketToObservers ( AddressableNPPacket packet ) {
		// All-data observers are called before metadata observers, so an observer registered in
		// both lists receives a metadata packet twice, first as all-data, then as metadata.
		processPacketToObservers ( getAllDataObservers (), packet.getPacket () );
		processPacketToAddressableObservers ( m_allDataAddressableObserversClone.iterator (), packet );		
 
		// Non-metadata packets reach only the all-data lists.
		if ( packet.getPacket ().getBandId ().isMeta () ) {
			processPacketToObservers ( m_metadataObserversClone.iterator (), packet.getPacket () );
			processPacketToAddressableObservers ( m_metadataAddressableObserversClone.iterator (), packet );			
		}
	}
    
    /**
     * notify the block observers that there was a bad packet in the block
     * @param dataBlock the block where the bad packet was discovered
     */
    protected void notifyBadPacketInBlock(NpDataBlock dataBlock) {
    	// The cast cannot fail, because an entry is added to the block list only after an
    	// instanceof check against NpDataBlockObserver.
    	Iterator observers = m_blockObserversClone.iterator();
    	while (observers.hasNext()) {
	    	try {
	            NpDataBlockObserver observer = 
	            	(NpDataBlockObserver) observers.next();
            	observer.badPacketInBlock(dataBlock);
	    	} catch (Exception e) {
            	Log.error(this, 3, "Error processing packet", e);
			}
    	}
    }
    
    /**
     * process a completed block against all observers
     * @param dataBlock the completed block
     * @param numPackets number of packets in the block
     */
    public void notifyBlockComplete(NpDataBlock dataBlock, int numPackets, 
    		int totalObjectTime, int totalStorePutTime, int totalObjectCreationTime) {
    	// The counts and times are handed to each observer unchanged; a failing observer is logged
    	// and the rest are still notified.
    	Iterator observers = m_blockObserversClone.iterator();
    	while (observers.hasNext()) {
	    	try {
	            NpDataBlockObserver observer = 
	            	(NpDataBlockObserver) observers.next();
            	observer.blockComplete(dataBlock, numPackets, totalObjectTime, totalStorePutTime, totalObjectCreationTime);
	    	} catch (Exception e) {
        		Log.error(this, 4, "Error processing packet", e);
			}
    	}
    }
    
    /**
     * Return an iterator over all the observers of time series data
     * 
     * @return an iterator over all the observers of time series data
     */
    public Iterator getAllDataObservers () {
        // The iterator walks the current snapshot, so observers registered after this call are not
        // visited by it.
        return m_allDataObserversClone.iterator ();
    }

    /**
     * The try covers each observer separately, so one failure does not end the loop.
     */
    private void processPacketToObservers(Iterator observers, NPPacket packet) {
        while (observers.hasNext()) {
            try {
	            NpPacketObserver observer = (NpPacketObserver) observers.next();            
	            observer.processPacket(packet);
	        } catch (Exception e) {
	            Log.error(this, 1, "Error processing packet", e);
            }
        }
    }
    
    /**
     * Mirrors the plain loop but passes the whole addressable packet, keeping its address
     * available to the observer.
     */
    private void processPacketToAddressableObservers(Iterator observers, AddressableNPPacket packet) {
        while (observers.hasNext()) {
            try {
	            AddressablePacketObserver observer = (AddressablePacketObserver) observers.next();
	            
	    		observer.processPacket ( packet );                
	        } catch (Exception e) {
	            Log.error(this, 2, "Error processing packet", e);
            }
        }
    }
    
}
