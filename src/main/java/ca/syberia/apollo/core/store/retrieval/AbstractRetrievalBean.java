/*
 * Turns a retrieval query map, supplied by a subclass through getQueryMap, into hidden HTML input
 * fields so the query can be carried in a form. getHiddenHTMLValues walks each map entry and hands
 * it to appendHiddenHTMLValue, which writes one input per value and expands collections element by
 * element. Names and values are escaped by escapeHtml. addToQueryMap is the helper subclasses use
 * to store array parameters as lists.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.store.StoreChooserBean;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Base for beans that build a retrieval query map and can
 * render it as hidden HTML input fields.
 */
abstract public class AbstractRetrievalBean extends StoreChooserBean
{
    abstract public Map getQueryMap() throws Exception;

    /**
     * A collection yields one input per element, all with the same name, so {k: [a, b]} becomes
     * two inputs named k; elements are converted with toString before the recursive call.
     */
    protected void appendHiddenHTMLValue(StringBuffer result, String name, Object value )
    {
        if (value instanceof Collection)
        {
            Collection col = (Collection) value;
            Iterator it = col.iterator();
            while (it.hasNext())
            {
                appendHiddenHTMLValue( result, name, it.next().toString() );
            }
        }
        else
        {
            result.append("<input type=\"hidden\" name=\"").append(escapeHtml(name)).
            append( "\" value=\"").append(escapeHtml(value)).append("\">\n");

        }
    }

    /**
     * Escape text for use inside an HTML attribute value.
     */
    private static String escapeHtml( Object value )
    {
        // A null value becomes the text "null". Each character is checked on its own, so an
        // ampersand is escaped once and never re-escaped; for example a"b becomes a&quot;b.
        String text = String.valueOf( value );
        StringBuffer escaped = new StringBuffer( text.length() );
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt( i );
            switch (c)
            {
                case '&':
                    escaped.append( "&amp;" );
                    break;
                case '<':
                    escaped.append( "&lt;" );
                    break;
                case '>':
                    escaped.append( "&gt;" );
                    break;
                case '"':
                    escaped.append( "&quot;" );
                    break;
                case '\'':
                    escaped.append( "&#39;" );
                    break;
                default:
                    escaped.append( c );
            }
        }
        return escaped.toString();
    }

    protected void addToQueryMap( Map queryMap, String param, Object[] values )
    {
        // A null array leaves the parameter out of the map rather than adding an empty entry.
        if (values != null)
        {
            queryMap.put( param, Arrays.asList( values ) );
        }
    }

    public String getHiddenHTMLValues() throws Exception
    {
        StringBuffer result = new StringBuffer();
        Map queryMap = getQueryMap();
        for (Iterator it = queryMap.keySet().iterator(); it.hasNext();)
        {
            // Keys must be Strings, or this cast throws ClassCastException.
            String key = (String) it.next();
            Object value = queryMap.get( key );
            appendHiddenHTMLValue( result, key, value );
        }
        return result.toString();
    }
}
