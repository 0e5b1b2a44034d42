/*
 * Extracts events from an HTML page whose event table is preformatted text inside a pre element.
 * parseReader works through the page in stages: it finds the html line, then the pre tag, skips to
 * the first row starting with an accepted prefix, and passes each line up to the closing tag to
 * parseLine. parseLine unescapes ampersands and reads fixed character columns for time, location
 * and magnitude, with parseLocation splitting latitude, longitude and depth. Rows that fail are
 * logged at verbose level and skipped without ending the parse.
 */
package ca.syberia.apollo.core.seismic;

import ca.syberia.geographic.Position;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.DateFormatterImpl;
import ca.syberia.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;

public class NeicEpicEventListParser extends EventListParser {
    
    private static final String HTML_AMPERSAND = "&amp;";
    private static final String PRE_TAG_START = "<pre>";
    private static final String PRE_TAG_END = "</pre>";
    private static final String HTML = "<html>";
    public static final String URL = "http://neic.usgs.gov/neis/epic/";
      
   /*
                         
     PDE 2008 0717174808.45  78.2619 -65.5038   7 td  31 wd 5.6/5.0  ar r27.0a    eV Central Canada                    CN
     PDE 2008 0717025036.89 -18.4095 168.1039   8.    8 wd 5.4     td  31       Vanuatu Islands                      U.S. Geological Survey PDE
     PDE 2008 0717023752.73 -18.2160 168.2761   17.8  8 wd 5.4     td  63    ar r16.5a    VANUATU ISLANDS                      BDF
     PDE 2008 0717022550.64 -18.4212 168.3879 15.0   7   wd5.2     td  69  Ar  r28.0 dt -1.1   Vanuatu Islands                      U.S. Geological Survey PDE
    */
    
     /*  The origin time column has the date format yyyy MMddHHmmss.SS,
      *  for example 2008 0717174808.45
      */
    private static final String FORMAT1 = "yyyy MMddHHmmss.SS";
    private static final DateFormatter DATE_FORMATTER = DateFormatterImpl.get(FORMAT1);
   
    
    public NeicEpicEventListParser(final InputStream is)
            throws IOException, ParseException {
        super(is);
    }
    
    public NeicEpicEventListParser(final String content)
            throws
            ParseException,
            IOException {
        super(content);
    }
    
    public void parse(final InputStream is)
            throws
            IOException,
            ParseException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        
        parseReader(reader);
    }
    
    public void parse(final String content)
            throws
            ParseException,
            IOException {
        BufferedReader reader = new BufferedReader(new StringReader(content));
        
        parseReader(reader);
    }
    
    
    private void parseReader(BufferedReader reader)
            throws
            IOException,
            ParseException {
        // Skips to the first line that starts with <html>, ignoring case and surrounding
        // whitespace. Input without such a line is rejected.
        String line = reader.readLine();
        
        // Each examined line is trimmed in place, so line holds the trimmed html line when the
        // loop stops.
        while (line != null && !(line = line.trim()).toLowerCase().startsWith(HTML)) {
            line = reader.readLine();
        }
        
        if (line != null && line.toLowerCase().startsWith(HTML)) {
            int preTagIndex = -1;
            
            // Searches the lowercased line, so the tag matches in any case; running out of input
            // before a pre tag is a ParseException.
            while ((preTagIndex = line.toLowerCase().indexOf(PRE_TAG_START)) < 0) {
                line = reader.readLine();
                if (line == null) {
                    throw new ParseException("Invalid NEIC EPIC Event List File",0);
                }
                line = line.trim();
            }
            
            // A line holding only the tag means the data starts on the next line; otherwise the
            // text after the tag on the same line is used, and the index found on the lowercased
            // line stays valid because lowercasing ASCII text keeps its length.
            if (line.trim().equalsIgnoreCase(PRE_TAG_START)) {
                line = reader.readLine();
            }
            else {
                line = line.substring(preTagIndex+PRE_TAG_START.length());
            }
            
            String prevLine = null;
            String trim = null;
            // Header lines are skipped until one starts with an accepted row prefix. trim holds
            // the line just examined, so skipping stops at a line starting with the closing tag or
            // at end of input. prevLine lags one line further behind, so the no-earthquakes
            // message counts only when it sits right before that closing-tag line, or right before
            // the final line when the input ends.
            while (((trim = line.trim()).startsWith("PDE")) == false && (trim.startsWith("NOAA")) == false) {
                line = reader.readLine();
                if (line == null || trim.toLowerCase().startsWith(PRE_TAG_END)) {
                    //  check for no events
                    if ((prevLine != null) && prevLine.equals("Search complete. No earthquakes found.")) {
                        return;
                    }
                    else {
                        throw new ParseException("Invalid NEIC EPIC Event List File",0);
                    }
                }
                prevLine = trim;
            }
            // Event numbers count from 1 by row position, and failed rows still advance the
            // counter; if row 2 fails, the third row is still labelled "Event 3".
            int i = 1;
            
            // Ends at the first line containing the closing tag in lowercase form, or at end of
            // input; that line itself is never parsed.
            while (line != null && line.toLowerCase().indexOf(PRE_TAG_END) <= -1) {
                try {
                    // Any exception, including an index error from a short row, is logged only
                    // when verbose logging is on.
                    parseLine(line, i);
                }
                catch (Exception e) {
                    if (ca.syberia.util.Log.isVerbose()) {
                        ca.syberia.util.Log.verbose(this, 22, "Error parsing NEIC EPIC line "+i+"["+line+"]",e);
                    }
                }
                i++;
                                
                if (line.indexOf(PRE_TAG_END) > -1) {
                    break;
                }
                line = reader.readLine();
            }
        }
        else {
            throw new ParseException("No HTML tag found in NEIC EPIC Event List File",0);
        }
    }
    
    private void parseLine(String line, int eventNum) throws ParseException {        
        
        // Unescaping comes first because each "&amp;" is four characters longer than "&" and would
        // shift every later column.
        line = replaceAmpersandEscapes(line);

        // A data row must begin with a space; anything else, such as a footer line, is rejected
        // with a ParseException.
        if (line.charAt(0) != ' ') {
            throw new ParseException(line, 0);
        }
        
        // Characters 6 to 24 hold the origin time, trimmed before parsing.
        String buffer = line.substring(6,25);
        
        long time = DATE_FORMATTER.parseToMillis(buffer.trim());
        
        // Characters 27 to 44 hold an 18-character location block: 7 characters of latitude, 8 of
        // longitude and 3 of depth.
        buffer = line.substring(27,45);
        
        Position location = parseLocation(buffer);
        
        // Magnitude comes from characters 65 to 68, with characters 76 to 79 used when those are
        // blank; when both are blank the event gets magnitude 0.
        buffer = line.substring(65,69).trim();
        
        if (buffer.length() == 0) {
            buffer = line.substring(76,80).trim();
        }
        float mag = 0.f;
        if (buffer.length() > 0) {
            mag = Float.parseFloat(buffer);
        }                   
        // Labels are generated as "Event n" from the row counter; the region name on the row is
        // not read.
        addEvent(new HypoCentre("Event "+eventNum, time, location, mag));
    }
    
    /**
     * Any failure, including a short block or an unparseable latitude or longitude, becomes a
     * ParseException carrying the location block.
     */
    private Position parseLocation(String locationString) throws ParseException {
        try {
            String latString = locationString.substring(0, 7);
            String lonString = locationString.substring(7, 15);
            String depthString = locationString.substring(15, 18);
            
            float lat = Float.parseFloat(latString.trim());
            float lon = Float.parseFloat(lonString.trim());
            float depth = 0.f;

            // A blank or non-numeric depth becomes 0 rather than failing the row.
            try {
                depth = Float.parseFloat(depthString.trim());
            } catch (NumberFormatException e) {
                // do nothing
            }
           
                   
            // Depth in kilometres becomes a negative altitude in meters, so a depth of "  7" gives
            // -7000.
            return new Position(lat , lon , -depth*1000);
        }
        catch (Exception e) {
            throw new ParseException(locationString, 0);
        }
    }
        
    /**
     * Replaces every "&amp;" with "&". Each pass rescans from the start, so "&amp;amp;" ends up as
     * "&". Other entities are left as they are.
     */
    private String replaceAmpersandEscapes(String line) {
                        
        // convert Ampersand
        int ampersandIndex = line.indexOf(HTML_AMPERSAND);
        while (ampersandIndex > -1) {
            line = line.substring(0,ampersandIndex) + '&' + line.substring(ampersandIndex+HTML_AMPERSAND.length());
            
            ampersandIndex = line.indexOf(HTML_AMPERSAND);
        }
        
        return line;
    }
}
