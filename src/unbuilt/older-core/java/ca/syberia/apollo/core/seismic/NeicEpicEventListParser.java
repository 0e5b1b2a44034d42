package ca.syberia.apollo.core.seismic;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.util.DateFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;

/**
 * Seismic event list parser for data available at http://neic.usgs.gov/neis/epic/
 * 
 */
public class NeicEpicEventListParser extends EventListParser
{
    public static final String URL = "http://neic.usgs.gov/neis/epic/";
    private static final DateFormatter dateFormatter = new DateFormatter("yyyy MMddHHmmss.SS");

    
    /**
     * The constructor for EventListParser.
     * @param in the input stream
     */
    public NeicEpicEventListParser(InputStream in)
    throws IOException, ParseException
    {
        super(in);
    }
    
    
    /**
     * Constructor for EventListParser.
     * @param text the list of events
     */
    public NeicEpicEventListParser(String text)
    throws ParseException, IOException
    {
        super(text);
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
        
        // Skip everything before the html tag
        while (line != null && !(line = line.trim()).toLowerCase().startsWith("<html>"))
        {
            line = in.readLine();
        }
        
        if (line != null && line.toLowerCase().startsWith("<html>"))
        {
            // Skip to the first line of data, it's between
            // the <pre> and the </pre>
            int preTagIndex = -1;
            // The 5 added below is the length of "<pre>". Text after the tag on the same line is
            // treated as the first data line.
            while (line != null && (preTagIndex = line.toLowerCase().indexOf("<pre>")) < 0)
            {
                line = readTrimmedLine(in);
            }
            if (line == null)
            {
                throw new ParseException("Invalid NEIC EPIC Event List File.", 0);
            }
            // We've found the opening tag
            if (line.trim().equalsIgnoreCase("<pre>"))
            {
                // The first line of data is the next line
                line = in.readLine();
            }
            else
            {
                // The first line of data is the rest of this line.
                line = line.substring(preTagIndex + 5);
            }
            
            // Events are labelled "Event 1", "Event 2" and so on, by their position among the data
            // lines.
            int lineNum = 1;
            // Data ends at a line starting with "</pre>" or at the end of input.
            while (line != null && !line.toLowerCase().startsWith("</pre>"))
            {
                parseLine(line, lineNum);
                lineNum++;
                line = in.readLine();
            }
        }
        else
        {
            throw new ParseException("Invalid NEIC EPIC Event List File.", 0);
        }
    }
    
    
    private void parseLine(String line, int lineNum)
    throws ParseException
    {
        //
        // Handle the & (ampersand) character.
        //
        line = replaceAmpersandEscapes(line);
        
        // A data line must start with a space
        if (line.length() == 0 || line.charAt(0) != ' ')
        {
            throw new ParseException(line, 0);
        }
        
        // Parse the date
        String dateString = line.substring(6, 25);
        
        // parseToNanos reads the hundredths as a fraction of the second.
        long eventTime = dateFormatter.parseToNanos(dateString.trim()) / 1000000;
        
        // Parse the location        
        String locationString = line.substring(27, 45);
        EarthLocation location = parseLocation(locationString);
        
        // Parse the magnitude
        // We use another magnitude column if the first one is not set
        String mbString = line.substring(65, 69);
        mbString = mbString.trim();
        if (mbString.length() == 0)
        {
            mbString = line.substring(76, 80);
            mbString = mbString.trim();
        }
        // If both magnitude columns are blank, the magnitude is 0.
        float mb = 0.0f;
        if (mbString.length() > 0)
        {
            mb = Float.parseFloat(mbString);
        }
        
        addEvent(new HypoCenter( "Event " + lineNum, eventTime, location, mb ) );
    }
    
    
    private EarthLocation parseLocation(String locationString)
    throws ParseException
    {
        try
        {
            // Columns within the location field: latitude 0 to 6, longitude 7 to 14, depth 15 to
            // 17.
            String latString = locationString.substring(0, 7);
            String lonString = locationString.substring(7, 15);
            String depthString = locationString.substring(15, 18);

            float lat = Float.parseFloat(latString.trim());
            float lon = Float.parseFloat(lonString.trim());
            float depth = 0.0f;
            try
            {
                depth = Float.parseFloat(depthString.trim());
            } 
            catch (NumberFormatException e) 
            {
                // Sometimes we don't get a depth
            }
            // Depth is read in km and stored as negative metres. Example: depth 33 gives an
            // elevation of -33000.
            return new EarthLocation(lat, lon, -depth*1000.0f);
        }
        catch (Exception e)
        {
            throw new ParseException(locationString, 0);
        }
    }
    
 
    private static String readTrimmedLine(BufferedReader in)
    throws IOException
    {
        String line = in.readLine();
        return (line == null) ? null : line.trim();
    }
    
    
    private String replaceAmpersandEscapes(String s)
    {
        int index = s.indexOf("&amp;");
        // The search restarts on the rebuilt string, so double escapes collapse fully. Example: "A
        // &amp;amp; B" becomes "A &amp; B", then "A & B".
        while (index > -1)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(s.substring(0, index));
            buffer.append("&");
            buffer.append(s.substring(index+5));
            s = buffer.toString();
            index = s.indexOf("&amp;");
        }
        return s;
    }
}
