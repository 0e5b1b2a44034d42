/*
 * Keeps per-band acquisition state keyed by BandId: the band server, the oldest sequence number
 * and its time, and a packet stream index. Most getters and setters go through
 * getBandAcquisitionInfo, which creates a missing entry on first use, so reading an unknown band
 * also registers it. Bands with a band name count as active and get the lowest free index from 1
 * up, drawn from a sorted set of indices in use; other bands get -1. The map and the index set are
 * shared state, and the synchronized methods lock the whole object while they touch them.
 */
package ca.syberia.apollo.acq;

import ca.syberia.np.tokens.BandId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 *  Holds the state of each band.
 *
 */
public class BandAcquisitionMap 
{
   /**
    * Map of BandId to BandAcquisitionInfo
    */
   private Map m_bandMap = new HashMap();
   /**
    * Sorted set of Integer indices already handed out or claimed through addBand;
    * getNextPacketStreamIndex walks it in ascending order to find the first gap.
    */
   private TreeSet m_packetStreamIndices = new TreeSet();
   
   /**
    * Looking up the band creates an entry for it if it is absent. The fallback key keeps only the
    * data source and is read with a plain map get, so no entry is created for it. If neither entry
    * has a server, the result is null.
    */
   public synchronized String getBandServer(BandId bandId) {
        String bandServer = getBandAcquisitionInfo(bandId).getBandServer();
        // fall back to the band server of the band's data source
        if (bandServer==null) {
            Object info = getBandMap().get(new BandId(bandId.getDataSource()));
            if (info != null) {
               return ((BandAcquisitionInfo)info).getBandServer();
            }
        }
        return bandServer;
    }
    
    /**
     * An unset oldest sequence number reads as Long.MAX_VALUE, which is greater than any real
     * sequence number.
     */
    public Long getOldestSequenceNumber(BandId bandId) 
    {
       Long oldestSeqNum = getBandAcquisitionInfo(bandId).getOldestSequenceNumber();
       if (oldestSeqNum==null) {
           return new Long(Long.MAX_VALUE);
       }
       return oldestSeqNum;
    }
    
    public int getPacketStreamIndex(BandId bandId) 
    {
       return getBandAcquisitionInfo(bandId).getPacketStreamIndex();
    } 
    
    /**
     * An unset time reads as 0.
     */
    public Long getTimeOfOldestSequenceNumber(BandId bandId) 
    {
      Long timeOfOldestSeqNum =  getBandAcquisitionInfo(bandId).getTimeOfOldestSequenceNumber();
      if (timeOfOldestSeqNum==null) {
          return new Long(0);
      }
      return (timeOfOldestSeqNum) ;
    }
    
    public void addBandServer(BandId bandId, String bandServer) 
    {
       getBandAcquisitionInfo(bandId).setBandServer(bandServer);
    }
    
    
    /**
     * Sets both values on the band's entry, creating the entry if needed. A null argument clears
     * the stored value, which the getters then report as their defaults (Long.MAX_VALUE and 0).
     */
    public void addOldestSequenceNumber(BandId bandId, Long oldestSequenceNumber, Long timeOfOldestSequenceNumber)
    {
        addOldestSequenceNumber(bandId, oldestSequenceNumber);
        addTimeOfOldestSequenceNumber(bandId, timeOfOldestSequenceNumber);
    }
    
    /**
     * A new band keeps the caller's index rather than getting an allocated one. That index, unless
     * it is -1, is added to the in-use set so later allocations skip it. An existing band must keep its index;
     * a mismatch throws before anything is changed.
     */
    public synchronized void addBand(BandId bandId, Long oldestSequenceNumber, Long timeOfOldestSequenceNumber, int packetStreamIndex) throws Exception
    {
        BandAcquisitionInfo info = (BandAcquisitionInfo) getBandMap().get(bandId);
        if (info == null) {
            info = createBandInfo(bandId, packetStreamIndex);
        } else {
            if (info.getPacketStreamIndex() != packetStreamIndex) {
                throw new Exception("Existing Band " + 
                                    bandId + 
                                    " has different packet stream index" + 
                                    "(expected: " + packetStreamIndex + 
                                    ", had " + info.getPacketStreamIndex() + "");
            }
        }
        
        addOldestSequenceNumber(bandId, oldestSequenceNumber);
        addTimeOfOldestSequenceNumber(bandId, timeOfOldestSequenceNumber);
        if (packetStreamIndex != -1) {
            addPacketStreamIndex(packetStreamIndex);
        }
    }
    
    public void addOldestSequenceNumber(BandId bandId, Long oldestSequenceNumber)
    {
        getBandAcquisitionInfo(bandId).setOldestSequenceNumber(oldestSequenceNumber);
    }
    
    public void addTimeOfOldestSequenceNumber(BandId bandId, Long timeOfOldestSequenceNumber)
    {
       getBandAcquisitionInfo(bandId).setTimeOfOldestSequenceNumber(timeOfOldestSequenceNumber) ;
    }

    /**
     * The iterator runs over a copy of the active BandIds made under the lock. Later changes to
     * the map do not show in it, and removing through it leaves the map intact.
     */
    public Iterator getActiveBandsIterator() 
    {
        Set bandIds = getActiveBands();
        return bandIds.iterator();  
    }
    
    private synchronized Set getActiveBands()
    {
        // Copy the keys so that dropping inactive bands below does not remove them from the map
        // itself.
        Set bandIds = new HashSet(getBandMap().keySet());
        Iterator iter = bandIds.iterator();
        while (iter.hasNext()) {
            BandId bandId = (BandId) iter.next();
            if (!isActiveBand(bandId))  {
                iter.remove();
            }
        }
        return bandIds;
    }

    /**
     * Return True if Band is an "active" band, i.e. it has a band name.
     * 
     */
    private boolean isActiveBand(BandId bandId) 
    {
       return bandId.getBandName() != null;
    }

    /**
     * Builds the same filtered copy just to count it.
     */
    public int getNumActiveBands() 
    {
        return getActiveBands().size();
    }
    
    
    /**
     * Counts every entry, including bands with no name and entries created as a side effect of
     * lookups.
     */
    public synchronized int size() {
        return getBandMap().size();
    }
    

    /**
     * A plain lookup: unlike the getters, this never creates an entry.
     */
    public synchronized boolean bandExists(BandId bandName)
    {
        BandAcquisitionInfo info = (BandAcquisitionInfo) getBandMap().get(bandName) ;
        if (info == null) {
            return false;
        } else {
            return true; 
        }
    }

    /**
     * Lookup-or-create runs under the lock, so two callers asking for the same new band get one
     * entry and use up one index.
     */
    private synchronized BandAcquisitionInfo getBandAcquisitionInfo(BandId bandId)
    {
        BandAcquisitionInfo info = (BandAcquisitionInfo) getBandMap().get(bandId);
        if (info == null) {
            info = createBandInfo(bandId); 
        }
        return info;
    }

    /**
     * Only active bands use up a packet stream index; a band with no name is stored with -1.
     */
    private BandAcquisitionInfo createBandInfo(
            BandId bandId)
    {
        int metadataIndex = -1;
        if (isActiveBand(bandId)) {    
            metadataIndex = getNextPacketStreamIndex();
        }
        return createBandInfo(bandId, metadataIndex);
    }

    private BandAcquisitionInfo createBandInfo(
            BandId bandId, int metadataIndex)
    {
        BandAcquisitionInfo info = new BandAcquisitionInfo(metadataIndex);
        getBandMap().put(bandId, info);
        return info;
    }
    
    /**
     * Reserves and returns the number after the unbroken run starting at 1. With {1,2,4} the walk
     * accepts 1 and 2, then 4 is not 3, so 3 is added and returned. An empty set gives 1, {2,3}
     * gives 1, and {1,2,3} gives 4.
     */
    int getNextPacketStreamIndex() {
        int prevIndex = 0;
        Iterator it = m_packetStreamIndices.iterator();
        while (it.hasNext()) {
            int index = ((Number)it.next()).intValue();
            if (index != (prevIndex+1)) {
                return createPacketStreamIndex(prevIndex);
            }
            prevIndex = index;
        }
        return createPacketStreamIndex(prevIndex);
    }
    
    private int createPacketStreamIndex(int prevIndex) {
        int index = prevIndex+1;
        // The index is added before it is returned, so the next call skips it.
        addPacketStreamIndex(index);
        return index;
    }
    
    private void addPacketStreamIndex(int index) {
        m_packetStreamIndices.add(new Integer(index));
    }

    private Map getBandMap() {
        return m_bandMap;
    }
    
    /**
     * Mutable per-band record. The packet stream index is fixed when the record is built, because
     * its setter is private; the other fields stay null until they are set.
     */
    public class BandAcquisitionInfo
    {
        private String m_bandServer ;
        private Long m_oldestSequenceNumber ;
        private Long m_timeOfOldestSequenceNumber ;
        private int m_packetStreamIndex ;
 
        public BandAcquisitionInfo(int packetStreamIndex)
        {
          super();
          setPacketStreamIndex(packetStreamIndex) ;
        }
        
        public String getBandServer() 
        {
            return m_bandServer;
        }
        
        public void setBandServer(String bandServer) 
        {
            m_bandServer = bandServer;
        }
        
        public Long getOldestSequenceNumber() {
            return m_oldestSequenceNumber;
        }
        public void setOldestSequenceNumber(Long oldestSequenceNumber) {
            m_oldestSequenceNumber = oldestSequenceNumber;
        }
        
        Long getTimeOfOldestSequenceNumber() 
        {
           return m_timeOfOldestSequenceNumber ;
        }
        void setTimeOfOldestSequenceNumber(Long timeOfOldestSequenceNumber) 
        {
           m_timeOfOldestSequenceNumber = timeOfOldestSequenceNumber ;
        }

        int getPacketStreamIndex() 
        {
           return m_packetStreamIndex ;
        }
        
        private void setPacketStreamIndex(int i) 
        {
           m_packetStreamIndex = i ;
        }
    }
}
