package ca.syberia.apollo.core.seismic;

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
 * Seismic event list parser for data available at http://neic.usgs.gov/neis/finger/quake.asc
 * 
 */
public class NeicFingerEventListParser extends EventListParser
{
    public static final String URL = "http://neic.usgs.gov/neis/finger/quake.asc";
    private static final DateFormatter dateFormatter = new DateFormatter("yy/MM/dd HH:mm:ss");
    
    
    /**
     * The constructor for EventListParser.
     * @param in the input stream
     */
    public NeicFingerEventListParser(InputStream in)
    throws IOException, ParseException
    {
        super(in);
    }
    
    
    /**
     * Constructor for EventListParser.
     * @param s the list of events
     */
    public NeicFingerEventListParser(String s)
    throws ParseException, IOException
    {
        super(s);
    }
    
    
    /**
     * Parse the supplied input stream
     * @param in the input stream
     */    
    public void parse(InputStream in)
    throws IOException, ParseException
    {
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(in));
        parseReader(reader);
    }
    
    
    /**
     * Parse the supplied input string
     * @param s the input string
     */    
    public void parse(String s)
    throws IOException, ParseException
    {
        BufferedReader reader =
            new BufferedReader(new StringReader(s));
        parseReader(reader);
    }
    
    
    private void parseReader(BufferedReader in)
    throws IOException, ParseException
    {
        // Skip the header
        String line = in.readLine();
        // Lines up to and including the column header (the first line starting with "yy") are
        // skipped. Data starts on the line after it.
        while (line != null && !line.startsWith("yy"))
        {
            line = in.readLine();
        }
        if (line == null)
        {
            throw new ParseException("Missing column-heading line", 0);
        }
        line = in.readLine();
        while (line != null)
        {
            parseLine(line);
            line = in.readLine();
        }
    }
    
    
    private void parseLine(String line)
    throws ParseException, IOException
    {
        // Fixed-width columns; the date is in the yy/MM/dd HH:mm:ss format
        StringReader reader = new StringReader(line);
        String string = read(reader, 17);
        long millis = dateFormatter.parseToMillis(string.trim());
                        
        // Space
        reader.read();
        // Parse the location
        string = read(reader, 21);
        EarthLocation location =
            EarthLocation.parseLocation(string.trim(), 1);
        // Space
        reader.read();
        // Parse the magnitude
        string = read(reader, 3);
        // parseFloat ignores the surrounding whitespace in the 3-character field.
        float magnitude = Float.parseFloat(string);
        // Skip over the magnitude label
        read(reader, 6);
        // Parse the description
        string = read(reader, 30);
        addEvent(new HypoCenter(
            string.trim(),
            millis,
            location,
            magnitude));
    }
    
    
    /**
     * Generate an {@link NeicFingerEventListParser} by looking at the
     * NEIC finger information page on the Web.
     * @param proxy the proxy server to use, maybe null
     * @return the parser for the NEIC finger data
     * @throws Exception any of several exceptions could be thrown including
     * {@link IOException}
     */
    public static NeicFingerEventListParser getNow(String proxy)
    throws Exception
    {
        String quake = HttpUtil.getContentFromWeb(URL, proxy);
        NeicFingerEventListParser parser = new NeicFingerEventListParser(quake);
        return parser;
    }
}
