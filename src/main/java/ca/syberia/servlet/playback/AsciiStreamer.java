/*
 * Formats time series payloads as ASCII text on the output stream. For each payload, an inner
 * handler registered at construction writes a header block and then the samples. The header holds
 * station, network, channel, location, sample rate, start and end time and sample count. Samples
 * are right-aligned in 12-character fields, five per CRLF-terminated line. Network, station and
 * channel names come from the constructor, the setters or setSettings, and the handler reads them
 * when each header is written. A failed sample write marks the whole streamer done.
 */
package ca.syberia.servlet.playback;

import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.Payload;
import ca.syberia.np.payload.PayloadHandler;
import ca.syberia.np.payload.TimeSeriesPayload;
import ca.syberia.np.tokens.Token;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to format (and write) time series payloads as ASCII text to
 * an OutputStream.
 **/
public class AsciiStreamer extends PlaybackStreamer
{
	/**
	 * The pattern ends with a dot so that the four-digit fraction from MS_FORMAT can follow it,
	 * giving seconds to a tenth of a millisecond.
	 */
	static final DateFormatter DATE_FORMAT 
		= new DateFormatter("yyyy-MM-dd_HH:mm:ss.");
	/**
	 * Pads to four digits, so a fraction of 5 becomes "0005".
	 */
	static final DecimalFormat MS_FORMAT = new DecimalFormat("0000");

	/**
	 * Keyed by the band id's string form; a band with no entry appears as "null" in the StnLocChn
	 * header line.
	 */
	Map m_channelNames = new HashMap();
	String m_networkName = "N1";
	String m_stationName = "STN1";
	
	public AsciiStreamer()
	{
		super();
		addPayloadHandler(new AsciiPayloadHandler());
	}
	
	public AsciiStreamer(String network, String station, Map channelNames )
	{
		super();
		setNetworkName(network);
		setStationName(station);
		setChannelNames(channelNames);
		addPayloadHandler(new AsciiPayloadHandler());
	}
	
	/**
	 * Overwrites all three values, replacing the defaults even when the settings return null.
	 */
	protected void setSettings(PlaybackSettings settings)
	{
		setNetworkName(settings.getNetworkName());
		setStationName(settings.getStationName());
		setChannelNames(settings.getChannelNames());
	}
	
	public void setChannelNames(Map channelNames)
	{
		m_channelNames = channelNames;
	}
	
	public void setNetworkName(String networkName)
	{
		m_networkName = networkName;
	}
	
	public void setStationName(String stationName)
	{
		m_stationName = stationName;
	}
	
	// ================================================================
	
	private class AsciiPayloadHandler extends PayloadHandler
	{
		boolean m_startOfNewChannel = true;		
		/** Number of samples already written on the current line (five per line). */
		int m_samplesPerLineSoFar = 0;
		public AsciiPayloadHandler()
		{
			super();
		}

		public Token[] getChannelIDs()
		{	return null; } // handle all channels
		
		/**
		 * Resets the line counter when the next band begins.
		 */
		public void startNextBand()
		{	
			m_startOfNewChannel = true;
			m_samplesPerLineSoFar = 0;
		}		
		
		public void processPayload(Payload payload, NPPacket packet)
		{
			int[] data = null;
			if (payload instanceof TimeSeriesPayload)
			{	data = ((TimeSeriesPayload)payload).getSamples();
				if (data == null)
				{	return;
				}				
			}			
			else // ignore other payload types
			{	return; }
			
			try
			{
				// A header that fails to write is only logged, and the samples are still attempted
				// below.
				outputHeader(payload, packet, data.length);
			}
			catch(IOException e)
			{
				Log.error("AsciiPayloadHandler",
					1,
					"Problem processing Payload", e);
			}
			// Each payload starts its samples on a fresh line count, whatever was left over from
			// the previous payload.
			m_samplesPerLineSoFar = 0;
	
			StringBuffer buffer = new StringBuffer();
			String spaces = new String("            ");
			// For a sample of 7 the text is "7, " (3 chars), so 9 spaces make a 12-character
			// field; the fifth sample on a line gets "7,\r\n" (4 chars) and 8 spaces.
			for (int j = 0; j < data.length; j++)
			{	
				String sampleValueStr;
				if (m_samplesPerLineSoFar == 4) 
					sampleValueStr 
						= new String(data[j] + "," + "\r\n");
				else
					sampleValueStr
						= new String(data[j] + "," + " ");
				m_samplesPerLineSoFar ++;
				// Keeps the counter in 0..4, so every fifth value ends its line.
				m_samplesPerLineSoFar %= 5;

				// right-align each value in a 12 character field
				buffer.append(spaces.substring(0, 12-sampleValueStr.length()));
				buffer.append(sampleValueStr);
			}
			try
			{	outStream.write(buffer.toString().getBytes());
			}
			catch(IOException e)
			{
				Log.error(this, 2,
					"Request terminated");
				// Only a failed sample write stops the request; the handler for the outer streamer
				// is reached through AsciiStreamer.this.
				AsciiStreamer.this.setDone(true);
			}		
		}
		
		private void outputHeader(Payload payload, NPPacket packet, int numSamples) 
			throws IOException
		{
			double latitude = payload.getLocation().getLatitudeDegrees();
			double longitude = payload.getLocation().getLongitudeDegrees();
			int elevation = payload.getLocation().getAltitude();

			int sampleRate = ((TimeSeriesPayload)payload).getSampleRate();

			long dataStartTimeNanos = payload.getTime();
			String startTime = DATE_FORMAT.format(
							new Date(dataStartTimeNanos / 1000000L));
			// The time is in nanoseconds, and the remainder within the second divided by 100,000
			// gives tenths of a millisecond, e.g. 234,567,890 ns into the second gives 2345.
			int tenthsOfMillis = (int)((dataStartTimeNanos % 1000000000L)
					/ 100000L);
			startTime = new StringBuffer().append(startTime)
			.append(MS_FORMAT.format(tenthsOfMillis)).toString();
				
			// The end time shown is the payload end time less one sample period; at 100 samples
			// per second that is 10,000,000 ns earlier.
			long oneSampleTimeNanos = 1000000000 / sampleRate;
			long dataEndTimeNanos = payload.getEndTime() - oneSampleTimeNanos;
			String endTime = DATE_FORMAT.format(
								new Date(dataEndTimeNanos / 1000000L));
			tenthsOfMillis = (int)((dataEndTimeNanos % 1000000000L)
						/ 100000L);
			endTime = new StringBuffer().append(endTime)
				.append(MS_FORMAT.format(tenthsOfMillis)).toString();
				
			
			// The block opens with a CRLF so it is separated from the previous payload's samples;
			// fields with no source are written as literal "...".
			StringBuffer buffer = new StringBuffer();
			buffer.append(new StringBuffer().append("\r\n        StnLocChn: ")
				.append(m_stationName).append("   ")
				.append(m_channelNames.get(packet.getBandId().toString()))
				.append("\r\n").toString());
			buffer.append(new StringBuffer().append("       NetWork ID: ")
				.append(m_networkName).append("\r\n").toString());
			buffer.append(new StringBuffer().append("        Site Name: ")
				.append(m_stationName).append("\r\n").toString());
			buffer.append("          Comment: ...               \r\n");
			buffer.append("      Sensor Type: ...               \r\n");
			buffer.append("      Data Format: ...               \r\n");
			buffer.append(new StringBuffer().append("         Latitude: ")
				.append(latitude).append("\r\n").toString());
			buffer.append(new StringBuffer().append("        Longitude: ")
				.append(longitude).append("\r\n").toString());
			buffer.append(new StringBuffer().append("        Elevation: ")
				.append(elevation).append("\r\n").toString());
			buffer.append("            Depth: ...               \r\n");
			buffer.append("          Azimuth: ...               \r\n");
			buffer.append("              Dip: ...               \r\n");
			buffer.append("      Sensitivity: ...               \r\n");
			buffer.append("        Sens Freq: ...               \r\n");
			buffer.append("       Sens Units: ...               \r\n");
			buffer.append("      Calib Units: ...               \r\n");
			buffer.append(new StringBuffer().append("      Sample Rate: ")
				.append(sampleRate).append("\r\n").toString());
			buffer.append("  Max Clock Drift: ...               \r\n");
			buffer.append("    Channel Flags: ...               \r\n");
			buffer.append("      Update Flag: ...               \r\n");
			buffer.append(" Start Valid Time: ...               \r\n");
			buffer.append("   End Valid Time: ...               \r\n");
			buffer.append("    Response File: ...               \r\n");
			buffer.append(new StringBuffer().append("       Start Time: ")
				.append(startTime).append("\r\n").toString());
			buffer.append(new StringBuffer().append("         End Time: ")
				.append(endTime).append("\r\n").toString());
			buffer.append(new StringBuffer().append("Number of Samples: ")
				.append(numSamples).append("\r\n").toString());
			buffer.append("        DC Offset: ...               \r\n");
			buffer.append("    Max Amplitude: ...               \r\n");
			buffer.append("    Min Amplitude: ...               \r\n");
			buffer.append("           Format: YFILE             \r\n");
			// Encoded with the platform default charset by getBytes().
			outStream.write(buffer.toString().getBytes());
		}
	}
	
}
