/*
 * Writes each retrieved packet as one CSV row: epoch seconds, ISO 8601 time, optional latitude and
 * longitude, then the values of the plain columns followed by the channels of each column group.
 * setColumns must run first to split the requested fields into plain columns and metadata groups.
 * processPacket then writes the header once, before the first packet, and a row for each packet.
 * Rows are built in a private buffer and copied to the shared writer only when at least one column
 * had a value, and finish flushes that writer. A write failure in the header or a row logs the
 * error and marks the streamer done.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.geographic.MapLocation;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Streams out comma separated values (CSV) to the output stream. Each record holds
 * the time in seconds, the ISO8601 date time, optionally the latitude and longitude,
 * and then the value of each column. A header line with the column labels and units
 * is written before the first record. Commas inside values are replaced by ';'.
 */

public class CSVStreamer extends RetrievalStreamer
{
    /**
     * The US symbols keep '.' as the decimal separator under any default locale, so coordinates
     * never add commas that would split a field; up to six fraction digits are kept and trailing
     * zeros are dropped.
     */
    private static final DecimalFormat LOCATION_FORMATTER = new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.US));
    private static final long NS_PER_SEC = 1000000000L;
    private static final char STD_DELIM = ',';

    private static final String COL_DELIM = STD_DELIM + " ";
    private static final String CR_DELIM = "\r\n";
    /**
     * place holder for STD_DELIM in a value field
     */
    private static final char PLACE_HOLDER = ';';
    /**
     * Plain columns in request order; null until setColumns runs.
     */
    private Collection m_columns;
    /**
     * Maps each group field to its sorted channel list; the insertion order of the LinkedHashMap
     * fixes the group order for both the header and the rows.
     */
    private Map m_columnGroups;
    /**
     * Wraps the output stream with the platform default charset and is replaced whenever
     * setOutputStream is called.
     */
    private OutputStreamWriter m_writer;
    private boolean m_includeLocation = false;


    public CSVStreamer()
    {
    }

    public CSVStreamer( OutputStream stream )
    {
        setOutputStream( stream );
    }

    public CSVStreamer( Collection columns )
    {
        setColumns( columns );
    }

    CSVStreamer( Collection columns, OutputStream stream )
    {
        this( columns );
        setOutputStream( stream );
    }


    protected void setSettings( RetrievalSettings settings )
    {
        Collection columns = settings.getColumns();
        if (columns != null)
        {
            setColumns( columns );
        }

        // A data format of 8 turns the location columns on; any other value leaves the current
        // setting unchanged.
        if (settings.getDataFormat() == 8)
        {
            setIncludeLocation( true );
        }

    }

    public void setIncludeLocation( boolean include )
    {
        m_includeLocation = include;
    }

    public boolean isIncludeLocation()
    {
        return m_includeLocation;
    }


    public void setOutputStream( OutputStream out )
    {
        super.setOutputStream( out );
        m_writer = new OutputStreamWriter( getOutputStream() );
    }


    public void setColumns( Collection columns )
    {
        // Plain columns are rebuilt on each call, while groups are added to m_columnGroups and
        // kept from earlier calls. Every element must be an NmxField.
        m_columns = new ArrayList( columns.size() );
        MetaBundle metadata = getMetadata();

        for (Iterator it = columns.iterator(); it.hasNext();)
        {
            NmxField column = (NmxField) it.next();
            if (metadata.isGroup( column ))
            {
                addColumnGroup( column );
            }
            else
            {
                m_columns.add( column );
            }

        }
    }


    private void addColumnGroup( NmxField column )
    {

        if (m_columnGroups == null)
        {
            m_columnGroups = new LinkedHashMap();
        }

        // A group requested twice is kept once. Its channels are sorted so that header and row
        // order agree; sorting needs the channel objects to be mutually comparable.
        if (!m_columnGroups.keySet().contains( column ))
        {
            ArrayList channels = new ArrayList( getMetadata().getChannelsInGroup( column ) );
            Collections.sort( channels );
            m_columnGroups.put( column, channels );
        }
    }

    private Collection getColumns()
    {
        return m_columns;
    }

    private Map getColumnGroups()
    {
        return m_columnGroups;
    }


    /**
     * write the header before the first packet, then a record for the packet
     *
     * @param packet packet
     */
    @Override
    public void processPacket( NPPacket packet )
    {

        // The header goes out when no packet has been counted yet, which is checked before
        // super.processPacket handles this packet.
        if (getNumPacketsProcessed() == 0)
        {
            writeHeader();
        }

        writeRecord( packet );

        super.processPacket( packet );
    }


    protected boolean writeRecord( NPPacket packet )
    {
        boolean wroteRecord = false;

        try
        {
            // The row is encoded into this buffer first so that a row without any value can be
            // dropped whole instead of being written to m_writer.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            OutputStreamWriter myWriter = new OutputStreamWriter(
                stream, "UTF-8" );

            boolean wroteData = false;

            TriplesBundle triples = packet.getTriples();

            Collection columns;
            writeTimes( myWriter, packet );

            if (isIncludeLocation())
            {
                writeLocation( packet.getLocation(), myWriter );
            }

            columns = getColumns();
            // The separator after the plain columns is written whenever there are plain columns,
            // as in the header.
            if (writeRecordColumns( myWriter, triples, columns ))
            {
                wroteData = true;
            }
            // Matches writeHeader, which also adds a separator after a non-empty set of plain
            // columns; for example, plain columns A and B plus a group with C1 and C2 give the row
            // t, date, a, b, c1, c2. getColumns must not be null here, so setColumns has to have
            // run.
            if (!columns.isEmpty())
            {
                myWriter.write( COL_DELIM );
            }

            Map columnGroups = getColumnGroups();
            if (columnGroups != null)
            {
                for (Iterator it = columnGroups.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    columns = (Collection) entry.getValue();
                    if (writeRecordColumns( myWriter, triples, columns ))
                    {
                        wroteData = true;
                    }
                    if (it.hasNext())
                    {
                        myWriter.write( COL_DELIM );
                    }
                }
            }

            myWriter.write( CR_DELIM );

            // A row is written only when some column yielded a value; the UTF-8 bytes are decoded
            // back to a String and re-encoded by m_writer in its own charset.
            if (wroteData)
            {
                myWriter.flush();
                m_writer.write(
                    new String(
                        stream.toByteArray(),
                        "UTF-8" ) );
                wroteRecord = true;
            }
        }

        catch (IOException e)
        {
            Log.error(
                this, 2,
                "Request terminated" );
            setDone( true );
        }
        return wroteRecord;
    }

    protected void writeLocation( MapLocation location, OutputStreamWriter myWriter ) throws IOException
    {
        String lat;
        String lon;
        // DecimalFormat is not thread-safe and this instance is static, so its use is serialized
        // across all streamers.
        synchronized (LOCATION_FORMATTER)
        {
            lat = LOCATION_FORMATTER.format( location.getLatitudeDegrees() );
            lon = LOCATION_FORMATTER.format( location.getLongitudeDegrees() );
        }
        myWriter.write( lat );
        myWriter.write( COL_DELIM );
        myWriter.write( lon );
        myWriter.write( COL_DELIM );
    }

    private boolean writeRecordColumns( Writer writer, TriplesBundle triples, Collection columns ) throws IOException
    {
        boolean wrote = false;

        for (Iterator it = columns.iterator(); it.hasNext();)
        {
            NmxField subject = (NmxField) it.next();
            NmxField valueField = getValue( triples, subject );
            String value = null;
            if (valueField != null)
            {
                value = LabelManager.instance().getAsciiLabel(
                    valueField, valueField.getString() );
            }

            // An absent value still leaves an empty field and its separator, so later columns keep
            // their positions; commas inside a value become ';'.
            if (value != null)
            {
                wrote = true;
                writer.write( value.replace(
                    STD_DELIM,
                    PLACE_HOLDER ) );
            }

            if (it.hasNext())
            {
                writer.write( COL_DELIM );
            }
        }
        return wrote;
    }

    private void writeTimes( Writer writer, NPPacket packet ) throws IOException
    {

        long time = packet.getTime();

        // Packet time is in nanoseconds. Dividing by 1,000,000 gives epoch milliseconds for the
        // date, and dividing by NS_PER_SEC gives whole seconds, so 2,500,000,000 ns prints 2 and a
        // date 2.5 seconds after the epoch.
        String timeString = DateFormats.getISO8601().format( time / 1000000 );
        writer.write( Long.toString( time / NS_PER_SEC ) );
        writer.write( COL_DELIM );
        writer.write( timeString );
        writer.write( COL_DELIM );
    }

    private NmxField getValue( TriplesBundle triples, NmxField subject )
    {
        TriplesBundle value = triples.getWithSubjectPredicate(
            subject,
            PredefinedTokens.RDF_VALUE );

        // No value returns the blank token instead of null; with several values a warning is
        // logged and the first one from the bundle's iterator is used.
        if (value.size() < 1)
        {
            return Token.BLANK_TOKEN;
        }
        if (value.size() > 1)
        {
            Log.warning(
                this, 5,
                "Multiple values for " + subject );
        }

        return ((Triple) value.iterator().next()).getObjectField();
    }

    protected void writeHeader()
    {

        try
        {
            m_writer.write( "Time(longsecs), Time(date-time), " );

            if (isIncludeLocation())
            {
                m_writer.write( "Lat (deg), Long (deg), " );
            }

            Collection columns = getColumns();
            // Returns true only for a non-empty collection, and then a separator follows,
            // mirroring writeRecord.
            if (writeColumnHeaders( columns ))
            {
                m_writer.write( COL_DELIM );
            }

            Map columnGroups = getColumnGroups();
            if (columnGroups != null)
            {
                for (Iterator it = columnGroups.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    columns = (Collection) entry.getValue();
                    writeColumnHeaders( columns );
                    if (it.hasNext())
                    {
                        m_writer.write( COL_DELIM );
                    }
                }
            }
            m_writer.write( CR_DELIM );
        }
        catch (IOException e)
        {
            Log.error(
                this, 2,
                "Request terminated" );
            setDone( true );
        }
    }

    private boolean writeColumnHeaders( Collection columns ) throws IOException
    {
        boolean wrote = false;

        for (Iterator it = columns.iterator(); it.hasNext();)
        {
            wrote = true;
            NmxField subject = (NmxField) it.next();
            m_writer.write( getColumnHeader( subject ) );
            if (it.hasNext())
            {
                m_writer.write( COL_DELIM );
            }
        }

        return wrote;
    }

    private String getColumnHeader( NmxField subject )
    {
        MetaBundle metadata = getMetadata();
        StringBuffer result = new StringBuffer();
        String label = metadata.getLabelString( subject );

        // A missing label or missing units both fall back to the field's own string, so a field
        // with label Temp and no units becomes Temp(<field string>).
        if (label == null)
        {
            label = subject.toString();
        }
        result.append( label );
        String units = metadata.getUnitLabel( subject );
        if (units == null)
        {
            units = subject.toString();
        }
        result.append( "(" );
        result.append( units );
        result.append( ")" );
        return result.toString();
    }


    private MetaBundle getMetadata()
    {
        return ApolloServiceLocator.getServiceLocator().getMetadata().getMetaBundle();
    }

    public void finish()
    {
        super.finish();
        // OutputStreamWriter holds encoded bytes until it is flushed, so rows could stay unwritten
        // without this call; a failure here is only printed.
        try
        {
            m_writer.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
