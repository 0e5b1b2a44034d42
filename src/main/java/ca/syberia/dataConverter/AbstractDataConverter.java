package ca.syberia.dataConverter;

import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.MiniSeed;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts downloaded miniSEED data files into another format. The input files hold miniSEED
 * records, optionally after the 512-byte data conversion description that the store data
 * streamers write first. doConversionAPI reads every record, gathers them per component into the
 * stations that createStation makes, lets the format check each station, and has the format
 * write its files.
 */
public abstract class AbstractDataConverter {
	/**
	 * Size of the data conversion description block that may precede the records of an input
	 * file.
	 */
	public static final int DATA_CONVERSION_DESCRIPTION_SIZE = 512;

	private final List<File> m_files;
	private final boolean m_verbose;
	private String m_outputFileName;
	private TimeRange m_timeRange;
	/** Stations by component, in the order their first record was read. */
	private final Map<ComponentId, AbstractDataConvereterStation> m_stations = new LinkedHashMap<ComponentId, AbstractDataConvereterStation>();

	/**
	 * @param file the input file
	 * @param verbose true to log each file read and written
	 */
	public AbstractDataConverter(File file, boolean verbose) {
		this(Collections.singletonList(file), verbose);
	}

	/**
	 * @param files the input files
	 * @param verbose true to log each file read and written
	 */
	public AbstractDataConverter(List<File> files, boolean verbose) {
		m_files = new ArrayList<File>(files);
		m_verbose = verbose;
	}

	public List<File> getFiles() {
		return m_files;
	}

	public String getOutputFileName() {
		return m_outputFileName;
	}

	public void setOutputFileName(String outputFileName) {
		m_outputFileName = outputFileName;
	}

	/**
	 * The range of the samples to convert, or null for all.
	 */
	public TimeRange getTimeRange() {
		return m_timeRange;
	}

	public void setTimeRange(TimeRange timeRange) {
		m_timeRange = timeRange;
	}

	/**
	 * The stations read, in the order their first record was read.
	 */
	protected Collection<AbstractDataConvereterStation> getStations() {
		return m_stations.values();
	}

	/**
	 * The station with the given id, or null.
	 */
	protected AbstractDataConvereterStation getStation(String stationId) {
		for (AbstractDataConvereterStation station : getStations()) {
			if (station.getStationId().equals(stationId)) {
				return station;
			}
		}
		return null;
	}

	/**
	 * Runs the conversion on behalf of a program that called it.
	 * 
	 * @throws IllegalStateException when an input file cannot be read, a station does not suit
	 * the format, or the output cannot be written
	 */
	public void doConversionAPI() {
		try {
			readFiles();
			for (AbstractDataConvereterStation station : getStations()) {
				checkFormatSpecificHeaderInfo(station.getStationId());
			}
			writeFilesToFormat();
		} catch (Exception e) {
			throw new IllegalStateException(getFormatConversionName() + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads the records of every input file into the stations. A record that does not start a
	 * file's records, or a station for which createStation gives null, is skipped.
	 */
	protected void readFiles() throws IOException {
		m_stations.clear();
		for (File file : m_files) {
			byte[] bytes = readFile(file);
			int offset = 0;
			if (!MiniSeed.isDataRecord(bytes, 0) && MiniSeed.isDataRecord(bytes, DATA_CONVERSION_DESCRIPTION_SIZE)) {
				offset = DATA_CONVERSION_DESCRIPTION_SIZE;
			}
			int records = 0;
			while (offset < bytes.length && MiniSeed.isDataRecord(bytes, offset)) {
				int recordSize = MiniSeed.getRecordSize(bytes, offset);
				int end = Math.min(bytes.length, offset + recordSize);
				DataRecord record = MiniSeed.decodeHeader(Arrays.copyOfRange(bytes, offset, end));
				addRecord(record);
				records++;
				offset += recordSize;
			}
			if (offset < bytes.length) {
				Log.warning(this, 1, "Skipped " + (bytes.length - offset) + " bytes that are not miniSEED records at the end of " + file);
			}
			if (m_verbose) {
				Log.info(this, 2, "Read " + records + " records from " + file);
			}
		}
	}

	private void addRecord(DataRecord record) {
		ComponentId id = record.getComponentId();
		AbstractDataConvereterStation station = m_stations.get(id);
		if (station == null && !m_stations.containsKey(id)) {
			station = createStation(id);
			m_stations.put(id, station);
		}
		if (station != null) {
			station.addDataRecord(record);
		}
	}

	private static byte[] readFile(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int filled = 0;
			while (filled < bytes.length) {
				int read = in.read(bytes, filled, bytes.length - filled);
				if (read < 0) {
					break;
				}
				filled += read;
			}
			return (filled == bytes.length) ? bytes : Arrays.copyOf(bytes, filled);
		} finally {
			in.close();
		}
	}

	/**
	 * Logs that a file was written, when verbose.
	 */
	protected void reportWritten(File file) {
		if (m_verbose) {
			Log.info(this, 3, getFormatConversionName() + " wrote " + file);
		}
	}

	/**
	 * Writes the output of the stations read.
	 */
	protected abstract void writeFilesToFormat() throws Exception;

	/**
	 * Makes the station that gathers the records of a component, or null to leave the component
	 * out.
	 */
	protected abstract AbstractDataConvereterStation createStation(ComponentId componentId);

	/**
	 * Checks that a station can be written in the format.
	 * 
	 * @throws Exception when it cannot
	 */
	protected abstract void checkFormatSpecificHeaderInfo(String stationId) throws Exception;

	/**
	 * Runs the conversion as a program of its own would.
	 */
	public abstract void doConversion();

	public abstract String getFormatConversionName();

	public abstract String getVersion();
}
