package ca.syberia.apollo.server.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRangeList;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;
import ca.syberia.web.GenericHttpClient;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.HashMap;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class extracts information from the store.jsp page.
 *
 */
class StoreJspScraper {

	/**
	 * Selects every cell in the rows of the first named table. The cells alternate between a band
	 * id cell and a cell of time and sequence ranges.
	 */
	private static final String XPATH_TO_ROWS = "//TABLE[@name][1]/TR/TD";

	private final DateFormatter m_formatter;

	public StoreJspScraper() {
		m_formatter = DateFormats.getISO8601WithMillis();
	}

	/**
	 * Gets the store page for the given http client.
	 *
	 * @return the page if it's status is OK
	 * @throws StoreBusyException if the response code is 503
	 * @throws IOException if any other non-Ok response is obtained
	 */
	public String getStorePage(GenericHttpClient client) throws StoreBusyException, IOException {

		// get the page
		client.get(null);

		// check the response code
		int responseCode = client.getResponseCode();

		// 503 is kept apart from other failures so callers can retry a busy instrument.
		if (responseCode == 503) {
			throw new StoreBusyException();
		} else if (responseCode != 200) {
			throw new IOException("Store page request (" + client.getUrl() + ") failed with status:" + responseCode);
		}

		return client.getResponseBodyAsString();
	}

	private Document stringToDocument(String pageText) throws IOException, SAXException {

		DOMParser parser = new DOMParser();

		InputSource inputSource = new InputSource();
		inputSource.setCharacterStream(new StringReader(pageText));

		parser.parse(inputSource);

		return parser.getDocument();

	}

	private NodeList getRowsFromDocument(Document document, String xPath) throws TransformerException {

		return XPathAPI.selectNodeList(document, xPath);
	}

	/**
	 * Parses "start to end Dur..." into nanoseconds. Empty text or unparsable dates give null.
	 * Text without "to" or "Dur" makes substring throw, and extractRowData's catch handles that.
	 */
	private TimeRange extractTimeRange(String timeAndDurationString) {
		InclusiveExclusiveTimeRange timeRange = null;
		if (!timeAndDurationString.equals("")) {

			int tIndex = timeAndDurationString.indexOf("to");
			int dIndex = timeAndDurationString.indexOf("Dur");

			// start is for formatting "start to end Dur..."
			String start = timeAndDurationString.substring(0, tIndex).trim();

			// end is for formatting "start to end Dur..."
			String end = timeAndDurationString.substring(tIndex + 2, dIndex).trim();

			try {

				long startInMillis = m_formatter.parseToMillis(start);
				long endInMillis = m_formatter.parseToMillis(end);
				
				// Milliseconds become nanoseconds; for example, 1500 ms becomes 1,500,000,000 ns.
				long startInNanos = startInMillis * 1000000L;
				long endInNanos = endInMillis * 1000000L;
				
				// The end is exclusive, so a single-instant range gets one extra nanosecond to
				// stay non-empty.
				if (startInNanos == endInNanos) {
					endInNanos += 1L;
				}
				
				timeRange = new InclusiveExclusiveTimeRange(startInNanos, endInNanos);
			} catch (ParseException ex) {
				// On a date parse failure the trace is printed and null is returned.
				ex.printStackTrace();
			}
		}
		return timeRange;
	}

	/**
	 * Parses "[start,end]"; for example, "[12,40]" gives 12 to 40. Only the end text is trimmed,
	 * and non-numeric text yields null.
	 */
	private SequenceRange extractSequenceRange(String sequenceRangeString) {

		SequenceRange sequenceRange = null;

		int openSquareBracketIndex = sequenceRangeString.indexOf('[');
		int seperatorIndex = sequenceRangeString.indexOf(',');
		int cloasedSquareBracketIndex = sequenceRangeString.indexOf(']');

		// All three markers must be present, otherwise the result is null.
		if (openSquareBracketIndex != -1 && seperatorIndex != -1 && cloasedSquareBracketIndex != -1) {
			try {
				int startSequence = Integer.parseInt(sequenceRangeString.substring(openSquareBracketIndex + 1, seperatorIndex));
				int endSequence =
						Integer.parseInt(sequenceRangeString.substring(seperatorIndex + 1, cloasedSquareBracketIndex).trim());

				sequenceRange = new SequenceRange(startSequence, endSequence);
			} catch (NumberFormatException ex) {
				// ignore -- this is a missing sequence range
			}
		}

		return sequenceRange;

	}

	private void extractRowData(Node bandNode, Node tableDataNode, HashMap<BandId, PacketRangeList> map) {
		try {

			PacketRangeList packetRangeList = new PacketRangeList();

			Node textNode = bandNode.getFirstChild();
			String bandIdString = textNode.getNodeValue().trim();

			BandId bandId = new BandId(bandIdString);

			// now parse out all the time and sequence ranges
			NodeList rowsArray = tableDataNode.getChildNodes();

			TimeRange timeRange = null;
			SequenceRange sequenceRange = null;

			int maxItems = rowsArray.getLength();
			// Child nodes alternate between text and br elements, so only even indices are read.
			// Indices 0, 4, 8 hold time ranges, and 2, 6, 10 hold the sequence range paired with
			// the time range just before it.
			for (int i=0; i < maxItems; i+=2) {

				Node currentRowNode = rowsArray.item(i);
				String currentRowString = currentRowNode.getNodeValue().trim().replace('\n', ' ');

				// text nodes are significant so if there is a lot of whitespace between the <br> tags you get 
				// text nodes that just contain whitespace
				
				if (i % 4 == 0) {
					timeRange = extractTimeRange(currentRowString);
				} else {

					sequenceRange = extractSequenceRange(currentRowString);

					// If no sequence range was parsed this throws, and the catch below drops the
					// whole band, not just this entry.
					ContiguousPacketRange contiguousPacketRange = new ContiguousPacketRange(timeRange,
											sequenceRange.getStart(), sequenceRange.getEnd());

					packetRangeList.add(contiguousPacketRange);
				}
			}
			// A repeated band id replaces the earlier entry.
			map.put(bandId, packetRangeList);
		} catch (Exception ex) {
			// log and continue on
			Log.error(this, 3, "Unable to extract table row data for band id "
					+ (bandNode.getFirstChild() == null ? null : bandNode.getFirstChild().getNodeValue()), ex);
		}

	}

	/**
	 * Maps each band id to its packet ranges. Bands whose rows fail are left out. Parse errors are
	 * rethrown as IOException carrying only the message.
	 */
	public HashMap<BandId, PacketRangeList> getStoreAvailabiltyFromPage(String pageText) throws IOException {
		HashMap<BandId, PacketRangeList> map = new HashMap<BandId, PacketRangeList>();
		try {
			Document doc = stringToDocument(pageText);

			NodeList rows = getRowsFromDocument(doc, XPATH_TO_ROWS);

			// rows contains a series of nodes that hold Band Id and time sequence range information
			int numberOfRows = rows.getLength();

			// the XPATH expression returns an alternating series of band ids, and data
			// so we step through this Array two at a time

			for (int i=0; i < numberOfRows; i += 2) {
				// get band row and time sequence range row

				Node bandRowNode = rows.item(i);
				// With an odd number of cells, the last band gets a null data node and is dropped
				// by extractRowData's catch.
				Node tableDataNode = rows.item(i + 1);
				extractRowData(bandRowNode, tableDataNode, map);
			}
		} catch (SAXException e) {
			Log.error(this, 1, "SAXException from parsing the store page" + e.getMessage());

			throw new IOException(e.getMessage());
		} catch (TransformerException e) {
			Log.error(this, 2, "TransformerException from parsing the store page" + e.getMessage());

			throw new IOException(e.getMessage());
		}

		return map;
	}

}
