/*
 * Describes one event list source by id, URL and display label and creates a parser for its text;
 * ordering compares labels with case-sensitive String comparison.
 */
package ca.syberia.apollo.core.seismic;

import java.io.IOException;
import java.text.ParseException;

public abstract class EventListLoader implements Comparable<EventListLoader>{
    private final String m_id;
    private final String m_url;
    private final String m_label;
    
    protected EventListLoader(String id, String url, String label) {
        m_id = id;
        m_url = url;
        m_label = label;
    }
    
    /**
     * The loaders in EventListFactory return a new parser that has already parsed the given input.
     */
    public abstract EventListParser getParser(String input) throws ParseException, IOException;
    
    public String getId() {
        return m_id;
    }
    
    public String getLabel() {
        return m_label;
    }
    
    public String getUrl() {
        return m_url;
    }
    
    public int compareTo(EventListLoader other) {
        return getLabel().compareTo(other.getLabel());
    }

}
