package ca.syberia.apollo.core.seismic;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Base class for earth movement list parsers.
 */
public abstract class EventListParser
{
    /**
     * This initializer runs before the constructor body calls parse(), so addEvent() works during
     * parsing. Subclass instance fields are not yet initialized at that point. Only static state
     * is usable in parse().
     */
    private Collection m_eventList = new ArrayList();
    
    
    /**
     * The constructor for EventListParser.
     * @param in the input stream
     */
    public EventListParser(InputStream in) throws IOException, ParseException
    {
        parse(in);
    }
    
    /**
     * Constructor for EventListParser.
     * @param in list of events
     */
    public EventListParser(String in) throws ParseException, IOException
    {
        parse(in);
    }
    
    
    /**
     * Parse the supplied input stream
     * @param in the input stream
     */    
    public abstract void parse(InputStream in)
    throws IOException, ParseException;

    /**
     * Parse the supplied input string
     * @param in the input string
     */    
    public abstract void parse(String in)
    throws ParseException, IOException;
    
    
    /**
     * Gets the list of {@link HypoCenter} objects
     * @return the HypoCenter list
     */
    public Collection getEventList()
    {
        // Returns the live list, not a copy.
        return m_eventList;
    }
    
    
    /**
     * Adds a single event object to the event list
     * @param event an event object
     */
    public void addEvent(HypoCenter event)
    {
        m_eventList.add(event);
    }
    
    
    /**
     * Utility method to read a fixed number of characters.
     * @param reader the reader
     * @param numChars the number of characters to be read
     * @return string read
     * @throws IOException if the end of the reader has been reached
     */
    protected String read(Reader reader, int numChars) throws IOException
    {
        char buffer[] = new char[numChars];
        int rc = reader.read(buffer);
        if (rc > -1)
        {
            int total = rc;
            while (total < numChars)
            {
                int n = reader.read(buffer, total, numChars - total);
                if (n < 0)
                {
                    break;
                }
                total += n;
            }
            return new String(buffer, 0, total);
        }
        else
        {
            throw new IOException();
        }
    }
}
