/*
 * Turns packets into CSV rows, one for each packet that carries a value for at least one
 * configured column. setColumns splits the requested columns into plain columns and closed groups,
 * and expands each group into its sorted channels. processPacket writes the header before the
 * first record, then one row per packet. Each row starts with the two time columns, then optional
 * latitude and longitude, then the plain columns, then one block per group, with the same
 * delimiters as the header so values line up under their titles. Writing the header also records
 * which columns need a unit conversion, which the rows then read, and finish flushes the buffered
 * writer.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import ca.syberia.field.LabelManager;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.TokenConstants;
import ca.syberia.geographic.Position;
import ca.syberia.io.CSVFile;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.rdf.LightWeightTriplesBundle;
import ca.syberia.rdf.NmxRdfModelReadOnly;
import ca.syberia.rdf.RdfModel;
import ca.syberia.apollo.core.status.IncompatibleUnitsException;
import ca.syberia.rdf.schema.units.Units;
import ca.syberia.util.DateFormats;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSVStreamer extends RetrievalStreamer
{
  /**
   * Header titles for the two time columns that buildTimes writes at the start of every row; the
   * trailing comma lets the next titles follow directly.
   */
  public static final String CSV_COMMON_HEADER = "Time(longsecs),Time(UTC),";
  /**
   * US symbols keep a dot as the decimal separator, so a coordinate never adds a comma to the row;
   * the pattern keeps up to six decimals and drops trailing zeros, so 49.5 prints as "49.5" and
   * 49.1234567 as "49.123457".
   */
  public static final DecimalFormat LOCATION_FORMATTER = new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.US));
  public static final String LINE_SEPARATOR = "\r\n";
  /**
   * Replaces commas inside written values, so "a,b" becomes "a;b" and the value stays in one
   * column.
   */
  public static final char PLACE_HOLDER = ';';

  /** regexp representation of the device model name
   * 
   *  \w+  word characters, 1 or more
   */
  static final String DEVICE_MODEL_NAME = "\\w+";
  
  /** regexp representation of the device id
   * 
   *  \d{4,}  digits, 4 or more
   */
  static final String DEVICE_ID = "\\d{4,}";
  
  static final String DEVICE_MODEL_NAME_UNDERSCORE_ID = DEVICE_MODEL_NAME + "_" + DEVICE_ID; 

  /**
   * Matches a whole subject such as "Abc_1234/acquistionStatistics/Def_5678/count" and captures
   * "Def_5678/", the second model-and-id segment with its slash, as group 1.
   */
  static final Pattern ACQUISITION_STATISTICS_COLUMN_PATTERN =
    Pattern.compile("^" + DEVICE_MODEL_NAME_UNDERSCORE_ID + "/acquistionStatistics/(" + DEVICE_MODEL_NAME_UNDERSCORE_ID + "/).+");
    
  /**
   * Units whose numbers are converted before writing, mapped to the unit they are shown in; both
   * getColumnHeader and writeRecordColumns consult it.
   */
  private static final Map<NmxField, NmxField> ACTUAL_UNIT_TO_DISPLAY_UNIT = new HashMap<NmxField, NmxField>()
  {{
    put(PredefinedTokens.NMX_UNIT_MICRODEGREES, PredefinedTokens.NMX_UNIT_DEGREES);
  }};

  /**
   * Header text for display units, checked before any label from the metadata.
   */
  private static final Map<NmxField, String> DISPLAY_UNIT_TO_DISPLAY_TEXT = new HashMap<NmxField, String>()
  {{
    put(PredefinedTokens.NMX_UNIT_DEGREES, "Degrees");     
  }};  
  
  private Collection<NmxField> m_columns;
  /**
   * Maps a column subject to its metadata unit, but only for units listed in
   * ACTUAL_UNIT_TO_DISPLAY_UNIT, and only while the header is being written; rows read it to
   * decide whether to convert.
   */
  private Map<NmxField, NmxField> m_columnUnits;
  /**
   * Maps a group subject to its sorted channels; a LinkedHashMap, so the header and the rows visit
   * groups in the same order. Stays null until a group column is set.
   */
  private Map<NmxField, Collection<NmxField>> m_columnGroups;
  private OutputStreamWriter m_writer;
  private boolean m_includePosition = false;
  /**
   * Per-subject cache of the metadata multiplier and offset, filled on first use by
   * getMultiplerOffset.
   */
  private final Map<NmxField, MultiplierOffset> m_multiplierOffsets = new HashMap<NmxField, MultiplierOffset>();

  public CSVStreamer()
  {
    this((GlobalMetadata) null);
  }
  
  public CSVStreamer(GlobalMetadata globalMetadata)
  {
    super(globalMetadata);    
  }

  public CSVStreamer(OutputStream os)
  {
    this(os,null);
  }
  
  public CSVStreamer(OutputStream os, GlobalMetadata globalMetadata)
  {
    super(globalMetadata);
    setOutputStream(os);
  }
  
  public CSVStreamer(Collection<NmxField> columns)
  {
    this(columns, (GlobalMetadata) null);
  }

  public CSVStreamer(Collection<NmxField> columns, GlobalMetadata globalMetadata)
  {
    super(globalMetadata);
    setColumns(columns);
  }
  
  CSVStreamer(Collection<NmxField> columns, OutputStream os)
  {
    this(columns, os, null);
  }
  
  CSVStreamer(Collection<NmxField> columns, OutputStream os, GlobalMetadata globalMetadata)
  {
    this(columns, globalMetadata);
    setOutputStream(os);
  }
  
  protected void setSettings(RetrievalSettings settings)
  {
    // Columns from the settings replace the current ones only when present; a null list keeps what
    // was set before.
    Collection<NmxField> columns = settings.getColumns();
    if (columns != null)
    {
      setColumns(columns);
    }
  }
  
  public void setIncludePosition(boolean b)
  {
    m_includePosition  = b;
  }
  
  public boolean isIncludePosition()
  {
    return m_includePosition;
  }
  
  /** Sets the OutputStream to be written to. This method must be called before processPacket is called.
   * 
   */
  public void setOutputStream(OutputStream os)
  {
    super.setOutputStream(os);
    // The stream is wrapped without a charset argument, so the header and every row reaching it
    // are encoded with the platform default charset.
    m_writer = new OutputStreamWriter(getOutputStream());
  }

  /** Sets the Columns to be written out to the CSV file.
  */
  public void setColumns(Collection<NmxField> columns)
  {
    // The plain column list and the unit cache are rebuilt on each call; a column the metadata
    // reports as a closed group is stored as a group instead of a plain column.
    m_columns = new ArrayList<NmxField>(columns.size());
    m_columnUnits = new HashMap<NmxField, NmxField>();
    NmxRdfModelReadOnly metadata = getMetadata();
    for (NmxField column : columns)
    {
      if (metadata.isClosedGroup(column))
        addColumnGroup(column);
      else
        m_columns.add(column);
    }
  }
  
  private void addColumnGroup(NmxField column)
  {
    if (m_columnGroups == null)
    {
      m_columnGroups = new LinkedHashMap<NmxField, Collection<NmxField>>();
    }
    // A group listed twice is expanded only once and keeps its first position.
    if (! m_columnGroups.keySet().contains(column))
    {
      // Channels are copied and sorted so the group's column order does not depend on the order
      // the metadata returns them in.
      List<NmxField> channels = new ArrayList<NmxField>(getMetadata().getChannelsInGroup(column));
      Collections.sort(channels);
      m_columnGroups.put(column, channels);
    }
  }
  
  /** Get the Columns to be written out to the CSV file.
   *   
   */
  private Collection<NmxField> getColumns()
  {
    return m_columns;
  }
  
  private Map<NmxField, Collection<NmxField>> getColumnGroups()
  {
    return m_columnGroups;
  }
  
  /** Processes the input packet. It is assumed to be valid.
   */
  public void processPacket(NPPacket packet)
  {
    // The header goes out only while the inherited count of processed packets is still zero, that
    // is, before the first record.
    if (getNumPacketsProcessed() == 0)
    {
      writeHeader();
    }
    writeRecord(packet);
    super.processPacket(packet);
  }
  
  protected boolean hasAtLeastOneColumnOfData(RdfModel triples)
  {
    return hasAtLeastOneColumnOfData(triples, getColumns(), getColumnGroups());
  }
  
  protected static boolean hasAtLeastOneColumnOfData(RdfModel triples, 
                                                     Collection<NmxField> columns, 
                                                     Map<NmxField, Collection<NmxField>> columnGroups)
  {
    boolean result = false;
    // Plain columns are checked first; groups are searched only if none of them has a value,
    // stopping at the first group that has one.
    result = hasAtLeastOneColumnOfData(triples, columns);

    if (! result && columnGroups != null)
    {
      for (Collection<NmxField> cg : columnGroups.values())
      {
        result |= hasAtLeastOneColumnOfData(triples, cg);
        if (result)
        {
          break;
        }
      }
    }
    return result;
  }
  
  protected static boolean hasAtLeastOneColumnOfData(RdfModel triples, Collection<NmxField> columns)
  {
    boolean result = false;
    RdfModel value = null;
    for (NmxField col : columns)
    {
      // A column has data when the triples hold at least one rdf:value statement with that column
      // as subject.
      value = triples.getWithSubjectPredicate(col, PredefinedTokens.RDF_VALUE);
      if (value != null && value.size() > 0)
      {
        result = true;
        break;
      }
    }
    return result;
  }
  
  /** Writes a record for the passed in packet
   * 
   * @param packet the packet to write
   * @return true if a record has been written, false if not
   */
  protected boolean writeRecord(NPPacket packet)
  {
    boolean wroteRecord = false;
    try
    {
      // The row is built in a memory buffer and copied to the output only if a value was written,
      // so a packet whose columns hold nothing leaves no partial row behind.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      OutputStreamWriter csvWriter = new OutputStreamWriter(bytes, "UTF-8");
      
      boolean wroteData = false;
      
      RdfModel triples = packet.getTriples(new LightWeightTriplesBundle());
      
      // A packet with no value for any column produces no row at all.
      if (hasAtLeastOneColumnOfData(triples))
      {
        writeTimes(csvWriter, packet);

        if (isIncludePosition())
        {
          Position p = packet.getPosition();
          writeLocation(p, csvWriter);
        }

        Collection<NmxField> columns = getColumns();

        boolean wroteColumns = writeRecordColumns(csvWriter, triples, columns);
        if (wroteColumns)
        {
          wroteData = true;
        }          
        // This delimiter separates the plain columns from the group blocks that follow, as in the
        // header.
        if (!columns.isEmpty())
        {
          csvWriter.write(CSVFile.COLUMN_DELIMITER);
        }
        
        Map<NmxField, Collection<NmxField>> columnGroups = getColumnGroups();
        if (columnGroups != null)
        {
          Iterator<Map.Entry<NmxField,Collection<NmxField>>> it = columnGroups.entrySet().iterator();
          while (it.hasNext())
          {
            // Each group block is written in full, with empty cells where a channel has no value;
            // blocks are separated as in the header.
            columns = it.next().getValue();
            boolean result = writeRecordColumns(csvWriter, triples, columns);
            if (result)
            {
              wroteData = true;
            }
            if (it.hasNext())
            {
              csvWriter.write(CSVFile.COLUMN_DELIMITER);
            }
          }
        }
        csvWriter.write(LINE_SEPARATOR);
      }
      
      if (wroteData)
      {
        csvWriter.flush();
        // The buffer is decoded from UTF-8 back to text here, and m_writer then encodes it again
        // for the stream.
        m_writer.write(new String(bytes.toByteArray(), "UTF-8"));
        wroteRecord = true; 
      }
    }
    catch (IOException ioe)
    {
      // Any write failure ends the retrieval through setDone with the exception, and the method
      // returns false.
      setDone(ioe);
    }
    return wroteRecord;
  }

  protected void writeLocation(Position location, OutputStreamWriter myWriter)
    throws IOException
  {
    String lat;
    String lon;
    // DecimalFormat is not thread-safe and this instance is shared by all streamers, so formatting
    // is serialized on it.
    synchronized (LOCATION_FORMATTER)
    {
      lat = LOCATION_FORMATTER.format(location.getLatitudeDegrees());
      lon = LOCATION_FORMATTER.format(location.getLongitudeDegrees());
    }
    myWriter.write(lat);
    myWriter.write(CSVFile.COLUMN_DELIMITER);
    myWriter.write(lon);
    // The trailing delimiter lets the plain columns follow, matching the "Lat (deg),Long (deg),"
    // header text.
    myWriter.write(CSVFile.COLUMN_DELIMITER);
  }

  private boolean writeRecordColumns(Writer writer, RdfModel triples, Collection<NmxField> columns)
    throws IOException
  {
    NmxField valueField;
    String value = null;
    boolean wrote = false;
    for (Iterator<NmxField> it = columns.iterator(); it.hasNext();)
    {
      NmxField subject = it.next();
      valueField = getValue(triples, subject);
      if (valueField != null)
      {

        // Numbers may be converted and scaled; any other field is written as its ASCII label from
        // LabelManager, falling back to the field's own string.
        if (valueField.isNumber())
        {
          // Only columns recorded in m_columnUnits during writeHeader are converted, for example a
          // microdegree value into degrees; if the conversion fails, an error is logged and the
          // unconverted value is kept.
          NmxField units = m_columnUnits.get(subject);
          if (m_columnUnits.get(subject) != null)
          {
            try
            {
              double newNumber = Units.convert((NmxNumber)valueField, units, ACTUAL_UNIT_TO_DISPLAY_UNIT.get(units));
              valueField = NmxNumber.get(newNumber);
            }
            catch (IncompatibleUnitsException e)
            {
              Log.error(this, 772, "Error converting field to new units. The value");
            }
          }
          
          // The metadata multiplier and offset are applied to every numeric value, after any unit
          // conversion.
          value = getMultiplerOffset(subject).convert((NmxNumber) valueField).getString();
        }
        else
          value = LabelManager.instance().getAsciiLabel(valueField, valueField.getString());
      }
      else
        value = null;
      if (value != null)
      {
        wrote = true;
        // Replace internal CSV delimiters in output.
        writer.write(value.replace(',', PLACE_HOLDER));
      }
      // A delimiter goes between columns even when a value is missing, so each column keeps its
      // place; none follows the last column.
      if (it.hasNext())
      {
        writer.write(CSVFile.COLUMN_DELIMITER);
      }
    }
    // True when any column produced text, which writeRecord uses to decide whether to keep the
    // row.
    return wrote;
  }
  
  private MultiplierOffset getMultiplerOffset(NmxField subject)
  {
    // Metadata is read once per subject; later values reuse the cached pair.
    MultiplierOffset result = m_multiplierOffsets.get(subject);
    if (result == null)
    {
      result = new MultiplierOffset(subject, getMetadata());
      m_multiplierOffsets.put(subject, result);
    }
    return result;
  }
 
  /** Builds the ISO8601 and longsecs time stamps for the given time (in nanoseconds).
   * 
   * @param timeNanos the time in nanoseconds
   * @return the longsecs and ISO8601 columns, each followed by a delimiter
   */
  public static String buildTimes(long timeNanos)
  {
    // Whole seconds from Time.nanosToSeconds, then ISO 8601 with milliseconds, each followed by a
    // delimiter, in the order of CSV_COMMON_HEADER.
    String timeString = DateFormats.getISO8601WithMillis().formatNanos(timeNanos);
    return Long.toString(Time.nanosToSeconds(timeNanos)) + CSVFile.COLUMN_DELIMITER +
                    timeString + CSVFile.COLUMN_DELIMITER;
  }

  private void writeTimes(Writer writer, NPPacket packet)
      throws IOException
  {
    long timeNanos = packet.getTime();
    String times = buildTimes(timeNanos);
    writer.write(times);
  }
  
  private NmxField getValue(RdfModel triples, NmxField subject)
  {
    RdfModel value = triples.getWithSubjectPredicate(subject, PredefinedTokens.RDF_VALUE);
    // A subject with no value yields the blank token rather than null.
    if (value.size() < 1)
    {
      return TokenConstants.BLANK_TOKEN; // Writing "Blank"
    }
    if (value.size() > 1)
    {
      // When there are several values, only the first one the iterator returns is written, after a
      // warning.
      Log.warning(this, 5, "Multiple values for " + subject);
    }
    return value.iterator().next().getObjectField();
  }

  /** Writes the header line for the CSV file. This can only be
   *  called after the OutputStream has been set.
   * 
   */
  protected void writeHeader()
  {
    try
    {
      // Same order as writeRecord: times, optional position, plain columns, then one block per
      // group; m_writer must already exist, so setOutputStream has to come first.
      m_writer.write(CSV_COMMON_HEADER);
      if (isIncludePosition())
      {
        m_writer.write("Lat (deg),Long (deg),");
      }
      // The separator after the plain columns is written only if there were any, which matches the
      // isEmpty check in writeRecord.
      if (writeColumnHeaders(getColumns()))
      {
        m_writer.write(CSVFile.COLUMN_DELIMITER);
      }
      Map<NmxField,Collection<NmxField>> cg = getColumnGroups();
      if (cg != null)
      {
        Iterator<Map.Entry<NmxField,Collection<NmxField>>> it = cg.entrySet().iterator();
        while (it.hasNext())
        {
          Collection<NmxField> columns = it.next().getValue();
          writeColumnHeaders(columns);       
          if (it.hasNext())
          {
            m_writer.write(CSVFile.COLUMN_DELIMITER);
          }
        }
      }
      m_writer.write(LINE_SEPARATOR);
    }
    catch (IOException ioe)
    {
      setDone(ioe);
    }
  }

  private boolean writeColumnHeaders(Collection<NmxField> columns)
    throws IOException
  {
    boolean wrote = false;
    NmxRdfModelReadOnly metadata = getMetadata();
    for (Iterator<NmxField> it = columns.iterator(); it.hasNext();)
    {
      wrote = true;
      NmxField subject = it.next();
      // getColumnHeader also fills m_columnUnits here, and writeRecordColumns later relies on it.
      m_writer.write(getColumnHeader(subject, metadata, m_columnUnits));
      if (it.hasNext())
      {
        m_writer.write(CSVFile.COLUMN_DELIMITER);
      }
      
    }
    return wrote;
  }
  
  /** Inspects the given subject string for a specific acquisitionStatistics instrument.
   * 
   * @param subject the column subject as a string
   * @return the instrument if found, otherwise empty string.
   */
  static String determineInstrumentPrefix(String subject)
  {
    Matcher matcher = ACQUISITION_STATISTICS_COLUMN_PATTERN.matcher(subject);
    String result = "";
    // matches() requires the whole subject to fit the pattern; any other subject gets no prefix.
    if (matcher.matches())
    {
      result = matcher.group(1);
    }
    return result;
  }

  public static String getColumnHeader(NmxField subject, NmxRdfModelReadOnly metadata, Map<NmxField, NmxField> subjectUnitCache)
  {
    StringBuilder result = new StringBuilder();
    result.append(determineInstrumentPrefix(subject.toString()));
    
    // Without a label, the subject's string becomes the header; with one, a positive index is
    // appended once, so label "Depth" with index 2 gives "Depth 2", and a label already ending in
    // " 2" is left as it is.
    String label = metadata.getLabelString(subject);
    if (label == null)
      label = subject.toString();
    else
    {
      int index = metadata.getIndex(subject);
      if (index > 0)
      {
        String indexSuffix = " " + Integer.toString(index);
        if (! label.endsWith(indexSuffix))
        {
          label = label + indexSuffix;
        }
      }
    }
    result.append(label);
    

    NmxField units = metadata.getUnits(subject);
    if (units != null)
    {
      // For a converted unit, the subject is recorded in the cache and the header shows the
      // display unit, so microdegrees are titled "(Degrees)".
      if (ACTUAL_UNIT_TO_DISPLAY_UNIT.get(units) != null)
      {
        subjectUnitCache.put(subject, units);
        units = ACTUAL_UNIT_TO_DISPLAY_UNIT.get(units);
      }
      // Unit text is the first non-null of the display-text map, the unit's label, the metadata
      // unit label and the unit's string; an empty result leaves out the parentheses.
      String unitsLabel = DISPLAY_UNIT_TO_DISPLAY_TEXT.get(units);
      if (unitsLabel == null)
      {
        unitsLabel = metadata.getLabelString(units);
      }
      if (unitsLabel == null)
      {
        unitsLabel = metadata.getUnitLabel(units);
      }
      if (unitsLabel == null)
        unitsLabel = units.toString();
      if (unitsLabel.length() > 0)
      {
        result.append('(');
        result.append(unitsLabel);
        result.append(')');
      }
    }
    return result.toString(); 
  }
  
  private NmxRdfModelReadOnly getMetadata()
  {
    // Metadata is always the RDF model of the inherited global metadata.
    return getGlobalMetadata().getRdfModel();
  }
  
  public void finish()
  {
    super.finish();
    try
    {
      // Records only reach the stream once the writer is flushed here; a failure is reported
      // through error and logged.
      m_writer.flush();
    }
    catch (IOException e)
    {
      error(e);
      Log.warning(this, 21, "Could not complete CSV writing", e);
    }
  }
  
  static class MultiplierOffset
  {
    private final double m_offset;
    private final double m_multiplier;
    
    MultiplierOffset(NmxField subject, NmxRdfModelReadOnly meta)
    {
      // A missing multiplier defaults to 1 and a missing offset to 0, so a column without them is
      // written unchanged.
      NmxNumber multiplier = meta.getMultiplier(subject);
      NmxNumber offset = meta.getOffset(subject);
      m_offset = offset == null ? 0 : offset.doubleValue();
      m_multiplier = multiplier == null ? 1 : multiplier.doubleValue();
    }
    
    public NmxNumber convert(NmxNumber valueField)
    {
      return valueField.applyMultiplierOffset(m_multiplier, m_offset);
    }
  }
}
