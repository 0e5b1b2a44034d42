package ca.syberia.apollo.seismic;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>
 * Title: EventListParser
 * </p>
 * <p>
 * Description: This abstract class defines the parser for event list files based on a file
 * format. Based on the type of parser implemented, parsers and loaders should be instantiated.
 * </p>
 */
public abstract class EventListParser
{
	private Collection m_eventList = new ArrayList();

	/**
	 * Parsing runs inside this constructor, before any subclass field initialisers run. Subclass
	 * parse methods may therefore rely only on static state, as the bundled parsers do with their
	 * formatters.
	 */
	public EventListParser(InputStream inputStream) throws IOException, ParseException
	{
		parse(inputStream);
	}

	public EventListParser(String input) throws ParseException, IOException
	{
		parse(input);
	}

	public abstract void parse(InputStream inputStream) throws IOException, ParseException;

	public abstract void parse(String input) throws ParseException, IOException;

	public Collection getEventList()
	{
		return m_eventList;
	}

	public void addEvent(HypoCenter event)
	{
		m_eventList.add(event);
	}

	/**
	 * Returns at most numChars characters, those that a single read fills. IOException is thrown
	 * only when the reader is already at end of input.
	 */
	protected String read(Reader reader, int numChars) throws IOException
	{
		char[] buffer = new char[numChars];
		int numRead = reader.read(buffer);
		if (numRead > -1)
		{
			return new String(buffer, 0, numRead);
		}
		else
		{
			throw new IOException();
		}
	}
}
