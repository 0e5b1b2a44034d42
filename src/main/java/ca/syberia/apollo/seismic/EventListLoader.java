package ca.syberia.apollo.seismic;

import java.io.IOException;
import java.text.ParseException;

/**
 * Describes a source of known events and provides the parser for its event list.
 * 
 */
public abstract class EventListLoader implements Comparable
{
	private String m_id = null;

	private String m_url = null;

	private String m_label = null;

	/**
	 * The id is the key EventListFactory registers under, and the label sets the sort order in
	 * compareTo.
	 */
	protected EventListLoader(String id, String url, String label)
	{
		m_id = id;
		m_url = url;
		m_label = label;
	}

	/**
	 * Provides the parser for processing the event list
	 * 
	 * @param fileContent
	 * @return
	 * @throws ParseException 
	 */
	public abstract EventListParser getParser(String fileContent) throws ParseException, IOException;
	
	public String getId()
	{
		return m_id;
	}

	public String getLabel()
	{
		return m_label;
	}

	public String getUrl()
	{
		return m_url;
	}

	/**
	 * Case-sensitive ordering by label. Comparing with anything other than an EventListLoader
	 * throws ClassCastException.
	 */
	public int compareTo(Object o)
	{
		return getLabel().compareTo(((EventListLoader) o).getLabel());
	}
}
