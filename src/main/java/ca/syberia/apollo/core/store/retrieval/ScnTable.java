package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Accepts an RDF/Turtle formatted station table file, reads the network, station
 * and channel values - the SCN values - for each Taurus serial number and builds
 * a table from the data that can be used for run time lookup.
 * <p>
 * For each serial number the following values are stored:
 * <ol>
 * <li>The Station Name</li>
 * <li>The Station Network</li>
 * <li>The channel names for Time Series 1,2, and 3 as follows</li>
 * <li>@prefix rdf: &lt;http://www.w3.org/1999/02/22-rdf-syntax-ns#&gt; .</li>
 * <li>http://example.org/taurus_892/seed/networkName rdf:value &quot;11&quot; .</li>
 * <li>http://example.org/taurus_892/seed/stationName rdf:value &quot;892&quot; .</li>
 * <li>http://example.org/taurus_892/timeSeries1/seed/channelName rdf:value &quot;LHE&quot; .</li>
 * <li>http://example.org/taurus_892/timeSeries2/seed/channelName rdf:value &quot;LHN&quot; .</li>
 * <li>http://example.org/taurus_892/timeSeries3/seed/channelName rdf:value &quot;LHZ&quot; .</li>
 * </ol>
 * </p>
 */
public class ScnTable
{
    private static final String STATION_TABLE_FILE_NAME = "StationTable.txt";
    
	private static final int NOT_FOUND = -1;
	private static final String TAURUS = "taurus_";
	private static final String SLASH = "/";
	
	// @formatter:off
	private static final String TIMESERIES = "timeSeries";
	private static final String DOMAIN      = "http://example.org/";
    private static final String NETWORK     = "seed/networkName";
	private static final String STATION     = "seed/stationName";
	private static final String CHANNEL     = "seed/channelName";
    
	private static final String FILE_PREFIX =
			"@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .";

    private static final String PRE_ID_STR = DOMAIN;
    private static final String POST_ID_NETWORK_STR		 =			SLASH + NETWORK;
    private static final String POST_ID_STATION_STR		 =			SLASH + STATION;
    private static final String POST_ID_CHANNEL1_STR  	 =   		SLASH + TIMESERIES + "1" + SLASH + CHANNEL;
    private static final String POST_ID_CHANNEL2_STR     =         	SLASH + TIMESERIES + "2" + SLASH + CHANNEL;
    private static final String POST_ID_CHANNEL3_STR     =       	SLASH + TIMESERIES + "3" + SLASH + CHANNEL;
	// @formatter:on

    private String m_fileName;
    private Map m_map = new HashMap();
	private TriplesBundle m_triples;
    

    /**
     * Constructor that accepts the file name and builds the map from that file
     *
     * @param fileName
     * @throws java.io.IOException
     */
	public ScnTable(String fileName) throws IOException
	{
		// The name is kept even if the checks below throw.
		setFileName(fileName);
		File file = new File(fileName);
		if (!file.exists())
		{
			throw new IOException("Station table file: " + fileName + " does not exist.");
		}
		if (file.isDirectory())
		{
			throw new IOException("Station table file: " + fileName + " is a directory.");
		}
		String stationTable = getStringFromFile(fileName);
		TriplesBundle bundle = new TurtleReader().read(stationTable);
		setTriplesBundle(bundle);
		setScnMap(makeScnMap(bundle));
	}
    
	/**
	 * Builds the table from the given ids without reading any file. The file name is used only by
	 * a later write.
	 */
	public ScnTable(String fileName, String network, String channels, ArrayList ids) throws Exception
	{
		String[] chanStrings = buildChannelStrings(channels);
		setFileName(fileName);
		TriplesBundle triples = makeTriplesBundle(ids, network, chanStrings);
		setTriplesBundle(triples);
		setScnMap(makeScnMap(triples));
	}

	/**
	 * Leaves an empty map and no triples.
	 */
	public ScnTable()
	{
	}
	
	private void setTriplesBundle(TriplesBundle triples)
	{
		m_triples = triples;
	}
	
	private TriplesBundle getTriplesBundle()
	{
		return m_triples;
	}

	private TriplesBundle makeTriplesBundle(ArrayList ids, String network, String[] chanStrings)
	{
		ArrayList stations = new ArrayList();
		ArrayList networks = new ArrayList();
		ArrayList channels = new ArrayList();
		ArrayList stationSubjects = new ArrayList();
		int stationNameNumber = 1;
		
		// Sorts the caller's list in place. Station numbers follow the sorted order, so the lowest
		// id gets "001".
		Collections.sort(ids);
		Iterator iter = ids.iterator();
		while (iter.hasNext())
		{
			String id = (String)iter.next();
			String stationSubject = DOMAIN + id + POST_ID_STATION_STR;
			// A repeated id is logged and skipped, and it does not use up a station number.
			if (!stationSubjects.contains(stationSubject))
			{
				stationSubjects.add(stationSubject);
				// Station names are zero-padded to three digits by the counter: 1 gives "001", 42
				// gives "042", 1000 gives "1000".
				Triple triple = new Triple(stationSubject, RdfSchema.RDF_VALUE.getString(), getStationName(stationNameNumber++), true);
				stations.add(triple);
				
				triple = new Triple(DOMAIN + id + POST_ID_NETWORK_STR, RdfSchema.RDF_VALUE.getString(), network, true);
				networks.add(triple);
				
				triple = new Triple(DOMAIN + id + POST_ID_CHANNEL1_STR, RdfSchema.RDF_VALUE.getString(), chanStrings[0], true);
				channels.add(triple);
				triple = new Triple(DOMAIN + id + POST_ID_CHANNEL2_STR, RdfSchema.RDF_VALUE.getString(), chanStrings[1], true);
				channels.add(triple);
				triple = new Triple(DOMAIN + id + POST_ID_CHANNEL3_STR, RdfSchema.RDF_VALUE.getString(), chanStrings[2], true);
				channels.add(triple);
			}
			else
			{
				Log.error(this, 1, "Failed to create triples for " + id + "; id already mapped once.");
			}
		}
		// Sized for five triples per id: station, network and three channels. It holds fewer when
		// duplicates were skipped.
		TriplesBundle triples = TriplesBundle.load(5*ids.size());
		// Triples are added grouped by kind: all stations, then all networks, then all channels.
		Iterator iter1 = stations.iterator();
		while (iter1.hasNext())
		{
			triples.addTriple((Triple)iter1.next());
		}
		Iterator iter2 = networks.iterator();
		while (iter2.hasNext())
		{
			triples.addTriple((Triple)iter2.next());
		}
		Iterator iter3 = channels.iterator();
		while (iter3.hasNext())
		{
			triples.addTriple((Triple)iter3.next());
		}
		return triples;
	}

	private HashMap makeScnMap(TriplesBundle bundle)
	{
		HashMap map = new HashMap();
		Set handeledSerialNumbers = new HashSet();
		Iterator iter = bundle.getTriples().iterator();
		while (iter.hasNext())
		{
			Triple triple = (Triple)iter.next();
			String subject = triple.getSubject();
			// Matching is case-insensitive. Subjects without "taurus_" get no map entries,
			// including subjects built from ids passed to the list constructor.
			if (subject.toLowerCase().indexOf(TAURUS) == NOT_FOUND)
			{
				// don't register this entry, it's not a Taurus subject
				continue;
			}
			
			String serialNumber = getTaurusSerialNumber(subject);
			
			// Each serial number appears in five subjects but is mapped only on its first
			// sighting.
			if (handeledSerialNumbers.contains(serialNumber))
			{
				continue;
			}
			
			handeledSerialNumbers.add(serialNumber);
			// Each of time series 1 to 3 gets its own map entry. A series with a missing name is
			// logged and left out without affecting the other two.
			for (int i = 1; i < 4; i++)
			{
				ChannelMapItem item = createChannelMapItem(bundle, serialNumber, i);
				if (item == null)
				{
					Log.error(this, 1, "Couldn't create channel map for serial number: " + serialNumber);
				}
				else
				{
					map.put(createChannel(serialNumber, i), item);
				}
			}
		}
		return map;
	}

	private String[] buildChannelStrings(String channels) throws Exception
	{
		StringTokenizer st = new StringTokenizer(channels, ",");
		// StringTokenizer skips empty tokens, so "LHE,,LHZ" counts as two and is rejected. Spaces
		// are kept, so "LHE, LHN, LHZ" yields " LHN".
		if (st.countTokens() != 3)
		{
			throw new Exception("The channels, " + channels + " must be a comma-delimited String with three values.");
		}
		String[] retStrs = new String[3];
		for (int i = 0; i < retStrs.length; i++)
		{ 
			retStrs[i] = st.nextToken();
		}
		return retStrs;
	}

	private String getStationName(int station)
	{
		// Pads numbers below 100 to three digits. Larger numbers are returned unpadded.
		if (station < 10)
		{
			return "00" + station;
		}
		else if (station < 100)
		{
			return "0" + station;
		}
		return "" + station;
	}

	
	public void writeScnTable() throws IOException
	{
		String fName = getFileName();
		if (fName == null || fName.trim().length() == 0)
		{
			throw new IOException("Station Table File name is not defined");
		}
		
		TriplesBundle triples = getTriplesBundle();
		// An empty bundle is refused so a table file is never written without entries.
		if (triples.size() == 0)
		{
			throw new IOException("No SCN values to write to file");
		}
		
		TurtleWriter writer = new TurtleWriter();
		// The rdf prefix line goes first so the written triples can use the rdf: prefix. getBytes
		// uses the platform default charset.
		String str = FILE_PREFIX + "\n" + writer.getTurtle(triples);
		
		FileOutputStream fos = new FileOutputStream(fName);
		try
		{
			fos.write(str.getBytes());
			fos.flush();
		}
		finally
		{
			fos.close();
		}
	}

	public void writeScnTable(String fileName) throws IOException
	{
		setFileName(fileName);
		writeScnTable();
	}

    /**
     * Populate a channel string for use as a key in the map
	 * @param serialNumber
     * @param i The digitizer time series number: 1, 2, or 3
	 * @return the channel key, or an empty string for any other number
     */
    protected String createChannel(String serialNumber, int i)
    {
		// Keeps only the digits after "taurus_", e.g. "taurus_892" gives 892. Any non-numeric
		// remainder throws NumberFormatException.
		int serial = Integer.parseInt(serialNumber.substring(TAURUS.length()));
		InstrumentId id = new InstrumentId(11, serial);
        String uri = id.toString() + "/";
		if (i == 1)
		{
            return uri += PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_1;
		}
		else if (i == 2)
		{
            return uri += PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_2;
		}
		else if (i == 3)
		{
            return uri += PredefinedTokens.RESOURCE_DIGITIZER_TIME_SERIES_3;
		}
		return "";
    }

    /**
     * Creates the map item holding the network, station and channel names
     * for a serial number and time series.
	 * @param serialNumber
     * @param i The digitizer time series number: 1, 2, or 3
	 * @return the item, or null if any of the names is missing
     */
    protected ChannelMapItem createChannelMapItem(TriplesBundle bundle, String serialNumber, int i)
    {
		String networkName = getNetworkName(bundle, serialNumber);
		String stationName = getStationName(bundle, serialNumber);
		String channelName = getChannelName(bundle, serialNumber, i);
		
		// A blank name counts as missing, so the whole item is dropped.
		if (networkName == null || networkName.trim().length() == 0 ||
			stationName == null || stationName.trim().length() == 0 ||
			channelName == null || channelName.trim().length() == 0)
		{
			return null;
		}

		return new ChannelMapItem(networkName, stationName, channelName);
    }

    protected String getChannelName(TriplesBundle bundle, String serialNumber, int channel)
	{
        // subject URI
		NmxString subjectNmxString = new NmxString(DOMAIN + serialNumber + '/' + TIMESERIES + 
							  							channel + '/' + CHANNEL);

		// A null result means the bundle has no value triple for this subject.
		NmxField channelName = bundle.getSingleObject(subjectNmxString, PredefinedTokens.RDF_VALUE );
		if (channelName == null)
		{
			Log.error(this, 1, "Channel " + channel 
											+ " name not found for serial number:" 
											+ serialNumber);
			return null;
		}
		
		return channelName.getString();
    }

    protected String getStationName(TriplesBundle bundle, String serialNumber)
	{
        // subject URI
		NmxString subjectNmxString = new NmxString(DOMAIN + serialNumber +
						  						   '/' + STATION);
		NmxField stationName = bundle.getSingleObject(subjectNmxString, PredefinedTokens.RDF_VALUE );
		if (stationName == null)
		{
			Log.error(this, 1, "Station name not found for serial number:" 
											+ serialNumber);
			return null;
		}
		
		return stationName.getString();
    }

    protected String getNetworkName(TriplesBundle bundle, String serialNumber)
	{
        // subject URI
		NmxString subjectNmxString = new NmxString(DOMAIN + serialNumber +
						  						   '/' + NETWORK);
		NmxField networkName = bundle.getSingleObject(subjectNmxString, PredefinedTokens.RDF_VALUE );
		if (networkName == null)
		{
			Log.error(this, 12, "Network name not found for serial number:" 
											+ serialNumber);
			return null;
		}
		
		return networkName.getString();
    }
	
    protected String getTaurusSerialNumber(String subject)
	{
		// The search is case-insensitive, but the substring keeps the subject's own case. Later
		// lookups rebuild subjects from it, so they match the same spelling.
		int indexOfTaurus = subject.toLowerCase().indexOf(TAURUS);
		int indexOfSlash = subject.indexOf(SLASH, indexOfTaurus);
		// Returns the text from "taurus_" up to the next slash, e.g.
		// ".../taurus_892/seed/stationName" gives "taurus_892". The subject must contain "taurus_"
		// and a later slash, or substring throws.
		return subject.substring(indexOfTaurus, indexOfSlash);
	}

    protected String getStringFromFile(String fileName) throws IOException
    {		
		String retVal = "";
		FileInputStream inputStream = new FileInputStream(fileName);
		byte bytes[] = new byte[500];
		int howMuch = 0;
		// Reads in 500-byte chunks until read returns -1 at end of file. Each chunk is decoded
		// with the platform default charset.
		try
		{
			while ((howMuch = inputStream.read(bytes)) > 0)
			{
				retVal += new String(bytes, 0, howMuch);
			}
		}
		finally
		{
			inputStream.close();
		}
		
		return retVal;
    }


    /**
     * The entries are kept by the channel's string, as put and the station table file store them.
     */
    public ChannelMapItem get(NmxField channel)
    {
        return (ChannelMapItem)getScnMap().get(channel.toString());
    }

	/**
	 * Stores the SCN values for a channel.
	 * 
	 * @param channel Format: [InstrumentId URI]/[Digitizer Channel name]
	 * @param item Values to use to replace the defined station/channel values in
	 * the equality header subject/object
	 */
    public void put(String channel, ChannelMapItem item)
    {
        // Replaces any item already stored under the same channel.
        getScnMap().put(channel, item);
    }
    
    public int size()
    {
        return getScnMap().size();
    }

	private Map getScnMap()
	{
		return m_map;
	}

	private void setScnMap(Map map)
	{
		m_map = map;
	}
	
	private void setFileName(String name)
	{
		m_fileName = name;
	}

	public String getFileName()
	{
		// Falls back to StationTable.txt, so this never returns null or blank.
		if (m_fileName == null || m_fileName.trim().length() == 0)
		{
			return STATION_TABLE_FILE_NAME;
		}

		return m_fileName;
	}
}
