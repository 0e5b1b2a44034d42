/*
 * Resolves binder records for a channel group whose position changes over time, asking a position
 * supplier where the group was whenever a record expires mid-range. resolveAllAndMerge walks the
 * position time ranges, calls the inherited resolve for each and merges every record and span it
 * returns into the target index. Inside resolve each range is queried at its start; when the found
 * record's validity ends before the range does, the span is cut at that end and the remainder is
 * pushed back with a fresh position, so one range can yield several records.
 */
package ca.syberia.apollo.workstation.binder.channelindex.resolver;

import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndex;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.ChannelRecordNotFoundException;
import ca.syberia.apollo.workstation.binder.channelindex.PositionAndAvailabilitySupplier;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.binder.api.Binder;
import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.IndexableRecord;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionTimeRange;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.datetime.Epoch;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.Map;
import java.util.Stack;

public class DynamicNetworkBinderRecordResolver
        extends AbstractBinderRecordResolver {

    /**
     * Supplies the group's position at a given time; consulted only when a record expires inside a
     * range.
     */
    private final PositionAndAvailabilitySupplier m_source;

    public DynamicNetworkBinderRecordResolver(Binder binder,
                                              PositionAndAvailabilitySupplier source,
                                              double toleranceMetres) {
        super(binder, toleranceMetres);
        m_source = source;
    }

    @Override
    public ChannelRecordNotFoundException resolveAllAndMerge(ChannelGroup key,
                                                             ProgressMonitor progress,
                                                             PositionTimeRangeList positionTimeRanges,
                                                             ChannelRecordNotFoundException inUnknownRecordException,
                                                             BinderChannelIndex mergeTargetIndex)
            throws BinderChannelIndexUpdaterException, IOException, PositionTimeRangesException {
        ChannelRecordNotFoundException unknownRecordException = inUnknownRecordException;
        // With no ranges nothing is merged, but progress is still marked done before the incoming
        // exception is returned.
        if (positionTimeRanges == null) {
            Log.error(this, 1, "Got null position time ranges for "+key.toString());
            progress.setDone(this);
            return unknownRecordException;
        }
        progress.setNumIncrements(positionTimeRanges.size());
        progress.setMessage("resolving binder records for "+key.toString());
        for (PositionTimeRange positionTimeRange : positionTimeRanges) {
            try {
                // Progress advances before the lookup, so a range that fails still counts toward
                // the increments set above.
                progress.increment(this, false);
                Map<ChannelRecord, InclusiveExclusiveTimeRange> records = resolve(key, positionTimeRange);
                for (Map.Entry<ChannelRecord, InclusiveExclusiveTimeRange> recordsEntry : records.entrySet()) {
                    mergeTargetIndex.mergeKeyDuringTimeForRecord(recordsEntry.getKey(), key, recordsEntry.getValue());
                }
            } catch (ChannelRecordNotFoundException e) {
                // A failing range contributes no records at all, even those resolved before its
                // miss, but the loop goes on to the next range.
                unknownRecordException = handleBinderChannelNotFound(unknownRecordException, e);
            }
        }
        progress.setDone(this);
        return unknownRecordException;
    }

    @Override
    protected long getQueryTimeNanos(PositionTimeRange toCheck) {
        return toCheck.getTimeRange().getStart();
    }

    @Override
    protected long getMapValidityEndExclusiveNanos(PositionTimeRange positionTimeRange,
                                                   IndexableRecord record) {
        long mapValidityEndNanos;
        // Example: range [0 s, 100 s) with a record valid until 40 s gives the span [0 s, 40 s); a
        // record valid forever or until 100 s or later gives [0 s, 100 s).
        if (isMapIncomplete(positionTimeRange, record)) {
            mapValidityEndNanos = (long) Time.secondsToNanos(record.getValidEpoch().getEnd().doubleValue());
        } else {
            mapValidityEndNanos = positionTimeRange.getTimeRange().getEnd();
        }
        return mapValidityEndNanos;
    }

    @Override
    protected void maybeCheckAnotherPositionTimeRange(ChannelGroup key,
                                                      PositionTimeRange positionTimeRange,
                                                      IndexableRecord record,
                                                      Stack<PositionTimeRange> positionTimesToCheck)
        throws BinderChannelIndexUpdaterException, PositionTimeRangesException {
        // Continuing the example, the remainder [40 s, 100 s) is pushed with the position at 40 s,
        // falling back to the position at 100 s; resolve then queries it at 40 s.
        if (isMapIncomplete(positionTimeRange, record)) {
            long endTimeNanos = positionTimeRange.getTimeRange().getEnd();
            long recordEndTimeNanos = (long) Time.secondsToNanos(record.getValidEpoch().getEnd().doubleValue());
            Position newPosition = getSource().getPosition(key, recordEndTimeNanos);
            if (newPosition == null) {
                newPosition = getSource().getPosition(key, endTimeNanos);
            }
            // If the supplier has no position at either time, nothing is pushed and the remainder
            // of the range stays unmapped.
            if (newPosition != null) {
                PositionTimeRange newPositionTimeRange =
                        new PositionTimeRange(new InclusiveExclusiveTimeRange(recordEndTimeNanos, endTimeNanos),
                        newPosition);
                positionTimesToCheck.push(newPositionTimeRange);
            }
        }
    }

    // True when the record's validity ends before the end of the position time range.
    private boolean isMapIncomplete(PositionTimeRange positionTimeRange, IndexableRecord record) {
        Double recordEndTimeSeconds = record.getValidEpoch().getEnd();
        return recordEndTimeSeconds != Epoch.FOREVER &&
                Time.secondsToNanos(recordEndTimeSeconds) < positionTimeRange.getTimeRange().getEnd();
    }

    private PositionAndAvailabilitySupplier getSource() {
        return m_source;
    }
}
