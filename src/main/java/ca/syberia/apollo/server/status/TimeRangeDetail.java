/*
 * Holds one time range with its retrieval attempt count and failure reason as an immutable value.
 * The hash code is computed once at construction from all three fields, matching equals, which
 * compares all three. sameAttributes compares only the reason and the count, and the copying
 * constructor moves those attributes onto another range. Details that are not equal are ordered by
 * their time ranges.
 */
package ca.syberia.apollo.server.status;

import ca.syberia.range.TimeRange;

public final class TimeRangeDetail implements Comparable<TimeRangeDetail> {
	/**
	 * Used when no failure reason is given, so that constructor never leaves the reason null.
	 * equals, sameAttributes and the hash all call methods on it.
	 */
	private static final String DEFAULT_FAILURE_REASON = "";
		
	private final TimeRange m_timeRange;
	private final String m_failureReason;
	private final int m_numRetrievalAttempts;
	private final int m_hashCode;
	
	public TimeRangeDetail(TimeRange timeRange, int retrievalCount) {
		this(timeRange, retrievalCount, DEFAULT_FAILURE_REASON);
	}
	
	public TimeRangeDetail(TimeRange timeRange, int retrievalCount, String failureReason) {
		m_timeRange = timeRange;
		m_numRetrievalAttempts = retrievalCount;
		m_failureReason = failureReason;
		// Computed once because every field is final. A null range or reason fails here with
		// NullPointerException.
		m_hashCode = calculateHashCode(m_timeRange, m_failureReason, m_numRetrievalAttempts);
	}
	
	/**
	 * Keeps the other detail's reason and count with a new range, so sameAttributes on the pair is
	 * true.
	 */
	public TimeRangeDetail(TimeRange timeRange, TimeRangeDetail timeRangeDetail) {
		m_timeRange = timeRange;
		m_failureReason = timeRangeDetail.m_failureReason;
		m_numRetrievalAttempts = timeRangeDetail.m_numRetrievalAttempts;
		m_hashCode = calculateHashCode(m_timeRange, m_failureReason, m_numRetrievalAttempts);
	}

	public TimeRange getTimeRange() {
		return m_timeRange;
	}

	public String getFailureReason() {
		return m_failureReason;
	}

	public int getNumRetrievalAttempts() {
		return m_numRetrievalAttempts;
	}
	
	public boolean sameAttributes(TimeRangeDetail other) {
		if (!this.m_failureReason.equals(other.m_failureReason) ||
			this.m_numRetrievalAttempts != other.m_numRetrievalAttempts) {
			return false;
		} else {
			return true;
		}
	}
	
	// equals overridden to check that TimeRangeDetail starts and stops at same times
	// and has had same number of retrieval attempts and has same failure message.
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		
		if (obj instanceof TimeRangeDetail) {
			TimeRangeDetail oDetail = (TimeRangeDetail) obj;
			if (m_timeRange.equals(oDetail.m_timeRange) && 
				m_numRetrievalAttempts == oDetail.m_numRetrievalAttempts && 
				m_failureReason.equals(oDetail.m_failureReason)) {
				return true;
			} 
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return m_hashCode;
	}

	public int compareTo(TimeRangeDetail other) {
		if (equals(other)) {
			return 0;
		}
		// Details that differ are ordered by time range alone, so two with the same range but
		// different counts get whatever the range comparison returns.
		return m_timeRange.compareTo(other.m_timeRange);
	}
	
	private int calculateHashCode(TimeRange timeRange, String failureReason, int numFailures) {
		// The sum of the three parts. For example, the same range and reason with count 3 instead
		// of 2 give a hash one higher.
		return timeRange.hashCode() + failureReason.hashCode() + numFailures;
	}

}
