/*
 * Declares an index of channel records, each tied to channel groups over lists of time ranges. The
 * pairing can be looked up at an instant or queried over a range with a per-result callback. It
 * can also be pruned against current and last availability maps, rebuilt into per-group
 * availability, split into one index per channel path, and copied whole or filtered. Only
 * signatures are declared here; BinderChannelIndexHelper holds static routines of the same names
 * that work on a record-to-group map.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.range.TimeRange;
import ca.syberia.range.TimeRangeList;
import ca.syberia.util.channelpath.ChannelPath;
import ca.syberia.workstation.functor.FunctionT1T2TResult;
import ca.syberia.workstation.functor.PredicateT;
import ca.syberia.workstation.functor.PredicateT1T2;

import java.util.Map;
import java.util.Set;

public interface BinderChannelIndex
{

    
    boolean containsRecord(ChannelRecord record);

    
    boolean isEmpty();

    
    int size();

    
    void query(long queryNanos, PredicateT1T2<ChannelRecord, ChannelGroup> validityPredicate)
            throws InterruptedException, Exception;

    
    /**
     * The per-result functor returns a Boolean. The helper's identifySubRanges stops after the
     * first result that is not true, which is how a range query there can end early.
     */
    void query(ChannelGroup key, TimeRange timeRange,
               FunctionT1T2TResult<ChannelRecord, TimeRange, Boolean> perResultFunctor)
            throws InterruptedException, Exception;

    
    boolean doesKeyAssociationExistAtTime(ChannelGroup key, long queryNanos);

    
    ChannelGroup getKeyAssociatedWithRecordAtTime(ChannelRecord record, long queryNanos);

    
    ChannelRecord getRecordAssociatedWithKeyAtTime(ChannelGroup key, long queryNanos);

    
    Set<ChannelGroup> keySet();

    
    Map<ChannelGroup, TimeRangeList> getEntriesForRecord(ChannelRecord record);

    
    TimeRangeList getTimeRangesOfKey(ChannelGroup key);

    /**
     * Both pruning methods take the current and last availability keyed by group. The helper's
     * versions remove from records the ranges and groups that appear in the last map but not the
     * current one. removeEmptyRecordEntries then drops records left with no groups.
     */
    void removeGoneAvailabilites(Map<ChannelGroup, TimeRangeList> currentAvailabilities,
                                 Map<ChannelGroup, TimeRangeList> lastAvailabilities);

    void removeGoneKeys(Map<ChannelGroup, TimeRangeList> currentAvailabilities,
                        Map<ChannelGroup, TimeRangeList> lastAvailabilities);

    void removeEmptyRecordEntries();

    void removeTimeRanges(TimeRangeList timeRanges, ChannelGroup key);

    void removeKeys(Set<ChannelGroup> keys);

    Map<ChannelGroup, TimeRangeList> getAvailability();

    void mergeKeyDuringTimeForRecord(ChannelRecord record, ChannelGroup key, TimeRange validMapTimeRange);

    BinderChannelIndexUpdaterParameters getParameters();

    void clear();

    String prettyPrint();

    Map<ChannelPath, BinderChannelIndex> decomposeIndex();

    Map<ChannelPath, BinderChannelIndex> decomposeIndex(BinderChannelIndexReporter channelIndexReporter);

    Set<ChannelRecord> recordSet();

    Iterable<ChannelRecord> iterateRecordsInOrder();

    BinderChannelIndex copy();

    BinderChannelIndex copyIf(PredicateT<ChannelRecord> predicate);
}
