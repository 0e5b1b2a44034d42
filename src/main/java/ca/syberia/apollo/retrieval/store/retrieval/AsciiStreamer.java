/*
 * Writes time-series payloads as plain text. For each payload it writes a header block with
 * station, network, position, sample rate, start and end time and sample count, followed by the
 * samples in right-aligned columns, five per line. The inner handler does the writing; the
 * constructors register it through addPayloadHandler and read the network and station names it
 * prints. Those names come from a constructor or from setSettings and keep their defaults
 * otherwise.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.field.BandId;
import ca.syberia.geographic.Position;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadHandler;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.DateFormatterImpl;
import ca.syberia.util.Log;
import ca.syberia.util.Time;
import ca.syberia.util.seismic.SampleRate;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;

public class AsciiStreamer extends RetrievalStreamer
{
  /**
   * The pattern ends at the seconds dot so that a four-digit fraction from MS_FORMAT can be
   * appended.
   */
  static final DateFormatter      DATE_FORMAT = DateFormatterImpl.get("yyyy-MM-dd_HH:mm:ss.");
  static final DecimalFormat      MS_FORMAT   = new DecimalFormat("0000");
  String                          m_networkName    = "N1";
  String                          m_stationName    = "STN1";

  /**
   * no argument
   */
  public AsciiStreamer() {
    // Passes null metadata, so the default network and station names stay in place.
    this(null);
  }
  
  public AsciiStreamer(GlobalMetadata globalMetadata) {
    super(globalMetadata);
    addPayloadHandler(new AsciiPayloadHandler());
  }

  /**
   * @param network
   * @param station
   */
  public AsciiStreamer(String network, String station) {
    this(network, station, null);
  }
  
  /**
   * @param network
   * @param station
   * @param globalMetadata
   */
  public AsciiStreamer(String network, String station, GlobalMetadata globalMetadata) {
    super(globalMetadata);
    setNetworkName(network);
    setStationName(station);
    addPayloadHandler(new AsciiPayloadHandler());
  }
  
  @Override
  protected void setSettings(RetrievalSettings settings) {
    // The settings replace both names and the SCNL table, which the channel lookup in the header
    // uses.
    setNetworkName(settings.getNetworkName());
    setStationName(settings.getStationName());
    setScnlTable(settings.getScnlTable());
  }
  
  /**
   * Sets the NetworkName.
   * 
   * @param networkName The NetworkName to set
   */
  public void setNetworkName(String networkName) {
    m_networkName = networkName;
  }
  
  /**
   * @param stationName The StationName to set
   */
  public void setStationName(String stationName) {
    m_stationName = stationName;
  }
  
  @Override
  public void startNextBand(BandId bandId) {
    super.startNextBand(bandId);
  }
  
  private class AsciiPayloadHandler extends PayloadHandler

  {
    /**
     * Counts position 0 to 4 within the current output line.
     */
    int m_samplesPerLineSoFar = 0;
    
    AsciiPayloadHandler() {}
    
    
    public void startNextPayloadName() {
      /// reset this counter
      m_samplesPerLineSoFar = 0;
      
    }
    
    
    @Override
    public void processPayload(Payload payload, NPPacket packet)
    {
      String sampleValueStr;
      
      int[] data = null;
      // Payloads that are not time series are skipped without any output.
      if (payload instanceof TimeSeriesPayload == false) return;

      data = ((TimeSeriesPayload) payload).getSamples();
      // With no samples nothing is written, not even a header.
      if (data == null) return;
      
      //
      // output the header
      //
      try {
        // A header failure is only logged, so the sample lines are still written for this payload.
        outputHeader(payload, packet, data.length);
      } catch (Exception e) {
        Log.error("AsciiPayloadHandler", 1, "Problem processing Payload", e);
      }
      
      //
      // now all the data, five right-aligned samples per line
      //
      m_samplesPerLineSoFar = 0;
      StringBuilder buffer = new StringBuilder();
      String spaces = new String("            ");
      for (int element : data)
      {
        // The fifth sample on a line ends with a line break, and the others end with a comma and
        // space. When the count is not a multiple of five, the last line ends with ", " and has no
        // break.
        if (m_samplesPerLineSoFar == 4)
        {
          sampleValueStr = new String(element + "," + "\r\n");
        }
        else
        {
          sampleValueStr = new String(element + ", ");
        }
        
        m_samplesPerLineSoFar++;
        
        
        // The counter wraps to 0 after the fifth sample and was reset above, so each payload
        // starts a fresh line.
        m_samplesPerLineSoFar %= 5;
        
        
        // Left padding fills the field to 12 characters. Example: 42 gives "42, " (4 chars) after
        // 8 spaces. On the fifth column, "42,\r\n" is 5 chars and gets 7 spaces, because the line
        // break counts toward the width.
        buffer.append(spaces.substring(0, 12 - sampleValueStr.length()));
        buffer.append(sampleValueStr);
      }
      
      try {
        // The bytes use the platform default charset. A write failure marks the streamer done.
        getOutStream().write(buffer.toString().getBytes());
      } catch (IOException e) {
        Log.error(this, 2, "Request terminated");

        setDone(true);
      }

    }

    private void outputHeader(Payload payload, NPPacket packet, int numSamples) throws RetrievalException, IOException 
    {
      double            captureLatitude;
      double            captureLongitude;
      String            elevationString;
      long              dataStartTime;
      String            dataStartTimeString;
      ChannelMapItem    channel;
      Object            channelName;
      SampleRate        sampleRate;
      long              oneSampleTime;
      long              dataEndTime;
      long              nnn;
      String            dataEndTimeString;
      StringBuilder            buffer = new StringBuilder();
      
      //
      // Latitude and Longitude
      //
      captureLatitude = payload.getPosition().getLatitudeDegrees();
      captureLongitude = payload.getPosition().getLongitudeDegrees();
      
      // elevation
      elevationString = getElevation(payload);
      
      
      //
      // Get SampleRate
      //
      sampleRate = ((TimeSeriesPayload) payload).getSampleRate();
      
      //
      // start time
      //
      dataStartTime = payload.getTime();
      // Payload times are in nanoseconds, so dividing by 1,000,000 gives the milliseconds for the
      // date part.
      dataStartTimeString = DATE_FORMAT.format(new Date(dataStartTime / 1000000L));
      // The fraction is in units of 100 microseconds. Example: a time ending in ...1.234567890 s
      // gives 234567890 / 100000 = 2345, printed as ".2345".
      nnn = (dataStartTime % 1000000000L) / 100000L;
      dataStartTimeString += MS_FORMAT.format((int) nnn);
      
      
      //
      // End Time (time of the last sample)
      //
      if (sampleRate.isFloatingPoint()) {
        // One sample period in nanoseconds. Example: at 100 Hz it is 10,000,000.
        oneSampleTime = (long) (1E9 / sampleRate.getSampleRateAsDouble());
      }
      else {
        oneSampleTime = 1000000000L / sampleRate.getSampleRate();
      }
      // One period is subtracted so the printed end is the time of the last sample rather than the
      // payload's end time.
      dataEndTime = payload.getEndTime() - oneSampleTime;
      dataEndTimeString = DATE_FORMAT.format(Time.nanosToMillis(dataEndTime));
      nnn = (dataEndTime % 1000000000L) / 100000L;
      dataEndTimeString += MS_FORMAT.format((int) nnn);
      
      
      //
      // channel name
      //
      channel = getChannelMapItem(packet.getBandId());
      channelName = channel.getChannel();
      // A missing channel name is printed as empty instead of "null".
      if (channelName == null) channelName = "";

      //
      // build up the header
      //
      buffer.append("\r\n        StnLocChn: "+m_stationName+"   "+channelName+"\r\n");
      buffer.append("       NetWork ID: "+m_networkName+"\r\n");
      buffer.append("        Site Name: "+m_stationName+"\r\n");
      buffer.append("          Comment: ...               \r\n");
      buffer.append("      Sensor Type: ...               \r\n");
      buffer.append("      Data Format: ...               \r\n");
      buffer.append("         Latitude: "+captureLatitude+"\r\n");
      buffer.append("        Longitude: "+captureLongitude+"\r\n");
      buffer.append("        Elevation: "+elevationString+"\r\n");
      buffer.append("            Depth: ...               \r\n");
      buffer.append("          Azimuth: ...               \r\n");
      buffer.append("              Dip: ...               \r\n");
      buffer.append("      Sensitivity: ...               \r\n");
      buffer.append("        Sens Freq: ...               \r\n");
      buffer.append("       Sens Units: ...               \r\n");
      buffer.append("      Calib Units: ...               \r\n");
      buffer.append("      Sample Rate: "+ sampleRate +"\r\n");
      buffer.append("  Max Clock Drift: ...               \r\n");
      buffer.append("    Channel Flags: ...               \r\n");
      buffer.append("      Update Flag: ...               \r\n");
      buffer.append(" Start Valid Time: ...               \r\n");
      buffer.append("   End Valid Time: ...               \r\n");
      buffer.append("    Response File: ...               \r\n");
      buffer.append("       Start Time: "+dataStartTimeString+"\r\n");
      buffer.append("         End Time: "+dataEndTimeString+"\r\n");
      buffer.append("Number of Samples: "+numSamples+"\r\n");
      buffer.append("        DC Offset: ...               \r\n");
      buffer.append("    Max Amplitude: ...               \r\n");
      buffer.append("    Min Amplitude: ...               \r\n");
      buffer.append("           Format: YFILE             \r\n");
      
      getOutStream().write(buffer.toString().getBytes());
    }


    private String getElevation(Payload payload)
    {
      String              elevationString;
      Position            capturePosition;


      // elevation
      capturePosition = payload.getPosition();
      // Without a known altitude the elevation is printed as "..." like the other unknown header
      // fields.
      if (capturePosition.hasKnownAltitude())
      {
        elevationString = Integer.toString(capturePosition.getAltitude());
      }
      else
      {
        elevationString = "...";
      }
      return elevationString;
    }
    
  }

}
