package ca.syberia.apollo.core.seismic;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.util.DateFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Parses an IRIS event search list into a list of HypoCenter objects.
 * 
 */
public class IrisSearchEventListParser extends EventListParser
{
    public static final String URL = "http://www.iris.edu/quakes/eventsrch.htm";
    private static final DateFormatter dateFormatter = new DateFormatter("yyyy/MM/dd HH:mm:ss.SSSS");
    
    
    /**
     * The constructor for EventListParser.
     * @param in the input stream
     */
    public IrisSearchEventListParser(InputStream in)
    throws IOException, ParseException
    {
        super(in);
    }
    
    
    /**
     * Constructor for EventListParser.
     * @param s the list of events
     */
    public IrisSearchEventListParser(String s)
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
    throws ParseException, IOException
    {
        BufferedReader reader =
            new BufferedReader(new StringReader(s));
        parseReader(reader);
    }
    
    
    private void parseReader(BufferedReader in)
    throws IOException, ParseException
    {
        // Read one line of data off the reader
        String line = in.readLine();
        // Every line, blank ones included, goes to parseLine(). A blank line has no tokens and so
        // ends the parse with a ParseException.
        while (line != null)
        {
            parseLine(line);
            line = in.readLine();
        }
    }
    
    
    private void parseLine(String line)
    throws ParseException
    {
        try
        {
            // Tabs and spaces both separate tokens, and runs of them count as one separator.
            StringTokenizer tokenizer = new StringTokenizer(line, "\t ");
            String date = tokenizer.nextToken();
            String time = tokenizer.nextToken(); 
            // Date and time are separate tokens here but are parsed together with the "yyyy/MM/dd
            // HH:mm:ss.SSSS" pattern.
            String buf = new StringBuffer().append(date).append(" ").append(
                time).toString();
            // parseToNanos reads the four fraction digits as a fraction of the second.
            long millis = dateFormatter.parseToNanos(buf) / 1000000;

            // Parse the location        
            String lat = tokenizer.nextToken();
            String north = tokenizer.nextToken();
            String lon = tokenizer.nextToken();
            // Latitude, hemisphere and longitude are rejoined with single spaces before parsing
            // the location.
            buf = new StringBuffer().append(lat).append(" ").append(north).
                append(" ").append(lon).toString();
            EarthLocation loc = EarthLocation.parseLocation(buf, 1);
            
            // Parse the magnitude
            String magnitude = tokenizer.nextToken();
            float magnitudeValue = Float.parseFloat(magnitude);
            // Skip the next two columns
            tokenizer.nextToken();
            tokenizer.nextToken();
            StringBuffer nameBuffer = new StringBuffer();
            // All remaining tokens form the region name, rejoined with single spaces. Example:
            // "NEAR", "EAST", "COAST" gives "NEAR EAST COAST".
            while (tokenizer.hasMoreTokens())
            {
                nameBuffer.append(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens())
                    nameBuffer.append(" ");
            }
            addEvent(new HypoCenter(nameBuffer.toString(), millis, loc, magnitudeValue));
        }
        catch (NoSuchElementException e) 
        {
            throw new ParseException(line, 0);
        } 
    }
}
