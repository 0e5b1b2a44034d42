/*
 * Reads an IRIS search ASCII listing with one event per line and adds a HypoCenter for each line
 * to the inherited event list. Both parse overloads wrap their source in a BufferedReader and
 * share parseReader. The superclass constructor calls parse, so all parsing happens during
 * construction. parseLine splits each line on tabs and spaces: date and time, three location
 * fields, magnitude, two skipped fields, then the rest as the name.
 */
package ca.syberia.apollo.seismic;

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
 * <p>
 * Title: IrisSearchEventListParser
 * </p>
 * <p>
 * Description: ASCII File parser for the Iris Search Event List Format
 * </p>
 */
public class IrisSearchEventListParser extends EventListParser
{
	public static final String URL = "http://www.iris.edu/quakes/eventsrch.htm";

	/**
	 * Static, so it is ready before the superclass constructor calls parse.
	 */
	private static final DateFormatter dateFormatter = new DateFormatter("yyyy/MM/dd HH:mm:ss.SSSS");

	public IrisSearchEventListParser(InputStream inputStream) throws IOException, ParseException
	{
		super(inputStream);
	}

	public IrisSearchEventListParser(String input) throws ParseException, IOException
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
		String line = null;

		// read event lines one at a time
		line = reader.readLine();
		// Every line goes to parseLine, blank or header lines included, so one line with too few
		// tokens aborts the whole parse with ParseException.
		while (line != null)
		{
			parseLine(line);
			line = reader.readLine();
		}
	}

	/**
	 * @param line
	 * @throws ParseException
	 */
	private void parseLine(String line) throws ParseException
	{
		try
		{
			StringTokenizer tok = new StringTokenizer(line, "\t ");
			String dateString = new StringBuffer().append(tok.nextToken()).append(" ").append(
					tok.nextToken()).toString();
			// parseToNanos reads the four fraction digits as a fraction of the second.
			long time = dateFormatter.parseToNanos(dateString) / 1000000;
			String locationString = new StringBuffer().append(tok.nextToken()).append(" ").append(
					tok.nextToken()).append(" ").append(tok.nextToken()).toString();
			// The three location tokens are rejoined with single spaces before EarthLocation
			// parses them.
			EarthLocation location = EarthLocation.parseLocation(locationString, 1);
			String magnitudeString = tok.nextToken();
			// NumberFormatException is not caught, so a bad magnitude leaves as that unchecked
			// exception rather than ParseException.
			float magnitude = Float.parseFloat(magnitudeString);
			// These two columns after the magnitude are read and discarded.
			tok.nextToken();
			tok.nextToken();
			StringBuffer name = new StringBuffer();
			// All remaining tokens become the name, with each run of tabs or spaces collapsed to
			// one space, so "Near  Coast of Peru" becomes "Near Coast of Peru"; no tokens gives an
			// empty name.
			while (tok.hasMoreTokens())
			{
				name.append(tok.nextToken());
				if (tok.hasMoreTokens())
				{
					name.append(" ");
				}
			}
			addEvent(new HypoCenter(name.toString(), time, location, magnitude));
		}
		catch (NoSuchElementException e)
		{
			throw new ParseException(line, 0);
		}
	}

}
