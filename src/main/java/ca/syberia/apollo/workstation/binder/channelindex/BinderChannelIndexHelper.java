/*
 * Static helpers for channel index implementations that work on a record index: a map from each
 * channel record to its keys and the time ranges each key holds. They answer range queries through
 * a callback, split the index by channel path, copy it, prune it against current and last
 * availability maps, merge new associations into it, and rebuild per-key availability from it. The
 * pruning methods change the given index in place. Removing gone keys can leave records with empty
 * maps, which removeEmptyRecordEntries then drops.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.apollo.workstation.binder.channelindex.group.MultiChannelGroup;
import ca.syberia.apollo.workstation.binder.channelindex.group.SingleChannelGroup;
import ca.syberia.binder.api.Binder;
import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.IndexableRecord;
import ca.syberia.field.BandId;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.LongRangeList;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.util.EqualsHelper;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.util.exceptions.ExceptionsHelper;
import ca.syberia.workstation.functor.FunctionT1T2TResult;
import ca.syberia.workstation.functor.PredicateT;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class BinderChannelIndexHelper
{
    private BinderChannelIndexHelper()
    {

    }
    
    /**
     * Passes the parts of hayStack selected by subList over the needle's start and end to
     * perResultFunctor one at a time, each rebuilt as an inclusive-exclusive range. It stops after
     * the first result that EqualsHelper.isTrue does not accept. The last result is returned, so
     * false means the callback asked to stop, and an empty selection yields true.
     */
    static boolean identifySubRanges(TimeRangeList hayStack,
                                     TimeRange needle,
                                     ChannelRecord record,
                                     FunctionT1T2TResult<? super ChannelRecord, TimeRange, Boolean> perResultFunctor)
            throws InterruptedException, Exception
    {
        TimeRangeList subStack = new TimeRangeList(hayStack.subList(needle.getStart(), needle.getEnd()));
        boolean wantMoreItems = true;
        for (TimeRange range : subStack)
        {
            if (! wantMoreItems)
            {
                break;
            }
            TimeRange subRange = new InclusiveExclusiveTimeRange(range.getStart(), range.getEnd());
            wantMoreItems = EqualsHelper.isTrue(perResultFunctor.evaluate(record, subRange));
        }
        return wantMoreItems;
    }

    
    /**
     * Groups the records by the ChannelPath from getIndexable. The outer LinkedHashMap keeps paths
     * in the order the index first yields them.
     */
    static <TKey> Map<ChannelPath, Map<ChannelRecord, Map<TKey, TimeRangeList>>> decomposeIndex(
            Map<ChannelRecord, Map<TKey, TimeRangeList>> index,
            BinderChannelIndexReporter reporter,
            RecordValidator recordValidator)
    {
        Map<ChannelPath, Map<ChannelRecord, Map<TKey, TimeRangeList>>> recordsForChannelPath
                = new LinkedHashMap<ChannelPath, Map<ChannelRecord, Map<TKey, TimeRangeList>>>();
        for (ChannelRecord record : index.keySet())
        {
            ChannelPath fullCode = record.getIndexable();

            // When a later record shares a path, the validator compares it with whichever record
            // the inner HashMap's iterator returns first, not necessarily the earliest one added.
            if (! recordsForChannelPath.containsKey(fullCode))
            {
                recordsForChannelPath.put(fullCode, new HashMap<ChannelRecord, Map<TKey, TimeRangeList>>());
            }
            else if (recordValidator != null)
            {
                recordValidator.validate(fullCode.getIndexableName(),
                                         recordsForChannelPath.get(fullCode).keySet().iterator().next(),
                                         record, reporter);
            }
            // Each inner value is an unmodifiable view of the index's own map, not a copy, so
            // later changes to the index show through it.
            recordsForChannelPath.get(fullCode).put(record, Collections.unmodifiableMap(index.get(record)));
        }
        return recordsForChannelPath;
    }

    
    /**
     * Builds a notice that a changed value is ignored; newValue fills slot 2 and oldValue slot 3.
     * For example, ("X", "rate", "low", "high") gives "X: change in rate to high; low will be
     * used."
     */
    static String createChangeUnsupportedLine(String channelName,
                                              String label,
                                              Object oldValue,
                                              Object newValue)
    {
        return MessageFormat.format("{0}: change in {1} to {2}; {3} will be used.", channelName, label, newValue,
                                    oldValue);
    }

    
    /**
     * Copies the records that pass the predicate into new outer and inner maps holding new
     * TimeRangeList objects, so range edits on the result do not touch the original's lists.
     * Records and keys themselves are shared.
     */
    static <TKey> Map<ChannelRecord, Map<TKey, TimeRangeList>> copy(
            final Map<ChannelRecord, Map<TKey, TimeRangeList>> original,
            final PredicateT<ChannelRecord> predicate)
    {
        Map<ChannelRecord, Map<TKey, TimeRangeList>> result
                = new HashMap<ChannelRecord, Map<TKey, TimeRangeList>>();
        for (ChannelRecord record : original.keySet())
        {
            boolean shouldInclude;
            try
            {
                shouldInclude = predicate.test(record);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return result;
            }
            catch (Exception e)
            {
                ExceptionsHelper.expectNoCheckedExceptions(e);
                shouldInclude = false;
            }

            if (!shouldInclude)
            {
                continue;
            }
            Map<TKey, TimeRangeList> map = new HashMap<TKey, TimeRangeList>();
            for (Map.Entry<TKey, TimeRangeList> entry : original.get(record).entrySet())
            {
                map.put(entry.getKey(), new TimeRangeList(entry.getValue()));
            }
            result.put(record, map);
        }
        return result;
    }

    
    /**
     * For each key present in both maps, the ranges it had last time but lacks now are removed
     * from that key's list in every record. Keys found in only one map are skipped here; keys
     * present only last time are handled by removeGoneKeys.
     */
    static <TKey> void removeGoneAvailabilites(
            Map<TKey, TimeRangeList> currentAvailabilitiesForKeys,
            Map<TKey, TimeRangeList> lastAvailabilitiesForKeys,
            Map<ChannelRecord, Map<TKey, TimeRangeList>> recordIndex)
    {
        for (Map.Entry<TKey, TimeRangeList> currentAvailabilityEntry : currentAvailabilitiesForKeys.entrySet())
        {
            TKey key = currentAvailabilityEntry.getKey();
            TimeRangeList currentAvailabilitiesForKey = currentAvailabilityEntry.getValue();
            TimeRangeList lastAvailabilitiesForKey = lastAvailabilitiesForKeys.get(key);
            if (lastAvailabilitiesForKey == null)
            {
                continue;
            }
            // Example: last [0, 10) and current [0, 4) leave gone [4, 10). The casts make the
            // constructor and remove resolve to their LongRangeList overloads.
            TimeRangeList goneTimeRanges = new TimeRangeList((LongRangeList) lastAvailabilitiesForKey);
            goneTimeRanges.remove((LongRangeList) currentAvailabilitiesForKey);
            removeTimeRangesFromRecordIndex(goneTimeRanges, key, recordIndex);
        }
    }

    
    /**
     * Keys in the last map but absent from the current one are removed from every record's map,
     * which can leave records with no keys at all.
     */
    static <TKey> void removeGoneKeys(
            Map<TKey, TimeRangeList> currentAvailabilitiesForKeys,
            Map<TKey, TimeRangeList> lastAvailabilitiesForKeys,
            Map<ChannelRecord, Map<TKey, TimeRangeList>> recordIndex)
    {
        Set<TKey> goneKeys = new HashSet<TKey>();
        goneKeys.addAll(lastAvailabilitiesForKeys.keySet());
        goneKeys.removeAll(currentAvailabilitiesForKeys.keySet());
        removeKeysFromRecordIndex(goneKeys, recordIndex);
    }

    
    /**
     * Drops records whose key map is empty. Records are gathered first and removed afterwards, so
     * the key set is not changed while it is being iterated. A key holding an empty range list
     * still counts as an entry, so its record stays.
     */
    static <TKey> void removeEmptyRecordEntries(Map<ChannelRecord, Map<TKey, TimeRangeList>> recordIndex)
    {
        Set<ChannelRecord> goneRecords = new HashSet<ChannelRecord>();
        for (ChannelRecord record : recordIndex.keySet())
        {
            if (recordIndex.get(record).isEmpty())
            {
                goneRecords.add(record);
            }
        }
        recordIndex.keySet().removeAll(goneRecords);
    }

    
    /**
     * Subtracts the ranges from the key's list in every record that has the key; a list emptied
     * this way stays in its record's map.
     */
    static <TKey> void removeTimeRangesFromRecordIndex(TimeRangeList goneTimeRanges,
                                                       TKey key,
                                                       Map<ChannelRecord, Map<TKey, TimeRangeList>> recordIndex)
    {
        for (Map.Entry<ChannelRecord, Map<TKey, TimeRangeList>> recordEntry : recordIndex.entrySet())
        {
            Map<TKey, TimeRangeList> availabilitiesForKey = recordEntry.getValue();
            if (availabilitiesForKey.containsKey(key))
            {
                availabilitiesForKey.get(key).remove((LongRangeList) goneTimeRanges);
            }
        }
    }

    
    /**
     * Removing a key that a record lacks does nothing, so each gone key is simply tried against
     * each record.
     */
    static <TKey> void removeKeysFromRecordIndex(Set<TKey> goneKeys,
                                                 Map<ChannelRecord, Map<TKey, TimeRangeList>> recordIndex)
    {
        for (Map.Entry<ChannelRecord, Map<TKey, TimeRangeList>> recordEntry : recordIndex.entrySet())
        {
            Map<TKey, TimeRangeList> availabilitiesForKey = recordEntry.getValue();
            for (TKey key : goneKeys)
            {
                availabilitiesForKey.remove(key);
            }
        }
    }

    
    /**
     * Unions, per key, the ranges all records hold for it into new lists, so the result can be
     * changed without touching the index. Example: record A holding key K over [0, 5) and record B
     * holding K over [3, 8) give K one list with both merged in.
     */
    static <TKey> Map<TKey, TimeRangeList> getAvailabilityFromRecordIndex(
            Map<ChannelRecord, Map<TKey, TimeRangeList>> recordIndex)
    {
        Map<TKey, TimeRangeList> result = new HashMap<TKey, TimeRangeList>();
        for (Map.Entry<ChannelRecord, Map<TKey, TimeRangeList>> recordEntry : recordIndex.entrySet())
        {
            Map<TKey, TimeRangeList> timesForKeys = recordEntry.getValue();
            for (Map.Entry<TKey, TimeRangeList> keyEntry : timesForKeys.entrySet())
            {
                TKey key = keyEntry.getKey();
                if (!result.containsKey(key))
                {
                    result.put(key, new TimeRangeList());
                }
                result.get(key).merge(keyEntry.getValue());
            }
        }
        return result;
    }

    
    /**
     * Adds the range to record's list for key, creating the record's map and the key's list on
     * first use, so callers need no setup before the first merge.
     */
    static <TKey> void mergeKeyDuringTimeForRecord(ChannelRecord record,
                                                   TKey key,
                                                   TimeRange validMapTimeRange,
                                                   Map<ChannelRecord, Map<TKey, TimeRangeList>> result)
    {
        if (! result.containsKey(record))
        {
            result.put(record, new HashMap<TKey, TimeRangeList>());
        }
        Map<TKey, TimeRangeList> timesForKeys = result.get(record);
        if (! timesForKeys.containsKey(key))
        {
            timesForKeys.put(key, new TimeRangeList());
        }
        TimeRangeList timeRangeList = timesForKeys.get(key);
        timeRangeList.merge(validMapTimeRange);
    }
    
    /**
     * Finds the channel in the binder at queryNanos from the group's band. A SingleChannelGroup
     * gives its own band; any other group is cast to MultiChannelGroup and gives the first band
     * its data band set yields. An empty set makes next() throw NoSuchElementException.
     */
    public static ChannelRecord resolveChannelRecord(ChannelGroup key,
                                                     long queryNanos,
                                                     Binder binder)
            throws IOException
    {
        BandId bandId;
        if (key instanceof SingleChannelGroup)
        {
            bandId = ((SingleChannelGroup) key).getBandId();
        }
        else
        {
            bandId = ((MultiChannelGroup) key).getBandIdsForData().iterator().next();
        }
        return binder.findChannel(bandId, queryNanos);
    }
}
