/*
 * Parses the NEIC finger quake list, a fixed-column ASCII file, into HypoCenter events.
 * parseReader skips to the column-heading line starting with "yy" and treats every later line as
 * an event. parseLine cuts each line into fixed-width fields with the inherited read helper: 17
 * characters of date, one separator, 21 of location, one separator, 3 of magnitude, 6 skipped,
 * then up to 30 of name. getNow fetches the list from URL through HttpUtil and parses it during
 * construction.
 */
package ca.syberia.apollo.seismic;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.util.DateFormatter;
import ca.syberia.web.HttpUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;

/**
 * <p>
 * Title: NeicFingerEventListParser
 * </p>
 * <p>
 * Description: This class parses the ASCII NEIC Rapid Event List files.
 * </p>
 */
public class NeicFingerEventListParser extends EventListParser
{
    public static final String URL = "http://neic.usgs.gov/neis/finger/quake.asc";

    private static final DateFormatter dateFormatter = new DateFormatter("yy/MM/dd HH:mm:ss");

    public NeicFingerEventListParser(InputStream inputStream) throws IOException, ParseException
    {
        super(inputStream);
    }

    public NeicFingerEventListParser(String input) throws ParseException, IOException
    {
        super(input);
    }

    public void parse(InputStream inputStream) throws IOException, ParseException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        parseReader(reader);
    }

    public void parse(String input) throws IOException, ParseException
    {
        BufferedReader reader = new BufferedReader(new StringReader(input));
        parseReader(reader);
    }

    /**
     * @param reader
     * @throws IOException
     * @throws ParseException
     */
    private void parseReader(BufferedReader reader) throws IOException, ParseException
    {
        String line = null;

        // skip to first event line
        line = reader.readLine();
        // The match is case-sensitive, and all lines before the heading are ignored.
        while (line != null && !line.startsWith("yy"))
        {
            line = reader.readLine();
        }
        if (line == null)
        {
            throw new ParseException("Missing column-heading line", 0);
        }

        // read event lines one at a time
        line = reader.readLine();
        // Every line after the heading must be an event; a blank line makes the first read hit end
        // of input and throw IOException.
        while (line != null)
        {
            parseLine(line);
            line = reader.readLine();
        }
    }

    /**
     * @param line
     * @throws ParseException
     * @throws IOException
     */
    private void parseLine(String line) throws ParseException, IOException
    {
        StringReader reader = new StringReader(line);

        // A line shorter than 17 characters gives a shorter string here, which then fails in the
        // date parse rather than in read.
        String dateString = read(reader, 17);
        long time = dateFormatter.parseToMillis(dateString.trim());
        // Skips one separator column; its value, or -1 at end of line, is ignored.
        reader.read();

        String locationString = read(reader, 21);
        EarthLocation location = EarthLocation.parseLocation(locationString.trim(), 1);
        reader.read();

        String magnitudeString = read(reader, 3);
        // Float.parseFloat trims surrounding whitespace itself, so a padded field is accepted; a
        // non-numeric one throws NumberFormatException, which is not converted.
        float magnitude = Float.parseFloat(magnitudeString);
        // If the line ends right after the magnitude, this read throws IOException and the whole
        // parse stops.
        read(reader, 6);

        // A line ending inside the name column gives a shorter name.
        String name = read(reader, 30);
        // The name is trimmed, so padding inside the 30-character column is dropped.
        addEvent(new HypoCenter(name.trim(), time, location, magnitude));
    }

    public static NeicFingerEventListParser getNow(String proxy) throws Exception
    {
        // Any failure while fetching, or while parsing during construction, propagates to the
        // caller as Exception.
        String quake = HttpUtil.getContentFromWeb(URL, proxy);

        return new NeicFingerEventListParser(quake);
    }

}
