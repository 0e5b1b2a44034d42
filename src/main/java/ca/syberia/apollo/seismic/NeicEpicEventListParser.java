package ca.syberia.apollo.seismic;

import ca.syberia.geographic.EarthLocation;
import ca.syberia.util.DateFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;

/**
 * <p>
 * Title: NeicEpicEventListParser
 * </p>
 * <p>
 * Description: File parser for HTML files from the NEIC EPIC web site.
 * </p>
 */
public class NeicEpicEventListParser extends EventListParser
{
	public static final String URL = "http://neic.usgs.gov/neis/epic/";

	private static final DateFormatter dateFormatter = new DateFormatter("yyyy MMddHHmmss.SS");

	public NeicEpicEventListParser(InputStream inputStream) throws IOException, ParseException
	{
		super(inputStream);
	}

	public NeicEpicEventListParser(String input) throws ParseException, IOException
	{
		super(input);
	}

	public void parse(InputStream inputStream) throws IOException, ParseException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		parseReader(reader);
	}

	public void parse(String input) throws ParseException, IOException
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
		// skip through first tags
		String line = reader.readLine();
		// The input must contain a line starting with "<html>" (case-insensitive, after trimming)
		// and, later, a "<pre>" tag before it ends.
		while (line != null && !(line = line.trim()).toLowerCase().startsWith("<html>"))
		{
			line = reader.readLine();
		}
		
		if (line != null && line.toLowerCase().startsWith("<html>"))
		{
			int preTagIndex = -1;
			
			// skip finding pre tag
			while ((preTagIndex = line.toLowerCase().indexOf("<pre>")) < 0)
			{
				line = reader.readLine();
				if (line == null)
				{
					throw new ParseException("Invalid NEIC EPIC Event List File.", 0);
				}
				line = line.trim();
			}
			
			// When "<pre>" stands alone, events begin on the next line. Otherwise the text after
			// the five-character tag is the first event line, e.g. "<PRE> 2004..." yields "
			// 2004...".
			if (line.trim().equalsIgnoreCase("<pre>"))
			{
				line = reader.readLine();
			}
			else
			{
				line = line.substring(preTagIndex + 5);
			}

			// read event lines one at a time
			int eventNum = 1;
			// Stops at end of input or at a line whose first characters are "</pre>". That line is
			// not trimmed, so leading spaces before the tag are not skipped.
			while (line != null && !line.toLowerCase().startsWith("</pre>"))
			{
				// Events are numbered from 1 in file order and labelled "Event n".
				parseLine(line, eventNum);
				eventNum++;
				line = reader.readLine();
			}			
		}
		else
		{
			throw new ParseException("Invalid NEIC EPIC Event List File.", 0);
		}
	}

	/**
	 * @param line
	 * @throws ParseException
	 */
	private void parseLine(String line, int eventNum) throws ParseException
	{
		// fix &amp; if necessary in the event name
		line = replaceAmpersandEscapes(line);
		
		// A line that does not start with a space, such as a stray tag, stops parsing with
		// ParseException.
		if (line.length() == 0 || line.charAt(0) != ' ')
		{
			throw new ParseException(line, 0);
		}
	
		// Fixed columns (end-exclusive): date 6–25, location 27–45, Mb 65–69, Ms 76–80. Lines must
		// reach column 69, or 80 when Mb is blank.
		String dateString = line.substring(6, 25);
		// parseToNanos reads the hundredths as a fraction of the second.
		long time = dateFormatter.parseToNanos(dateString.trim()) / 1000000;		
		
		String locationString = line.substring(27, 45);
		EarthLocation location = parseLocation(locationString);
		
		// catch Mb mag
		String magnitudeString = line.substring(65,69).trim();
		if (magnitudeString.length() == 0)
		{
			// backup and try Ms mag
			magnitudeString = line.substring(76,80).trim();
		}
		
		// When both Mb and Ms are blank, the magnitude stays 0.0.
		float magnitude = 0.0f;
		if (magnitudeString.length() > 0)
		{
			magnitude = Float.parseFloat(magnitudeString);
		}
		
		addEvent(new HypoCenter("Event "+eventNum, time, location, magnitude));
	}

	/**
	 * @param locationString
	 * @return
	 * @throws ParseException
	 */
	private EarthLocation parseLocation(String locationString) throws ParseException
	{
		String latString;
		String lonString;
		String depthString;

		try
		{
			// Within the location field, latitude is characters 0–6, longitude 7–14 and depth
			// 15–17.
			latString = locationString.substring(0, 7);
			lonString = locationString.substring(7, 15);
			depthString = locationString.substring(15, 18);

			float lat = Float.parseFloat(latString.trim());
			float lon = Float.parseFloat(lonString.trim());
			float depth = 0.0f;
			try
			{
				// A blank or non-numeric depth leaves 0. A depth of 33 becomes -33000.0 in the
				// location.
				depth = Float.parseFloat(depthString.trim());
			}
			catch (NumberFormatException nfe)
			{
				// we'll default to 0.0f if missing
			}
			return new EarthLocation(lat, lon, -depth * 1000.0f);
		}
		catch (Exception e)
		{
			// A bad latitude, longitude or short field becomes a ParseException carrying the raw
			// location text.
			throw new ParseException(locationString, 0);
		}
	}

    private String replaceAmpersandEscapes(String string)
    {
        // Rescans from the start after each replacement, so "&amp;amp;" becomes "&amp;" and then
        // "&".
        int index = string.indexOf("&amp;");
        while (index > -1)
        {
            string = new StringBuffer().append(string.substring(0, index)).append("&").append(
                    string.substring(index + 5)).toString();
            index = string.indexOf("&amp;");
        }
        return string;
    }
}
