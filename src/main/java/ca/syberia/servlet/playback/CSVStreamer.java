package ca.syberia.servlet.playback;

import ca.syberia.apollo.status.SohData;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.NPPacket;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.store.MetaBundle;
import ca.syberia.store.NPStore;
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
 * Streams NPStore packets in CSV format.  Columns are
 * specified as a Collection of NPTripleSubjects.  If the
 * columns are known beforehand, they can be supplied to
 * the constructor.  Columns that are groups are expanded
 * into the channels of the group.
 * 
 */
public class CSVStreamer extends PlaybackStreamer
{
	/** Nanoseconds in one second. */
	private static final long NS_PER_SEC = 1000000000;
	
	/** Standard delimiter for CSV. */
	private static final char STD_DELIM = ',';
	
	/** Delimiter for column values. */
	private static final String COL_DELIM = ", ";
	
	/** Delimiter for ending rows. */
	private static final String CR_DELIM = "\r\n";
	
	/** Place holder for delimiters in content. */
	private static final char PLACE_HOLDER = ';';
	
	/**
	 * Up to six decimals with trailing zeros dropped: 45.5 prints as "45.5" and 45.1234567 as
	 * "45.123457".
	 */
	private static final DecimalFormat LOCATION_FORMATTER = 
		new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.US));
	
	/** Collection of NPTripleSubjects or Strings.  Used to ensure consistent column
	 * 	content, headers and order. */
	private Collection m_columns;
	
	/** Column groups; key is the group, value is the sorted list of its
	 * 	channel subjects. */
	private Map m_columnGroups;
	
	/** Record writer.
	 * 
	 */
	private OutputStreamWriter m_writer;

	/** Whether latitude, longitude and altitude columns are written. */
	private boolean m_includeLocation = false;

	/** Default constructor. */
	public CSVStreamer()
	{
		super();
	}
	
	public CSVStreamer(OutputStream stream)
	{
		setOutputStream(stream);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param columns  Multi-valued NPTripleSubjects.
	 */
	public CSVStreamer(Collection columns)
	{
		setColumns(columns);
	}

	/**
	 * Constructor
	 * 
	 * @param columns  Multi-valued NPTripleSubjects.
	 * @param stream OutputStream.
	 */
	CSVStreamer(Collection columns, OutputStream stream)
	{
		this(columns);
		setOutputStream(stream);
	}

	protected void setSettings(PlaybackSettings settings)
	{
		Collection columns = settings.getColumns();
		if (columns != null)
		{	setColumns(columns);
		}
		// Only this format value turns location columns on. Any other value leaves the current
		// setting unchanged.
		if (settings.getDataFormat() == 8)
		{	setIncludeLocation(true);
		}
	}

	public void setIncludeLocation(boolean b)
	{	m_includeLocation = b;
	}
	
	public boolean isIncludeLocation()
	{	return m_includeLocation;
	}
	
	public void setOutputStream(OutputStream out)
	{
		super.setOutputStream(out);
		// processPacket writes through m_writer, so a stream must be set before the first packet
		// arrives.
		m_writer = new OutputStreamWriter(getOutputStream());
	}
	
	public void setColumns(Collection columns)
	{
		// Only plain columns are replaced here. Groups added by earlier calls stay in
		// m_columnGroups.
		m_columns = new ArrayList(columns.size());
		MetaBundle meta = getMetadata();
		Iterator it = columns.iterator();
		while (it.hasNext())
		{	Object column = it.next();
			// Group columns are expanded into their channels. Plain columns keep the caller's
			// order.
			if (meta.isGroup(column))
			{	addColumnGroup(column);
			}
			else
			{	m_columns.add(column);
			}
		}
	}
	
	private void addColumnGroup(Object column)
	{	
		if (m_columnGroups == null)
		{	m_columnGroups = new LinkedHashMap();
		}
		// A group given twice is expanded only once.
		if (!m_columnGroups.keySet().contains(column))
		{	ArrayList channels = new ArrayList(
				getMetadata().getChannelsInGroup(column));
			// Sorting fixes the channel order so header and rows line up. The channel subjects
			// must be mutually comparable.
			Collections.sort(channels);
			m_columnGroups.put(column, channels);
		}
	}
	
	private Collection getColumns()
	{	return m_columns;
	}
	
	/** Returns key is column group, value is list of channel subjects.*/
	private Map getColumnGroups()
	{	return m_columnGroups;
	}
	
	public void processPacket(NPPacket packet)
	{
		// This relies on super.processPacket counting the packet afterwards, so the header is
		// written exactly once, before the first row.
		if (getNumPacketsProcessed() == 0)
		{	writeHeader();
		}

		writeRecord(packet);

		super.processPacket(packet);
	}
	
	/**
	 * Writes one CSV row for the packet; the row is only written if
	 * it contains data.
	 * 
	 * @param packet
	 * @return true if a row was written
	 */
	protected boolean writeRecord(NPPacket packet)
	{
		boolean wroteRecord = false;
		try
		{
			// Build the row locally so that it can be dropped if empty
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			OutputStreamWriter myWriter = new OutputStreamWriter(
					stream, "UTF-8");
			boolean wroteData = false;
			TriplesBundle triples = packet.getTriples();
			writeTimes(myWriter, packet);
			if (isIncludeLocation())
			{	EarthLocation location = packet.getLocation();
				writeLocation(location, myWriter);
			}
			Collection columns = getColumns();
			// The separator between plain and group columns is written whenever there are plain
			// columns, as in the header.
			if (writeRecordColumns(myWriter, triples, columns))
			{	wroteData = true;
			}
			if (!columns.isEmpty())
			{	myWriter.write(COL_DELIM);
			}

			Map columnGroups = getColumnGroups();
			if (columnGroups != null)
			{
				Iterator it = columnGroups.entrySet().iterator();
				while (it.hasNext())
				{
					columns = (Collection)((Map.Entry)it.next()).getValue();
					if (writeRecordColumns(myWriter, triples, columns))
					{	wroteData = true;
					}
					if (it.hasNext())
					{	myWriter.write(COL_DELIM);
					}
				}
			}
			myWriter.write(CR_DELIM);
			// A row with no column values is dropped completely, including its times and location.
			if (wroteData)
			{
				myWriter.flush();
				m_writer.write(new String(stream.toByteArray(), "UTF-8"));
				wroteRecord = true;
			}

		} catch(IOException e)
		{
			Log.error(this, 2,
					"Request terminated");
			setDone(true);
		}
		return wroteRecord;
	}

	protected void writeLocation(EarthLocation location, OutputStreamWriter myWriter) throws IOException
	{
		String lat;
		String lon;
		synchronized (LOCATION_FORMATTER)
		{	lat = LOCATION_FORMATTER.format(location.getLatitudeDegrees());
			lon = LOCATION_FORMATTER.format(location.getLongitudeDegrees());
		}
		myWriter.write(lat);
		myWriter.write(COL_DELIM);
		myWriter.write(lon);
		myWriter.write(COL_DELIM);
		myWriter.write(String.valueOf(location.getAltitude()));
		myWriter.write(COL_DELIM);
	}

	/**
	 * Writes the values of the given columns.
	 * 
	 * @param writer
	 * @param triples
	 * @param columns
	 * @return true if any value was written
	 * @throws IOException
	 */
	private boolean writeRecordColumns(Writer writer, TriplesBundle triples, 
	Collection columns) throws IOException
	{
		boolean wrote = false;
		Iterator it = columns.iterator();
		while (it.hasNext())
		{	Object subject = it.next();
			String value = SohData.getLabel(getValue(triples, subject));
			// A missing value leaves its column empty.
			if (value != null && !value.equals("null"))
			{	wrote = true;
			// Commas inside a value become semicolons so they do not split the column: "a,b" is
			// written as "a;b".
			writer.write(value.replace(STD_DELIM, PLACE_HOLDER));
			}
			if (it.hasNext())
			{	writer.write(COL_DELIM);
			}
		}
		return wrote;
	}
	
	/**
	 * Writes the packet time in seconds and as ISO 8601.
	 * 
	 * @param writer
	 * @param packet
	 * @throws IOException
	 */
	private void writeTimes(Writer writer, NPPacket packet) throws IOException
	{
		long time = packet.getTime();

		// Packet times are in nanoseconds. Dividing by 10^6 gives milliseconds for the formatter,
		// and by 10^9 gives whole seconds for the first column. For example, 1500000000123456789
		// ns gives 1500000000 s.
		String timeString = DateFormats.getISO8601()
		.format(time / 1000000);

		writer.write(Long.toString(time / NS_PER_SEC));
		writer.write(COL_DELIM);
		writer.write(timeString);
		writer.write(COL_DELIM);
	}

	private String getValue(TriplesBundle triples, Object subject)
	{
		TriplesBundle value = triples.getWithSubjectPredicate
			(subject, PredefinedTokens.RDF_VALUE);
		// With no value the column gets an empty string. With several values only the first from
		// the iterator is used, and a warning is logged.
		if (value.size() < 1)
		{
			return "";
		}
		if (value.size() > 1)
		{
			Log.warning(this, 5,
			"Multiple values for " + subject);
		}

		return ((NPTriple)value.iterator().next()).getObject();
	}	

	protected void writeHeader()
	{
		try 
		{
			m_writer.write("Time(longsecs)");
			m_writer.write(COL_DELIM);
			m_writer.write("Time(date-time)");
			m_writer.write(COL_DELIM);
			if (isIncludeLocation())
			{
				m_writer.write("Lat (deg)");
				m_writer.write(COL_DELIM);
				m_writer.write("Long (deg)");
				m_writer.write(COL_DELIM);
				m_writer.write("Altitude (m)");
				m_writer.write(COL_DELIM);
			}
			Collection columns = getColumns();
			if (writeColumnHeaders(columns))
			{
				m_writer.write(COL_DELIM);
			}

			Map columnGroups = getColumnGroups();
			if (columnGroups != null)
			{
				Iterator it = columnGroups.entrySet().iterator();
				while (it.hasNext())
				{
					columns = (Collection)((Map.Entry)it.next()).getValue();
					writeColumnHeaders(columns);
					if (it.hasNext())
					{
						m_writer.write(COL_DELIM);
					}
				}
			}

			m_writer.write(CR_DELIM);
		} catch (IOException e)
		{
			Log.error(this, 2,
					"Request terminated");
			setDone(true);
		}
	}
	/**
	 * Writes the headers of the given columns.
	 * 
	 * @param columns
	 * @return true if any header was written
	 * @throws IOException
	 */
	private boolean writeColumnHeaders(Collection columns) 
			throws IOException
	{
		boolean wrote = false;
		Iterator it = columns.iterator();
		while (it.hasNext())
		{	wrote = true;
			Object subject = it.next();
			m_writer.write(getColumnHeader(subject));
			if (it.hasNext())
			{	m_writer.write(COL_DELIM);
			}
		}
		return wrote;
	}
	
	/**
	 * Builds a header of the form label(units).
	 * 
	 * @param subject
	 * @return the column header
	 */
	private String getColumnHeader(Object subject)
	{	
		MetaBundle metadata = getMetadata();
		StringBuffer result = new StringBuffer();
		
		String label = metadata.getLabel(subject);
		// Without metadata the subject's text fills both parts, giving "X(X)".
		if (label == null)
		{	label = subject.toString();
		}
		result.append(label);
		
		String units = metadata.getUnitLabel(subject);
		if (units == null)
		{	units = subject.toString();
		}
		result.append("(");
		result.append(units);
		result.append(")");

		return result.toString();
	}


	private MetaBundle getMetadata()
	{
		return NPStore.instance().getMetaManager().getMetadata();
	}

	public void finish()
	{
		super.finish();
		try
		{
			// OutputStreamWriter buffers, so rows still held in it would be lost without this
			// flush.
			m_writer.flush();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

}
