package ca.syberia.toSegy;

import ca.syberia.dataConverter.AbstractDataConvereterStation;
import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.miniSeed.blockettes.ComponentId;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes miniSEED files as one SEG-Y (revision 1) file: the 3200-byte EBCDIC textual header, the
 * 400-byte binary header, then one trace per continuous run of samples, each with its 240-byte
 * header and its samples as 4-byte big-endian integers (format code 2). A run longer than 32767
 * samples is split over several traces. The station of a trace is its field record number, in
 * the order the stations were read, and the textual header lists which component each is.
 * Trace start times are given to the millisecond: year, day, hour, minute and second in the time
 * fields (UTC) and the milliseconds as the delay recording time.
 */
public class ToSegy extends AbstractDataConverter {
	public static final String VERSION = "1.0.0";

	private static final int TEXT_HEADER_LINES = 40;
	private static final int TEXT_HEADER_LINE_LENGTH = 80;
	private static final int BINARY_HEADER_LENGTH = 400;
	private static final int TRACE_HEADER_LENGTH = 240;
	private static final int MAXIMUM_SAMPLES_PER_TRACE = Short.MAX_VALUE;
	private static final int MAXIMUM_SAMPLE_INTERVAL_MICROS = 65535;
	private static final short FORMAT_FOUR_BYTE_INTEGER = 2;
	private static final short TIME_BASIS_UTC = 4;
	private static final short REVISION_1 = 0x0100;
	private static final String EBCDIC = "Cp037";
	private static final long NANOS_PER_SECOND = 1000000000L;

	/**
	 * @param files the miniSEED input files
	 * @param verbose true to log each file read and written
	 */
	public ToSegy(List<File> files, boolean verbose) {
		super(files, verbose);
	}

	public void doConversion() {
		doConversionAPI();
	}

	protected AbstractDataConvereterStation createStation(ComponentId componentId) {
		return new SegyStation(componentId);
	}

	/**
	 * The sample interval of every run must fit the 16-bit field of microseconds, so rates below
	 * about 15.26 samples per second cannot be written.
	 */
	protected void checkFormatSpecificHeaderInfo(String stationId) throws Exception {
		AbstractDataConvereterStation station = getStation(stationId);
		if (station == null) {
			throw new IOException("No data read for " + stationId);
		}
		for (AbstractDataConvereterStation.Segment segment : station.getSegments(getTimeRange())) {
			if (getSampleIntervalMicros(segment) > MAXIMUM_SAMPLE_INTERVAL_MICROS) {
				throw new IOException(stationId + ": a rate of " + segment.getSampleRate()
					+ " samples per second is too low for the SEG-Y sample interval");
			}
		}
	}

	private static long getSampleIntervalMicros(AbstractDataConvereterStation.Segment segment) {
		return Math.round(1000000.0 / segment.getSampleRate());
	}

	protected void writeFilesToFormat() throws Exception {
		if (getOutputFileName() == null) {
			throw new IOException("No output file name set");
		}

		List<Trace> traces = new ArrayList<Trace>();
		List<String> descriptions = new ArrayList<String>();
		int stationNumber = 0;
		for (AbstractDataConvereterStation station : getStations()) {
			stationNumber++;
			int first = traces.size() + 1;
			int traceInStation = 0;
			for (AbstractDataConvereterStation.Segment segment : station.getSegments(getTimeRange())) {
				int[] samples = segment.getSamples();
				for (int from = 0; from < samples.length; from += MAXIMUM_SAMPLES_PER_TRACE) {
					int count = Math.min(MAXIMUM_SAMPLES_PER_TRACE, samples.length - from);
					long start = segment.getStartTimeInNs() + Math.round(from * NANOS_PER_SECOND / segment.getSampleRate());
					traces.add(new Trace(stationNumber, ++traceInStation, start, getSampleIntervalMicros(segment), samples, from, count));
				}
			}
			descriptions.add("RECORD " + stationNumber + " " + station.getStationId() + " TRACES " + first + "-" + traces.size());
		}

		File outputFile = new File(getOutputFileName());
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
		try {
			out.write(createTextHeader(traces.size(), descriptions));
			out.write(createBinaryHeader(traces.isEmpty() ? null : traces.get(0)));
			int sequence = 0;
			for (Trace trace : traces) {
				out.write(createTraceHeader(trace, ++sequence));
				for (int i = 0; i < trace.m_count; i++) {
					out.writeInt(trace.m_samples[trace.m_from + i]);
				}
			}
		} finally {
			out.close();
		}
		reportWritten(outputFile);
	}

	private byte[] createTextHeader(int numberOfTraces, List<String> descriptions) {
		List<String> lines = new ArrayList<String>();
		lines.add("SEG-Y REV1 WRITTEN BY " + getFormatConversionName().toUpperCase() + " " + VERSION);
		lines.add("SAMPLE FORMAT 4-BYTE INTEGER, TIMES UTC, " + numberOfTraces + " TRACES");
		lines.add("FIELD RECORD = COMPONENT NETWORK.STATION.LOCATION.CHANNEL:");
		for (String description : descriptions) {
			if (lines.size() >= TEXT_HEADER_LINES - 2) {
				break;
			}
			lines.add(description);
		}
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < TEXT_HEADER_LINES; i++) {
			String content;
			if (i == TEXT_HEADER_LINES - 2) {
				content = "SEG Y REV1";
			} else if (i == TEXT_HEADER_LINES - 1) {
				content = "END TEXTUAL HEADER";
			} else {
				content = (i < lines.size()) ? lines.get(i) : "";
			}
			String line = "C" + (i < 9 ? " " : "") + (i + 1) + " " + content;
			if (line.length() > TEXT_HEADER_LINE_LENGTH) {
				line = line.substring(0, TEXT_HEADER_LINE_LENGTH);
			}
			text.append(line);
			for (int pad = line.length(); pad < TEXT_HEADER_LINE_LENGTH; pad++) {
				text.append(' ');
			}
		}
		return text.toString().getBytes(Charset.forName(EBCDIC));
	}

	private static byte[] createBinaryHeader(Trace first) {
		byte[] header = new byte[BINARY_HEADER_LENGTH];
		short interval = (first == null) ? 0 : (short) first.m_intervalMicros;
		short samples = (first == null) ? 0 : (short) first.m_count;
		putInt(header, 3201 - 3200, 1);		// job identification number
		putInt(header, 3205 - 3200, 1);		// line number
		putInt(header, 3209 - 3200, 1);		// reel number
		putShort(header, 3213 - 3200, (short) 1);	// data traces per ensemble
		putShort(header, 3217 - 3200, interval);	// sample interval in microseconds
		putShort(header, 3219 - 3200, interval);	// sample interval of the field recording
		putShort(header, 3221 - 3200, samples);	// samples per data trace
		putShort(header, 3223 - 3200, samples);	// samples per trace of the field recording
		putShort(header, 3225 - 3200, FORMAT_FOUR_BYTE_INTEGER);
		putShort(header, 3227 - 3200, (short) 1);	// ensemble fold
		putShort(header, 3229 - 3200, (short) 1);	// trace sorting: as recorded
		putShort(header, 3255 - 3200, (short) 1);	// measurement system: meters
		putShort(header, 3501 - 3200, REVISION_1);
		putShort(header, 3503 - 3200, (short) 0);	// traces may differ in length
		putShort(header, 3505 - 3200, (short) 0);	// no extended textual headers
		return header;
	}

	private static byte[] createTraceHeader(Trace trace, int sequence) {
		byte[] header = new byte[TRACE_HEADER_LENGTH];
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		long millis = Math.floorDiv(trace.m_startTimeNanos, 1000000L);
		calendar.setTimeInMillis(millis);

		putInt(header, 1, sequence);		// trace sequence number within line
		putInt(header, 5, sequence);		// trace sequence number within file
		putInt(header, 9, trace.m_station);	// field record number
		putInt(header, 13, trace.m_traceInStation);	// trace number within the field record
		putShort(header, 29, (short) 1);	// trace identification: seismic data
		putShort(header, 35, (short) 1);	// data use: production
		putShort(header, 69, (short) 1);	// elevation scalar
		putShort(header, 71, (short) 1);	// coordinate scalar
		putShort(header, 109, (short) calendar.get(Calendar.MILLISECOND));	// delay recording time
		putShort(header, 115, (short) trace.m_count);
		putShort(header, 117, (short) trace.m_intervalMicros);
		putShort(header, 157, (short) calendar.get(Calendar.YEAR));
		putShort(header, 159, (short) calendar.get(Calendar.DAY_OF_YEAR));
		putShort(header, 161, (short) calendar.get(Calendar.HOUR_OF_DAY));
		putShort(header, 163, (short) calendar.get(Calendar.MINUTE));
		putShort(header, 165, (short) calendar.get(Calendar.SECOND));
		putShort(header, 167, TIME_BASIS_UTC);
		return header;
	}

	/**
	 * Puts a big-endian int at the 1-based byte position the SEG-Y standard gives.
	 */
	private static void putInt(byte[] header, int position, int value) {
		header[position - 1] = (byte) (value >>> 24);
		header[position] = (byte) (value >>> 16);
		header[position + 1] = (byte) (value >>> 8);
		header[position + 2] = (byte) value;
	}

	private static void putShort(byte[] header, int position, short value) {
		header[position - 1] = (byte) (value >>> 8);
		header[position] = (byte) value;
	}

	public String getFormatConversionName() {
		return "SEG-Y Conversion";
	}

	public String getVersion() {
		return VERSION;
	}

	/**
	 * One trace: a slice of a run of samples.
	 */
	private static class Trace {
		final int m_station;
		final int m_traceInStation;
		final long m_startTimeNanos;
		final long m_intervalMicros;
		final int[] m_samples;
		final int m_from;
		final int m_count;

		Trace(int station, int traceInStation, long startTimeNanos, long intervalMicros, int[] samples, int from, int count) {
			m_station = station;
			m_traceInStation = traceInStation;
			m_startTimeNanos = startTimeNanos;
			m_intervalMicros = intervalMicros;
			m_samples = samples;
			m_from = from;
			m_count = count;
		}
	}

	/**
	 * A station named by its full component id.
	 */
	private static class SegyStation extends AbstractDataConvereterStation {

		SegyStation(ComponentId componentId) {
			super(componentId);
		}

		public String getStationId() {
			return getComponentId().toString();
		}
	}
}
