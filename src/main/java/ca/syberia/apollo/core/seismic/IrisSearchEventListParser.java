/*
 * Parses whitespace-separated event listings line by line into HypoCentre events. Both the stream
 * and the string form wrap a BufferedReader and hand every line to parseLine. Any line that lacks
 * a field, including a blank line, ends the whole parse with a ParseException holding that line,
 * and events added before it remain in the list.
 */
package ca.syberia.apollo.core.seismic;

import ca.syberia.geographic.Position;
import ca.syberia.geographic.PositionFactory;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.DateFormatterImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class IrisSearchEventListParser extends EventListParser {

    public static final String URL = "http://www.iris.edu/quakes/eventsrch.htm";

    /**
     * Applied to the first two tokens of a line joined by one space: date, then time with four
     * fraction digits.
     */
    private static final DateFormatter DATE_FORMATTER = DateFormatterImpl
            .get("yyyy/MM/dd HH:mm:ss.SSSS");

    
    public IrisSearchEventListParser(final InputStream is)
            throws IOException, ParseException {
        super(is);
    }

    public IrisSearchEventListParser(final String content)
            throws
            ParseException,
            IOException {
        super(content);
    }

    public void parse(final InputStream is)
            throws
            IOException,
            ParseException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        parseReader(reader);
    }

    public void parse(final String content)
            throws
            ParseException,
            IOException {
        BufferedReader reader = new BufferedReader(new StringReader(content));

        parseReader(reader);
    }

    private void parseReader(BufferedReader reader)
            throws
            IOException,
            ParseException {
        String line = reader.readLine();
        while (line != null) {
            parseLine(line);

            line = reader.readLine();
        }

    }

    /**
     * Token layout per line: date, time, three location tokens joined and read with altitude as
     * depth in kilometres, magnitude, two ignored columns, then all remaining tokens joined by
     * single spaces as the label. For example "... 5.6 a b Central Canada" gives magnitude 5.6 and
     * label "Central Canada". Tabs and spaces both separate tokens, and a run of them counts as
     * one separator.
     */
    private void parseLine(final String line)
            throws
            ParseException {

        try {
            StringBuilder buffer = null;

            StringTokenizer tokenizer = new StringTokenizer(line, "\t ");

            buffer = new StringBuilder();
            buffer.append(tokenizer.nextToken());
            buffer.append(' ');
            buffer.append(tokenizer.nextToken());

            long time = DATE_FORMATTER.parseToMillis(buffer.toString());

            buffer = new StringBuilder();
            buffer.append(tokenizer.nextToken());
            buffer.append(' ');
            buffer.append(tokenizer.nextToken());
            buffer.append(' ');
            buffer.append(tokenizer.nextToken());

            Position location = PositionFactory.get()
                    .parseLocationWithAltitude(buffer.toString(),
                            Position.AltitudeUnits.DEPTH_KILOMETERS);

            buffer = new StringBuilder();
            buffer.append(tokenizer.nextToken());
            // A non-numeric magnitude throws NumberFormatException rather than ParseException.
            float mag = Float.parseFloat(buffer.toString());

            // skip the two columns before the label
            tokenizer.nextToken();
            tokenizer.nextToken();

            // now parse label
            buffer = new StringBuilder();
            // A line with nothing after the two skipped columns gets an empty label.
            while (tokenizer.hasMoreTokens()) {
                buffer.append(tokenizer.nextToken());
                if (tokenizer.hasMoreTokens()) {
                    buffer.append(' ');
                }
            }

            addEvent(new HypoCentre(buffer.toString(), time, location, mag));
        } catch (NoSuchElementException e) {
            throw new ParseException(line, 0);
        }
    }
}
