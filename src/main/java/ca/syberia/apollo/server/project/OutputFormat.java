package ca.syberia.apollo.server.project;

import ca.syberia.apollo.server.store.b.j;
import ca.syberia.apollo.server.ui.project.client.OutputFormatUiAdapter;
import ca.syberia.cfg.TemplatedEntry;
import ca.syberia.dataConverter.AbstractDataConverter;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxString;
import ca.syberia.range.TimeRange;
import ca.syberia.util.DateFormats;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A profile of a type of data format to create from the raw data stored
 * in the store.
 */
public abstract class OutputFormat
{
   /** The tag indicator for tags given for the output data */
   private static final char TAG_IDENTIFIER = '%';
   
   /** The tag value for year */
   private static final String YEAR_TAG = "year";

   /** The tag value for month */
   private static final String MONTH_TAG = "month";
   
   /** The tag value for day */
   private static final String DAY_TAG = "day";
   
   /** The tag value for station */
   private static final String STATION_TAG = "station";
   
   /** The tag value for channel */
   private static final String CHANNEL_TAG = "channel";
   
   /** The tag value for time */
   private static final String TIME_TAG = "time";
   
   /** The tag value for projectName */
   private static final String PROJECTNAME_TAG = "project";
   
   /** The tag value for format */
   private static final String FORMAT_TAG = "format";
   
   /** The tag value for network */
   private static final String NETWORK_TAG = "network";

   /** The tag value for instrument */
   private static final String INSTRUMENTID_TAG = "instrument";
   
   /**
    * The type of this format
    * @return type of data format
    */
   public abstract OutputDataFormatType getType();

   /**
    * Get a data downloader for this format type.
    * @param downloadSettings the settings needed to download the data
    * @return a data downloader for the configuration settings
    * specified for the retrieval process
    */
   public abstract  j createDataDownloader(DownloadSettings downloadSettings);
   
   /**
    * Get the retrieval setting file format.
    * @return the retrieval settings file format
    */
   public abstract short getRetrievalSettingsFormat();
   
   /**
    * Get an AbstractDataConverter for the data converter that will output retrieved data
    * files in the correct data format
    * @param baseTempDirectory base directory for writing temporary files 
    * before repackaging into storage dir
    * @param storageDirectory the physical location to store the package
    * @param timeRange time range of output files
    * @return an AbstractDataConverter to use for the file generation process
    */
   public abstract AbstractDataConverter getStoreDataConverter(List<File> baseTempDirectory, 
      File storageDirectory, TimeRange timeRange)  ;
   
   /**
    * The file extension to append to output file names
    * @return the extension, with the period "."
    */
   protected abstract String getFileExtension()  ;
   
   /**
    * Whether the output directory for the retrieved data is created when the
    * output file path is built. Subclasses may override this.
    * @return true if the project output directory should be created from this output format
    */
   protected boolean createOutputDirectory()
   {
      // getOutputFile without the flag uses this to decide whether to create parent directories.
      return true;
   }
   
   /**
    * The data format to indicate for file name tag when creating the file name
    * @return the data format string from the retrieval output format
    */
   public abstract String getDataFormatForFileName();
   
   /**
    * Copy any attributes that need to be saved into the templated entry
    * @param entry the entry to create
    */
   public void copyIntoTemplatedEntry(TemplatedEntry entry) 
      throws Exception
   {
      // The enum name, not the display name, is stored. DataFormatFactory.load reads it back with
      // parseDataFormat.
      entry.setValue(ProjectTemplateCreator.TYPE_RETRIEVAL_PROJECT, 
         ProjectTemplateCreator.DATA_FORMAT_TYPE, 
         new NmxString(getType().name()));
   }
   
   /**
    * Load any custom attributes from the entry template
    * @param entry the entry to load from
    */
   public void loadAttributes(TemplatedEntry entry)
   {
   }
   
   /**
    * Should sort be done on the output data
    * @return true to sort data output
    */
   public boolean isSorted()
   {
      // The base class keeps no sort, combine or record size state. The setters ignore their value
      // and the getters return fixed defaults unless a subclass overrides both.
      return false;
   }
   
   /**
    * Should sort be done on the output data
    * @param sorted true to sort data output
    */
   public void setSorted(boolean sorted)
   {
   }

   
   /**
    * Is the output going to be combined into a single file
    * @return true if the output should be combined into a single file for this format
    */
   public boolean isCombineIntoSingleFile()
   {
      return false;
   }

   /**
    * Should the output be combined into a single file
    * @param combineIntoSingleFile true to combine into a single file
    */
   public void setCombineIntoSingleFile(boolean combineIntoSingleFile)
   {
      // Do nothing
   }
   
   /**
    * The possible data record sizes that can be chosen for this format.
    * @return array of different data record sizes
    */
   public abstract String[] getPossibleDataRecordSizes();   


   /**
    * The data record size for the output files. Defaults to 512.
    * @return the data record size
    */
   public int getDataRecordSize()
   {
      return 512;
   }

   /**
    * The data record size for the output files.
    * @param recordSize the data record size
    */
   public void setDataRecordSize(int recordSize)
   {
   }
   
   /**
    * Convert this format to an OutputFormatUiAdapter
    * @return output format ui adapter
    */
   public OutputFormatUiAdapter getOutputFormatUiAdapter()
   {
      // This display name is what parseDataFormatFromDisplayName accepts, so OutputFormatFactory
      // can rebuild a format from this adapter.
      String displayName = getType().toString();
      
      return 
         new OutputFormatUiAdapter(displayName, 
         isCombineIntoSingleFile(), isSorted(), 
         getDataRecordSize());
   }
   
   /**
    * Build the path and file name for a specific channel output. By default,
    * if createOutputDirectory() is true, then output directories will be created.
    * <P>
    * The format for the path is<P>
    * <BR>  &nbsp;&nbsp;&nbsp;basePath + subdirectory pattern + file extension
    * <BR>For example,<P>
    * <BR>base:~/retrieval/Project1_MiniSEED
    * <BR>subdir: %station/%channel/%year/%month 
    * @param projectSpec the project spec
    * @param instrumentId the instrument id for the id tag. May be null.
    * @param network the network name. May be null.
    * @param station the station name. May be null.
    * @param channel the channel name. May be null.
    * @param timeRange timeRange for the output file
    * @return the new File to build the output file for the timeRange, station, channel, and network
    */
   public File getOutputFile(ProjectSpec projectSpec, InstrumentId instrumentId,
      String network, String station, String channel, TimeRange timeRange)
   {
      return getOutputFile(projectSpec, instrumentId, network, station, channel, timeRange, 
         createOutputDirectory());
   }
   
   /**
    * Build the path and file name for a specific channel output
    * <P>
    * The format for the path is<P>
    * <BR>  &nbsp;&nbsp;&nbsp;basePath + subdirectory pattern + file extension
    * <BR>For example,<P>
    * <BR>base:~/retrieval/Project1_MiniSEED
    * <BR>subdir: %station/%channel/%year/%month 
    * 
    * @param projectSpec the project spec
    * @param instrumentId the instrument id for the id tag. May be null.
    * @param network the network name. May be null.
    * @param station the station name. May be null.
    * @param channel the channel name. May be null.
    * @param timeRange timeRange for the output file
    * @param createDirectories true to create the output directory
    * @return the new File to build the output file for the timeRange, station, channel, and network
    * @throws IllegalArgumentException if the subdirectory pattern is invalid
    */
   File getOutputFile(ProjectSpec projectSpec, InstrumentId instrumentId, String network,
      String station, String channel, TimeRange timeRange, boolean createDirectories)
   {
      // TODO Note the %instrument, %network, and of course others for unsupported
      // tags like %longtag, should be unit tested.
      StringBuffer outputPath = new StringBuffer();
      // The pattern is scanned once. A '%' opens a tag, and the following characters collect in
      // tagBuf until they equal a tag name, ignoring case; the tag is then replaced by its value.
      // Other characters are copied. For example, "%station/%CHANNEL" with station ST01 and
      // channel BHZ gives "ST01/BHZ".
      String subDirString = projectSpec.getSubDirectorySpec();
      int subDirStringCount = subDirString.length() - 1;
      int charCount = 0;
      boolean isTag = false;
      StringBuffer tagBuf = new StringBuffer();
      // For each character in the subDirString
      while ( charCount <= subDirStringCount )
      {
         // A tag closes as soon as it matches a name, so text right after it stays literal:
         // "%yearly" gives the year followed by "ly".
         char next = subDirString.charAt(charCount++);
         // Every character is checked before it is used, tag text included.
         validateChar(next);
         if ( next == TAG_IDENTIFIER ) // Start of new non-escape'd tag
         {
            // A '%' as the last character has no tag after it, so the pattern is rejected.
            if ( charCount > subDirStringCount )
            {
               if ( isTag) // IN already a tag, so deal with it anyway
               {
                  // One trailing separator is dropped so the message shows the bare tag, e.g.
                  // "foo/" as "foo".
                  if ( tagBuf.length() > 0 && tagBuf.lastIndexOf(File.separator) == tagBuf.length()-1 )
                  {
                     tagBuf.deleteCharAt(tagBuf.length()-1);
                  }
                  throw new IllegalArgumentException("Unknown output subdirectory tag -- " + tagBuf);
               }
               throw new IllegalArgumentException("Output subdirectory tag must follow the tag indicator (" +
                  TAG_IDENTIFIER + ").");
            }
            // A new '%' while a tag is still open means the open tag never matched a name, e.g.
            // "%foo/%year" fails on "foo".
            if ( isTag )
            {
               if ( tagBuf.length() > 0 && tagBuf.lastIndexOf(File.separator) == tagBuf.length()-1 )
               {
                  tagBuf.deleteCharAt(tagBuf.length()-1);
               }
               throw new IllegalArgumentException("Unknown output subdirectory tag -- " + tagBuf);
            }
            isTag = true;
            tagBuf = new StringBuffer();
            continue;
         }
         
         if ( isTag ) // just add char to tag for long tags, like %month
         {
            tagBuf.append(next);
            String tag = tagBuf.toString();
            if ( YEAR_TAG.equalsIgnoreCase(tag) ) // add a file name component
            { 
               SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
               // UTC keeps the year folder independent of the server's time zone.
               formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
               // Only the start date is used, so a range that crosses into the next year, month or
               // day is filed under its start.
               outputPath.append(formatter.format(timeRange.getStartDate()));
               isTag = false;
               tagBuf = new StringBuffer();
               continue;
            }
            if ( MONTH_TAG.equalsIgnoreCase(tag) ) // add a file name component
            { 
               SimpleDateFormat formatter = new SimpleDateFormat("MM");
               formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
               outputPath.append(formatter.format(timeRange.getStartDate()));
               isTag = false;
               tagBuf =  new StringBuffer();
               continue;
            }
            if ( DAY_TAG.equalsIgnoreCase(tag) ) // add a file name component
            { 
               SimpleDateFormat formatter = new SimpleDateFormat("dd");
               formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
               outputPath.append(formatter.format(timeRange.getStartDate()));
               isTag = false;
               tagBuf =  new StringBuffer();
               continue;
            }
            if ( STATION_TAG.equalsIgnoreCase(tag) ) // add a file name component
            {
               // A null station adds nothing, but the literal text around the tag is still copied.
               if ( station != null )
                  outputPath.append(station);
               isTag = false;
               tagBuf =  new StringBuffer();
               continue;
            }
            if ( CHANNEL_TAG.equalsIgnoreCase(tag) ) // add a file name component
            {
               if ( channel != null)
                  outputPath.append(channel);
               isTag = false;
               tagBuf =  new StringBuffer();
               continue;
            }
            if ( NETWORK_TAG.equalsIgnoreCase(tag) ) // add a file component
            {
               if ( network != null)
                  outputPath.append(network);
               isTag = false;
               tagBuf = new StringBuffer();
               continue;
            }
            if ( TIME_TAG.equalsIgnoreCase(tag) ) // add a file component
            {
               outputPath.append(DateFormats.getFileName().format(
                  timeRange.getStartDate()));
               // Spans below 1000000000 in getSpan's units also get '-' and the raw getStart()
               // value. Longer spans get only the formatted start.
               if ( timeRange.getSpan() < 1000000000 ) 
                  // For short spans, also append the raw start value
               {
                  outputPath.append('-').append(
                     Long.toString(timeRange.getStart()));
               }
               isTag = false;
               tagBuf = new StringBuffer();
               continue;
            }
            if ( PROJECTNAME_TAG.equalsIgnoreCase(tag) ) // add a file component
            {
               outputPath.append(projectSpec.getName());
               isTag = false;
               tagBuf = new StringBuffer();
               continue;
            }
            if ( FORMAT_TAG.equalsIgnoreCase(tag) ) // add a file name component
            {
               outputPath.append(getDataFormatForFileName());
               isTag = false;
               tagBuf = new StringBuffer();
               continue;
            }
            if ( INSTRUMENTID_TAG.equalsIgnoreCase(tag) ) // add a file component
            {
               // The id is appended in its toString form, and null adds nothing.
               outputPath.append(instrumentId==null?"":instrumentId);
               isTag = false;
               tagBuf = new StringBuffer();
               continue;
            }
         }
         else // Not a tag, so add character to stringbuffer
         {
            // Literal characters, separators included, are copied unchanged.
            outputPath.append(next);
         }
      }
      
      // If still in a tag, something went wrong
      if ( isTag ) 
      {
         // Reaching the end with a tag open means its text matched no name, e.g. a trailing
         // "%foo".
         if ( tagBuf.lastIndexOf(File.separator) == tagBuf.length()-1 )
         {
            tagBuf.deleteCharAt(tagBuf.length()-1);
         }
         throw new IllegalArgumentException("Unknown output subdirectory tag -- " + tagBuf);
      }

      // getFileExtension includes the period, so the last pattern segment becomes the file name:
      // base /data/P1, path ST01/BHZ and ".mseed" give /data/P1/ST01/BHZ.mseed.
      File outputFile = new File(
         projectSpec.getBaseDirectory() + File.separator + outputPath.toString() + getFileExtension());
      
      // Only create directories if asked      
      if ( createDirectories )
      {
         // Only the parent directories are made; the file itself is not created.
         outputFile.getParentFile().mkdirs();
      }
      return outputFile;
   }
   
   /**
    * Get a sample output path for a given pattern, using sample values and the
    * current time for the tags
    * @param projectSpec the project spec. May be null.
    * @param outputSubdirectoryPattern the output subdirectory pattern for this project
    * @return a sample path for the pattern, without a base directory
    * @throws IllegalArgumentException if the subdirectory pattern is invalid
    */
   public static String getSampleOutputPath(ProjectSpec projectSpec, String 
      outputSubdirectoryPattern)
   {
      // TODO Note the %instrument, %network, and of course others for unsupported
      // tags like %longtag, should be unit tested.
      StringBuffer outputPath = new StringBuffer();
      int charCount = 0;
      boolean isTag = false;
      StringBuffer tagBuf = new StringBuffer();
      int subDirStringCount = outputSubdirectoryPattern.length() - 1;
      // One UTC formatter is reused with a new pattern per tag, and every date tag shows the
      // current time.
      SimpleDateFormat formatter = new SimpleDateFormat();
      formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date now = new Date(System.currentTimeMillis());
      // For each character in the subDirString
      while ( charCount <= subDirStringCount )
      {
         // The grammar and errors are the same as in getOutputFile, so this preview rejects
         // exactly the patterns getOutputFile rejects.
         char next = outputSubdirectoryPattern.charAt(charCount++);
         validateChar(next);
         if ( next == TAG_IDENTIFIER ) // Start of new non-escape'd tag
         {
            if ( charCount > subDirStringCount )
            {
               if ( isTag) // IN already a tag, so deal with it anyway
               {
                  if ( tagBuf.length() > 0 && tagBuf.lastIndexOf(File.separator) == tagBuf.length()-1 )
                  {
                     tagBuf.deleteCharAt(tagBuf.length()-1);
                  }
                  throw new IllegalArgumentException("Unknown output subdirectory tag -- " + tagBuf);
               }
               throw new IllegalArgumentException("Output subdirectory tag must follow the tag indicator (" +
                  TAG_IDENTIFIER + ").");
            }
            if ( isTag )
            {
               if ( tagBuf.length() > 0 && tagBuf.lastIndexOf(File.separator) == tagBuf.length()-1 )
               {
                  tagBuf.deleteCharAt(tagBuf.length()-1);
               }
               throw new IllegalArgumentException("Unknown output subdirectory tag -- " + tagBuf);
            }
            isTag = true;
            tagBuf = new StringBuffer();
            continue;
         }
         
         if ( isTag ) // just add char to tag for long tags, like %month
         {
            tagBuf.append(next);
            String tag = tagBuf.toString();
            if ( YEAR_TAG.equalsIgnoreCase(tag) ) // add a file name component
            { 
               formatter.applyPattern("yyyy");
               outputPath.append(formatter.format(now));
               isTag = false;
               tagBuf = new StringBuffer();
               continue;
            }
            if ( MONTH_TAG.equalsIgnoreCase(tag) ) // add a file name component
            { 
               formatter.applyPattern("MM");
               outputPath.append(formatter.format(now));
               isTag = false;
               tagBuf =  new StringBuffer();
               continue;
            }
            if ( DAY_TAG.equalsIgnoreCase(tag) ) // add a file name component
            { 
               formatter.applyPattern("dd");
               outputPath.append(formatter.format(now));
               isTag = false;
               tagBuf =  new StringBuffer();
               continue;
            }
            if ( STATION_TAG.equalsIgnoreCase(tag) ) // add a file name component
            {
               // Station, channel, network and instrument use fixed sample values.
               outputPath.append("Stn");
               isTag = false;
               tagBuf =  new StringBuffer();
               continue;
            }
            if ( CHANNEL_TAG.equalsIgnoreCase(tag) ) // add a file name component
            {
               outputPath.append("BHZ");
               isTag = false;
               tagBuf =  new StringBuffer();
               continue;
            }
            if ( NETWORK_TAG.equalsIgnoreCase(tag) ) // add a file name component
            {
               outputPath.append("NE");
               isTag = false;
               tagBuf = new StringBuffer();
               continue;
            }
            if ( TIME_TAG.equalsIgnoreCase(tag) ) // add a file component
            {
               // "yyy" prints the full year and "hh" is the 12-hour clock. This preview does not
               // use DateFormats.getFileName(), which getOutputFile uses for %time.
               formatter.applyPattern("yyyMMdd_hhmmss");
               outputPath.append(formatter.format(now));
               isTag = false;
               tagBuf = new StringBuffer();
               continue;
            }
            if ( PROJECTNAME_TAG.equalsIgnoreCase(tag) ) // add a file component
            {
               // With no project spec, placeholder names are used for %project and %format.
               if ( projectSpec != null )
                  outputPath.append(projectSpec.getName());
               else
                  outputPath.append("myProject");
               isTag = false;
               tagBuf = new StringBuffer();
               continue;
            }
            if ( FORMAT_TAG.equalsIgnoreCase(tag) ) // add a file name component
            {
               if ( projectSpec != null )
                  outputPath.append(projectSpec.getDataFormat().getDataFormatForFileName());
               else
                  outputPath.append("MiniSEED");
               isTag = false;
               tagBuf = new StringBuffer();
               continue;
            }
            if ( INSTRUMENTID_TAG.equalsIgnoreCase(tag) ) // add a file component
            {
               outputPath.append("Taurus_1234");
               isTag = false;
               tagBuf = new StringBuffer();
               continue;
            }
         }
         else // Not a tag, so add character to stringbuffer
         {
            outputPath.append(next);
         }
      }
      
      // If still in a tag, something went wrong
      if ( isTag ) 
      {
         if ( tagBuf.lastIndexOf(File.separator) == tagBuf.length()-1 )
         {
            tagBuf.deleteCharAt(tagBuf.length()-1);
         }
         throw new IllegalArgumentException("Unknown output subdirectory tag -- " + tagBuf);
      }

      // The result has no base directory and no file extension.
      return outputPath.toString();
   }
   
   /**
    * no '#!:`\'&|*?"<>' should exist in the string
    * @param aChar the character to validate
    */
   private static void validateChar(char aChar)
    {
      // Only the subdirectory pattern is checked; the base directory and the values put in for
      // tags are not. '%', '/' and '\' are allowed.
      if ( "#!:`'&|*?\"<>".indexOf(aChar) >= 0)
      {
        throw new IllegalArgumentException("Output subdirectory path must not contain the characters #!:`'&|*?\"<>");
      }
    }

}
