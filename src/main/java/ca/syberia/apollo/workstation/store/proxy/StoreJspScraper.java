package ca.syberia.apollo.workstation.store.proxy;

import ca.syberia.field.BandId;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.PacketRange;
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
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the store availability page and extracts the packet ranges per band from its table.
 */
class StoreJspScraper {
  /**
   * Matches the TD cells of the first TABLE that has a name attribute. The tag names are upper
   * case because NekoHTML upper-cases element names by default. Cells arrive as one flat list, not
   * grouped by row.
   */
  private static final String XPATH_TO_ROWS = "//TABLE[@name][1]/TR/TD";

  private final DateFormatter m_formatter;
  
  public StoreJspScraper() {
    m_formatter = DateFormats.getISO8601WithMillis();
  }

  /**
   * Gets the current store page.
   * 
   * @param client        The web client to use.
   * @return              The store page data.
   * @throws StoreBusyException   If the store responds that it is busy (status 503).
   * @throws IOException          If the request fails with any other status than 200.
   */
  public String getStorePage(final GenericHttpClient client) throws StoreBusyException, IOException {
    client.get(null);
    
    final int responseCode = client.getResponseCode();
    // Busy is reported separately so callers can tell it apart from a real failure.
    if (responseCode == 503) {
      throw new StoreBusyException();
    }
    else if (responseCode != 200) {
      throw new IOException("Store page request (" + client.getUrl() + ") failed with status:" + responseCode);
    }
    return client.getResponseBodyAsString();
  }

  /**
   * Converts a html string to a DOM document.
   * 
   * @param htmlString          The html string.
   * @return                    The DOM document version of it.
   * @throws IOException        Thrown if a problem with the parser or IO occurs.
   * @throws SAXException       Thrown if an unrecoverable problem occurs during source parsing.
   */
  private Document stringToDocument(final String htmlString) throws IOException, SAXException {
    final DOMParser nekoParser = new DOMParser();    
    final InputSource in = new InputSource();               
    in.setCharacterStream(new StringReader(htmlString));
    nekoParser.parse(in);
    return nekoParser.getDocument();
  }
  
  private NodeList getRowsFromDocument(final Document doc, final String xpathToRows) throws TransformerException {
    return XPathAPI.selectNodeList(doc, xpathToRows);
  }

  /**
   * @param cellValue       A String of the form 'YYYY-MM-DD HH:MM:SS.000 to YYYY-MM-DD HH:MM:SS.000 Dur:nnnn [NW:n]' or it can be the empty string.
   * @return                The extracted start and end times in nanoseconds, or null if the argument is empty or the dates cannot be parsed.
   */
  private TimeRange extractTimeRange(final String cellValue) {
    TimeRange extractedRange = null;
    if (!cellValue.equals("")) {
      // A non-empty value without "to" or "Dur" makes substring throw
      // StringIndexOutOfBoundsException. That is not caught here, so it drops the band in
      // extractRowData.
      final int toPos = cellValue.indexOf("to");                // find the TO
      final int durPos = cellValue.indexOf("Dur");              // find the Dur: (ignore NW: if present)
      final String start = cellValue.substring(0, toPos).trim();
      final String end = cellValue.substring(toPos + 2, durPos).trim();    // length (2) of 'to'
      try {
        long startTime = m_formatter.parseToMillis(start);
        long endTime = m_formatter.parseToMillis(end);

        // Millis to nanos, e.g. 1500 ms becomes 1 500 000 000 ns.
        startTime *= 1000000;  // convert to nanos
        endTime *= 1000000;

        // the range is [start,end), so an equal end is widened by one nanosecond
        if (startTime == endTime) {
          endTime += 1;
        }
        extractedRange = new InclusiveExclusiveTimeRange(startTime, endTime);
      }
      catch (final ParseException pe) {
        // An unparseable date yields a null time range. The packet range is still built, with null
        // as its time.
        pe.printStackTrace();
      }
    }
    return extractedRange;
  }

  /**
   * @param cellValue       A String of the form '[start,end]'.
   * @return the start and end numbers, or <code>null</code>
   *         if the argument is not well formed (e.g. has a comma, but can't find an
   *         int either side of the comma).
   */
  private SequenceRange extractSequenceRange(final String cellValue) {
    SequenceRange aSeqRange = null;
    final int openPos = cellValue.indexOf('[');
    final int commaPos = cellValue.indexOf(',');
    final int closePos = cellValue.indexOf(']');
    // If any of '[', ',' or ']' is missing, the result is null.
    if ((openPos != -1) && (commaPos != -1) && (closePos != -1)) {
      try {
        // Only the end part is trimmed, so whitespace after '[' makes parsing fail and returns
        // null.
        final int start = Integer.parseInt(cellValue.substring(openPos + 1, commaPos));
        final int end = Integer.parseInt(cellValue.substring(commaPos + 1, closePos).trim());
        aSeqRange = new SequenceRange(start, end);
      }
      catch (final NumberFormatException nfe) {
        return null;
      }
    }
    return aSeqRange;
  }

  private void extractRowData(final Node column1, final Node column2, final Map<BandId, PacketRangeList<PacketRange>> bandToPacket) {
    try {
      final PacketRangeList<PacketRange> list = new PacketRangeList<PacketRange>();
      final BandId aBandId = BandId.get(column1.getFirstChild().getNodeValue().trim());

      //Get the rest of cell data as child nodes.
      final NodeList ranges = column2.getChildNodes();
      TimeRange timeRange = null;
      SequenceRange sequenceRange = null;
      
      final int length = ranges.getLength();
      // iterate every 2 nodes !!
      for (int i=0; i<length; i+=2) {    
        String cellValue = ranges.item(i).getNodeValue().trim();
        cellValue = cellValue.replace('\n', ' ');      // replace any EOL's with spaces
        if ((i % 4) == 0) {
          timeRange = extractTimeRange(cellValue);
        }
        else {
          sequenceRange = extractSequenceRange(cellValue);
          // A malformed sequence cell gives null here. The resulting exception drops the whole
          // band, not just this range.
          final PacketRange range = new ContiguousPacketRange(timeRange, sequenceRange.getStart(), sequenceRange.getEnd());
          list.add(range);
        }
      }
      // A band id seen again in a later row replaces the earlier row's list.
      bandToPacket.put(aBandId, list);
    } catch (final Exception e) {
      Log.error(this, 3, "Unable to extract table row data for band id "
          + (column1.getFirstChild() == null ? null : column1.getFirstChild().getNodeValue()), e);
    }
  }

  /**
   * @param response        The store page HTML.
   * @return the packet ranges found on the page, per band
   */
  public Map<BandId, PacketRangeList<PacketRange>> getStoreAvailabiltyFromPage(final String response) throws IOException {
    final Map<BandId, PacketRangeList<PacketRange>> bandToPacket = new HashMap<BandId, PacketRangeList<PacketRange>>();

    try {
      final Document doc = stringToDocument(response);
      final NodeList availabiltyRows = getRowsFromDocument(doc, XPATH_TO_ROWS);
  
      final int length = availabiltyRows.getLength();
      // Cells are read in pairs: band id, then its ranges. With an odd cell count, the last
      // item(i+1) is null; extractRowData then fails, and the failure is logged, not thrown.
      for (int i=0; i<length; i+=2) {
        extractRowData(availabiltyRows.item(i), availabiltyRows.item(i+1), bandToPacket);
      }
      return bandToPacket;
    } catch (final SAXException se) {  // unrecoverable error, decided to abort
      Log.error(this, 1, "SAXException from parsing the store page" + se.getMessage());
      throw new IOException(se);
    } catch (final TransformerException te) {
      Log.error(this, 2, "TransformerException from parsing the store page" + te.getMessage());
      throw new IOException(te);
    }
  }
}
