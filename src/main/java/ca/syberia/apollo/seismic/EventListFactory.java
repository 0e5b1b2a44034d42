/*
 * Keeps one shared registry of three event list loaders, keyed by id, and turns file content of a
 * named type into a list of HypoCenter events. instance() builds the registry on its first call.
 * The constructor fills the map from the loader fields, which Java has already initialised by
 * then. getEventList picks the loader by id and gets a parser from it, and the parser has already
 * parsed the content in its constructor.
 */
package ca.syberia.apollo.seismic;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;

/**
 * <p>
 * Title: EventListFactory
 * </p>
 * <p>
 * Description: Registry of the known event list formats, each with the loader that provides
 * the parser for it.
 * </p>
 */
public class EventListFactory
{
	/**
	 * The id given here is the key that getEventList expects as fileType.
	 */
	public final EventListLoader NEIC_FINGER = new EventListLoader("NEICFinger", NeicFingerEventListParser.URL,
			"NEIC Finger")
	{
		public EventListParser getParser(String fileContent) throws ParseException, IOException
		{
			return new NeicFingerEventListParser(fileContent);
		}
	};

	public final EventListLoader NEIC_EPIC = new EventListLoader("NEICEpic", NeicEpicEventListParser.URL,
			"NEIC - EPIC Search - Compressed")
	{
		public EventListParser getParser(String fileContent) throws ParseException, IOException
		{
			return new NeicEpicEventListParser(fileContent);
		}
	};

	public final EventListLoader IRIS_SEARCH = new EventListLoader("IRISSearch", IrisSearchEventListParser.URL,
			"IRIS Search - ASCII")
	{
		public EventListParser getParser(String fileContent) throws ParseException, IOException
		{
			return new IrisSearchEventListParser(fileContent);
		}
	};

	// List of event types
	private HashMap m_eventTypes = new HashMap();

	private static EventListFactory m_instance = null;

	public static EventListFactory instance()
	{
		if (m_instance == null)
		{
			m_instance = new EventListFactory();
		}

		return m_instance;
	}

	private EventListFactory()
	{
		// Keys come from getId, so two loaders with the same id would leave only the later one.
		m_eventTypes.put(NEIC_FINGER.getId(), NEIC_FINGER);
		m_eventTypes.put(NEIC_EPIC.getId(), NEIC_EPIC);
		m_eventTypes.put(IRIS_SEARCH.getId(), IRIS_SEARCH);
	}

	public Collection getAvailableEventListTypes()
	{
		// This is the map's values view, in HashMap order; loaders compare by label, so callers
		// can sort a copy.
		return m_eventTypes.values();
	}

	public Collection getEventList(String fileContent, String fileType) throws ParseException, IOException
	{
		EventListLoader eventType = (EventListLoader) m_eventTypes.get(fileType);
		if (eventType == null)
		{
			// An unknown or null type gives null rather than an exception.
			return null;
		}

		// Parse errors from building the parser propagate from here unchanged.
		EventListParser parser = eventType.getParser(fileContent);

		return parser.getEventList();
	}
	
}
