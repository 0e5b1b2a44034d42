/*
 * Base for parsers that fill an event list from a stream or a string: each constructor calls the
 * matching abstract parse method, subclasses call addEvent for every event they read, and
 * getEventList then returns them.
 */
package ca.syberia.apollo.core.seismic;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

public abstract class EventListParser {
    
    /**
     * Set by its field initializer before the constructor body calls parse, so addEvent works
     * during parsing.
     */
    private Collection<HypoCentre> m_eventList = new ArrayList<HypoCentre>();
    
    /**
     * parse runs inside this constructor, before subclass instance fields are initialized, so
     * subclass parse code can rely only on static fields.
     */
    public EventListParser(InputStream is) throws IOException, ParseException {
        parse(is);
    }
    
    public EventListParser(String content) throws ParseException, IOException {
        parse(content);
    }
    
    public abstract void parse(InputStream is) throws IOException, ParseException;
    
    public abstract void parse(String content) throws ParseException, IOException;
    
    public Collection<HypoCentre> getEventList() {
        return m_eventList;
    }
    
    public void addEvent(HypoCentre event) {
        m_eventList.add(event);
    }
    
    /**
     * Makes a single read call, so it may return fewer than length characters; end of stream
     * raises an IOException with no message.
     */
    protected String read(Reader reader, int length) throws IOException {
        char[] buffer = new char[length];
            
        int numRead = reader.read(buffer);
            
        if (numRead > -1) {
            return new String(buffer, 0, numRead);
        }
        else {
            throw new IOException();
        }
    }
    
}
