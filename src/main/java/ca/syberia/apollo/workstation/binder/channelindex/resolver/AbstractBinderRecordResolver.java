/*
 * Base for resolvers that find the binder channel record in effect for a channel group over a
 * position time range, reporting misses as one accumulated exception. resolve drives a stack of
 * ranges: each popped range is queried at a time chosen by getQueryTimeNanos, a found record is
 * mapped to the span from the range start to getMapValidityEndExclusiveNanos, and
 * maybeCheckAnotherPositionTimeRange may push follow-up ranges. Subclasses implement
 * resolveAllAndMerge, calling resolve per range and folding failures through
 * handleBinderChannelNotFound.
 */
package ca.syberia.apollo.workstation.binder.channelindex.resolver;

import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndex;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexHelper;
import ca.syberia.apollo.workstation.binder.channelindex.BinderChannelIndexUpdaterException;
import ca.syberia.apollo.workstation.binder.channelindex.BinderRecordResolver;
import ca.syberia.apollo.workstation.binder.channelindex.ChannelRecordNotFoundException;
import ca.syberia.apollo.workstation.binder.channelindex.group.ChannelGroup;
import ca.syberia.binder.api.Binder;
import ca.syberia.binder.api.ChannelRecord;
import ca.syberia.binder.api.IndexableRecord;
import ca.syberia.geographic.Position;
import ca.syberia.geographic.positiontr.PositionTimeRange;
import ca.syberia.geographic.positiontr.PositionTimeRangeList;
import ca.syberia.geographic.positiontr.PositionTimeRangesException;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.util.progress.ProgressMonitor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

abstract class AbstractBinderRecordResolver
        implements BinderRecordResolver {

    private final Binder m_binder;
    /**
     * Tolerance in metres; the lookup never uses it, it is only written into not-found reports and
     * passed when merging them.
     */
    final double m_toleranceMetres;

    protected AbstractBinderRecordResolver(Binder binder, double toleranceMetres) {
        m_binder = binder;
        m_toleranceMetres = toleranceMetres;
    }

    @Override
    public abstract ChannelRecordNotFoundException resolveAllAndMerge(ChannelGroup key,
                                                                      ProgressMonitor progress,
                                                                      PositionTimeRangeList positionTimeRanges,
                                                                      ChannelRecordNotFoundException unknownRecordException,
                                                                      BinderChannelIndex mergeTargetIndex)
            throws BinderChannelIndexUpdaterException, IOException, PositionTimeRangesException;

    /**
     * Returns each resolved record with the span it covers; if any range in the worklist failed,
     * the accumulated exception is thrown instead and the records found so far are discarded.
     */
    protected final Map<ChannelRecord, InclusiveExclusiveTimeRange> resolve(ChannelGroup key, PositionTimeRange positionTimeRange)
            throws ChannelRecordNotFoundException, BinderChannelIndexUpdaterException, IOException, PositionTimeRangesException {
        Map<ChannelRecord, InclusiveExclusiveTimeRange> results = new HashMap<>();
        // Worklist of ranges still to look up; it starts with the given range and grows only
        // through maybeCheckAnotherPositionTimeRange.
        Stack<PositionTimeRange> positionTimesToCheck = new Stack<>();
        positionTimesToCheck.push(positionTimeRange);
        ChannelRecordNotFoundException unknownRecordException = null;
        while (!positionTimesToCheck.isEmpty()) {
            PositionTimeRange toCheck = positionTimesToCheck.pop();
            long queryNanos = getQueryTimeNanos(toCheck);
            Position position = toCheck.getPosition();
            ChannelRecord record = null;
            try {
                // The accumulator is passed in so a further miss is appended to it; the exception
                // caught below is that same object, or a new one on the first miss, and the loop
                // still goes on to the remaining ranges.
                record = resolveRecord(key, position, queryNanos, unknownRecordException);
            } catch (ChannelRecordNotFoundException e) {
                unknownRecordException = e;
                continue;
            }
            // If the same record comes back for two ranges, the later put replaces the earlier
            // span.
            results.put(record, getMapValidityNanos(toCheck, record));

            // Runs after the put so the subclass sees the record just found and can push the
            // uncovered remainder of this range.
            maybeCheckAnotherPositionTimeRange(key, toCheck, record, positionTimesToCheck);
        }
        if (unknownRecordException != null) {
            throw unknownRecordException;
        }
        return results;
    }

    protected abstract long getQueryTimeNanos(PositionTimeRange toCheck);

    private ChannelRecord resolveRecord(ChannelGroup key,
                                        Position position,
                                        long whenNanos,
                                        ChannelRecordNotFoundException inUnknownRecordException)
            throws ChannelRecordNotFoundException, IOException {
        ChannelRecordNotFoundException unknownRecordException = inUnknownRecordException;
        double toleranceMetres = m_toleranceMetres;
        Binder binder = m_binder;
        ChannelRecord record = BinderChannelIndexHelper.resolveChannelRecord(key,
                whenNanos,
                binder);
        // The lookup uses only the key, time and binder; the position enters only the not-found
        // report.
        if (record == null) {
            unknownRecordException = updateUnfoundChannelRecordException(unknownRecordException,
                    key,
                    position,
                    whenNanos,
                    toleranceMetres);
            throw unknownRecordException;
        }
        return record;
    }

    private InclusiveExclusiveTimeRange getMapValidityNanos(PositionTimeRange toCheck, IndexableRecord record) {
        return new InclusiveExclusiveTimeRange(getMapValidityStartNanos(toCheck),
                        getMapValidityEndExclusiveNanos(toCheck, record));
    }

    private long getMapValidityStartNanos(PositionTimeRange toCheck) {
        return toCheck.getTimeRange().getStart();
    }

    /**
     * Merges a new miss into the running exception: the first non-null one becomes the
     * accumulator, later ones are folded in with the shared tolerance, and the caller must carry
     * the result into its next call.
     */
    protected final ChannelRecordNotFoundException handleBinderChannelNotFound(ChannelRecordNotFoundException inUnknownRecordException, ChannelRecordNotFoundException e) {
        ChannelRecordNotFoundException unknownRecordException = inUnknownRecordException;
        if (unknownRecordException == null) {
            unknownRecordException = e;
        } else {
            unknownRecordException.addAll(e, m_toleranceMetres);
        }
        return unknownRecordException;
    }

    /**
     * Creates the report on the first miss, tagged with the binder's getBinderUnknown value;
     * otherwise appends this key, position, time and range to the existing report and returns that
     * same object.
     */
    private ChannelRecordNotFoundException updateUnfoundChannelRecordException(ChannelRecordNotFoundException e,
                                                                               ChannelGroup key,
                                                                               Position position,
                                                                               long nanos,
                                                                               double range) {
        if (e == null) {
            return new ChannelRecordNotFoundException(m_binder.getBinderUnknown(), key.toString(), position, nanos, range);
        } else {
            e.add(key.toString(), position, nanos, range);
            return e;
        }

    }

    protected abstract long getMapValidityEndExclusiveNanos(PositionTimeRange positionTimeRange,
                                                            IndexableRecord record);

    /**
     * Hook that may push further ranges onto the worklist; pushing none makes resolve handle
     * exactly the one range it was given.
     */
    protected abstract void maybeCheckAnotherPositionTimeRange(ChannelGroup key,
                                                               PositionTimeRange positionTimeRange,
                                                               IndexableRecord record,
                                                               Stack<PositionTimeRange> positionTimesToCheck)
            throws BinderChannelIndexUpdaterException, PositionTimeRangesException;
}
