/*
 * Static helpers shared by the store code: UTF-8 identifier strings written and checked in data
 * files, data streams over a RandomAccessIF, regex and simple wildcard matching, in-place sorting
 * of NPPacket lists, conversion of PacketRange collections into range lists, and lookup of band
 * ids by kind. Band lookups come in two families: one queries the NPStore.instance() singleton
 * with "*token*" patterns, and the other filters the band ids of a given RetrievalStore. Both keep
 * a band only if its text contains the accept filter, with null accepting every band, and both
 * return the bands sorted. The range methods build on the band methods, so their lists line up
 * with the sorted band order.
 */
package ca.syberia.store;

import ca.syberia.io.NmxDataInputStream;
import ca.syberia.io.NmxDataOutputStream;
import ca.syberia.io.RandomAccess2InputStreamAdapter;
import ca.syberia.io.RandomAccess2OutputStreamAdapter;
import ca.syberia.io.RandomAccessIF;
import ca.syberia.np.NPPacket;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.range.IntRangeList;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.store.exception.InvalidDataException;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.exception.TooManyGapsInStoreException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Various static utility methods used by the Store implementation.
 */
public class StoreUtil
{
	public static final int ALLOCATION_ENTRY_CHAN_INDEX = -1;
	public static final int CHAN_ENTRY_CHAN_INDEX = -2;

	/**
	 * Each flag is a separate bit (1, 2, 4, 8, 16), so several can be combined with | and tested
	 * with & without clashing.
	 */
	public static final int USING_SEQUENCE = 1;
	public static final int USING_TIME = 2;
	public static final int USING_LOCATION = (1<<2);
	public static final int USING_LATITUDE = (1<<3);
	public static final int USING_LONGITUDE = (1<<4);

	/**
	 * Shared by makeString and writeID so identifiers are encoded and decoded with the same
	 * charset.
	 */
	private static final String ID_CHARSET = "UTF-8";

	/**
	 * Reads one byte per character of idString, which is the count writeID produces for an ASCII
	 * id. When the text differs it throws InvalidDataException with the expected and the read
	 * text, and readFully throws EOFException if the input ends first.
	 */
	public static void verifyID(
		DataInput file,
		String idString) throws IOException
	{
		byte[] readBytes = new byte[idString.length()];
		file.readFully(readBytes);

		String readString = makeString(readBytes);

		if (! readString.equals(idString))
		{
			throw new InvalidDataException(idString, readString);
		}
	}

	/**
	 * The named-charset String constructor can throw UnsupportedEncodingException, which is an
	 * IOException, hence the throws clause.
	 */
	public static String makeString(byte[] bytes) throws IOException
	{
		return new String(bytes, ID_CHARSET);
	}

	/**
	 * Writes only the encoded bytes, with no length or terminator, so a reader must already know
	 * the id to read it back, as verifyID does.
	 */
	public static void writeID(
		DataOutput file,
		String idString) throws IOException
	{
		file.write(idString.getBytes(ID_CHARSET));
	}

	/**
	 * Return input stream for a RandomAccess2.
	 */
	public static NmxDataInputStream getInputStream(RandomAccessIF file)
	{
		// Each call wraps the file in a fresh adapter and a fresh stream.
		return ( new NmxDataInputStream(new RandomAccess2InputStreamAdapter(file)) );
	}

	/**
	 * Return output stream for a RandomAccess2.
	 */
	public static NmxDataOutputStream getOutputStream(RandomAccessIF file)
	{
		return (new NmxDataOutputStream(new RandomAccess2OutputStreamAdapter(file)));
	}

	public static boolean doesURLMatch(URL uri, String regex)
	{
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(uri.toString());
		return matcher.matches();
	}

	public static boolean doesMatch(String string, String regex)
	{
		// Same whole-string rule as doesURLMatch, applied to a plain string.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(string);
		return matcher.matches();
	}

	/**
	 * Supports only a leading and/or trailing '*': "*abc*" tests containment, "*abc" the suffix,
	 * "abc*" the prefix, and anything else needs an exact match, so "a*c" matches only the literal
	 * text "a*c". A lone "*" skips the first branch because of its length, then becomes an empty
	 * suffix and matches every string.
	 */
	public static boolean doesMatchSimple(String string, String regex)
	{
		// return true if matching


		if (string.equals(regex))
		{
			return true;
		}


		// check for *MY STRING*
		if (regex.length() > 1 && regex.startsWith("*") && regex.endsWith("*"))
		{
			String middleString = regex.substring(1, regex.length()-1);
			return (string.indexOf(middleString) > -1);
		}

		if (regex.startsWith("*"))
		{
			String endString = regex.substring(1);
			return string.endsWith(endString);
		}

		if (regex.endsWith("*"))
		{
			String startString = regex.substring(0, regex.length()-1);
			return string.startsWith(startString);
		}



		return false;
	}

	public static int getWritableLength(URL uri)
	{
		try
		{
			NmxDataOutputStream stream = new NmxDataOutputStream(
				new ByteArrayOutputStream());

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(0);

			// The result is the size of byteStream after writeURL has written through the stream
			// cloned onto it; an IOException gives -1 instead.
			NmxDataOutputStream nmxStream = (NmxDataOutputStream)stream.cloneStream(byteStream);

			nmxStream.writeURL(uri);

			return byteStream.size();
		}
		catch (IOException e)
		{
		}

		return -1;
	}




	/**
	 * Sorts the given list in place by ascending getTime and returns that same list. Null lists
	 * and lists under two items come back untouched, and any element that is not an NPPacket
	 * throws ClassCastException. Collections.sort is stable, so packets with equal times keep
	 * their order.
	 */
	public static List sortStartTime(List objs)
	{
		if (objs == null || objs.size() < 2)
		{
			return objs;
		}

		Collections.sort(objs, new Comparator(){
			public int compare(Object o1, Object o2)
			{
				long t1 = ((NPPacket)o1).getTime();
				long t2 = ((NPPacket)o2).getTime();

				// Comparing with > and < instead of subtracting avoids long overflow when two
				// times are far apart.
				if (t1 > t2)
				{
					return 1;
				}
				if (t1 < t2)
				{
					return -1;
				}
				return 0;
			}
		});

		return objs;
	}

	/**
	 * Same in-place, stable sort as sortStartTime, but with the latest time first.
	 */
	public static List sortReverseStartTime(List objs)
	{
		if (objs == null || objs.size() < 2)
		{
			return objs;
		}

		Collections.sort(objs, new Comparator(){
			public int compare(Object o1, Object o2)
			{
				long t1 = ((NPPacket)o1).getTime();
				long t2 = ((NPPacket)o2).getTime();

				if (t1 < t2)
				{
					return 1;
				}
				if (t1 > t2)
				{
					return -1;
				}
				return 0;
			}
		});

		return objs;
	}

	/**
	 * Orders by ascending sequence number and, within one sequence number, by descending time; for
	 * example (seq 5, t 100), (seq 5, t 200), (seq 3, t 50) sorts to (3, 50), (5, 200), (5, 100).
	 */
	public static List sortSeqThenReverseStartTime(List objs)
	{
		if (objs == null || objs.size() < 2)
		{
			return objs;
		}

		Collections.sort(objs, new Comparator(){
			public int compare(Object o1, Object o2)
			{
				long s1 = ((NPPacket)o1).getSeqNo();
				long s2 = ((NPPacket)o2).getSeqNo();

				if (s1 == s2)
				{
					long t1 = ((NPPacket)o1).getTime();
					long t2 = ((NPPacket)o2).getTime();

					if (t1 < t2)
					{
						return 1;
					}
					if (t1 > t2)
					{
						return -1;
					}
					return 0;
				}

				if (s1 > s2)
				{
					return 1;
				}
				if (s1 < s2)
				{
					return -1;
				}
				return 0;
			}
		});

		return objs;
	}


	/**
	 * Builds one SequenceRange from each PacketRange, in the collection's iteration order.
	 */
	public static IntRangeList getSequenceRanges(Collection packetRanges)
	{
		IntRangeList result = new IntRangeList();

		Iterator it = packetRanges.iterator();

		while (it.hasNext())
		{
			PacketRange range = (PacketRange)it.next();
			// Both bounds are included, e.g. packets 10..14 give (10, 14).
			result.add(new SequenceRange(range.getFirstSeqNo(), range.getLastSeqNo()));
		}

		return result;
	}

	/**
	 * Adds each PacketRange's time value to the list, in iteration order.
	 */
	public static LongRangeList getTimeRanges(Collection packetRanges)
	{
		final LongRangeList result = new LongRangeList();

		Iterator it = packetRanges.iterator();

		while (it.hasNext())
		{
			PacketRange range = (PacketRange)it.next();
			result.add(range.getTime());
		}

		return result;
	}

	/**
	 * Return list of band ids corresponding to all time series channels.
	 */
	public static Collection getTimeSeriesBands(String acceptFilter)
	{
		List result = new ArrayList();

		// Each of the three queries wraps a token in '*' on both sides. Their results are appended
		// without removing duplicates and then sorted together by BandId's natural order.
		List list1 = NPStore.instance().getBandIds(
			"*" + PredefinedTokens.BAND_TIME_SERIES_1 + "*", false);
		addChannels(result, list1, acceptFilter);

		List list2 = NPStore.instance().getBandIds(
			"*" + PredefinedTokens.BAND_TIME_SERIES_2 + "*", false);

		addChannels(result, list2, acceptFilter);

		List list3 = NPStore.instance().getBandIds(
			"*" + PredefinedTokens.BAND_TIME_SERIES_3 + "*", false);

		addChannels(result, list3, acceptFilter);

		Collections.sort(result);

		return result;
	}

	public static Collection getLogBands(String acceptFilter)
	{
		// The capacity of 3 is only a starting size; the list grows as bands are added.
		List result = new ArrayList(3);
		List list1 = NPStore.instance().getBandIds
		(
			"*" + PredefinedTokens.BAND_LOG_APOLLO + "*", 
			false
		);
		addChannels(result, list1, acceptFilter);

		List list2 = NPStore.instance().getBandIds
		(
			"*" + PredefinedTokens.BAND_LOG_ARM + "*", 
			false
		);
		addChannels(result, list2, acceptFilter);

		List list3 = NPStore.instance().getBandIds
		(
			"*" + PredefinedTokens.BAND_LOG_DSP + "*",
			false
		);

		addChannels(result, list3, acceptFilter);

		Collections.sort(result);
		return result;
	}

	public static Collection getConfigBands(String acceptFilter)
	{
		List result = new ArrayList(1);
		List list1 = NPStore.instance().getBandIds
		(
			"*" + PredefinedTokens.BAND_CONFIG + "*", 
			false
		);
		addChannels(result, list1, acceptFilter);

		Collections.sort(result);
		return (result);
	} 

	public static Collection getSohBands(String acceptFilter)
	{
		List result = new ArrayList();

		List list1 = NPStore.instance().getBandIds(
			"*" + PredefinedTokens.BAND_SOH_ARM + "*", false);
		addChannels(result, list1, acceptFilter);

		List list2 = NPStore.instance().getBandIds(
			"*" + PredefinedTokens.BAND_SOH_CONTROLLER + "*", false);

		addChannels(result, list2, acceptFilter);

		List list3 = NPStore.instance().getBandIds(
			"*" + PredefinedTokens.BAND_SOH_DSP + "*", false);

		addChannels(result, list3, acceptFilter);

		Collections.sort(result);

		return result;
	}

	public static Collection getMetaBands(String acceptFilter)
	{
		List result = new ArrayList();

		List list1 = NPStore.instance().getBandIds("*/meta/", true);
		addChannels(result, list1, acceptFilter);

		Collections.sort(result);

		return result;
	}


	/**
	 * Appends, in iteration order, each band whose text contains acceptFilter. A null filter
	 * accepts every band, and so does "", because indexOf("") returns 0.
	 */
	private static void addChannels(List result, List bandIds, String acceptFilter)
	{
		Iterator it = bandIds.iterator();

		while (it.hasNext())
		{
			BandId bandId = (BandId)it.next();

			if (acceptFilter == null || (bandId.toString().indexOf(acceptFilter) > -1))
			{
				result.add(bandId);
			}
		}
	}

	/**
	 * One entry per band from getTimeSeriesBands, each a range clone from the singleton store, so
	 * the i-th entry belongs to the i-th sorted band.
	 */
	public static Collection getRangesForTimeSeriesChannels(String acceptFilter)
	{
		Collection channels = getTimeSeriesBands(acceptFilter);
		Collection collectionOfRanges = new ArrayList(channels.size());

		Iterator it = channels.iterator();

		while (it.hasNext())
		{
			BandId channel = (BandId)it.next();
			collectionOfRanges.add(NPStore.instance().getAvailableRangesClone(channel));
		}

		return collectionOfRanges;
	}


	// ========== The same for a given store (band ids of ca.syberia.field)

	/**
	 * The time series bands of the store whose name holds the filter (all of them for a null
	 * filter), in order.
	 */
	public static Collection<ca.syberia.field.BandId> getTimeSeriesBands(String acceptFilter, RetrievalStore store)
	{
		List<ca.syberia.field.BandId> result = new ArrayList<ca.syberia.field.BandId>();
		for (ca.syberia.field.BandId bandId : store.getTimeSeriesBandIds())
		{
			// Meta bands are left out even when their text matches the filter.
			if (!bandId.isMeta() && isAccepted(bandId, acceptFilter))
			{
				result.add(bandId);
			}
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * The configuration bands of the store whose name holds the filter, in order.
	 */
	public static Collection<ca.syberia.field.BandId> getConfigBands(String acceptFilter, RetrievalStore store)
	{
		List<ca.syberia.field.BandId> result = new ArrayList<ca.syberia.field.BandId>();
		for (ca.syberia.field.BandId bandId : store.getBandIds())
		{
			// A band must be a config band and not a meta band before the filter is even tried.
			if (bandId.isConfig() && !bandId.isMeta() && isAccepted(bandId, acceptFilter))
			{
				result.add(bandId);
			}
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * Every band of the store whose name holds the filter, in order.
	 */
	public static Collection<ca.syberia.field.BandId> getBandsForFilter(RetrievalStore store, String acceptFilter)
	{
		List<ca.syberia.field.BandId> result = new ArrayList<ca.syberia.field.BandId>();
		for (ca.syberia.field.BandId bandId : store.getBandIds())
		{
			// No isMeta check here, so meta bands are included as well.
			if (isAccepted(bandId, acceptFilter))
			{
				result.add(bandId);
			}
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * The available ranges of each time series band of getTimeSeriesBands, in the same order.
	 */
	public static Collection<List<PacketRange>> getRangesForTimeSeriesChannels(String acceptFilter, RetrievalStore store)
	{
		return getRangesForTimeSeriesChannels(acceptFilter, store, null);
	}

	/**
	 * The available ranges within the time (all of them for a null time) of each time series band
	 * of getTimeSeriesBands, in the same order.
	 */
	public static Collection<List<PacketRange>> getRangesForTimeSeriesChannels(String acceptFilter, RetrievalStore store,
			TimeRange time)
	{
		Collection<ca.syberia.field.BandId> channels = getTimeSeriesBands(acceptFilter, store);
		List<List<PacketRange>> result = new ArrayList<List<PacketRange>>(channels.size());
		for (ca.syberia.field.BandId channel : channels)
		{
			try
			{
				// A null time takes a clone of all ranges; otherwise the method takes only those
				// the store reports for that time range.
				result.add(time == null ? store.getAvailableRangesClone(channel) : store.getAvailableRanges(channel, time));
			}
			catch (TooManyGapsInStoreException e)
			{
				// The gap error is rewrapped with the band and the store id. StoreException is
				// thrown without a throws clause, so it is unchecked, and the ranges already
				// collected are dropped.
				throw new StoreException("Too many gaps in " + channel + " of " + store.getId(), e);
			}
		}
		return result;
	}

	/**
	 * A null filter accepts every band; otherwise the band's name must hold the filter.
	 */
	private static boolean isAccepted(ca.syberia.field.BandId bandId, String acceptFilter)
	{
		return acceptFilter == null || bandId.toString().indexOf(acceptFilter) > -1;
	}
}
