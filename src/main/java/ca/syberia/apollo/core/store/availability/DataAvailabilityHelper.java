package ca.syberia.apollo.core.store.availability;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.range.LongRangeList;
import ca.syberia.store.RetrievalStore;

import java.text.ParseException;

/**
 * Every query goes from a channel to its band, then to the store's availability for that band. A
 * channel with no band gives null from the getDataAvailability methods. Overloads without a store
 * argument look up the active retrieval store on each call, so two calls can read different
 * stores. Nanosecond and ISO 8601 overloads take the same times in different forms. The String
 * forms can throw ParseException before any store is read. Callers wanting several channels from
 * one store should fetch the store once and pass it in.
 */
public interface DataAvailabilityHelper {
	/* -------  Method to convert between ChannelId and BandId -------	 */
	
	/**
	 * Gets the bandId that this channel belongs to, 
	 * as declared in the GlobalMetadata, or else the band that the channel itself names. 
	 *    
	 * @param channelId
	 * @return
	 */
	BandId getBandIdFromChannel(NmxField channelId);
	
	/**
	 * Gets the bandId that this instrument and channel belong to.  
	 * 
	 * @param channelId
	 * @param InstrumentId
	 * @return
	 */
	BandId getBandIdFromChannel(NmxField channelId, InstrumentId InstrumentId);
		
	
	/* -------- Methods to get the available times for a channel -------	 */
	/**
	 * Gets the list of times on this channel for which data is available, 
	 * based on the active retrieval store.
	 * If the channel does not exist, you get a null return.
	 * 
	 * There is no time limit or constraint.
	 * 
	 * If you are accessing this information more than once, you should
	 * use the getDataAvailability(NmxField channel, RetrievalStore store) version
	 * and store yourself the active retrievalStore, so that you do not have to
	 * re-get the active retrieval store every time you use this method.
	 * 
	 * If you are doing it only once, then this call is OK.
	 * 
	 * You can filter this return to start and end time using subList()
	 * 
	 * @param channel
	 * @return
	 */
	LongRangeList getDataAvailability(NmxField channel);
	
	/**
	 * Gets the list of times on this channel for which data is available
	 * between two times that you pass, based on the active retrieval store.
	 * If the channel does not exist, you get a null return.
	 * 
	 * Times in nanoseconds.
	 * 
	 *  If you are accessing this information more than once, you should
	 * use the getDataAvailability(NmxField channel, RetrievalStore store) version
	 * and store yourself the active retrievalStore, so that you do not have to
	 * re-get the active retrieval store every time you use this method.
	 * 
	 * @param channel 
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	LongRangeList getDataAvailability(NmxField channel, long startTime, long endTime);
	
	/**
	 * Gets the list of times on this channel for which data is available
	 * between two times that you pass, based on the active retrieval store.
	 * If the channel does not exist, you get a null return.
	 *
	 * Times are in ISO 8601 format. 
	 * 
	 * If you are accessing this information more than once, you should
	 * use the getDataAvailability(NmxField channel, RetrievalStore store) version
	 * and store yourself the active retrievalStore, so that you do not have to
	 * re-get the active retrieval store every time you use this method.
	 * 
	 * @param channel
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	LongRangeList getDataAvailability(NmxField channel, String startTime, String endTime) throws ParseException;
	
	
	/**
	 * Gets the list of times on this channel for which data is available, 
	 * based on the store you pass.
	 * If the channel does not exist, you get a null return.
	 * 	 
	 * There is no time limit or constraint.
	 * 
	 * If you are only using this call once, then
	 * getDataAvailability(NmxField channel) is simpler to use. 
	 * 
	 * You can filter this return to start and end time using subList().
	 * @param channel
	 * @param store
	 * @return
	 */
	LongRangeList getDataAvailability(NmxField channel, RetrievalStore store);
	
	/**
	 * Gets the list of times on this channel for which data is available
	 * between two times that you pass, based on the store you pass. 
	 * If the channel does not exist, you get a null return.
	 * 
	 * Results are filtered to the start and end time that you pass.
	 * 
	 * Times are in ISO 8601 format. 
	 * 
	 * If you are only using this call once, then
	 * getDataAvailability(NmxField channel, String startTime, String endTime)
	 * is simpler to use. 
	 * 
	 * @param channel
	 * @param store
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	LongRangeList getDataAvailability(NmxField channel, RetrievalStore store, String startTime, String endTime) throws ParseException;
	
	/**
	 * Gets the list of times on this channel for which data is available
	 * between two times that you pass, based on the store you pass. 
	 * If the channel does not exist, you get a null return.
	 * 
	 * Results are filtered to the start and end time that you pass.
	 * 
	 * Times are in nanoseconds.
	 * 
	 * If you are only using this call once, then
	 * getDataAvailability(NmxField channel, long startTime, long endTime)
	 * is simpler to use. 
	 * 
	 * @param channel
	 * @param store
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	LongRangeList getDataAvailability(NmxField channel, RetrievalStore store, long startTime, long endTime);
	
	
	/**
	 * Returns true if all data are available for this channel; if there are any holes,
	 * returns false.
	 * 
	 * @param channel
	 * @return
	 */
	boolean areAllDataAvailable(NmxField channel);
	
	/**
	 * Returns true if all data are available for this channel; if there are any holes,
	 * returns false.
	 * 
	 * Returns true if all data available for the store you pass.
	 * 
	 * @param channel
	 * @param store
	 * @return
	 */
	boolean areAllDataAvailable(NmxField channel, RetrievalStore store);
	
	/**
	 * Returns true if all data are available for this 
	 * channel between the start and end time you pass. If there are any holes,
	 * returns false.
	 * 
	 * Returns true if all data available for the store you pass.
	 * 
	 * Times are in ISO 8601 format. 
	 * 
	 * @param channel
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	boolean areAllDataAvailable(NmxField channel, RetrievalStore store, String startTime, String endTime) throws ParseException;
	
	/**
	 * Returns true if all data are available for this 
	 * channel between the start and end time you pass. If there are any holes,
	 * returns false.
	 * 
	 * Times are in ISO 8601 format. 
	 * 
	 * @param channel
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	boolean areAllDataAvailable(NmxField channel, String startTime, String endTime) throws ParseException;

	/**
	 * Returns true if all data are available for this 
	 * channel between the start and end time you pass. If there are any holes,
	 * returns false.
	 * 
	 * Returns true if all data available for the store you pass.
	 * 
	 * Times are in nanoseconds.
	 * 
	 * @param channel
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	boolean areAllDataAvailable(NmxField channel, RetrievalStore store, long startTime, long endTime);
	
	/**
	 * Returns true if all data are available for this 
	 * channel between the start and end time you pass. If there are any holes,
	 * returns false.
	 * 
	 * Times are in nanoseconds.
	 * 
	 * @param channel
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	boolean areAllDataAvailable(NmxField channel, long startTime, long endTime);
	
}
