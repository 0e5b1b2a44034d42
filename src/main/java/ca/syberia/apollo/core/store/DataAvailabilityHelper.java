/*
 * Maps channels to band ids through metadata and reports the time ranges a Store holds data for,
 * optionally clipped to a window. Overloads without a Store use the registry's default Store.
 * String overloads parse ISO-8601 times without a zone into nanoseconds and delegate to the long
 * overloads. All lookups end in getDataAvailability(BandId, RetrievalStore), which returns null
 * for a null band. areAllDataAvailable counts data as complete when exactly one time range
 * remains.
 */
package ca.syberia.apollo.core.store;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.FieldException;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.MetadataFinder;
import ca.syberia.range.TimeRangeList;
import ca.syberia.rdf.Metadata;
import ca.syberia.store.RetrievalStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;

import java.text.ParseException;

public class DataAvailabilityHelper
{
	/**
	 * Static helpers only, so no instances are allowed.
	 */
	private DataAvailabilityHelper()
	{
    // Do nothing.
	}
	
	public static BandId getBandForChannel(NmxField channel)
	{
		GlobalMetadata globalMetadata = MetadataFinder.getGlobal();

		return getBandForChannel(channel, globalMetadata);
	}
	
  public static BandId getBandForChannel(NmxField channel, Metadata metadata)
  {
  	// The metadata mapping is tried first; failing that, the channel itself is parsed as a band
  	// id, and a FieldException leaves the result null.
  	NmxField bandIdField = metadata.getBandIdForChannel(channel);
  	
  	BandId bandId = null;
  	
  	if (bandIdField != null)
  		bandId = BandId.get(bandIdField);
  	else if (channel != null)
  	{
  		// Check if channel is a bandId.
  		
  		try
      {
	      bandId = BandId.get(channel);
      }
      catch (FieldException e)
      {
      	// Do nothing.
      }
  	}

  	return bandId;
  }
	
	public static BandId getBandForChannel(NmxField channel, InstrumentId instrument)
	{
		// Unlike the other overloads, this one has no fallback that treats the channel as a band
		// id, so an unmapped channel gives null.
		NmxField bandId = 
			MetadataFinder.getGlobal().getInstrumentMetadata(instrument).getBandIdForChannel(channel);
		
		if (bandId != null)
		  return BandId.get(bandId);
		else
			return null;
	}
	
	/*
	 * Availability methods with no Store specified.
	 */
	public static TimeRangeList getDataAvailability(BandId bandId)
	  throws StoreException, TooManyGapsInStoreException
	{
		return getDataAvailability(bandId, getStore());
	}
	
	public static TimeRangeList getDataAvailability(BandId bandId, long start, long end)
    throws StoreException, TooManyGapsInStoreException
  {
		return getDataAvailability(bandId, getStore(), start, end);
	}
	
	public static TimeRangeList getDataAvailability(BandId bandId, String start, String end)
    throws ParseException, StoreException, TooManyGapsInStoreException
  {
	  long startTime = getTimeNanoseconds(start);
	  long endTime = getTimeNanoseconds(end);
	  
	  return getDataAvailability(bandId, startTime, endTime);
	}
	
	/*
	 * Availability methods where a Store is specified.
	 * If the BandId is null, then a null is returned.
	 * The internal getBandForChannel will return a
	 * null if there is no Band configured.
	 */
	public static TimeRangeList getDataAvailability(NmxField channel, RetrievalStore store)
    throws StoreException, TooManyGapsInStoreException
	{
		// An unknown channel resolves to a null band and therefore a null result, not an
		// exception.
		return getDataAvailability(getBandForChannel(channel), store);
	}
	
	public static TimeRangeList getDataAvailability(BandId bandId, RetrievalStore store)
    throws StoreException, TooManyGapsInStoreException
  {
		// A null band returns null before the Store is touched, and every other overload relies on
		// this check.
		if (bandId == null)
		  return null;
		
		return store.getAvailableTimesClone(bandId);
	}
	
	/**
	 * Returns true if every channel is known
	 * @param channels an array of NmxField to be considered
	 */
	public static boolean checkIfAllBandIdsValid(NmxField[] channels)
	{
		// An empty array returns true, and the scan stops at the first channel that does not
		// resolve.
		for (NmxField channel : channels)
		{
			BandId id = getBandForChannel(channel);
			
			if (id == null)
			  return false;
		}
		
		return true;
	}
	
	public static TimeRangeList getDataAvailability(BandId bandId, RetrievalStore store, String start, String end)
    throws ParseException, StoreException, TooManyGapsInStoreException
  {
	  long startTime = getTimeNanoseconds(start);
	  long endTime = getTimeNanoseconds(end);
	  
	  return getDataAvailability(bandId, store, startTime, endTime);
	}
	
	public static TimeRangeList getDataAvailability(NmxField channel, RetrievalStore store, long start, long end)
    throws StoreException, TooManyGapsInStoreException
  {
		return getDataAvailability(getBandForChannel(channel), store, start, end);
	}
	
	public static TimeRangeList getDataAvailability(BandId bandId, RetrievalStore store, long start, long end)
    throws StoreException, TooManyGapsInStoreException
  {
		// The full availability is fetched and then narrowed with subList(start, end) into a new
		// list; a null from an unknown band passes straight through.
		TimeRangeList list = getDataAvailability(bandId, store);
		
		if (list == null)
		  return null;
		else
			return new TimeRangeList(list.subList(start, end));
	}
	
	/*
	 * areAllDataAvailable methods with no Store specified.
	 */
	public static boolean areAllDataAvailable(BandId bandId)
    throws StoreException, TooManyGapsInStoreException
  {
		TimeRangeList list = getDataAvailability(bandId);
		
		// The test is on the count of ranges alone: with ranges [0,10] and [20,30] the size is 2
		// and the result is false, and an empty list is also false.
		return list != null && list.size() == 1;
	}
	
	/*
	 * areAllDataAvailable methods where the store is specified.
	 */
	public static boolean areAllDataAvailable(BandId bandId, RetrievalStore store)
    throws StoreException, TooManyGapsInStoreException
  {
		TimeRangeList list = getDataAvailability(bandId, store);
		
		return list != null && list.size() == 1;
	}
	
	public static boolean areAllDataAvailable(BandId bandId, RetrievalStore store, 
			String start, String end)
    throws ParseException, StoreException, TooManyGapsInStoreException
  {
		// A parse failure in either time string surfaces as a ParseException before the Store is
		// queried.
		TimeRangeList list = getDataAvailability(bandId, store, start, end);
		
		return list != null && list.size() == 1;
	}
	
	public static boolean areAllDataAvailable(BandId bandId, String start, String end)
    throws ParseException, StoreException, TooManyGapsInStoreException
  {
		TimeRangeList list = getDataAvailability(bandId, start, end);
		
		return list != null && list.size() == 1;
	}
	
	public static boolean areAllDataAvailable(BandId bandId, RetrievalStore store, 
			long start, long end)
    throws StoreException, TooManyGapsInStoreException
  {
		TimeRangeList list = getDataAvailability(bandId, store, start, end);
		
		return list != null && list.size() == 1;
	}
	
	public static boolean areAllDataAvailable(BandId bandId, 
			long start, long end)
    throws StoreException, TooManyGapsInStoreException
  {
		TimeRangeList list = getDataAvailability(bandId, start, end);
		
		return list != null && list.size() == 1;
	}
	
	public static long getTimeNanoseconds(String time)
    throws ParseException
  {
		// The formatter expects ISO-8601 text without a zone and parses it straight to
		// nanoseconds, the unit the long overloads take.
		DateFormatter formatter = DateFormats.getISO8601NoZone();
		
		return formatter.parseToNanos(time);
	}
	
	private static RetrievalStore getStore()
	{
		// The default Store is looked up on every call instead of being cached.
		return StoreRegistryFinder.get().getDefaultStore();
	}
}
