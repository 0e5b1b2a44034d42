package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.BandId;
import ca.syberia.field.Token;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpHeader;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.PayloadHandler;
import ca.syberia.packet.payload.core.SampleRate;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 Streams time series payloads out in an ASCII (YFILE) format.
**/

public class AsciiStreamer extends RetrievalStreamer
{
    /**
     * The pattern ends with '.', so the four-digit fraction from MS_FORMAT is appended straight
     * after the seconds.
     */
    final static DateFormatter DATE_FORMAT = new DateFormatter("yyyy-MM-dd_HH:mm:ss.");
    /**
     * Tenths of a millisecond are padded to four digits, e.g. 50 becomes "0050".
     */
    final static DecimalFormat MS_FORMAT = new DecimalFormat("0000");
    Map m_channelNames = new HashMap();
    /**
     * These defaults apply only until a constructor or setSettings replaces them.
     */
    String m_networkName = "N1";
    String m_stationName = "STN1";

    /**
        Public constructor initalizes the object to have
        access to a payload handler.
    **/

    public AsciiStreamer()
    {
        addPayloadHandler(new AsciiPayloadHandler());
    }

    /**
        Public constructor initalizes the object to have
        access to a payload handler and initalize prior to
        running.
    **/

    public AsciiStreamer(String network, String station, Map channelNames)
    {
        setNetworkName(network);
        setStationName(station);
        setChannelNames(channelNames);
        addPayloadHandler(new AsciiPayloadHandler());
    }

    protected void setSettings(RetrievalSettings settings)
    {
        setNetworkName(settings.getNetworkName());
        setStationName(settings.getStationName());
        setChannelNames(settings.getChannelNames());
    }


    /**
        This is the object used to process the payloads.
    **/

    private class AsciiPayloadHandler extends PayloadHandler
    {
        /**
         * A fresh handler starts at a new channel with an empty sample line.
         */
        boolean m_startOfNewChannel;
        int m_samplesPerLineSoFar;

        /**
            Construct the AsciiPayloadHandler instance
        **/

        public AsciiPayloadHandler()
        {
            m_startOfNewChannel = true;
            m_samplesPerLineSoFar = 0;
        }


        /**
            Get the Channel IDs
        **/

        public Token[] getChannelIDs()
        {
            return null;
        }


        /**
            signal we are ready to send out new channel
            data
        **/

        public void startNextBand()
        {
            m_startOfNewChannel = true;
            m_samplesPerLineSoFar = 0;
        }


        /**
            output the sample data for the given payload

            @param payload the give payload to process
            @param packet parent packet of the given payload
        **/

        public void processPayload(Payload payload, NPPacket packet)
        {
            int data[] = null;

            if (payload instanceof TimeSeriesPayload)
            {
                data = ((TimeSeriesPayload) payload).getSamples();

                // A time series payload with no samples produces neither header nor data.
                if (data == null) return;

                // A failed header write is only logged, and the sample lines are still attempted.
                // A failed sample write ends the whole request.
                try
                {
                    outputHeader(payload, packet, data.length);
                }
                catch (IOException e)
                {
                    Log.error("AsciiPayloadHandler", 1, "Problem processing Payload", e);
                }

                // The line count restarts for every payload, so each payload's samples begin on a
                // new line.
                m_samplesPerLineSoFar = 0;
                StringBuffer buffer = new StringBuffer();
                String spaces = new String("            ");

                for (int j = 0; j < data.length; j++)
                {
                    String sampleValueStr;

                    // Five samples go on each line. The fifth ends with ",\r\n" and the others
                    // with ", ".
                    if (m_samplesPerLineSoFar == 4)
                    {
                        sampleValueStr = new String(data[j] + ",\r\n");
                    }
                    else
                    {
                        sampleValueStr = new String(data[j] + ", ");
                    }

                    m_samplesPerLineSoFar++;
                    m_samplesPerLineSoFar %= 5;
                    // Each entry, separator included, is left-padded to 12 characters, e.g. "123,
                    // " is 5 characters and gets 7 spaces.
                    buffer.append(spaces.substring(0, 12-sampleValueStr.length()));
                    buffer.append(sampleValueStr);
                }

                try
                {
                    outStream.write(buffer.toString().getBytes());
                }
                catch(IOException e)
                {
                    Log.error(this, 2, "Request terminated");
                    AsciiStreamer.this.setDone(true);
                }

            }
        }


        /**
            Send out the ASCII header format for the incoming
            packet.

            @param payload the given payload
            @param packet the packet in which the payload originated
            @param numSamples the number of samples in this new channel stream
        **/

        private void outputHeader(Payload payload, NPPacket packet, int numSamples) throws IOException
        {
            NpHeader header = (NpHeader)payload.getHeader();
            double latitude = header.getLocation().getLatitudeDegrees();
            double longitude = header.getLocation().getLongitudeDegrees();
            // Elevation is always written as 0.
            int elevation = 0;
            SampleRate sampleRate = ((TimeSeriesPayload)payload).getSampleRate();
            long oneSampleTimeNanos;
            long dataEndTimeNanos;

            long dataStartTimeNanos = payload.getTime();
            // Packet times are in nanoseconds. Date takes milliseconds, and the sub-second part is
            // added separately below.
            String startTime = DATE_FORMAT.format(new Date(dataStartTimeNanos/1000000));
            // The nanoseconds within the second, divided by 100000, give tenths of a millisecond,
            // e.g. 123456789 ns gives 1234, shown as ".1234".
            int tenthsOfMillis = (int)((dataStartTimeNanos % 1000000000)/100000);
            startTime = startTime + MS_FORMAT.format(tenthsOfMillis);

            // This is one sample period in nanoseconds, e.g. 100 sps gives 10000000 ns, and a
            // fractional rate of 0.5 gives 2000000000 ns.
            if (sampleRate.isDouble())
                oneSampleTimeNanos = (long)(1000000000/sampleRate.getSampleRateAsDouble());
            else
                oneSampleTimeNanos = 1000000000L/sampleRate.getSampleRate();
            // The reported end time is the time of the last sample, one period before the payload
            // end time.
            dataEndTimeNanos = payload.getEndTime() - oneSampleTimeNanos;
            String endTime = DATE_FORMAT.format(new Date(dataEndTimeNanos/1000000));
            tenthsOfMillis = (int)((dataEndTimeNanos % 1000000000)/100000);
            endTime = endTime + MS_FORMAT.format(tenthsOfMillis);

            StringBuffer buffer = new StringBuffer();
            // The channel name is looked up by the band's time series channel. A band with no
            // entry prints "null".
            buffer.append("\r\n        StnLocChn: " + m_stationName + "   "
                           + m_channelNames.get(BandId.getTimeSeriesChannel(packet.getBandId())) +
                             "\r\n");
            buffer.append("       NetWork ID: " + m_networkName + "\r\n");
            buffer.append("        Site Name: " + m_stationName + "\r\n");
            // Lines showing "..." are fixed text that this streamer never fills in.
            buffer.append("          Comment: ...               \r\n");
            buffer.append("      Sensor Type: ...               \r\n");
            buffer.append("      Data Format: ...               \r\n");
            buffer.append("         Latitude: " + latitude + "\r\n");
            buffer.append("        Longitude: " + longitude + "\r\n");
            buffer.append("        Elevation: " + elevation + "\r\n");
            buffer.append("            Depth: ...               \r\n");
            buffer.append("          Azimuth: ...               \r\n");
            buffer.append("              Dip: ...               \r\n");
            buffer.append("      Sensitivity: ...               \r\n");
            buffer.append("        Sens Freq: ...               \r\n");
            buffer.append("       Sens Units: ...               \r\n");
            buffer.append("      Calib Units: ...               \r\n");
            buffer.append("      Sample Rate: " + sampleRate +"\r\n");
            buffer.append("  Max Clock Drift: ...               \r\n");
            buffer.append("    Channel Flags: ...               \r\n");
            buffer.append("      Update Flag: ...               \r\n");
            buffer.append(" Start Valid Time: ...               \r\n");
            buffer.append("   End Valid Time: ...               \r\n");
            buffer.append("    Response File: ...               \r\n");
            buffer.append("       Start Time: " + startTime + "\r\n");
            buffer.append("         End Time: " + endTime + "\r\n");
            buffer.append("Number of Samples: " + numSamples + "\r\n");
            buffer.append("        DC Offset: ...               \r\n");
            buffer.append("    Max Amplitude: ...               \r\n");
            buffer.append("    Min Amplitude: ...               \r\n");
            buffer.append("           Format: YFILE             \r\n");
            outStream.write(buffer.toString().getBytes());
        }
    }



    /**
        Set the map that describes how to lookup channel names.

        @param channelNames the channel names to set
    **/

    public void setChannelNames(Map channelNames)
    {
        m_channelNames = channelNames;
    }


    /**
        Set the network name

        @param networkName the network name to set
    **/

    public void setNetworkName(String networkName)
    {
        m_networkName = networkName;
    }


    /**
        Set the station name

        @param stationName the station name to set
    **/

    public void setStationName(String stationName)
    {
        m_stationName = stationName;
    }
}
