/*
 * Holds one choice row, with a label, a data summary and a link to a page, and supplies HTML
 * fallbacks when parts are missing.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

public class CurrentChoicesItem
  {
  
    private final String m_label;
    private final String m_dataSummary;
    private final String m_bodyPage;
    private final String m_linkLabel;
    
    public CurrentChoicesItem(String label, String dataSummary, String bodyPage, String linkLabel)
    {
      m_label = label;
      m_bodyPage = getBodyPage(bodyPage);
      m_linkLabel = linkLabel;
      m_dataSummary = dataSummary;
    }
    
    public String getLabel()
    {
      return m_label;
    }
  
    public String getDataSummary()
    {
      // A missing summary is shown as an italic "none".
      return m_dataSummary == null ? "<i>none</i>" : m_dataSummary;
    }
    
    public String getBodyPageTag()
    {
      if (m_bodyPage == null)
      {
        // Without a page, a non-breaking space keeps the cell from being empty.
        return "&nbsp;";
      }
      return "<A href=\"" + m_bodyPage + "\">" + m_linkLabel + "</A>";
    }
    
    private static String getBodyPage(String page)
    {
      // A blank page gives no link; names ending in ".jsp" or ".page" are kept, and any other name
      // gets ".page" added, so "home" becomes "home.page".
      if (page == null || page.trim().length() == 0)
      {
        return null;
      }
      if (page.endsWith(".jsp") || page.endsWith(".page"))
      {
        return page;
      }
      return page + ".page";
    }
  
  }
