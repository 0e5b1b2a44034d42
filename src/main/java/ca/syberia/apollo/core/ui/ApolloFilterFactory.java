/*
 * Builds the ordered list of filter descriptions handed to the web layer. On construction it asks
 * the globally located security service for its secured servlet paths and registers one
 * authentication filter per path. Callers can then append filters or put them at the front.
 * getFilters returns a new array in list order.
 */
package ca.syberia.apollo.core.ui;

import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.web.FilterFactory;
import ca.syberia.web.WebResourceDescription;
import ca.syberia.web.security.AuthenticationFilter;
import ca.syberia.web.security.SecurityLocator;
import ca.syberia.web.security.SecurityService;

import java.util.ArrayList;

public class ApolloFilterFactory implements FilterFactory
{
    //-------------------------------------------------------------------------
    // Fields
    //-------------------------------------------------------------------------

    private ArrayList m_filters = new ArrayList(4);

    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------

    public ApolloFilterFactory()
    {
        // Defaults go in first, so later addFilter calls follow them and addFirst calls precede
        // them.
        addDefaultFilters();
    }

    //-------------------------------------------------------------------------
    // Accessors and Mutators
    //-------------------------------------------------------------------------

    public WebResourceDescription[] getFilters()
    {
        // The array is sized to the list, so toArray fills and returns this same array.
        WebResourceDescription[] filters = new WebResourceDescription[getSize()];
        m_filters.toArray(filters);
        return filters;
    }

    public void addFilter(WebResourceDescription filter)
    {
        m_filters.add(filter);
    }

    public void addFilter(String name, String context, String className)
    {
        WebResourceDescription description = new WebResourceDescription(name, context, className);
        addFilter(description);
    }

    public void addFirst(WebResourceDescription filter)
    {
        // Inserting at index 0 puts each addFirst call ahead of all earlier ones, including
        // earlier addFirst calls.
        m_filters.add(0, filter);
    }

    public void addFirst(String name, String context, String className)
    {
        WebResourceDescription description = new WebResourceDescription(name, context, className);
        addFirst(description);
    }

    private int getSize()
    {
        return m_filters.size();
    }

    //-------------------------------------------------------------------------
    // Helper Methods
    //-------------------------------------------------------------------------

    private void addDefaultFilters()
    {
        String[] securedServlets = getSecurityService().getSecuredServlets();
        // A null result means there are no secured servlets, so no default filters are added.
        if (null == securedServlets)
        {
            return;
        }
        for ( int i = 0; i < securedServlets.length; i++ )
        {
            // For example, "/admin/users" gives the name "_admin_usersFilter".
            String name = securedServlets[i].replace('/', '_') + "Filter";
            addFilter(name, securedServlets[i], AuthenticationFilter.class.getName());
        }
    }

    private SecurityService getSecurityService()
    {
        // The cast throws ClassCastException unless the global locator implements SecurityLocator.
        return ((SecurityLocator) GlobalServiceLocator.getServiceLocator()).getSecurityService();
    }

}
