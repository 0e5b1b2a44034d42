package ca.syberia.toSeisan;

import ca.syberia.dataConverter.AbstractDataConvereterStation;
import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.miniSeed.blockettes.ComponentId;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes miniSEED files as SEISAN waveform files. Each continuous run of samples of a component is
 * one SEISAN channel: a 1040-byte channel header and its samples as 4-byte integers. A file
 * starts with the event file header: a line with the base name, channel count, start time and
 * time window, a blank line, and the channel lines, three channels to a line and at least 12 lines
 * in all. Every line and block is a Fortran unformatted record, framed before and after by its
 * length; the file is little-endian. Files are named in the SEISAN way,
 * yyyy-mm-dd-hhmm-ssS.BASE_ccc, after their earliest channel start, a file for each channel
 * followed by the channel's .network.station.location.component, and are written to the
 * directory of the output file name if one is set, else to that of the first input file.
 */
public class ToSeisan extends AbstractDataConverter {
	public static final String VERSION = "1.0.0";

	private static final int LINE_LENGTH = 80;
	private static final int CHANNEL_HEADER_LENGTH = 1040;
	private static final int CHANNELS_PER_LINE = 3;
	private static final int MINIMUM_HEADER_LINES = 12;
	private static final int MAXIMUM_CHANNELS = 999;
	private static final int MAXIMUM_SAMPLES = 9999999;
	private static final double MAXIMUM_RATE = 9999.99;
	private static final double NANOS_PER_SECOND = 1000000000.0;

	private final boolean m_fileForEachChannel;

	/**
	 * @param files the miniSEED input files
	 * @param verbose true to log each file read and written
	 * @param fileForEachChannel true to write each channel to a file of its own, false to write
	 * all channels to one file
	 */
	public ToSeisan(List<File> files, boolean verbose, boolean fileForEachChannel) {
		super(files, verbose);
		m_fileForEachChannel = fileForEachChannel;
	}

	public void doConversion() {
		doConversionAPI();
	}

	protected AbstractDataConvereterStation createStation(ComponentId componentId) {
		return new SeisanStation(componentId);
	}

	/**
	 * The rate must fit the F7.2 field and each run the I7 sample count.
	 */
	protected void checkFormatSpecificHeaderInfo(String stationId) throws Exception {
		AbstractDataConvereterStation station = getStation(stationId);
		if (station == null) {
			throw new IOException("No data read for " + stationId);
		}
		for (AbstractDataConvereterStation.Segment segment : station.getSegments(getTimeRange())) {
			if (segment.getSampleRate() > MAXIMUM_RATE) {
				throw new IOException(stationId + ": rate " + segment.getSampleRate() + " is too high for SEISAN");
			}
			if (segment.getNumberSamples() > MAXIMUM_SAMPLES) {
				throw new IOException(stationId + ": " + segment.getNumberSamples() + " samples are too many for one SEISAN channel");
			}
		}
	}

	protected void writeFilesToFormat() throws Exception {
		List<Channel> channels = new ArrayList<Channel>();
		for (AbstractDataConvereterStation station : getStations()) {
			for (AbstractDataConvereterStation.Segment segment : station.getSegments(getTimeRange())) {
				channels.add(new Channel(station.getComponentId(), segment));
			}
		}
		if (channels.isEmpty()) {
			return;
		}

		File directory = getOutputDirectory();
		if (m_fileForEachChannel) {
			for (Channel channel : channels) {
				List<Channel> one = new ArrayList<Channel>();
				one.add(channel);
				writeFile(directory, one);
			}
		} else {
			for (int from = 0; from < channels.size(); from += MAXIMUM_CHANNELS) {
				writeFile(directory, channels.subList(from, Math.min(channels.size(), from + MAXIMUM_CHANNELS)));
			}
		}
	}

	private File getOutputDirectory() {
		File reference = (getOutputFileName() != null) ? new File(getOutputFileName()) : getFiles().get(0);
		File directory = reference.getAbsoluteFile().getParentFile();
		return (directory != null) ? directory : new File(".");
	}

	private void writeFile(File directory, List<Channel> channels) throws IOException {
		long start = Long.MAX_VALUE;
		long end = Long.MIN_VALUE;
		for (Channel channel : channels) {
			start = Math.min(start, channel.m_segment.getStartTimeInNs());
			end = Math.max(end, channel.m_segment.getEndTimeInNs());
		}
		String baseName = getBaseName(channels.get(0).m_componentId);
		Calendar time = toCalendar(start);
		File file = new File(directory, String.format(Locale.US, "%04d-%02d-%02d-%02d%02d-%02dS.%s_%03d%s",
			time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
			time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND),
			baseName, channels.size(), m_fileForEachChannel ? "." + channels.get(0).m_componentId : ""));

		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			writeRecord(out, ascii(firstLine(baseName, channels.size(), start, end)));
			writeRecord(out, ascii(""));
			int lines = Math.max(MINIMUM_HEADER_LINES - 2, (channels.size() + CHANNELS_PER_LINE - 1) / CHANNELS_PER_LINE);
			for (int line = 0; line < lines; line++) {
				StringBuffer text = new StringBuffer();
				for (int i = line * CHANNELS_PER_LINE; i < (line + 1) * CHANNELS_PER_LINE && i < channels.size(); i++) {
					text.append(channelEntry(channels.get(i), start));
				}
				writeRecord(out, ascii(text.toString()));
			}
			for (Channel channel : channels) {
				writeRecord(out, channelHeader(channel));
				int[] samples = channel.m_segment.getSamples();
				ByteBuffer data = ByteBuffer.allocate(samples.length * 4).order(ByteOrder.LITTLE_ENDIAN);
				data.asIntBuffer().put(samples);
				writeRecord(out, data.array());
			}
		} finally {
			out.close();
		}
		reportWritten(file);
	}

	/**
	 * Five characters for the file name and the header: the network code, else the station code,
	 * padded with underscores.
	 */
	private static String getBaseName(ComponentId componentId) {
		String name = componentId.getNetwork().length() > 0 ? componentId.getNetwork() : componentId.getStation();
		StringBuffer base = new StringBuffer(name.length() > 5 ? name.substring(0, 5) : name);
		while (base.length() < 5) {
			base.append('_');
		}
		return base.toString();
	}

	/**
	 * Format 1X,A29,I3,I3,1X,I3,1X,4(I2,1X),F6.3,1X,F9.3: name, channel count, year less 1900, day
	 * of year, month, day, hour, minute, second, time window in seconds.
	 */
	private static String firstLine(String baseName, int numberOfChannels, long start, long end) {
		Calendar time = toCalendar(start);
		return String.format(Locale.US, " %-29.29s%3d%3d %3d %2d %2d %2d %2d %6.3f %9.3f",
			baseName, numberOfChannels, time.get(Calendar.YEAR) - 1900, time.get(Calendar.DAY_OF_YEAR),
			time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY),
			time.get(Calendar.MINUTE), getSeconds(time, start), (end - start) / NANOS_PER_SECOND);
	}

	/**
	 * 26 characters: blank, station (first 4), component (first 2), 5th station character, last
	 * component character, blank, start relative to the file (F7.2), blank, length (F8.2).
	 */
	private static String channelEntry(Channel channel, long fileStart) {
		AbstractDataConvereterStation.Segment segment = channel.m_segment;
		return String.format(Locale.US, " %s %7.2f %8.2f", seisanCode(channel.m_componentId),
			(segment.getStartTimeInNs() - fileStart) / NANOS_PER_SECOND,
			(segment.getEndTimeInNs() - segment.getStartTimeInNs()) / NANOS_PER_SECOND);
	}

	/**
	 * The 8 characters of a station and component in a channel line.
	 */
	private static String seisanCode(ComponentId componentId) {
		String station = pad(componentId.getStation(), 5);
		String component = pad(componentId.getChannel(), 3);
		return station.substring(0, 4) + component.substring(0, 2) + station.charAt(4) + component.charAt(2);
	}

	/**
	 * Columns 1-5 station, 6-9 component (first two characters, blank, last), 10 century (0 for
	 * 19xx, 1 for 20xx), 11-12 year, 14-16 day of year, 18-19 month, 21-22 day, 24-25 hour, 27-28
	 * minute, 30-35 second, 37-43 rate, 44-50 number of samples, 77 '4' for 4-byte samples; the
	 * rest blank.
	 */
	private static byte[] channelHeader(Channel channel) {
		AbstractDataConvereterStation.Segment segment = channel.m_segment;
		Calendar time = toCalendar(segment.getStartTimeInNs());
		String component = pad(channel.m_componentId.getChannel(), 3);
		String text = String.format(Locale.US, "%-5.5s%s %s%d%02d %03d %02d %02d %02d %02d %6.3f %7.2f%7d",
			channel.m_componentId.getStation(), component.substring(0, 2), component.charAt(2),
			(time.get(Calendar.YEAR) - 1900) / 100, time.get(Calendar.YEAR) % 100,
			time.get(Calendar.DAY_OF_YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
			time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), getSeconds(time, segment.getStartTimeInNs()),
			segment.getSampleRate(), segment.getNumberSamples());
		byte[] header = new byte[CHANNEL_HEADER_LENGTH];
		for (int i = 0; i < header.length; i++) {
			header[i] = (byte) (i < text.length() ? text.charAt(i) : ' ');
		}
		header[76] = '4';
		return header;
	}

	private static Calendar toCalendar(long nanos) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(Math.floorDiv(nanos, 1000000L));
		return calendar;
	}

	/**
	 * Seconds of the minute with their fraction.
	 */
	private static double getSeconds(Calendar time, long nanos) {
		return time.get(Calendar.SECOND) + Math.floorMod(nanos, 1000000000L) / NANOS_PER_SECOND;
	}

	private static String pad(String text, int length) {
		StringBuffer padded = new StringBuffer(text);
		while (padded.length() < length) {
			padded.append(' ');
		}
		return padded.toString();
	}

	/**
	 * An 80-character line.
	 */
	private static byte[] ascii(String text) {
		byte[] line = new byte[LINE_LENGTH];
		for (int i = 0; i < line.length; i++) {
			line[i] = (byte) (i < text.length() ? text.charAt(i) : ' ');
		}
		return line;
	}

	/**
	 * Writes a Fortran unformatted record: length, bytes, length.
	 */
	private static void writeRecord(OutputStream out, byte[] bytes) throws IOException {
		byte[] length = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array();
		out.write(length);
		out.write(bytes);
		out.write(length);
	}

	public String getFormatConversionName() {
		return "SEISAN Conversion";
	}

	public String getVersion() {
		return VERSION;
	}

	/**
	 * One SEISAN channel: a run of samples of a component.
	 */
	private static class Channel {
		final ComponentId m_componentId;
		final AbstractDataConvereterStation.Segment m_segment;

		Channel(ComponentId componentId, AbstractDataConvereterStation.Segment segment) {
			m_componentId = componentId;
			m_segment = segment;
		}
	}

	/**
	 * A station named as in a SEISAN channel line: station and component code.
	 */
	private static class SeisanStation extends AbstractDataConvereterStation {

		SeisanStation(ComponentId componentId) {
			super(componentId);
		}

		public String getStationId() {
			return seisanCode(getComponentId()) + "." + getComponentId().getLocation() + "." + getComponentId().getNetwork();
		}
	}
}
