/*
 * Holds the settings for a channel-index update: a search time range, position and time-gap
 * tolerances, and two search flags. Instances are made only through the nested Builder. The
 * builder starts either from the defaults (defaultBuilder) or from an existing instance
 * (copiedBuilder), is adjusted with chained setters and then calls build(). The constructor reads
 * the builder's fields once and folds tolerance and time resolution into one
 * PositionTimeRangeListTolerancesImpl, so changing the builder afterwards does not affect an
 * instance already built.
 */
package ca.syberia.apollo.workstation.binder.channelindex;

import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerances;
import ca.syberia.geographic.positiontr.PositionTimeRangeListTolerancesImpl;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.util.Time;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

@Immutable
public class BinderChannelIndexUpdaterParameters {
    /**
     * Start 0 is included and end Long.MAX_VALUE is excluded, so every non-negative nanosecond
     * time below Long.MAX_VALUE falls inside the default range.
     */
    public static final InclusiveExclusiveTimeRange DEFAULT_TIME_RANGE_NANOS = new InclusiveExclusiveTimeRange(0L, Long.MAX_VALUE);
    public static final double DEFAULT_TOLERANCE_M = -1.0;
    /**
     * The result of Time.hoursToNanos is cast to long, so any fractional part is dropped.
     */
    public static final long DEFAULT_TIME_RESOLUTION_NANOS = (long) Time.hoursToNanos(1.0);
    public static final boolean DEFAULT_IS_SEARCH_EXHAUSTIVE = false;
    public static final boolean DEFAULT_IS_NETWORK_STATIC = false;

    // the time range to search for positions in
    private final InclusiveExclusiveTimeRange m_timeRangeNanos;

    // the allowable tolerances i.e., position and time gap
    private final PositionTimeRangeListTolerances m_tolerances;

    // search all positions exhaustively
    private final boolean m_isSearchExhaustive;

    // assume very static networks
    private final boolean m_isNetworkStatic;

    public static Builder defaultBuilder() {
        return new Builder();
    }

    public static Builder copiedBuilder(BinderChannelIndexUpdaterParameters parameters) {
        return new Builder(parameters);
    }

    /**
     * Package-private; instances are created through the builder.
     */
    BinderChannelIndexUpdaterParameters(Builder builder) {
        // Tolerance and resolution are not kept as fields of their own; they live only inside this
        // tolerances object, and getToleranceMetres and getTimeResolutionNanos read them back from
        // it.
        m_tolerances = new PositionTimeRangeListTolerancesImpl(builder.m_buildingTimeResolutionNanos, builder.m_buildingToleranceMetres);
        // The reference is taken as is, so this instance and the builder that set it share the
        // same time-range object.
        m_timeRangeNanos = builder.m_buildingTimeRangeNanos;
        m_isSearchExhaustive = builder.m_buildingIsSearchExhaustive;
        m_isNetworkStatic = builder.m_buildingisNetworkStatic;
    }

    @NotThreadSafe
    public static final class Builder {
        // the time range to search for positions in
        InclusiveExclusiveTimeRange m_buildingTimeRangeNanos;

        // the allowable tolerance in positions
        double m_buildingToleranceMetres;

        // the allowable time gap between positions
        long m_buildingTimeResolutionNanos;

        // search all positions exhaustively
        boolean m_buildingIsSearchExhaustive;

        // assume very static networks
        boolean m_buildingisNetworkStatic;

        public Builder() {
            m_buildingTimeRangeNanos = DEFAULT_TIME_RANGE_NANOS;
            m_buildingToleranceMetres = DEFAULT_TOLERANCE_M;
            m_buildingTimeResolutionNanos = DEFAULT_TIME_RESOLUTION_NANOS;
            m_buildingIsSearchExhaustive = DEFAULT_IS_SEARCH_EXHAUSTIVE;
            m_buildingisNetworkStatic = DEFAULT_IS_NETWORK_STATIC;
        }

        /**
         * Tolerance and resolution come back through the built instance's tolerances object, so a
         * copy-then-build round trip keeps whatever values that object reports.
         */
        public Builder(BinderChannelIndexUpdaterParameters parameters) {
            m_buildingTimeRangeNanos = parameters.getTimeRangeNanos();
            m_buildingToleranceMetres = parameters.getToleranceMetres();
            m_buildingTimeResolutionNanos = parameters.getTimeResolutionNanos();
            m_buildingIsSearchExhaustive = parameters.isSearchExhaustive();
            m_buildingisNetworkStatic = parameters.isNetworkStatic();
        }

        public BinderChannelIndexUpdaterParameters build() {
            return new BinderChannelIndexUpdaterParameters(this);
        }

        /**
         * Setters store their argument without any check, null included, and return this for
         * chaining, e.g. defaultBuilder().setIsSearchExhaustive(true).build().
         */
        public Builder setTimeRangeNanos(InclusiveExclusiveTimeRange timeRange) {
            m_buildingTimeRangeNanos = timeRange;
            return this;
        }

        public Builder setToleranceMetres(double toleranceMetres) {
            m_buildingToleranceMetres = toleranceMetres;
            return this;
        }

        public Builder setTimeResolutionNanos(long timeResolutionNanos) {
            m_buildingTimeResolutionNanos = timeResolutionNanos;
            return this;
        }

        public Builder setIsSearchExhaustive(boolean isSearchExhaustive) {
            m_buildingIsSearchExhaustive = isSearchExhaustive;
            return this;
        }

        public Builder setIsNetworkStatic(boolean isNetworkStatic) {
            m_buildingisNetworkStatic = isNetworkStatic;
            return this;
        }
    }

    public InclusiveExclusiveTimeRange getTimeRangeNanos() {
        return m_timeRangeNanos;
    }

    public PositionTimeRangeListTolerances getTolerances() {
        return m_tolerances;
    }

    /**
     * Reads the value from the tolerances object rather than from a field of this class.
     */
    public double getToleranceMetres() {
        return m_tolerances.getPositionToleranceMetres();
    }

    public long getTimeResolutionNanos() {
        return m_tolerances.getTimeGapToleranceNanos();
    }

    public boolean isSearchExhaustive() {
        return m_isSearchExhaustive;
    }

    public boolean isNetworkStatic() {
        return m_isNetworkStatic;
    }
}
