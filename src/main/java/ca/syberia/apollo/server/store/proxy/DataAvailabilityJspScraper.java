/*
 * Reads band ids from an HTML page that the JspScraper base constructor has already fetched into
 * m_pageContent. The constructor parses that text into a DOM with the NekoHTML parser. Fetch
 * problems surface as StoreBusyException or IOException, and SAX errors surface as
 * PageParsingException. getTimeSeriesBandIdsFromPage selects link texts with XPath and turns each
 * trimmed text into a BandId, logging and skipping entries that fail.
 */
package ca.syberia.apollo.server.store.proxy;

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
 * This class extracts information from the DataAvailability.jsp page.
 *
 */
class DataAvailabilityJspScraper extends JspScraper {

	/**
	 * Anchor text inside cells of the third table nested two tables deep; each text node found is
	 * one band id string.
	 */
	private static final String XPATH_TABLE_ROWS = "//TABLE//TABLE//TABLE[3]/TR/TD/A/text()";
	
	private final Document m_document;
	private final URL m_url;
	
	public DataAvailabilityJspScraper(GenericHttpClient client) throws StoreBusyException, IOException {
		super(client);
		
		try {
			DOMParser parser = new DOMParser();
	
			InputSource inputSource = new InputSource();
			// m_pageContent is already filled because super(client) fetched the page before this
			// line runs.
			inputSource.setCharacterStream(new StringReader(m_pageContent));
			
			parser.parse(inputSource);
		
			m_url = client.getUrl();
			m_document = parser.getDocument();
		
		} catch (SAXException ex) {
			throw new PageParsingException("A problem occurred when parsing the page " + client.getUrl(), ex);
		}
	
	}
	
	public List<BandId> getTimeSeriesBandIdsFromPage() {
		try {
			NodeList rows = XPathAPI.selectNodeList(m_document, XPATH_TABLE_ROWS);
			List<BandId> bandIds = new ArrayList<BandId>();
			for (int i=0; i < rows.getLength(); i++) {
				try {
					// A node that is not character data fails this cast; the inner catch logs it
					// and goes on to the next node.
					CharacterData node = (CharacterData) rows.item(i);
					BandId bandId = new BandId(node.getData().trim());
					bandIds.add(bandId);
				} catch (Exception ex) {
					// log but continue
					Log.error(this, 1, "A problem occurred attempting to parse a Band id", ex);
					
				}
			}
			return bandIds;
		} catch (Exception ex) {
			// Only failures outside the per-node loop, such as the XPath selection itself, reach
			// here and abort the whole call.
			throw new PageParsingException("A problem occurred when parsing the time-series band ids from " + m_url, ex);
		}
	}
	
}
