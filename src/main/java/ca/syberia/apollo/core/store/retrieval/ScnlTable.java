/*
 * Keeps a map from channel fields to ChannelMapItem values holding network, station, channel and
 * location names, and converts between that map and an RDF triples bundle stored as Turtle in a
 * file. The map is filled in one of two ways: by reading an existing file through load and
 * makeScnlMap, or by generating triples for a list of channel ids from global metadata and parsing
 * them back. Callers can then change entries with put before calling writeScnTable. Writing reuses
 * the stored triples for each channel whose item is unchanged, rebuilds the rest from metadata,
 * and overwrites the file.
 */
package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.RdfSchema;
import ca.syberia.field.Token;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.InstrumentMetadata;
import ca.syberia.meta.MetadataException;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.TurtleReader;
import ca.syberia.rdf.TurtleWriter;
import ca.syberia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Maps channels to their SEED network, station, channel and location names,
 * as stored in the StationTable file
 */
public class ScnlTable implements Cloneable
{
  /**
   * Returned by getFileName whenever m_fileName is null or blank.
   */
  private static final String STATION_TABLE_FILE_NAME = "StationTable.scnl";

  public static final Token NMX_TYPE_SEED_NETWORK_NAME = PredefinedTokens.NMX_TYPE_SEED_NETWORK_NAME;
  public static final Token NMX_TYPE_SEED_STATION_NAME = PredefinedTokens.NMX_TYPE_SEED_STATION_NAME;
  public static final Token NMX_TYPE_SEED_LOCATION = PredefinedTokens.NMX_TYPE_SEED_LOCATION;
  public static final Token NMX_TYPE_SEED_CHANNEL_NAME = PredefinedTokens.NMX_TYPE_SEED_CHANNEL_NAME;

  // put unique node onto these (parts of the channel node)
  public static final Token NETWORK = PredefinedTokens.RESOURCE_SEED_NETWORK;
  public static final Token STATION = PredefinedTokens.RESOURCE_SEED_STATION;
  public static final Token LOCATION = PredefinedTokens.RESOURCE_SEED_LOCATION;
  public static final Token CHANNEL1 = PredefinedTokens.RESOURCE_SEED_CHANNEL1;
  public static final Token CHANNEL2 = PredefinedTokens.RESOURCE_SEED_CHANNEL2;
  public static final Token CHANNEL3 = PredefinedTokens.RESOURCE_SEED_CHANNEL3;
  /**
   * Indexed by the zero-based index from getChannelIndex, so a metadata index of 1 selects
   * CHANNEL1 and an index of 3 selects CHANNEL3.
   */
  private static final Token[] CHANNEL_URIS = new Token[] {CHANNEL1, CHANNEL2, CHANNEL3}; // used to index
  // for each channel: one type triple, four for the channel name
  // and three each for network, station and location
  public static final int TRIPLES_PER_CHANNEL = 14;

  private String m_fileName;
  /**
   * Keys are channel fields and values are ChannelMapItem; makeScnlMap stores null for channels
   * whose names are incomplete, so a key can map to null.
   */
  private Map m_map = new HashMap();

  /**
   * Fails with IOException before reading anything when the path is missing or is a directory;
   * read and parse failures from load propagate unchanged.
   */
  public ScnlTable(String fileName) throws IOException
  {
    setFileName(fileName);
    File file = new File(fileName);
    if (file.exists() == false)
      throw new IOException("Station table file: "+fileName+" does not exist.");

    if (file.isDirectory() == true)
      throw new IOException("Station table file: "+fileName+" is a directory.");

    setScnlMap(makeScnlMap(fileName));
  }

  /**
   * The names are built from metadata here, so nothing is read from fileName, which only becomes
   * the write target; channels must be three comma-separated names and the location is fixed to
   * two spaces.
   */
  public ScnlTable(String fileName, String network, String channels, List ids) throws Exception
  {   
    setFileName(fileName);
    createScnlMapping(network, ids, buildChannelStrings(channels), "  ");
  }

  /**
   * Only the first three entries of channels are used, by index 0 to 2, so the array needs at
   * least three.
   */
  public ScnlTable(String fileName, String network, String[] channels, String location, List ids) throws Exception
  {  
    setFileName(fileName);
    createScnlMapping(network, ids, channels, location);
  }

  /**
   * Used by clone; the map starts empty and getFileName falls back to the default name.
   */
  public ScnlTable()
  {
  }

  /**
   * Generates triples and then parses them back, so the map holds only channels whose triples were
   * produced; channels skipped for metadata errors are absent.
   */
  protected void createScnlMapping(String network, List ids, String[] chanStrings, String location)
    throws MetadataException
  {
    setScnlMap(makeScnlMap(makeTriplesBundle(ids,network, chanStrings,location)));
  }

  /**
   * Parses the whole file as Turtle; an IOException is logged and rethrown, and the stream is
   * closed in finally either way.
   */
  protected TriplesBundle load(String fileName) throws IOException
  {
   FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(new File(fileName));
      TurtleReader reader = new TurtleReader();
      return reader.read(fis);
    }
    catch (IOException e)
    {
      Log.error(this, 10, "Couldn't read file: "+ fileName, e);
      throw e;
    }
    finally
    {
      if (fis != null)
        fis.close();
    }
  }

  /**
   * The new table gets its own HashMap, so put on the clone does not touch the original, but both
   * tables share the same ChannelMapItem objects.
   */
  public synchronized Object clone()
  {
    ScnlTable result = new ScnlTable();
    result.m_fileName = getFileName();
    result.m_map = new HashMap();
    // clone the map
    for (Iterator i = getScnMap().keySet().iterator(); i.hasNext();)
    {
      NmxField channel = (NmxField)i.next();
      result.m_map.put(channel, get(channel));
    }

    return result;
  }

  /**
   * Network and location names are shared by all channels; each channel's name is picked by its
   * index in the instrument metadata, and its station name comes from its instrument id. The
   * bundle is sized for 14 triples per id.
   */
  protected TriplesBundle makeTriplesBundle(List channels, String network, String[] chanStrings, String location)
    throws MetadataException
  {
    GlobalMetadata globalMetadata = ApolloServiceLocator.getServiceLocator().getMetadata();
    TriplesBundle triples = TriplesBundle.load(TRIPLES_PER_CHANNEL * channels.size());
    NmxField networkNameField = NmxFieldFactory.load(network);
    NmxField locationNameField = NmxFieldFactory.load(location);
    // Holds one name per zero-based channel index; for example, a channel at metadata index 2 gets
    // chanStrings[1].
    NmxField[] channelNameFields = new NmxField[3];
    channelNameFields[0] = NmxFieldFactory.load(chanStrings[0]);
    channelNameFields[1] = NmxFieldFactory.load(chanStrings[1]);
    channelNameFields[2] = NmxFieldFactory.load(chanStrings[2]);

    for (Iterator i = channels.iterator(); i.hasNext();)
    {
      NmxField channel = (NmxField)i.next();
      try
      {
        InstrumentId instrumentId = globalMetadata.getInstrumentIdForResource(channel);
        // Runs first because getChannelIndex throws before any triple is added, so a channel
        // missing from metadata leaves no partial triples behind.
        addChannelTriples(triples, channelNameFields, channel, instrumentId);
        NmxField stationNameField = NmxFieldFactory.load(ChannelMapItem.getStationFromInstumentId(instrumentId));
        addChannelTypeTriple(triples, channel);
        addNetworkTriples(triples, networkNameField, channel);
        addStationTriples(triples, stationNameField, channel);
        addLocationTriples(triples, locationNameField, channel);
      }
      catch (MetadataException e)
      {
        // Only MetadataException is caught here, so the other channels are still processed after
        // one fails.
        Log.warning(this, 15, "Channel: "+channel+" was not added to scnl map", e);
      }
    }

    return triples;
  }

 /**
  * Create a triples bundle from this map object, reusing the triples
  * on disk for channels whose entry is unchanged.
  */

  protected TriplesBundle makeTriplesBundleFromMap()
    throws MetadataException
  {
    Map onDiskScnlMap = null;
    TriplesBundle onDiskTriples = null;
    // get map from the file on disk, may not exist:
    try
    {
     // A missing or unreadable file is treated as an empty map, so every entry is then rebuilt
     // from metadata.
     onDiskTriples = load(getFileName());
     onDiskScnlMap = makeScnlMap(onDiskTriples);
    }
    catch (IOException e)
    {
      Log.warning(this, 11, "Problem reading exsisting file assuming empty ...", e);
      onDiskScnlMap = new HashMap();
    }

    // get global metadata from the service locator

    GlobalMetadata globalMetadata = ApolloServiceLocator.getServiceLocator().getMetadata();
    TriplesBundle triples = TriplesBundle.load(TRIPLES_PER_CHANNEL * getScnMap().size());

    Iterator i = getScnMap().keySet().iterator();
    while (i.hasNext())
    {
      NmxField channel = (NmxField)i.next();
      ChannelMapItem channelMapItem = get(channel);
      // Entries parsed with incomplete names are left out of the written file.
      if (channelMapItem == null)
        continue;

      ChannelMapItem onDiskMapItem = get(onDiskScnlMap, channel);
      // An unchanged entry copies its stored triples, including any extra triples on the channel
      // and its parts. A changed or new entry is rebuilt from the item's names. A SchemaException
      // while copying leaves that channel out, with a warning.
      if (channelMapItem.equals(onDiskMapItem) == true)
      {
        try
        {
          triples.addTriples(addTriplesFromDisk(channel,onDiskTriples).getTriples());
        }
        catch (SchemaException e)
        {
          Log.warning(this, 12, "Problem adding triples from disk for channel: "+channel, e);
        }
      }
      else
        createAndAddTriples(globalMetadata,triples,channel,channelMapItem);
    } // while
   return triples;
  }

  /**
   * Collects every triple whose subject is the given node and then, through recursion, the triples
   * of each part that the metadata bundle lists for it, such as the network, station, location and
   * channel nodes.
   */
  protected TriplesBundle addTriplesFromDisk(NmxField subject, TriplesBundle onDiskTriples)
    throws SchemaException
  {
    TriplesBundle triples = TriplesBundle.load(TRIPLES_PER_CHANNEL);
    TriplesBundle triplesWithSubject = onDiskTriples.getWithSubject(subject);
    triples.addTriples(triplesWithSubject.getTriples());
    MetaBundle metaBundle = new MetaBundle(triplesWithSubject);
    List parts = metaBundle.getParts(subject);
    Iterator i = parts.iterator();
    while (i.hasNext())
    {
      NmxField partSubject = (NmxField)i.next();
      triples.addTriples(addTriplesFromDisk(partSubject, onDiskTriples).getTriples());
    }
    return triples;
  }

  /**
   * Produces the same triples as makeTriplesBundle but takes every name from the map item. The
   * channel index is still looked up in current metadata, so a channel that is no longer known is
   * logged and omitted.
   */
  private void createAndAddTriples(GlobalMetadata globalMetadata, TriplesBundle triples, NmxField channel, ChannelMapItem channelMapItem) {
    try
    {
      InstrumentId instrumentId = globalMetadata.getInstrumentIdForResource(channel);
      addChannelTriples(triples, NmxFieldFactory.load(channelMapItem.getChannelName()), channel, instrumentId);
      addChannelTypeTriple(triples, channel);
      addNetworkTriples(triples, NmxFieldFactory.load(channelMapItem.getNetworkName()), channel);
      addStationTriples(triples, NmxFieldFactory.load(channelMapItem.getStationName()), channel);
      addLocationTriples(triples, NmxFieldFactory.load(channelMapItem.getLocation()), channel);
    }
    catch (MetadataException e)
    {
      Log.warning(this, 15, "Channel: "+channel+" was not added to scnl map", e);
    }
  }

  /**
   * makeScnlMap finds channels only by this time-series type, so without this triple a channel
   * would not be read back.
   */
  private void addChannelTypeTriple(TriplesBundle triples, NmxField channel) {
    triples.addTriple(
              new Triple(channel, PredefinedTokens.RDF_TYPE,
                PredefinedTokens.NMX_TYPE_TIME_SERIES, false));
  }

  /**
   * Selects the name for this channel from the three-entry array by its zero-based index.
   */
  private void addChannelTriples(TriplesBundle triples, NmxField[] channelNameFields, NmxField channel, InstrumentId instrumentId) throws MetadataException {
    int channelIndex = getChannelIndex(instrumentId, channel);
    NmxField channelName = channelNameFields[channelIndex];
    addChannelTriples(triples, channel, channelIndex, channelName);
  }

  private void addChannelTriples(TriplesBundle triples, NmxField channelName, NmxField channel, InstrumentId instrumentId) throws MetadataException {
    int channelIndex = getChannelIndex(instrumentId, channel);
    addChannelTriples(triples, channel, channelIndex, channelName);
  }

  /**
   * Adds four triples: the hasPart link to the channel part node, its name value, its type, and
   * its one-based index, so index 0 is stored as 1.
   */
  private void addChannelTriples(TriplesBundle triples, NmxField channel, int channelIndex, NmxField channelName) {
    NmxField channelField = MultiField.get(channel, CHANNEL_URIS[channelIndex]);
    triples.addTriple(
              new Triple(channel, PredefinedTokens.DC_HAS_PART, channelField, false));

    triples.addTriple(
              new Triple(channelField, RdfSchema.RDF_VALUE,
                channelName, true));

    triples.addTriple(
              new Triple(channelField, PredefinedTokens.RDF_TYPE,
                NMX_TYPE_SEED_CHANNEL_NAME, false));

    triples.addTriple(
              new Triple(channelField, PredefinedTokens.NMX_TERMS_INDEX,
                new NmxNumber(channelIndex + 1), true));
  }

  /**
   * Adds three triples for the location part node under the channel: the hasPart link, the value
   * and the type. getValueOfType later finds this node by that type.
   */
  private void addLocationTriples(TriplesBundle triples, NmxField locationNameField, NmxField channel) {
    NmxField locationField = MultiField.get(channel, LOCATION);
    triples.addTriple(
              new Triple(channel, PredefinedTokens.DC_HAS_PART, locationField, false));

    triples.addTriple(
              new Triple(locationField, RdfSchema.RDF_VALUE,
                locationNameField, true));
    triples.addTriple(
              new Triple(locationField, PredefinedTokens.RDF_TYPE,
                NMX_TYPE_SEED_LOCATION, false));
  }

  /**
   * Same three-triple pattern as the location, for the station part.
   */
  private void addStationTriples(TriplesBundle triples, NmxField stationNameField, NmxField channel) {
    NmxField stationField = MultiField.get(channel, STATION);
    triples.addTriple(
              new Triple(channel, PredefinedTokens.DC_HAS_PART, stationField, false));

    triples.addTriple(
              new Triple(stationField, RdfSchema.RDF_VALUE,
                stationNameField, true));
    triples.addTriple(
              new Triple(stationField, PredefinedTokens.RDF_TYPE,
                NMX_TYPE_SEED_STATION_NAME, false));
  }

  /**
   * Same three-triple pattern as the location, for the network part.
   */
  private void addNetworkTriples(TriplesBundle triples, NmxField networkNameField, NmxField channel) {
    NmxField networkField = MultiField.get(channel, NETWORK);
    triples.addTriple(
              new Triple(channel, PredefinedTokens.DC_HAS_PART, networkField, false));

    triples.addTriple(
              new Triple(networkField, RdfSchema.RDF_VALUE,
                networkNameField, true));
    triples.addTriple(
              new Triple(networkField, PredefinedTokens.RDF_TYPE,
                NMX_TYPE_SEED_NETWORK_NAME, false));
  }

  /**
   * Converts the one-based index from the instrument's metadata to zero-based; for example, 3
   * becomes 2 and selects CHANNEL3. Throws MetadataException when the instrument metadata is
   * missing or the channel is not found (-1).
   */
  protected int getChannelIndex(InstrumentId instrumentId, NmxField channel) throws MetadataException {
    GlobalMetadata globalMetadata = ApolloServiceLocator.getServiceLocator().getMetadata();
    InstrumentMetadata metadata = globalMetadata.getInstrumentMetadata(instrumentId);
    if (metadata == null)
      throw new MetadataException("Couldn't get instrument metadata for: "+instrumentId);

    int index = metadata.getMetaBundle().getIndex(channel);
    if (index == -1)
    {
      String msg = "Couldn't get the index of channel: "+channel+" for instrument: "+instrumentId;
      throw new MetadataException(msg);
    }

    return index - 1;
  }

  protected HashMap makeScnlMap(String fileName) throws IOException {
    TriplesBundle bundle = load(fileName);
    return makeScnlMap(bundle);
  }

  /**
   * Every resource typed as a time series becomes a key, even when createChannelMapItem returns
   * null for it.
   */
  protected HashMap makeScnlMap(TriplesBundle bundle) {
    HashMap map = new HashMap();
    MetaBundle metaBundle = new MetaBundle(bundle);
    Set channels = metaBundle.getResourcesOfType(PredefinedTokens.NMX_TYPE_TIME_SERIES);
    for (Iterator i = channels.iterator(); i.hasNext();)
    {
      NmxField channel = (NmxField)i.next();
      map.put(channel, createChannelMapItem(metaBundle, channel));
    }
    return map;
  }

  /**
   * StringTokenizer skips empty tokens, so "a,,b" yields two tokens and is rejected. Spaces are
   * kept, so "a, b,c" gives "a", " b" and "c".
   */
  private String[] buildChannelStrings(String channels)
    throws Exception
  {
    StringTokenizer st = new StringTokenizer(channels, ",");
    if (st.countTokens() != 3)
    {
      throw new Exception("The channels, "+channels+
          " must be a comma-delimited String with three values.");
    }
    String[] retStrs = new String[3];
    for (int i = 0; i < retStrs.length; i ++) retStrs[i] = st.nextToken();
    return retStrs;
  }
  
  /**
   * The bundle is built before the output stream is opened. This matters because
   * makeTriplesBundleFromMap reads the current file, which FileOutputStream would truncate, and
   * because a build failure then leaves the existing file untouched.
   */
  public void writeScnTable() throws IOException, MetadataException {
    FileOutputStream fos = null;
    try
    {
      TurtleWriter writer = new TurtleWriter();
      byte[] bytes = writer.write(makeTriplesBundleFromMap());
      fos = new FileOutputStream(getFileName());
      fos.write(bytes);
    }
    finally
    {
      if (fos != null)
      {
        fos.flush();
        fos.close();
      }
    }
  }

  /**
   * The new name is kept for later writes, and the unchanged-entry comparison is made against that
   * file's contents.
   */
  public void writeScnTable(String fileName) throws IOException, MetadataException {
    setFileName(fileName);
    writeScnTable();
  }

  /**
   * Returns null when any name is missing or blank. Location is checked only for zero length, not
   * trimmed, so a location of spaces, like the two-space default, is accepted, while other names
   * made only of spaces are not.
   */
  protected ChannelMapItem createChannelMapItem(MetaBundle metaBundle, NmxField channel) {
      String networkName = getValueOfType(metaBundle, channel, "Network name", NMX_TYPE_SEED_NETWORK_NAME);
      String stationName = getValueOfType(metaBundle, channel, "Station name", NMX_TYPE_SEED_STATION_NAME);
      String location = getValueOfType(metaBundle, channel, "Location", NMX_TYPE_SEED_LOCATION);
      String channelName = getValueOfType(metaBundle, channel, "Channel name", NMX_TYPE_SEED_CHANNEL_NAME);

      if (networkName == null || networkName.trim().length() == 0 ||
            stationName == null || stationName.trim().length() == 0 ||
            location == null || location.length() == 0 ||
            channelName == null || channelName.trim().length() == 0)
      {
        return null;
      }
      else
      {
        return new ChannelMapItem(networkName , stationName,  channelName,  location);
      }
  }

  /**
   * Finds the channel's part node of the given type and returns its value as a string; logs and
   * returns null when there is no value or when any exception occurs.
   */
  protected String getValueOfType(MetaBundle bundle, NmxField channel, String errorText, Token type) {
    try
    {
      NmxField subject = bundle.getPartOfType(channel, type);
      NmxField value = bundle.getValue(subject);
      if (value == null)
      {
        Log.error(this, 1, errorText+" not found for :" + channel);
        return null;
      }
      return value.toString();
    }
    catch (Exception e)
    {
      Log.error(this, 2, errorText+" not found for :" + channel, e);
      return null;
    }
  }

  /**
   * Returns null both for unknown channels and for channels whose names were incomplete when
   * parsed.
   */
  public ChannelMapItem get(NmxField channel)
  {
     return get(getScnMap(), channel);
 }

 public ChannelMapItem get(Map scnlMap, NmxField channel)
 {
     return (ChannelMapItem)scnlMap.get(channel);
 }

  /**
   * Replaces any existing entry; the change reaches the file only through writeScnTable.
   */
  public void put(NmxField channel, ChannelMapItem item)
  {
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

  private void setScnlMap(Map map)
  {
    m_map = map;
  }

  private void setFileName(String name) {
    m_fileName = name;
  }
  
  public String getFileName()
  {
    // A relative default name is resolved against the process working directory when the file is
    // opened.
    if (m_fileName == null || m_fileName.trim().length() == 0)
      return STATION_TABLE_FILE_NAME;
    else
      return m_fileName;
  }

}
