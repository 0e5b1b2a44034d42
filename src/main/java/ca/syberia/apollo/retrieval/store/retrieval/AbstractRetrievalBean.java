package ca.syberia.apollo.retrieval.store.retrieval;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Common bean methods for all retrieval formats, including creation of
 * hidden fields representing the retrieval settings.
 *
 */
public abstract class AbstractRetrievalBean
{
  /**
   * Get the parameters for a retrieval request in map form
   * 
   * @return the request parameters keyed by name
   * @throws Exception
   */
  public abstract Map<String, ?> getQueryMap() throws Exception;
  
  /**
   * A collection becomes one hidden field per element, all under the same name. Any other value
   * becomes a single field, and a null value is written as "null".
   */
  protected void appendHiddenHTMLValue(StringBuilder result, String name, Object value) {
    if (value instanceof Collection) {
      for (Object v : (Collection<?>) value) {
        // each element becomes its own hidden field
        appendHiddenHTMLValue(result, name, v.toString());
      }
    }
    else {
      result.append("<input type=\"hidden\" name=\"" + escapeHTML(name) + "\" value=\"" + escapeHTML(value) + "\">\n");
    }
  }
  
  /**
   * Escapes a value for use inside a double-quoted HTML attribute
   */
  private static String escapeHTML(Object value) {
    // Each character is replaced at most once, so an existing "&amp;" becomes "&amp;amp;". For
    // example, a"b gives a&quot;b.
    String text = String.valueOf(value);
    StringBuilder escaped = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }
  
  protected void addToQueryMap(Map<String, Object> queryMap, String param, Object[] values) {
    // A null array leaves the parameter out, so no hidden field is written for it.
    if (values != null) queryMap.put(param, Arrays.asList(values));
  }
  
  /**
   * get the HTML to represent the query request
   * 
   * @return hidden input fields for every query parameter
   * @throws Exception
   */
  public String getHiddenHTMLValues() throws Exception {
    StringBuilder result = new StringBuilder();
    Map<String, ?> queryMap = getQueryMap();
    
    // Fields appear in the map's key iteration order.
    for (String key : queryMap.keySet()) {
      appendHiddenHTMLValue(result, key, queryMap.get(key));
    }
    
    return result.toString();
  }
}
