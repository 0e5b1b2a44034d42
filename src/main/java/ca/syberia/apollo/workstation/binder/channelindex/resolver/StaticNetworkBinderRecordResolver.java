/*
 * Resolves binder records for a channel group treated as fixed in place: a single record, found
 * for the last position time range, is merged into the target index for every range. Its hooks
 * make the inherited resolve look up one range only, queried just before that range ends, so a
 * successful resolve returns exactly one entry.
 */
package ca.syberia.apollo.workstation.binder.channelindex.resolver;

import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndex;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.ChannelRecordNotFoundException;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.binder.api.Binder;
import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.IndexableRecord;
import ca.syberia.geographic.positiontr.PositionTimeRange;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.util.Time;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.Map;
import java.util.Stack;

public class StaticNetworkBinderRecordResolver extends AbstractBinderRecordResolver {

    public StaticNetworkBinderRecordResolver(Binder binder, double toleranceMetres) {
        super(binder, toleranceMetres);
    }

    @Override
    public ChannelRecordNotFoundException resolveAllAndMerge(ChannelGroup key,
                                                             ProgressMonitor progress,
                                                             PositionTimeRangeList positionTimeRanges,
                                                             ChannelRecordNotFoundException inUnknownRecordException,
                                                             BinderChannelIndex mergeTargetIndex)
            throws BinderChannelIndexUpdaterException, IOException, PositionTimeRangesException {
        ChannelRecordNotFoundException unknownRecordException = inUnknownRecordException;
        // An empty list returns the incoming exception without touching progress.
        if (positionTimeRanges.size() == 0) {
            return unknownRecordException;
        }
        // The record resolved for the latest position is used for all time ranges.
        PositionTimeRange latestPositionTimeRange = positionTimeRanges.get(positionTimeRanges.size() - 1);
        progress.setNumIncrements(positionTimeRanges.size());
        progress.setMessage("resolving binder records for "+ key.toString());
        try {
            // Taking the first entry works because, with no follow-up ranges pushed, resolve
            // either throws or returns a single record; the span mapped to it is ignored.
            ChannelRecord resolvedRecord =
                    resolve(key, latestPositionTimeRange).entrySet().iterator().next().getKey();
            for (PositionTimeRange positionTimeRange : positionTimeRanges) {
                progress.increment(this, false);
                // Each range is merged over its own time range, not the span resolve computed for
                // the latest one.
                mergeTargetIndex.mergeKeyDuringTimeForRecord(resolvedRecord, key, positionTimeRange.getTimeRange());
            }
        } catch (ChannelRecordNotFoundException e) {
            // On a miss nothing is merged for any range and no progress increments are made;
            // finally still marks progress done.
            unknownRecordException = handleBinderChannelNotFound(unknownRecordException, e);
            return unknownRecordException;
        } finally {
            progress.setDone(this);
        }
        return unknownRecordException;
    }

    /**
     * Example: a range ending at 10,000,000,000 ns is queried at 9,999,000,000 ns, one millisecond
     * (1,000,000 ns) earlier, so the record found is the one in force at the range's end.
     */
    @Override
    protected long getQueryTimeNanos(PositionTimeRange toCheck) {
        // Query just before the exclusive end of the range.
        return toCheck.getTimeRange().getEnd() - Time.millisToNanos(1L);
    }

    @Override
    protected long getMapValidityEndExclusiveNanos(PositionTimeRange positionTimeRange,
                                                   IndexableRecord record) {
        return positionTimeRange.getTimeRange().getEnd();
    }

    /**
     * Pushing nothing keeps resolve to the single range it was given.
     */
    @Override
    protected void maybeCheckAnotherPositionTimeRange(ChannelGroup key,
                                                      PositionTimeRange positionTimeRange,
                                                      IndexableRecord record,
                                                      Stack<PositionTimeRange> positionTimesToCheck)
        throws BinderChannelIndexUpdaterException {
    }

}
