package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.util.Log;
import ca.syberia.web.GenericHttpClient;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.xpath.XPathAPI;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * JspScraper that can download and parse the Data Availability page of the proxy
 */
class DataAvailabilityJspScraper extends JspScraper {

  // This is the XPath for the table directly containing <TR> that have time-series band info.
  private static final String XPATH_TABLE_ROWS =
    "//TABLE//TABLE//TABLE[3]/TR/TD/A"
      + "/text()";

  // DOM Document of current page content
  private final Document m_document;

  // URL of the parsed page
  private final URL m_url;

  /**
   * Constructs a DataAvailabilityJspScraper from the given HttpClient.
   *
   * @param client client instance to use
   * @throws StoreBusyException if the httpClient is not ready for output
   * @throws IOException        if an error occurs when parsing data from the HttpClient
   */
  public DataAvailabilityJspScraper(GenericHttpClient client) throws StoreBusyException, IOException {
    // The page is parsed once, here; every later call reads the stored document.
    super(client);
    try {
      DOMParser nekoParser = new DOMParser();
      InputSource in = new InputSource();
      in.setCharacterStream(new StringReader(getPageContent()));
      // NekoHTML accepts HTML that is not well formed and upper-cases element names by default,
      // which is why the XPath uses TABLE, TR and TD.
      nekoParser.parse(in);
      // The URL is kept only for error messages.
      m_url = client.getUrl();
      m_document = nekoParser.getDocument();
    } catch (SAXException se) {
      // Parse failures are rethrown as PageParsingException naming the page URL.
      throw new PageParsingException("A problem occurred when parsing the page " + client.getUrl(), se);
    }
  }

  /**
   * Returns a list of BandIds from the page that was read in on instantiation.
   *
   * @return list of time-series BandIds found on the page
   * @throws PageParsingException if an error occurred during page parsing
   */
  public List<BandId> getTimeSeriesBandIdsFromPage() {
    try {
      // Traverse the tables in the document looking for the table rows that fit what we want
      NodeList nodeList = XPathAPI.selectNodeList(m_document, XPATH_TABLE_ROWS);


      List<BandId> result = new ArrayList<BandId>();
      for (int i = 0; i < nodeList.getLength(); i++) {
        try {
          // The cast holds because the XPath ends in text(), which selects only text nodes.
          CharacterData node = (CharacterData) nodeList.item(i);
          // A row that fails to become a BandId is logged and skipped, so the other rows are still
          // returned.
          result.add(BandId.get(node.getData().trim()));
        } catch (Exception e) {
          Log.error(this, 1, "A problem occurred attempting to parse a Band id", e);
        }
      }
      return result;
    } catch (Exception e) {
      // Only failures of the selection itself reach here; per-row failures were handled above.
      throw new PageParsingException("A problem occurred when parsing the time-series band ids from " + m_url, e);
    }
  }

}
