/*
 * Keeps a gap-filling start time that only moves forward, based on which of the oldest known gaps
 * the data source reports as gone (HTTP 410). Callers record up to five gaps per pass with
 * recordGap and report retransmit results through processRetransmitResult. They call
 * resetGapRecords before a new pass so gone flags carry over to gaps that are recorded again.
 * Whenever the list begins with gone gaps, the time moves to the end of the last of them and those
 * entries are dropped.
 */
package ca.syberia.apollo.core.acq.store;

import ca.syberia.range.GapRange;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GapFillingStartTimeTracker {
	static final int NUM_GAPS_MONITORED_PER_BAND = 5;

	private long    m_gapFillingStartTime = 1097539200000000000L; // October 12, 2004 (UTC), in nanoseconds
	private List    m_oldestGaps = new ArrayList(NUM_GAPS_MONITORED_PER_BAND);
	/**
	 * Holds the gaps from the previous pass; recordGap copies a matching entry's gone flag from
	 * here, so a gap already known to be gone stays marked as gone.
	 */
	private List    m_savedOldestGaps = Collections.EMPTY_LIST;

	public synchronized long getGapFillingStartTime() {
		return m_gapFillingStartTime;
	}

	public synchronized void setMinimumGapFillingStartTime(long minimumStartTime) {
		advanceGapFillingStartTime(minimumStartTime);
	}

	public void processRetransmitResult(GapRange gap, int httpStatusCode) {
		if (httpStatusCode == HttpURLConnection.HTTP_GONE) {
			processGapThatIsGone(gap);
		}
	}

	public synchronized void resetGapRecords() {
		m_savedOldestGaps = m_oldestGaps;
		m_oldestGaps = new ArrayList(NUM_GAPS_MONITORED_PER_BAND);
	}

	public synchronized boolean recordGap(GapRange gapRange) {
		// Returns false once five gaps are held, which tells the caller to stop recording for this
		// pass.
		if (m_oldestGaps.size() < NUM_GAPS_MONITORED_PER_BAND) {
			int oldIndexOfGap = indexOf(gapRange, m_savedOldestGaps);
			boolean isGapGone = false;
			if (oldIndexOfGap != -1) {
				isGapGone = ((GapInfo) m_savedOldestGaps.get(oldIndexOfGap)).m_isGapGone;
			}
			GapInfo gap = new GapInfo(gapRange, isGapGone);
			m_oldestGaps.add(gap);
			// A gap carried over as gone may already let the start time advance here.
			setGapFillingStartTimeFromGoneGaps();
			return true;
		}
		return false;
	}

	private synchronized void processGapThatIsGone(GapRange gapRange) {
		int indexOfGap = indexOf(gapRange, m_oldestGaps);
		if (indexOfGap != -1) {
			((GapInfo) m_oldestGaps.get(indexOfGap)).m_isGapGone = true;
			setGapFillingStartTimeFromGoneGaps();
		}
	}

	private void setGapFillingStartTimeFromGoneGaps() {
		// Example: for gaps A, B, C with A and B gone, endIndex is 2, so the time becomes B's end
		// and A and B are removed. If only B is gone, endIndex is 0 and nothing changes.
		int endIndex = indexAfterLastGoneGap(m_oldestGaps);
		if (endIndex > 0) {
			long startTime = ((GapInfo) m_oldestGaps.get(endIndex - 1)).m_gapRange.getEndTime();
			advanceGapFillingStartTime(startTime);
			m_oldestGaps.subList(0, endIndex).clear();
		}
	}

	private void advanceGapFillingStartTime(long startTime) {
		if (startTime > m_gapFillingStartTime) {
			m_gapFillingStartTime = startTime;
		}
	}

	private int indexAfterLastGoneGap(List listOfGapInfo) {
		int index = -1;
		Iterator iter = listOfGapInfo.iterator();
		while (iter.hasNext()) {
			index++;
			GapInfo gapInfo = (GapInfo) iter.next();
			if (!gapInfo.m_isGapGone) {
				return index; // all gaps before index are gone
			}
		}
		return index + 1; // all gaps are gone
	}

	private int indexOf(GapRange gap, List listOfGapInfo) {
		int index = -1;
		Iterator iter = listOfGapInfo.iterator();
		while (iter.hasNext()) {
			index++;
			GapInfo gapInfo = (GapInfo) iter.next();
			if (gapInfo.m_gapRange.equals(gap)) {
				return index;
			}
		}
		return -1;
	}

	private static class GapInfo {
		GapRange m_gapRange;
		boolean  m_isGapGone;

		GapInfo(GapRange gapRange, boolean isGapGone) {
			m_gapRange = gapRange;
			m_isGapGone = isGapGone;
		}
	}
}
