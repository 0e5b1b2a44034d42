package ca.syberia.dataConverter;

import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.TimeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The data records of one component, gathered by a converter from its input files, and the
 * continuous runs of samples they hold. Each output format supplies the id by which it names the
 * station.
 */
public abstract class AbstractDataConvereterStation {
	private static final double NANOS_PER_SECOND = 1000000000.0;

	private final ComponentId m_componentId;
	private final List<DataRecord> m_dataRecords = new ArrayList<DataRecord>();

	protected AbstractDataConvereterStation(ComponentId componentId) {
		m_componentId = componentId;
	}

	public ComponentId getComponentId() {
		return m_componentId;
	}

	/**
	 * The id of this station in the output format, as given to
	 * AbstractDataConverter.checkFormatSpecificHeaderInfo.
	 */
	public abstract String getStationId();

	public void addDataRecord(DataRecord dataRecord) {
		m_dataRecords.add(dataRecord);
	}

	/**
	 * The samples as continuous runs, in time order. A record starts a new run when its rate
	 * differs from the run's or its start is more than half a sample away from where the run
	 * ends; samples of a record that the run already covers (an overlap) are left out. With a
	 * time range, only samples at or after its start and before its end are kept.
	 *
	 * @param timeRange range to keep, or null for all samples
	 */
	public List<Segment> getSegments(TimeRange timeRange) {
		List<DataRecord> records = new ArrayList<DataRecord>(m_dataRecords);
		Collections.sort(records, new Comparator<DataRecord>() {
			public int compare(DataRecord a, DataRecord b) {
				long difference = a.getRecordStartTimeInNs() - b.getRecordStartTimeInNs();
				return difference < 0 ? -1 : (difference > 0 ? 1 : 0);
			}
		});

		List<Segment> segments = new ArrayList<Segment>();
		Segment current = null;
		for (DataRecord record : records) {
			double rate = record.getSampleRate();
			if (rate <= 0 || record.getNumberSamples() == 0) {
				continue;
			}
			int[] samples = record.decodeToInt(null);
			long start = record.getRecordStartTimeInNs();
			if (current != null && current.getSampleRate() == rate) {
				double period = NANOS_PER_SECOND / rate;
				double gap = start - current.getEndTimeInNs();
				if (gap <= period / 2) {
					// continues the run; samples it already covers are skipped
					int skip = (gap < -period / 2) ? (int) Math.round(-gap / period) : 0;
					current.append(samples, skip);
					continue;
				}
			}
			current = new Segment(start, rate);
			current.append(samples, 0);
			segments.add(current);
		}

		if (timeRange == null) {
			return segments;
		}
		List<Segment> trimmed = new ArrayList<Segment>();
		for (Segment segment : segments) {
			Segment part = segment.trim(timeRange.getStart(), timeRange.getEnd());
			if (part != null) {
				trimmed.add(part);
			}
		}
		return trimmed;
	}

	/**
	 * A continuous run of samples at one rate.
	 */
	public static class Segment {
		private final long m_startTimeNanos;
		private final double m_sampleRate;
		private int[] m_samples = new int[0];
		private int m_count;

		Segment(long startTimeNanos, double sampleRate) {
			m_startTimeNanos = startTimeNanos;
			m_sampleRate = sampleRate;
		}

		public long getStartTimeInNs() {
			return m_startTimeNanos;
		}

		public double getSampleRate() {
			return m_sampleRate;
		}

		/**
		 * The time just after the last sample.
		 */
		public long getEndTimeInNs() {
			return m_startTimeNanos + Math.round(m_count * NANOS_PER_SECOND / m_sampleRate);
		}

		public int getNumberSamples() {
			return m_count;
		}

		/**
		 * The samples; the array holds exactly getNumberSamples() values.
		 */
		public int[] getSamples() {
			if (m_samples.length != m_count) {
				int[] exact = new int[m_count];
				System.arraycopy(m_samples, 0, exact, 0, m_count);
				m_samples = exact;
			}
			return m_samples;
		}

		void append(int[] samples, int from) {
			int added = samples.length - from;
			if (added <= 0) {
				return;
			}
			if (m_count + added > m_samples.length) {
				int[] grown = new int[Math.max(m_count + added, m_samples.length * 2)];
				System.arraycopy(m_samples, 0, grown, 0, m_count);
				m_samples = grown;
			}
			System.arraycopy(samples, from, m_samples, m_count, added);
			m_count += added;
		}

		/**
		 * The part of this run whose sample times t have start <= t < end, or null when none.
		 */
		Segment trim(long start, long end) {
			double period = NANOS_PER_SECOND / m_sampleRate;
			int first = (int) Math.max(0, Math.ceil((start - m_startTimeNanos) / period));
			int last = (int) Math.min(m_count, Math.ceil((end - m_startTimeNanos) / period));
			if (first >= last) {
				return null;
			}
			Segment part = new Segment(m_startTimeNanos + Math.round(first * period), m_sampleRate);
			part.m_samples = new int[last - first];
			System.arraycopy(m_samples, first, part.m_samples, 0, last - first);
			part.m_count = last - first;
			return part;
		}
	}
}
