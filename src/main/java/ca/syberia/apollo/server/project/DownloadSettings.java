package ca.syberia.apollo.server.project;

import ca.syberia.apollo.core.store.retrieval.ScnlTable;
import ca.syberia.apollo.server.store.b.j;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.store.RetrievalStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DownloadSettings is a container for most of the 
 * settings needed by a data downloader to get data from a
 * retrieval store.
 */
public class DownloadSettings
{
   /**
    * All fields are set once in the constructor and never reassigned. Nothing is validated, so any
    * of them may be null.
    */
   private final String m_projectName;
   private final NmxField m_projectId;
   private final ProjectType m_projectType;
   private final RetrievalStore m_retrievalStore;
   private final Map<InstrumentId, List<NmxField>> m_instrumentChannelsMap;
   private final OutputFormat m_format;
   private final String m_outputDirectory;
   private final ScnlTable m_scnlTable;

   /**
    * 
    * @param projectName the name of this project
    * @param projectId the id of this project
    * @param projectType the project type of this project
    * @param store the retrieval store to get data from
    * @param dataSourcesToInterestedChannels a map of the interested channels 
    *    in a particular data source.
    * @param format the output data format
    * @param outputDirectory the full path to the location of the directory
    *    in which to save retrieved raw data files
    * @param scnlTable the SCNL info table 
    */
   public DownloadSettings(
      String projectName, 
      NmxField projectId,
      ProjectType projectType,
      RetrievalStore store,
      Map<InstrumentId, List<NmxField>> dataSourcesToInterestedChannels,
      OutputFormat format,
      String outputDirectory,
      ScnlTable scnlTable)
   {
      super();
      m_projectName = projectName;
      m_projectId = projectId;
      m_projectType = projectType;
      m_retrievalStore = store;
      // The caller's map is kept by reference, so later changes made through it show up in every
      // getter that reads it.
      m_instrumentChannelsMap = dataSourcesToInterestedChannels;
      m_format = format;
      m_outputDirectory = outputDirectory;
      m_scnlTable = scnlTable;
   }

   /**
    * Getter for ProjectName
    * @return name of the project
    */
   public String getProjectName()
   {
      return m_projectName;
   }
   
   /**
    * Getter for ProjectId
    * @return id of the project
    */
   public NmxField getProjectId()
   {
      return m_projectId;
   }

   /**
    * Getter for ProjectType
    * @return project type
    */
   public ProjectType getProjecttype()
   {
      return m_projectType;
   }

   /**
    * Getter for Store
    * @return store data source to read data from
    */
   public RetrievalStore getStore()
   {
      return m_retrievalStore;
   }

   /**
    * Getter for InstrumentChannelsMap
    * @return the Map<InstrumentId, List<NmxField>> from 
    * an instrument to a list of interested channels of the 
    * instrument
    */
   public Map<InstrumentId, List<NmxField>> getInstrumentChannelsMap()
   {
      // TODO make defensive copy?
      return m_instrumentChannelsMap;
   }

   /**
    * Getter for Format
    * @return output data format that retrieved data files will be written in
    */
   public OutputFormat getFormat()
   {
      return m_format;
   }
   
   /**
    * Get the channels for a particular instrument. These are
    * the channels that would be of interest to the project
    * @param id the instrument id to retrieve channels for
    * @return the list of interested channels of a particular instrument,
    * empty if the instrument has no entry
    */
   public List<NmxField> getChannelsForInstrument(InstrumentId id)
   {
      // TODO Make defensive copy
      List<NmxField> list = getInstrumentChannelsMap().get(id);
      // An instrument with no entry gets a fresh empty list, so callers can loop without a null
      // check.
      if ( list == null )
      {
         return new ArrayList<NmxField>(0);
      }
      // For a known instrument the stored list itself is returned, so changing it changes these
      // settings.
      return list;
   }
   
   /**
    * Get the data sources of the retrieval store
    * @return Set<InstrumentId> of data sources
    */
   public Set<InstrumentId> getDataSources()
   {
      // Comes from the store on each call, not from the channels map, so it can include
      // instruments with no interested channels.
      return  getStore().getDataSources();
   }
   
   /**
    * Create a data downloader
    * @return a data downloader for the type of OutputFormat
    */
   public j createDataDownloader()
   {
      // The format picks the downloader type and is passed these settings. A null format throws
      // NullPointerException here and in the two methods below.
      return getFormat().createDataDownloader(this);
   }
   
   /**
    * Get the code which indicates the type of format the retrieval
    * has been requested in.
    * @return the retrieval settings format
    */
   public short getRetrievalSettingsFormat()
   {
      return getFormat().getRetrievalSettingsFormat();
   }
   
   /**
    * The data format to indicate for file name tag when creating the file name
    * for an output file
    * @return the data format string from the retrieval output format
    */
   public String getDataFormatForFileName()
   {
      return getFormat().getDataFormatForFileName();
   }
   
   /**
    * Getter for OutputDirectory
    * @return the full path to the directory to write retrieved data to
    */
   public String getOutputDirectory()
   {
      return m_outputDirectory;
   }
   
   /**
    * Getter for ScnlTable
    * @return ScnlTable for instrument SCNLS
    */
   public ScnlTable getScnlTable()
   {
      return m_scnlTable;
   }

}
