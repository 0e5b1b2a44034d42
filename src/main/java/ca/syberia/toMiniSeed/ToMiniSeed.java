package ca.syberia.toMiniSeed;

import ca.syberia.dataConverter.AbstractDataConvereterStation;
import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.SeedOutputStream;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.miniSeed.compression.EncodeSteim;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Combines miniSEED files into one miniSEED file of a chosen record length. The samples of each
 * component are joined into continuous runs, cut to the time range if one is set, and encoded
 * again as Steim1 records. Components follow one another; within a component records are in time
 * order.
 */
public class ToMiniSeed extends AbstractDataConverter {
	public static final String VERSION = "1.0.0";

	private static final int DEFAULT_RECORD_LENGTH = 512;

	private static final long NANOS_PER_SECOND = 1000000000L;

	private final boolean m_sortComponents;

	private int m_recordLength = DEFAULT_RECORD_LENGTH;

	/**
	 * @param files the miniSEED input files
	 * @param verbose true to log each file read and written
	 * @param sortComponents true to write the components ordered by network, station, location
	 * and channel; false to write them in the order they were first read
	 */
	public ToMiniSeed(List<File> files, boolean verbose, boolean sortComponents) {
		super(files, verbose);
		m_sortComponents = sortComponents;
	}

	/**
	 * @param recordLength length of the records written, a power of two from 256 to 65536
	 */
	public void setRecordLength(int recordLength) {
		m_recordLength = recordLength;
	}

	public void doConversion() {
		doConversionAPI();
	}

	protected AbstractDataConvereterStation createStation(ComponentId componentId) {
		return new MiniSeedStation(componentId);
	}

	/**
	 * The record length must be a SEED record length and must leave room for at least one Steim
	 * frame after the header; the station must have been read.
	 */
	protected void checkFormatSpecificHeaderInfo(String stationId) throws Exception {
		if (getStation(stationId) == null) {
			throw new IOException("No data read for " + stationId);
		}
		// throws IllegalArgumentException for a length that is not a SEED record length
		new SeedOutputStream(m_recordLength);
	}

	protected void writeFilesToFormat() throws Exception {
		if (getOutputFileName() == null) {
			throw new IOException("No output file name set");
		}
		List<AbstractDataConvereterStation> stations = new ArrayList<AbstractDataConvereterStation>(getStations());
		if (m_sortComponents) {
			Collections.sort(stations, new Comparator<AbstractDataConvereterStation>() {
				public int compare(AbstractDataConvereterStation a, AbstractDataConvereterStation b) {
					return a.getComponentId().compareTo(b.getComponentId());
				}
			});
		}

		File outputFile = new File(getOutputFileName());
		OutputStream out = new FileOutputStream(outputFile);
		try {
			int sequenceNumber = 1;
			for (AbstractDataConvereterStation station : stations) {
				for (AbstractDataConvereterStation.Segment segment : station.getSegments(getTimeRange())) {
					sequenceNumber = writeSegment(out, station.getComponentId(), segment, sequenceNumber);
				}
			}
		} finally {
			out.close();
		}
		reportWritten(outputFile);
	}

	/**
	 * Encodes one run of samples into records and writes them.
	 * 
	 * @return the sequence number of the next record
	 */
	private int writeSegment(OutputStream out, ComponentId componentId, AbstractDataConvereterStation.Segment segment, int sequenceNumber)
		throws IOException {
		int[] samples = segment.getSamples();
		// a rate that needs blockette 100 moves the data further into the record
		DataRecord layout = new DataRecord();
		layout.setSampleRate(segment.getSampleRate());
		EncodeSteim encoder = new EncodeSteim(samples, samples.length, m_recordLength, null, layout.getDataOffset());
		encoder.encodeFromInt();

		long samplesBefore = 0;
		for (DataRecord record : encoder.getDataRecords()) {
			record.setComponentId(componentId);
			record.setSampleRate(segment.getSampleRate());
			record.setRecordStartTimeInNs(segment.getStartTimeInNs()
				+ Math.round(samplesBefore * NANOS_PER_SECOND / segment.getSampleRate()));
			record.setSequenceNumber(sequenceNumber++);
			SeedOutputStream recordOut = new SeedOutputStream(m_recordLength);
			record.write(recordOut);
			recordOut.writeTo(out);
			samplesBefore += record.getNumberSamples();
		}
		return sequenceNumber;
	}

	public String getFormatConversionName() {
		return "MiniSEED Conversion";
	}

	public String getVersion() {
		return VERSION;
	}

	/**
	 * A station named by its full component id.
	 */
	private static class MiniSeedStation extends AbstractDataConvereterStation {

		MiniSeedStation(ComponentId componentId) {
			super(componentId);
		}

		public String getStationId() {
			return getComponentId().toString();
		}
	}
}
