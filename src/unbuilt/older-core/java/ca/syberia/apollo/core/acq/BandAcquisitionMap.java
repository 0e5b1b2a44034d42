package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.store.GapFillingStartTimeTracker;
import ca.syberia.apollo.core.channeldata.channelserver.DynamicBandObserver;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxNumber;

import java.util.Iterator;

/**
 * Per-band record of the oldest sequence number and its time, the packet stream index and a
 * gap-filling start-time tracker. Band observers can be registered with or without being
 * back-filled with the bands already present.
 */
public interface BandAcquisitionMap {
	
	/**
	 * Returns oldest sequence number for the given band. 
	 * @param band the band Whose oldest sequence number will be returned
	 */
	public NmxNumber getOldestSequenceNumber(BandId band);
	
	/**
	 * Returns the packet stream index for the given band.
	 * @param band the band whose packet stream index will be returned 
	 */
	public int getPacketStreamIndex(BandId band);
	
	/**
	 * Returns the time of the oldest sequence number for the give band
	 * @param band
	 */
	public NmxNumber getTimeOfOldestSequenceNumber(final BandId band);
	/**
	 * Adds the oldest sequence number for the given band. 
	 * @param band The band to which the oldest sequence number should be added.
	 * @param sequenceNumber The sequence number of the oldest packet
	 */
	public void addOldestSequenceNumber(BandId band, NmxNumber sequenceNumber, NmxNumber timeOfOldestSeqNum);
	
	/**
	 * Adds a band with its oldest sequence to the map 
	 * @param band
	 * @param sequenceNumber 
	 * @param packetStreamIndex the packet stream index of the band
	 */
	public void addBand(BandId band, NmxNumber sequenceNumber, NmxNumber timeOfOldestSeqNum, int packetStreamIndex) throws Exception;
	
	/**
	 * Adds the sequence number for the given band. If the band is new then a
	 * timeOfOldestSequenceNumber of null will be stored.
	 * 
	 * @param band
	 *            The band to which the oldest sequence number should be added.
	 * @param sequenceNumber
	 *            The sequence number of the oldest packet
	 */
	public void addOldestSequenceNumber(BandId band, NmxNumber sequenceNumber);
	
	/**
	 * Adds the time of the oldest sequence number for the given band. 
	 * @param band The band to which the time of the sequence number should be added. 
	 * @param time The time of the oldest sequence number for the given band
	 */
	public void addTimeOfOldestSequenceNumber(BandId band, NmxNumber time);
	
	/**
	 * Returns a gap filling starttime tracker for a given band.
	 * @param band
	 */
	public GapFillingStartTimeTracker getGapFillingStartTimeTracker(BandId band);
	
	
	/**
	 * Returns an iterater that can be used to iterate over the map,
	 *returning the band Ids in the map.
	 */
	public Iterator getBandsIterator();
	
	/**
	 * Returns the number of bands in the map 
	 */
	public int size();
	
	/**
	 * returns true if exists
	 */
	public boolean bandExists(BandId band);
	
	/**
	 * Add the observer to the observer list
	 * and record it's registration in a separate list
	 * 
	 * @param observer
	 */
	public void addObserver(DynamicBandObserver observer);
	
	/**
	 * Calls the bandAdded of the observer with each band in the list
	 * then calls addObserver.
	 * 
	 * @param observer
	 */
	public void addObserverAndBackFill(DynamicBandObserver observer);
	
	/**
	 * Calls the bandAdded of the observer with each band in the list
	 * but does not regiser the observer
	 * 
	 * @param observer
	 */
	public void backFillsObservers(DynamicBandObserver observer);
	
	
	/**
	 * Returns true if the map has observers 
	 */
	public boolean hasObservers();
	
	/**
	 * Clear the map of bands and their corresponding oldest sequence numbers
	 *
	 */
	public void clearMap();

}
