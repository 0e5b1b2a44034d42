/*
 * Holds one lazily created registry of the three event list loaders, keyed by each loader's id.
 * getEventList looks up a loader by id, lets it build a parser from the raw text, and returns that
 * parser's event list; the parser does its parsing inside its constructor. Each loader supplies
 * its id, source URL and display label and creates its matching parser class.
 */
package ca.syberia.apollo.core.seismic;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EventListFactory {
    
    public static final EventListLoader NEIC_FINGER = new EventListLoader("NEICFinger", "http://neic.usgs.gov/neis/finger/quake.asc", "NEIC Finger") {
        public EventListParser getParser(String input) throws ParseException, IOException {
            return new NeicFingerEventListParser(input);
        }
    };

    
    public static final EventListLoader NEIC_EPIC = new EventListLoader("NEICEpic", "http://neic.usgs.gov/neis/epic/", "NEIC - EPIC Search - Compressed") {
        public EventListParser getParser(String input) throws ParseException, IOException {
            return new NeicEpicEventListParser(input);
        }
    };
    
    public static final EventListLoader IRIS_SEARCH = new EventListLoader("IRISSearch", "http://www.iris.edu/quakes/eventsrch.htm", "IRIS Search - ASCII") {
        public EventListParser getParser(String input) throws ParseException, IOException {
            return new IrisSearchEventListParser(input);
        }
    };

    
    private static EventListFactory s_instance;
    private final Map<String,EventListLoader> m_eventTypes = new HashMap<>();

    /**
     * Created on the first call and reused by every later call.
     */
    public static EventListFactory instance() {
        if (s_instance == null) {
            s_instance = new EventListFactory();
        }
        
        return s_instance;
    }
    
    private EventListFactory() {
        m_eventTypes.put(NEIC_FINGER.getId(), NEIC_FINGER);
        m_eventTypes.put(NEIC_EPIC.getId(), NEIC_EPIC);
        m_eventTypes.put(IRIS_SEARCH.getId(), IRIS_SEARCH);
    }

    
    
    /**
     * Returns the map's values view in no defined order; loaders are Comparable by label, so
     * callers can sort them.
     */
    public Collection<EventListLoader> getAvailableEventListTypes() {
        return m_eventTypes.values();
    }
        
    
    /**
     * An unknown eventType returns null instead of throwing; parse errors from the chosen parser
     * propagate as ParseException or IOException.
     */
    public Collection<HypoCentre> getEventList(String content, String eventType) throws ParseException, IOException {
        EventListLoader loader = m_eventTypes.get(eventType);
        if (loader == null) {
            return null;
        }
        
        EventListParser parser = loader.getParser(content);
        return parser.getEventList();
        
    }
   
}
