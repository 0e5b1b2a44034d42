/*
 * Turns a fixed-column plain-text earthquake listing into events. Both parse methods wrap their
 * input in a BufferedReader. parseReader drops every line up to the column header that starts with
 * "yy". parseLine then cuts each following line into time, location, magnitude and region fields
 * and hands a HypoCentre to addEvent. getNow fetches the listing from URL over HTTP and passes the
 * text to the string constructor.
 */
package ca.syberia.apollo.core.seismic;

import ca.syberia.geographic.Position;
import ca.syberia.geographic.PositionFactory;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.DateFormatterImpl;
import ca.syberia.web.HttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;

/**
 * Parses event list retrieved from NEIC site.
 */
public class NeicFingerEventListParser
    extends EventListParser
{

    /**
     * Address of the listing that getNow downloads.
     */
    public static final String URL = "http://neic.usgs.gov/neis/finger/quake.asc";
    /**
     * Shared formatter whose pattern has no fractional seconds, so only the first 17 characters of
     * a line are read as the time.
     */
    private static final DateFormatter DATE_FORMATTER =
        DateFormatterImpl.get("yy/MM/dd HH:mm:ss");

    public NeicFingerEventListParser(InputStream stream)
        throws IOException, ParseException
    {
        super(stream);
    }

    public NeicFingerEventListParser(String content)
        throws ParseException, IOException
    {
        super(content);
    }

    @Override
    public void parse(InputStream stream)
        throws IOException, ParseException
    {
        // No charset is given to InputStreamReader, so the stream is decoded with the platform
        // default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        parseReader(reader);
    }

    @Override
    public void parse(String content)
        throws IOException, ParseException
    {
        BufferedReader reader = new BufferedReader(new StringReader(content));
        parseReader(reader);
    }

    private void parseReader(BufferedReader reader)
        throws IOException, ParseException
    {
        // skip everything up to and including the column header line
        String line = reader.readLine();
        // If no line starts with "yy", this loop stops at end of input and the next readLine
        // returns null, so no events are added.
        while (line != null) {
            if (line.startsWith("yy")) break;
            line = reader.readLine();
        }
        line = reader.readLine();
        // Every line after the header goes to parseLine without filtering, so each must follow the
        // column layout.
        while (line != null) {
            parseLine(line);
            line = reader.readLine();
        }
    }

    private void parseLine(String line)
        throws ParseException,
               IOException
    {
        StringReader reader = new StringReader(line);
        //     1         2         3         4         5         6         7         8         9
        //0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890
        //04/07/05 12:45:06.77   21.6269N   45.1452W    0.0F 3.4  0               DOMINICA                             

        String buffer = read(reader, 17);
        // The 17-character field fits the "yy/MM/dd HH:mm:ss" pattern, e.g. "04/07/05 12:45:06"
        // from the sample above.
        long time = DATE_FORMATTER.parseToMillis(buffer.trim());
        reader.read(); // move past space
        buffer = read(reader, 21);
        // The location and depth text are parsed together, and the altitude part is taken as a
        // depth in kilometres.
        Position location = PositionFactory.get().parseLocationWithAltitude(buffer.trim(),
                                                              Position.AltitudeUnits.DEPTH_KILOMETERS);
        reader.read(); // move past space
        buffer = read(reader, 3);
        // Exactly three characters, such as "3.4"; text that is not a number throws
        // NumberFormatException.
        float magnitude = Float.parseFloat(buffer);
        // The next six characters are read and discarded.
        read(reader, 6);
        buffer = read(reader, 30);
        // The following 30 characters, trimmed, become the event's region name.
        addEvent(new HypoCentre(buffer.trim(), time, location, magnitude));
    }


    /**
     * Gets the current event list.
     *
     * @param proxy if not running behind a firewall use null.  If running behind a firewall
     *              specify the proxy such as proxysrv.example:8080
     * @throws Exception
     */
    public static NeicFingerEventListParser getNow(String proxy)
        throws Exception
    {
        String quake = HttpUtil.getContentFromWeb(URL, proxy);
        return new NeicFingerEventListParser(quake);
    }


}
