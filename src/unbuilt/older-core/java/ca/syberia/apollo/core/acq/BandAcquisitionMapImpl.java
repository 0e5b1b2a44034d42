/*
 * Keeps acquisition state for each band in a map keyed by BandId: its oldest sequence number, that
 * number's time, a packet stream index and a gap-filling tracker. It also hands out small integer
 * packet stream indices. The per-band getters and setters go through getBandAcquisitionInfo, which
 * creates an entry on first use, reserves the lowest free index and notifies each registered
 * DynamicBandObserver. addBand instead takes an explicit index and rejects one that differs from
 * an existing entry's. Observers can be back-filled with all current bands, and clearMap drops
 * bands, observers and reserved indices together.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.store.GapFillingStartTimeTracker;
import ca.syberia.apollo.core.channeldata.channelserver.DynamicBandObserver;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxTime;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Synchronized methods guard the band map, the index set and the observer list; observer callbacks
 * from band creation run while this object's lock is held.
 */
public class BandAcquisitionMapImpl
    implements BandAcquisitionMap
{

  /**
   * The bandMap.
   */
  private final Map m_bandMap = new HashMap();
  
  /**
   * Reserved packet stream indices as Integers in ascending order, which getNextPacketStreamIndex
   * relies on to find the lowest gap; only clearMap removes entries.
   */
  private final TreeSet m_packetStreamIndices = new TreeSet();

  /**
   * The observer for bands being added on the fly.
   */
  private final Collection m_bandObserver = new ArrayList(1);
  

  /**
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#getOldestSequenceNumber(ca.syberia.field.BandId)
   */
  public NmxNumber getOldestSequenceNumber(
    BandId bandId)
  {
    // Looking up an unknown band creates its entry as a side effect, reserving a new index and
    // notifying observers.
    NmxNumber oldestSeqNum = getBandAcquisitionInfo(bandId).getOldestSequenceNumber();
    
    if (oldestSeqNum == null)
    {
      // An unset sequence number reads as Long.MAX_VALUE, larger than any real sequence number.
      return new NmxNumber(Long.MAX_VALUE);
    }
    else
    {
      return oldestSeqNum;
    }
  }

  /**
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#getPacketStreamIndex(ca.syberia.field.BandId)
   */
  public int getPacketStreamIndex(
    BandId bandId)
  {
    return getBandAcquisitionInfo(bandId).getPacketStreamIndex();
  }

  protected void setPacketStreamIndex(
    BandId bandId,
    int packetStreamIndex)
  {
    getBandAcquisitionInfo(bandId).setPacketStreamIndex(packetStreamIndex);
  }

  /**
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#getTimeOfOldestSequenceNumber(ca.syberia.field.BandId)
   */
  public NmxNumber getTimeOfOldestSequenceNumber(
    BandId bandId)
  {
    NmxNumber timeOfOldestSeqNum = getBandAcquisitionInfo(bandId).getTimeOfOldestSequenceNumber();
    if (timeOfOldestSeqNum == null)
    {
      // An unset time reads as 0.
      return new NmxNumber(0);
    }
    else
    {
      return timeOfOldestSeqNum;
    }
  }

  /**
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#addOldestSequenceNumber(ca.syberia.field.BandId,
   *      ca.syberia.field.NmxNumber, ca.syberia.field.NmxNumber)
   */
  public void addOldestSequenceNumber(
    BandId bandId,
    NmxNumber oldestSequenceNumber,
    NmxNumber timeOfOldestSequenceNumber)
  {
    // Each setter takes the lock on its own, one after the other, rather than both under one lock.
    addOldestSequenceNumber(bandId, oldestSequenceNumber);
    addTimeOfOldestSequenceNumber(bandId, timeOfOldestSequenceNumber);
  }

  /**
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#addBand(ca.syberia.field.BandId,
   *      ca.syberia.field.NmxNumber, ca.syberia.field.NmxNumber, int)
   */
  public synchronized void addBand(
    BandId bandId,
    NmxNumber oldestSequenceNumber,
    NmxNumber timeOfOldestSequenceNumber,
    int packetStreamIndex)
    throws Exception
  {
    if (Log.isDebug())
    {
      Log.debug(
        this,
        5,
        "Adding band: " + bandId + " Index#" + packetStreamIndex + " OSN:"
          + oldestSequenceNumber + " @"
          + new NmxTime(timeOfOldestSequenceNumber.longValue()));
    }

    BandAcquisitionInfo info =
      (BandAcquisitionInfo)getBandMap().get(bandId);

    // A new band gets exactly the caller's index, not the next free one; observers are told about
    // it inside createBandInfo before the sequence number and time below are stored.
    if (info == null)
    {
      info = createBandInfo(bandId, packetStreamIndex);
    }
    else if (info.getPacketStreamIndex() != packetStreamIndex)
    {
      // An existing band keeps its index; a different one is an error and nothing is updated.
      throw new Exception(
        "Existing Band "
          + bandId
          + " has different packet stream index(expected: "
          + packetStreamIndex
          + ", had "
          + info.getPacketStreamIndex()
          + ")");
    }
    // For new and existing bands alike, the sequence number and time overwrite whatever was
    // stored.
    addOldestSequenceNumber(bandId, oldestSequenceNumber);
    addTimeOfOldestSequenceNumber(bandId, timeOfOldestSequenceNumber);
    // The caller's index is reserved only here, after creation, so getNextPacketStreamIndex skips
    // it from now on; an index already in the set is not added twice.
    addPacketStreamIndex(packetStreamIndex);
  }

  /**
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#addOldestSequenceNumber(ca.syberia.field.BandId,
   *      ca.syberia.field.NmxNumber)
   */
  public void addOldestSequenceNumber(
    BandId bandId,
    NmxNumber oldestSequenceNumber)
  {
    getBandAcquisitionInfo(bandId).setOldestSequenceNumber(
      oldestSequenceNumber);
  }

  /**
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#addTimeOfOldestSequenceNumber(ca.syberia.field.BandId,
   *      ca.syberia.field.NmxNumber)
   */
  public void addTimeOfOldestSequenceNumber(
    BandId bandId,
    NmxNumber timeOfOldestSequenceNumber)
  {
    getBandAcquisitionInfo(bandId).setTimeOfOldestSequenceNumber(
      timeOfOldestSequenceNumber);
  }

  /**
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#getGapFillingStartTimeTracker(ca.syberia.field.BandId)
   */
  public GapFillingStartTimeTracker getGapFillingStartTimeTracker(
    BandId bandId)
  {
    return getBandAcquisitionInfo(bandId).getGapFillingStartTimeTracker();
  }

  /**
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#getBandsIterator()
   */
  public Iterator getBandsIterator()
  {
    Set bandIds = getBands();
    // Iterates the copy made by getBands, so bands added during iteration are not seen and do not
    // disturb it.
    return bandIds.iterator();
  }

  /**
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#getBands()
   */
  public synchronized Set getBands()
  {
    // Copies the key set under the lock so callers can iterate without holding it.
    Set bandIds =
      new HashSet(
        getBandMap().keySet());

    return bandIds;
  }

  /**
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#size()
   */
  public synchronized int size()
  {
    return getBandMap().size();
  }
  

  /**
   * Unlike the per-band getters, this only looks and never creates an entry.
   */
  public synchronized boolean bandExists(
    BandId bandName)
  {
    BandAcquisitionInfo info =
      (BandAcquisitionInfo)getBandMap().get(bandName);
    
    if (info == null)
    {
      return false;
    }
    else
    {
      return true;
    }
  }
  
  
  /**
   * Get-or-create: callers never see null, and an unknown bandId is added with the next free
   * index.
   */
  private synchronized BandAcquisitionInfo getBandAcquisitionInfo(
    BandId bandId)
  {
    BandAcquisitionInfo info =
      (BandAcquisitionInfo)getBandMap().get(bandId);
    
    if (info == null)
    {
      info = createBandInfo(bandId);
    }
    return info;
  }

  private BandAcquisitionInfo createBandInfo(
    BandId bandId)
  {
    int packetStreamIndex = -1;
    packetStreamIndex = getNextPacketStreamIndex();
    
    BandAcquisitionInfo info = createBandInfo(bandId, packetStreamIndex);
    return info;
  }

  private BandAcquisitionInfo createBandInfo(
    BandId bandId,
    int packetStreamIndex)
  {
    if (Log.isDebug())
    {
      Log.debug(
        this, 1, "Adding band " + bandId + " for " + packetStreamIndex);

    }
    BandAcquisitionInfo info = new BandAcquisitionInfo(packetStreamIndex);
    // Any entry already stored for bandId would be replaced; both callers reach here only when the
    // lookup found none.
    getBandMap().put(bandId, info);
    
    // Observers are notified synchronously while the caller holds this object's lock.
    addingNewBand(packetStreamIndex, bandId);
    
    return info;
  }

  /**
   * Sets and keeps track of what streamIndex the newly added
   * band should get: the lowest unused index, starting at 1,
   * which is reserved before it is returned.
   */
  int getNextPacketStreamIndex()
  {
    int prevIndex = 0;
    
    Iterator it = m_packetStreamIndices.iterator();
    // Walks the ascending indices looking for the first break in 1, 2, 3…: with {1, 2, 4} it
    // reaches 4 with prevIndex 2 and returns 3; with {1, 2, 3} it falls through and returns 4;
    // with an empty set it returns 1.
    while (it.hasNext())
    {
      int index = ((Number)it.next()).intValue();
      
      if (index != prevIndex + 1)
      {
        return createPacketStreamIndex(prevIndex);
      }
      
      prevIndex = index;
    }
    
    return createPacketStreamIndex(prevIndex);
  }
  
  private int createPacketStreamIndex(int prevIndex)
  {
    int index = prevIndex + 1;
    addPacketStreamIndex(index);
    
    return index;
  }
  
  private void addPacketStreamIndex(int index)
  {
    m_packetStreamIndices.add(new Integer(index));
  }


  /**
   * @return bandMap.
   */
  private Map getBandMap()
  {
    return m_bandMap;
  }

  /**
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#addObserver(ca.syberia.apollo.core.channeldata.channelserver.DynamicBandObserver)
   */
  public synchronized void addObserver(
    DynamicBandObserver bandObserver)
  {
    // The list keeps duplicates, so an observer added twice is notified twice.
    m_bandObserver.add(bandObserver);
  }
  
  /** 
   * Add an observer and pass in all the current bands so that it can create all the
   * necessary channel servers
   * @see ca.syberia.apollo.core.acq.BandAcquisitionMap#addObserverAndBackFill(ca.syberia.apollo.core.channeldata.channelserver.DynamicBandObserver)
   */
  public void addObserverAndBackFill(
    DynamicBandObserver mapObserver)
  {
    // Registering before back-filling means a band created between the two steps reaches the
    // observer twice, once by notification and once by back-fill, rather than being missed.
    addObserver(mapObserver);
    backFillsObservers(mapObserver);
  }
  
  public void backFillsObservers(
    DynamicBandObserver mapObserver)
  {
    // Not synchronized as a whole: it walks a snapshot, and each getPacketStreamIndex takes the
    // lock per band.
    Iterator it = getBandsIterator();
    while (it.hasNext())
    {
      BandId bandId = (BandId)it.next();
      int index = getPacketStreamIndex(bandId);
      mapObserver.newBandAdded(index, bandId);
    }
  }

  private void addingNewBand(int index, BandId bandId)
  {
    Iterator it = m_bandObserver.iterator();
    
    while (it.hasNext())
    {
      DynamicBandObserver observer = (DynamicBandObserver)it.next();
      observer.newBandAdded(index,bandId);
    }
  }

  public boolean hasObservers()
  {
    return !m_bandObserver.isEmpty();
  }
  
  /*
   * Clears all bands, observers and reserved packet stream indices.
   */
  public synchronized void clearMap()
  {
    m_bandMap.clear();
    m_bandObserver.clear();
    // Indices handed out after this start again at 1.
    m_packetStreamIndices.clear();
  }
  

  /** 
   * Class to keep track of the acquisition information for a particular band.
   */
  public static class BandAcquisitionInfo
  {
    /**
     * Null until set; the outer getters turn null into a default value.
     */
    private NmxNumber m_oldestSequenceNumber;
    private NmxNumber m_timeOfOldestSequenceNumber;
    private int m_packetStreamIndex;
    /**
     * One tracker per band, created with the entry and never replaced.
     */
    private final GapFillingStartTimeTracker m_gapFillingStartTimeTracker = 
      new GapFillingStartTimeTracker();

    public BandAcquisitionInfo(int packetStreamIndex)
    {
      setPacketStreamIndex(packetStreamIndex);
    }

    /**
     * @return oldestSequenceNumber.
     */
    public NmxNumber getOldestSequenceNumber()
    {
      return m_oldestSequenceNumber;
    }

    /**
     * @param oldestSequenceNumber The oldestSequenceNumber to set.
     */
    public void setOldestSequenceNumber(
      NmxNumber oldestSequenceNumber)
    {
      m_oldestSequenceNumber = oldestSequenceNumber;
    }

    /**
     * @return timeOfOldestSequenceNumber.
     */
    NmxNumber getTimeOfOldestSequenceNumber()
    {
      return m_timeOfOldestSequenceNumber;
    }

    /**
     * @param timeOfOldestSequenceNumber The timeOfOldestSequenceNumber to set.
     */
    void setTimeOfOldestSequenceNumber(
      NmxNumber timeOfOldestSequenceNumber)
    {
      m_timeOfOldestSequenceNumber = timeOfOldestSequenceNumber;
    }

    /**
     * @return packetStreamIndex.
     */
    int getPacketStreamIndex()
    {
      return m_packetStreamIndex;
    }

    /**
     * @param packetStreamIndex The packetStreamIndex to set.
     */
    void setPacketStreamIndex(
      int packetStreamIndex)
    {
      m_packetStreamIndex = packetStreamIndex;
    }
    
    GapFillingStartTimeTracker getGapFillingStartTimeTracker()
    {
      return m_gapFillingStartTimeTracker;
    }
  }

  

}
