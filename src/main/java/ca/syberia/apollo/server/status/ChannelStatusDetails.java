/*
 * Tracks, for one channel, which time ranges have been downloaded and which are still not
 * available or have failed, with the last two grouped by a store sequence key. Downloaded ranges
 * live in one list that addTimeRange keeps sorted, free of overlaps and merged where ranges
 * adjoin. Adding a downloaded range also cuts it out of every not-available and failure list
 * through removeTimeRange. Not-available and failure ranges are first clipped against the
 * downloaded list, so they only cover gaps not yet downloaded. Either order of calls therefore
 * leaves the downloaded time out of the other two maps.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.field.NmxField;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelStatusDetails
{
    /**
     * Returned by getInstrumentId; it is the channel passed to the constructor.
     */
    private final NmxField m_channel;
    /**
     * Sorted by start and kept without overlaps; only addTimeRange writes to it.
     */
    private final List<TimeRange> m_downloadedRanges;
    /**
     * One list per store sequence key, created on first use by getTimeRanges; each list is sorted
     * and merged after every add.
     */
    private final Map<String,List<TimeRangeDetail>> m_notAvailableRanges;
    private final Map<String,List<TimeRangeDetail>> m_failureRanges;

    public ChannelStatusDetails(NmxField channel)
    {
        m_channel = channel;
        m_downloadedRanges = new ArrayList<TimeRange>();
        m_notAvailableRanges = new HashMap<String,List<TimeRangeDetail>>();
        m_failureRanges = new HashMap<String,List<TimeRangeDetail>>();
    }

    public NmxField getInstrumentId()
    {
        return m_channel;
    }

    public void addDownloadedRange(TimeRange timeRange)
    {
        // The range is recorded first; the loops below then subtract the same range from each
        // store's not-available and failure lists.
        addTimeRange(m_downloadedRanges,timeRange);

        // removes now downloaded time range from list of ranges not available
        for (List<TimeRangeDetail> notAvailableRanges : m_notAvailableRanges.values())
             removeTimeRange(notAvailableRanges,timeRange);

        // remove now downloaded time range from failed time ranges list
        for (List<TimeRangeDetail> failureRanges : m_failureRanges.values())
             removeTimeRange(failureRanges,timeRange);
    }

    public List<TimeRange> getDownloadedRanges()
    {
        return Collections.unmodifiableList(m_downloadedRanges);
    }

    public void addNotAvailableRange(String storeSequence, int maxRetrievals, TimeRange timeRange)
    {
        List<TimeRange> adjustedTimeRanges = new ArrayList<TimeRange>();

        // Only a range that touches downloaded time needs splitting; otherwise it is stored whole.
        if (rangeOverlapsDownloadedRange(timeRange))
        {
            List<TimeRange> adjustedTimeRange = adjustRangeAroundDownloadedRanges(timeRange);
            // Null means the range equals a downloaded range, so nothing is left to record.
            if (adjustedTimeRange == null)
                return; // range already downloaded
            
            adjustedTimeRanges.addAll(adjustedTimeRange);
        }
        else
        {
            adjustedTimeRanges.add(timeRange);
        }
        
        // The list lives in the map, so details added to it here stay recorded.
        List<TimeRangeDetail> notAvailableRanges = getTimeRanges(storeSequence,m_notAvailableRanges);
        for (TimeRange adjustedTimeRange : adjustedTimeRanges)
             notAvailableRanges.add(new TimeRangeDetail(adjustedTimeRange,maxRetrievals));

        // merge if possible
        Collections.sort(notAvailableRanges);
        // Sorting first is required because the merge only compares each detail with the one after
        // it.
        mergeAdjoiningTimeRangeDetails(notAvailableRanges);
    }

    public Map<String,List<TimeRangeDetail>> getNotAvailableRanges()
    {
        return Collections.unmodifiableMap(m_notAvailableRanges);
    }

    /**
     * Works like addNotAvailableRange, but each detail also carries the error message and the
     * retrieval count.
     */
    public void addFailureRange(String storeSequence, String msg, int retrievals, TimeRange timeRange)
    {
        List<TimeRange> adjustedTimeRanges = new ArrayList<TimeRange>();

        if (rangeOverlapsDownloadedRange(timeRange))
        {
            List<TimeRange> adjustedTimeRange = adjustRangeAroundDownloadedRanges(timeRange);
            if (adjustedTimeRange == null)
                return; // range already downloaded

            adjustedTimeRanges.addAll(adjustedTimeRange);
        }
        else
        {
            adjustedTimeRanges.add(timeRange);
        }

        List<TimeRangeDetail> failureRanges = getTimeRanges(storeSequence,m_failureRanges);
        for (TimeRange adjustedTimeRange : adjustedTimeRanges)
             failureRanges.add(new TimeRangeDetail(adjustedTimeRange,retrievals,msg));

        // merge if possible
        Collections.sort(failureRanges);
        mergeAdjoiningTimeRangeDetails(failureRanges);
    }

    public Map<String,List<TimeRangeDetail>> getFailureRanges()
    {
        return Collections.unmodifiableMap(m_failureRanges);
    }

    // statics

    static void addTimeRange(List<TimeRange> listTimeRanges, TimeRange timeRange)
    {
        // Empty list: the range is the whole list, so no ordering or trimming is needed.
        if (listTimeRanges.size() == 0)
        {
            listTimeRanges.add(timeRange);
            return;
        }

        boolean foundIndex = false;

        for (int i=0; i < listTimeRanges.size(); ++i)
        {
            TimeRange rangesTimeRange = listTimeRanges.get(i);

            // An exact duplicate leaves the list unchanged.
            if (rangesTimeRange.equals(timeRange))
                return; // range already in list

            // The new range goes right after the neighbour it adjoins, and any later ranges it
            // reaches into are trimmed from its end onward.
            if (rangesTimeRange.isAdjoiningBefore(timeRange) == true)
            {
                listTimeRanges.add(i + 1,timeRange);
                foundIndex = true;
                adjustRemainingRangesForAddedRange(listTimeRanges,i + 2,timeRange.getEnd());
                break;
            }
            else if (rangesTimeRange.isAdjoiningAfter(timeRange) == true)
            {
                listTimeRanges.add(i,timeRange);
                foundIndex = true;
                adjustRemainingRangesForAddedRange(listTimeRanges,i + 1,timeRange.getEnd());
                break;
            }
            else if (rangesTimeRange.doesOverlap(timeRange) == true)
            {
                // Set here so the append-and-sort fallback below is skipped, including when the
                // existing range already contains the new one.
                foundIndex = true;

                if (rangesTimeRange.contains(timeRange) == true)
                {
                    // this time range already downloaded
                    break;
                }
                else if (rangesTimeRange.getStart() < timeRange.getStart())
                {
                    // split remaining with leading part
                    listTimeRanges.add(i,new InclusiveExclusiveTimeRange(rangesTimeRange.getStart(),timeRange.getStart()));
                    listTimeRanges.remove(i + 1);
                    listTimeRanges.add(i + 1,timeRange);
                    adjustRemainingRangesForAddedRange(listTimeRanges,i + 2,timeRange.getEnd());
                    break;
                }
                else if (rangesTimeRange.getStart() > timeRange.getStart())
                {
                    // The new range starts earlier, so it goes before the existing one, which the
                    // trim then cuts to begin at the new end: new [5,15) before existing [10,20)
                    // leaves [5,15) and [15,20).
                    listTimeRanges.add(i,timeRange);
                    adjustRemainingRangesForAddedRange(listTimeRanges,i + 1,timeRange.getEnd());
                    break;
                }
                else if (rangesTimeRange.getStart() == timeRange.getStart())
                {
                    // Same start: the new range takes the existing slot, and the trim cuts
                    // whatever it still covers after it.
                    listTimeRanges.remove(i);
                    listTimeRanges.add(i,timeRange);
                    adjustRemainingRangesForAddedRange(listTimeRanges,i + 1,timeRange.getEnd());
                    break;
                }
            }
        }

        // No range adjoined or overlapped, so the range is appended and the list re-sorted to put
        // it in place.
        if (foundIndex == false)
        {
            listTimeRanges.add(timeRange);
            Collections.sort(listTimeRanges);
        }

        // Steps above can leave ranges touching end to start; merging folds them into single
        // ranges.
        mergeAdjoiningRanges(listTimeRanges);
    }

    /**
     * Cuts timeRange out of a store's detail list. Pieces of a detail that fall outside the cut
     * stay in the list as new details built from the old one.
     */
    static void removeTimeRange(List<TimeRangeDetail> listTimeRanges, TimeRange timeRange)
    {
        if (listTimeRanges.size() == 0)
            return;

        boolean foundIndex = false;

        for (int i=0; i < listTimeRanges.size(); ++i)
        {
            TimeRangeDetail rangeDetail = listTimeRanges.get(i);

            if (rangeDetail.equals(timeRange))
            {
                listTimeRanges.remove(i);
                return;
            }
            else if (rangeDetail.getTimeRange().doesOverlap(timeRange) == true)
            {
                // The removed range lies inside this detail: the detail is dropped, and up to two
                // pieces survive, one before the cut start and one after the cut end.
                if (rangeDetail.getTimeRange().contains(timeRange) == true)
                {
                    foundIndex = true;
                    listTimeRanges.remove(i);

                    if (rangeDetail.getTimeRange().getStart() != timeRange.getStart())
                    {
                        TimeRangeDetail newDetail = new TimeRangeDetail(
                            new InclusiveExclusiveTimeRange(rangeDetail.getTimeRange().getStart(),timeRange.getStart()),rangeDetail);
                        listTimeRanges.add(i,newDetail);
                    }
                    if (rangeDetail.getTimeRange().getEnd() != timeRange.getEnd())
                    {
                        TimeRangeDetail newDetail = new TimeRangeDetail(
                            new InclusiveExclusiveTimeRange(timeRange.getEnd(),rangeDetail.getTimeRange().getEnd()),rangeDetail);
                        // Inserting at i puts the end piece ahead of the start piece; the sort at
                        // the end restores start order.
                        listTimeRanges.add(i,newDetail);
                    }
                }
                else if (rangeDetail.getTimeRange().getStart() < timeRange.getStart())
                {
                    foundIndex = true;

                    // adjust existing range
                    listTimeRanges.remove(i);
                    listTimeRanges.add(i,new TimeRangeDetail(
                        new InclusiveExclusiveTimeRange(rangeDetail.getTimeRange().getStart(),timeRange.getStart()),rangeDetail));

                    adjustRemainingRangesForRemovedRange(listTimeRanges,i + 1,timeRange.getEnd());
                    break;
                }
                else if (rangeDetail.getTimeRange().getStart() >= timeRange.getStart())
                {
                    foundIndex = true;

                    // The detail starts at or after the cut start, so the trim begins at this
                    // detail itself.
                    adjustRemainingRangesForRemovedRange(listTimeRanges,i,timeRange.getEnd());
                    break;
                }
            }
        }

        // Only runs when the list changed, to put inserted pieces back in start order.
        if (foundIndex)
            Collections.sort(listTimeRanges);
    }

    /**
     * Walks forward from nextIndex and removes ranges that end at or before rangeEndTime, and cuts
     * the first range that extends past it to start at rangeEndTime. With rangeEndTime 45 and
     * [20,30), [40,50) following, [20,30) is removed and [40,50) becomes [45,50). The walk stops
     * at the first range starting after rangeEndTime.
     */
    private static void adjustRemainingRangesForAddedRange(List<TimeRange> listTimeRanges, int nextIndex, long rangeEndTime)
    {
        boolean done = false;

        for (int i=nextIndex; done == false && i < listTimeRanges.size(); )
        {
            TimeRange nextRange = listTimeRanges.get(i);
            if (rangeEndTime >= nextRange.getStart())
            {
                if (rangeEndTime < nextRange.getEnd())
                {
                    listTimeRanges.remove(i);
                    listTimeRanges.add(i,new InclusiveExclusiveTimeRange(rangeEndTime,nextRange.getEnd()));
                    done = true;
                }
                else
                {
                    listTimeRanges.remove(i);
                }
            }
            else
            {
                break;
            }
        }
    }

    /**
     * The same trim as adjustRemainingRangesForAddedRange, applied to details; a cut detail is
     * rebuilt from the old detail with its shortened range.
     */
    private static void adjustRemainingRangesForRemovedRange(List<TimeRangeDetail> listTimeRanges, int nextIndex, long rangeEndTime)
    {
        boolean done = false;

        for (int i=nextIndex; done == false && i < listTimeRanges.size(); )
        {
            TimeRangeDetail nextDetail = listTimeRanges.get(i);
            if (rangeEndTime >= nextDetail.getTimeRange().getStart())
            {
                if (rangeEndTime < nextDetail.getTimeRange().getEnd())
                {
                    listTimeRanges.remove(i);
                    listTimeRanges.add(i,new TimeRangeDetail(
                        new InclusiveExclusiveTimeRange(rangeEndTime,nextDetail.getTimeRange().getEnd()),nextDetail));
                    done = true;
                }
                else
                {
                    listTimeRanges.remove(i);
                }
            }
            else
            {
                break;
            }
        }
    }

    /**
     * Needs a sorted list. The merged range takes slot i and i is not advanced, so a run such as
     * [0,10), [10,20), [20,30), when each piece adjoins the next, collapses into one range [0,30).
     */
    static void mergeAdjoiningRanges(List<TimeRange> listTimeRanges)
    {
        for (int i=0; i < listTimeRanges.size();)
        {
            TimeRange currentTimeRange = listTimeRanges.get(i);

            if (i + 1 < listTimeRanges.size())
            {
                TimeRange nextTimeRange = listTimeRanges.get(i + 1);
                if (nextTimeRange.isAdjoiningAfter(currentTimeRange) == true)
                {
                    listTimeRanges.add(i,
                        new InclusiveExclusiveTimeRange(currentTimeRange.getStart(),nextTimeRange.getEnd()));
                    // Two removes at i + 1 drop the original pair, which the insert at i shifted
                    // right by one.
                    listTimeRanges.remove(i + 1);
                    listTimeRanges.remove(i + 1);
                }
                else
                    ++i;
            }
            else
                break; // last one
        }
    }

    /**
     * Like mergeAdjoiningRanges, but two details merge only if sameAttributes also holds, so
     * details with different attributes stay separate even when their ranges touch.
     */
    static void mergeAdjoiningTimeRangeDetails(List<TimeRangeDetail> listTimeRangeDetails)
    {
        for (int i=0; i < listTimeRangeDetails.size();)
        {
            TimeRangeDetail currentTimeRange = listTimeRangeDetails.get(i);

            if (i + 1 < listTimeRangeDetails.size())
            {
                TimeRangeDetail nextTimeRange = listTimeRangeDetails.get(i + 1);
                if (nextTimeRange.getTimeRange().isAdjoiningAfter(currentTimeRange.getTimeRange()) == true &&
                    currentTimeRange.sameAttributes(nextTimeRange) == true)
                {
                    listTimeRangeDetails.add(i,new TimeRangeDetail(
                        new InclusiveExclusiveTimeRange(currentTimeRange.getTimeRange().getStart(),nextTimeRange.getTimeRange().getEnd()),
                        currentTimeRange));
                    listTimeRangeDetails.remove(i + 1);
                    listTimeRangeDetails.remove(i + 1);
                }
                else
                    ++i;
            }
            else
                break; // last one
        }
    }

    /**
     * Linear scan; true as soon as any downloaded range overlaps.
     */
    private boolean rangeOverlapsDownloadedRange(TimeRange timeRange)
    {
        for (TimeRange downloadedRange : m_downloadedRanges)
        {
             if (timeRange.doesOverlap(downloadedRange) == true)
                 return true;
        }

        return false;
    }

    /**
     * Returns the parts of timeRange not covered by downloaded ranges, or null if timeRange equals
     * a downloaded range. With downloaded [0,10) and [20,30), and timeRange [5,25) found to
     * overlap [0,10), the start 5 is not before 0 but is before 10, so the gap search from that
     * range returns [10,20).
     */
    private List<TimeRange> adjustRangeAroundDownloadedRanges(TimeRange timeRange)
     {
         List<TimeRange> updatedTimeRanges = null;

         for (int i=0; i < m_downloadedRanges.size(); ++i)
         {
             TimeRange currentTimeRange = m_downloadedRanges.get(i);

             if (timeRange.equals(currentTimeRange) == true)
             {
                 // range already downloaded
                 return null;
             }
             else if (timeRange.doesOverlap(currentTimeRange) == true)
             {
                 updatedTimeRanges = new ArrayList<TimeRange>();

                 // timeRange starts before this downloaded range, so the part in front of it is
                 // kept as well.
                 if (timeRange.getStart() < currentTimeRange.getStart())
                 {
                     // this current time range is not yet downloaded (possible gap)
                     updatedTimeRanges.add(new InclusiveExclusiveTimeRange(timeRange.getStart(),currentTimeRange.getStart()));
                     updatedTimeRanges.addAll(findGapsInRemainingDownloadedRanges(i,timeRange.getEnd()));
                     return updatedTimeRanges;
                 }
                 else if (timeRange.getStart() < currentTimeRange.getEnd())
                 {
                    updatedTimeRanges.addAll(findGapsInRemainingDownloadedRanges(i,timeRange.getEnd()));
                    return updatedTimeRanges;
                 }
             }
         }

         // Reached when no overlapping range matched either start case; the result may then be
         // null or an empty list.
         return updatedTimeRanges;
     }

    /**
     * Collects the gaps between consecutive downloaded ranges from index on, stopping once end is
     * reached. Continuing the example, with index 0 and end 25, the gap [10,20) is added because
     * 25 is not before 20; at the last range 25 is not past 30, so nothing more is added.
     */
    private List<TimeRange> findGapsInRemainingDownloadedRanges(int index, long end)
    {
        List<TimeRange> updatedTimeRanges = new ArrayList<TimeRange>();

        for (int i=index; i < m_downloadedRanges.size(); )
        {
            TimeRange currentTimeRange = m_downloadedRanges.get(i);
            TimeRange nextTimeRange = null;

            if (i + 1 < m_downloadedRanges.size())
                nextTimeRange = m_downloadedRanges.get(i + 1);

            if (nextTimeRange != null)
            {
                // Adjoining downloaded ranges leave no gap, so only the index moves on.
                if (currentTimeRange.isAdjoiningBefore(nextTimeRange) == false)
                {
                    // not yet downloaded
                    if (end < nextTimeRange.getStart())
                    {
                        if (end > currentTimeRange.getEnd())
                            updatedTimeRanges.add(new InclusiveExclusiveTimeRange(currentTimeRange.getEnd(),end));
                        break; // range ends before the next downloaded range
                    }
                    else
                    {
                        updatedTimeRanges.add(new InclusiveExclusiveTimeRange(currentTimeRange.getEnd(),nextTimeRange.getStart()));
                    }
                }

                ++i; // will go through rest of gap processing until extent of interest reached
            }
            else
            {
                // last in list
                if (end > currentTimeRange.getEnd())
                    updatedTimeRanges.add(new InclusiveExclusiveTimeRange(currentTimeRange.getEnd(),end));
                break;
            }
        }

        return updatedTimeRanges;
    }

    /**
     * Gets the list for the store sequence, putting an empty one into the map the first time.
     */
    private List<TimeRangeDetail> getTimeRanges(String storeSequence, Map<String,List<TimeRangeDetail>> map)
    {
        List<TimeRangeDetail> list = map.get(storeSequence);
        if (list == null)
        {
            list = new ArrayList<TimeRangeDetail>();
            map.put(storeSequence,list);
        }

        return list;
    }
}
