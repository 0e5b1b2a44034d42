package ca.syberia.apollo.workstation.util;

import ca.syberia.io.CSVFile;
import ca.syberia.io.LongRandomAccessFile;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Wraps multiple different random-access streams containing data in different columns with an identical domain column
 * in the first position of the CSV data lines. For example, channel state of health and station state of health
 * streams are saved in different time series. This class facilitates listing all columns that appear in any stream,
 * as well as combining values across streams.
 */
public class SohCsv
{
    private final static String CLOSE_QUOTE_PERIOD = "'.";
    private final static String THE_LAST_OF_THESE_CORRUPT_LINES_IS_OPEN_QUOTE = " The last of these corrupt lines is: '";
    private final static String CLOSE_QUOTE_CONTAINS = "' contains ";
    private final static String THE_CSV_DATA_OPEN_QUOTE = "The CSV data '";

    private final static String CSV_HEADER_V2 = "Time(longsecs), Time(date-time), ";
    private final static String CLASS_NAME = SohCsv.class.getSimpleName();

    // NOTE: The cached member variables below must be reset in resetCachedStructure().
    // Adding a new cached member variable must be paired with adding a reset call in resetCachedStructure().

    private final Map<String,LongRandomAccessFile> m_dataStreams;
    private final Map<String,String[]> m_streamHeaders;
    /**
     * Maps each timestamp to stream key and byte offset of that stream's first row with the
     * timestamp. Null means it has to be rebuilt.
     */
    private SortedMap<Long,Map<String,Long>> m_timeToStreamRowIndex;
    private SortedSet<String> m_allColumnNames;

    /**
     * Constructs a new wrapper object, which has no streams wrapped by default. Individual streams are added one at a
     * time.
     *
     * @see #add(String, LongRandomAccessFile)
     */
    public SohCsv() {
        m_dataStreams = new HashMap<String,LongRandomAccessFile>();
        m_streamHeaders = new HashMap<String,String[]>();
        // Starts with null caches, so the first query builds them.
        resetCachedStructure();
    }

    /**
     * Many objects are only built or computed once, even though computing them could be relatively
     * expensive. This method together with a series of ensureXyz() methods relies on lazily building these objects,
     * whenever they are uninitialized, or reset to null. This method provides the abstraction over nullifying these
     * caches and provides a central place for tracking which of these caches need to be nullified.
     */
    protected final void resetCachedStructure()
        {
            m_timeToStreamRowIndex = null;
            m_allColumnNames = null;
        }

    /**
     * Adds a uniquely-identified stream to be wrapped.
     *
     * @param key
     *            Identifier of the stream. Users of this wrapper use this label to query data from just this stream.
     * @param stream
     *            Stream containing CSV data, whose first column will be a date-time string. This first column is
     *            combined across streams during data retrieval; thus the contents of this first column, ignoring
     *            differences such as format and time resolution, should be identical across streams.
     *
     * @return True if the stream was successfully parsed (and thus added), otherwise false.
     *
     * @see #getDataForTimestamp(Long)
     */
    public boolean add( String key, LongRandomAccessFile stream )
        {
            boolean result = false;
            // Caches are reset before parsing, so even a rejected stream forces a rebuild. Adding
            // an existing key replaces its stream and header.
            resetCachedStructure();
            String[] columnNames = null;
            try {
                // Reading the header seeks the stream to 0. The stream's position is shared with
                // later index building and row reads, so it is never preserved.
                columnNames = parseColumnNamesFromHeaderRow( stream );
                if ( columnNames != null ) {
                    m_dataStreams.put( key, stream );
                    m_streamHeaders.put( key, columnNames );
                    result = true;
                }
            } catch ( IOException e ) {
                // an unreadable stream is not added
            }
            // False both for a read failure and for a first line that is not an accepted header.
            return result;
        }

    /**
     * Retrieves one of the streams wrapped by this object.
     *
     * @param key
     *            Identifier of the stream, which was provided when the corresponding stream was added.
     *
     * @return The stream of interest, or null if it was never provided using add().
     */
    public LongRandomAccessFile getStream( String key )
        {
            return m_dataStreams.get( key );
        }

    /**
     * Gives the quantity of streams that have been added to this wrapper.
     *
     * @return Number of unique data streams wrapped by this object.
     */
    public int getStreamCount()
        {
            return m_dataStreams.size();
        }

    /**
     * Retrieves all of the wrapped streams at once.
     *
     * @return The wrapped streams.
     */
    public Iterable<LongRandomAccessFile> getAllStreams()
        {
            // A live view, so streams added later show up in it.
            return m_dataStreams.values();
        }

    /**
     * Retrieves the distinct titles of the data columns in a single stream.
     *
     * @param key
     *            Identifier of the stream, which was provided when the stream was added to this wrapper.
     *
     * @return The array of column names in this stream. If the stream has not been added, then null is returned.
     *
     * @see #getAllColumnNames()
     */
    public String[] getColumnNames( String key )
        {
            return m_streamHeaders.get( key );
        }

    /**
     * Only timestamps with at least one data element are indexed, so some items will be lost for some formats
     * of timestamp (ex: millisecond times on data recorded once per second). There is no loss from this feature as
     * long as all data is recorded on the same time epochs/windows.
     *
     * @return Set of values in the leftmost column of the streams.
     */
    public Set<Long> getIndexedTimestamps() throws IOException
        {
            ensureTimeToStreamRowIndexIsAvailable();
            // Ascending order. The set is a view of the current index, so after add() it no longer
            // reflects the wrapped streams.
            return m_timeToStreamRowIndex.keySet();
        }

    /**
     * Retrieves data from the wrapped streams, on a particular date-time.
     * <p>
     * When several streams have the same column, the value from the first stream visited is kept.
     */
    public SortedMap<String,String> getDataForTimestamp( Long timestamp ) throws IOException
        {
            ensureTimeToStreamRowIndexIsAvailable();
            // The timestamp must come from getIndexedTimestamps(); otherwise rowsForTimestamp is
            // null.
            Map<String,Long> rowsForTimestamp = m_timeToStreamRowIndex.get( timestamp );
            return collectDataForTimestamp( timestamp, m_dataStreams, m_streamHeaders, rowsForTimestamp );
        }

    /**
     * Allows the index to be lazily built.
     */
    protected void ensureTimeToStreamRowIndexIsAvailable() throws IOException
        {
            if ( m_timeToStreamRowIndex == null ) {
                // Reads every wrapped stream in full, once after each add().
                m_timeToStreamRowIndex = buildTimeToStreamRowIndex( m_dataStreams );
            }
        }

    /**
     * Allows the lookup to be lazily built.
     */
    protected void ensureAllColumnNamesLookupIsAvailable()
        {
            if ( m_allColumnNames == null ) {
                m_allColumnNames = mergeColumnNames( m_streamHeaders );
            }
        }

    /**
     * Determines which data columns appears between all/any of the wrapped streams.
     *
     * @return The set of all column names appearing in all/any of the streams. DO NOT MODIFY this collection!
     */
    public SortedSet<String> getAllColumnNames()
        {
            ensureAllColumnNamesLookupIsAvailable();
            // The cached set itself, not a copy.
            return m_allColumnNames;
        }

    /**
     * Accesses the data streams, and gathers the values from each one on the given timestamp.
     *
     * @param timestamp
     *        The timestamp of the rows, used for logging.
     * @param dataStreams
     *        A Map with the contents of all data streams, indexed by a key.
     * @param streamHeaders
     *        A Map of the headers of all data streams, indexed by the same key used in dataStreams.
     * @param rowsForTimestamp
     *        A Map of the stream rows to be retrieved, indexed by the same key used in dataStreams.
     * @return Column names mapped to their values. Streams are visited in arbitrary order, and a column's value is
     *         only taken from the first stream that has that column. Lines whose value count does not match the
     *         header are skipped.
     */
    static SortedMap<String,String> collectDataForTimestamp( Long timestamp, Map<String,LongRandomAccessFile> dataStreams,
            Map<String,String[]> streamHeaders, Map<String,Long> rowsForTimestamp ) throws IOException
        {
            SortedMap<String,String> columnNamesToValues = new TreeMap<String,String>();
            // Streams are visited in HashMap order. This decides which stream's value wins for a
            // column several streams share.
            for ( Map.Entry<String,Long> keyAndOffset : rowsForTimestamp.entrySet() ) {
                String originKey = keyAndOffset.getKey();
                LongRandomAccessFile originatingStream = dataStreams.get( originKey );
                Long offsetInOriginStream = keyAndOffset.getValue();
                // Only the first row with this timestamp is read; later rows in the same stream
                // with that timestamp are never used.
                originatingStream.seek( offsetInOriginStream );
                String line = originatingStream.readLine();
                String[] dataValues = decodeSohCsvLine( line );
                String[] dataKeys = streamHeaders.get( originKey );
                // Both time columns are part of the header, so the value count includes them. The
                // result also maps the time column names, taken from the first stream visited.
                if ( dataValues.length != dataKeys.length ) {
                    Log.warning( CLASS_NAME, 1,
                            THE_CSV_DATA_OPEN_QUOTE + originKey + CLOSE_QUOTE_CONTAINS + "a line for timestamp " +
                            timestamp + "  with " + dataValues.length + " values, but it should have " + dataKeys.length +
                            " values, based on the columns in the header. The line will be skipped and none of its values"
                            + " considered for processing." );
                    continue;
                }
                for ( int i = 0; i < dataKeys.length; i++ ) {
                    String columnName = dataKeys[ i ];
                    String columnValue = dataValues[ i ];
                    if ( !columnNamesToValues.containsKey( columnName ) ) {
                        columnNamesToValues.put( columnName, columnValue );
                    }
                }
            }
            return columnNamesToValues;
        }

    /**
     * Examines the first line of any pseudo-CSV format to determine the column names.
     *
     * @param raf
     *        Random-access stream containing CSV-formatted data with a header.
     * @return The column names in the stream, or null if the expected header was not present.
     */
    static String[] parseColumnNamesFromHeaderRow( LongRandomAccessFile raf ) throws IOException
        {
            String[] result = null;
            // The stream position may be anywhere after earlier reads.
            raf.seek( 0L );
            String line = raf.readLine();
            // Two header formats are accepted:
            //     Time(longsecs),Time(UTC),<comma separated list of data columns>
            //     Time(longsecs), Time(date-time), <comma separated list of data columns>
            if ( line != null && ( line.startsWith( "Time(longsecs),Time(UTC)," ) || line.startsWith( "Time(longsecs), Time(date-time), " ) ) ) {
                // The header is decoded like data rows, so its field count can be compared with
                // theirs.
                result = decodeSohCsvLine( line );
            }
            return result;
        }

    /**
     * Searches through the wrapped streams to determine the start positions of the rows for each timestamp.
     *
     * @param dataStreams
     *        The streams to index, keyed by their identifiers.
     * @return keys: Timestamps from the data streams. values: for each stream key, the offset of the first row in that
     *         stream with the timestamp.
     */
    static SortedMap<Long,Map<String,Long>> buildTimeToStreamRowIndex( Map<String,LongRandomAccessFile> dataStreams )
            throws IOException
        {
            SortedMap<Long,Map<String,Long>> timeToStreamRowIndex = new TreeMap<Long,Map<String,Long>>();
            for ( Map.Entry<String,LongRandomAccessFile> entry : dataStreams.entrySet() ) {
                String streamKey = entry.getKey();
                LongRandomAccessFile raf = entry.getValue();
                // Skips the header, so the pointer marks the start of the first data row.
                raf.seek( 0L );
                raf.readLine();
                Long offsetInStream = raf.getPointer();
                List<String> consecutiveInvalidLines = new ArrayList<String>();
                // offsetInStream holds the start offset of the line about to be read.
                String dataLine;
                while ( ( dataLine = raf.readLine() ) != null ) {
                    int firstComma = dataLine.indexOf( ',' );
                    // The timestamp is the text before the first comma, or the whole line if there
                    // is no comma. An empty line fails to parse and counts as invalid.
                    String timestampString = firstComma < 0 ? dataLine : dataLine.substring( 0, firstComma );
                    int numConsecutiveInvalidLines = consecutiveInvalidLines.size();
                    Long timestamp;

                    try {
                        timestamp = Long.valueOf( timestampString, 10 );
                    } catch ( NumberFormatException e ) {

                        consecutiveInvalidLines.add( dataLine );
                        numConsecutiveInvalidLines++;

                        final int MAX_INVALID_LINES = 10;
                        // The counter resets at each valid line. Nine bad lines followed by a good
                        // one are logged and indexing goes on, but the tenth bad line in a row
                        // stops reading this stream. Rows indexed before that point are kept.
                        if ( numConsecutiveInvalidLines == MAX_INVALID_LINES ) {

                            Log.error( CLASS_NAME, 2, new StringBuilder()
                                .append( THE_CSV_DATA_OPEN_QUOTE ).append( streamKey ).append( CLOSE_QUOTE_CONTAINS )
                                .append( MAX_INVALID_LINES ).append( " consecutive line(s) which do not start with a valid timestamp and were ignored." )
                                .append( " The rest of the data will thus also be ignored." )
                                .append( THE_LAST_OF_THESE_CORRUPT_LINES_IS_OPEN_QUOTE ).append( consecutiveInvalidLines.get( numConsecutiveInvalidLines - 1 ) ).append( CLOSE_QUOTE_PERIOD )
                                .toString()
                            );

                            break;
                        }

                        offsetInStream = raf.getPointer();
                        continue;
                    }

                    // got here because this is a valid line
                    if ( numConsecutiveInvalidLines > 0 ) {
                        Log.error( CLASS_NAME, 3, new StringBuilder()
                            .append( THE_CSV_DATA_OPEN_QUOTE ).append( streamKey ).append( CLOSE_QUOTE_CONTAINS )
                            .append( numConsecutiveInvalidLines ).append( " consecutive line(s) which do not start with a valid timestamp." )
                            .append( THE_LAST_OF_THESE_CORRUPT_LINES_IS_OPEN_QUOTE ).append( consecutiveInvalidLines.get( numConsecutiveInvalidLines - 1 ) ).append( CLOSE_QUOTE_PERIOD )
                            .toString()
                        );

                        consecutiveInvalidLines.clear();
                    }

                    Map<String,Long> streamRow;
                    // One map per timestamp is shared by all streams. Data rows need not be
                    // sorted, because the TreeMap orders the timestamps.
                    if ( !timeToStreamRowIndex.containsKey( timestamp ) ) {
                        streamRow = new HashMap<String,Long>();
                        timeToStreamRowIndex.put( timestamp, streamRow );
                    } else {
                        streamRow = timeToStreamRowIndex.get( timestamp );
                    }
                    // If a stream repeats a timestamp, only its first row is indexed.
                    if ( !streamRow.containsKey( streamKey ) ) {
                        streamRow.put( streamKey, offsetInStream );
                    }
                    offsetInStream = raf.getPointer();
                }
            }
            return timeToStreamRowIndex;
        }

    /**
     * Determines which data columns appear in any of the given streams.
     *
     * @param streamHeaders
     *        The column names of each stream.
     * @return Set of all column names present in any values in the given Map.
     */
    static SortedSet<String> mergeColumnNames( Map<?,String[]> streamHeaders )
        {
            // The names are sorted alphabetically and include the time columns of each header.
            SortedSet<String> masterColumnNames = new TreeSet<String>();
            for ( String[] columnNames : streamHeaders.values() ) {
                for ( String columnName : columnNames ) {
                    if ( !masterColumnNames.contains( columnName ) ) {
                        masterColumnNames.add( columnName );
                    }
                }
            }
            return masterColumnNames;
        }

    /**
     * Parses a line of the dual-timestamp state of health CSV format.
     *
     * @param line
     *        Row of text containing 2 time fields followed by a variable number of value fields, which may be blank.
     * @return The tokens of the line.
     */
    static String[] decodeSohCsvLine( String line )
        {
            // Header and data rows go through this same decoder, so their field counts are
            // comparable.
            return CSVFile.decodeCsvLine( line, 2, 1 );
        }
}
