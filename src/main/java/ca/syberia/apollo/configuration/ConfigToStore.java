/*
 * Keeps a record of the running configuration in the data store by writing it as packets whenever
 * the store opens or a config is applied or committed. Each write first compares the current
 * config triples and state with the most recent stored config packet and skips the write when
 * nothing relevant changed. When it does write, it builds a zipped metadata packet and a data
 * packet that carries the metadata packet's sequence number, hands both to the acquisition
 * manager, then raises a config alert. Both sequence numbers live in this single instance and are
 * persisted to a Turtle file after every increment and reloaded when the instance is built.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.apollo.MissionControl;
import ca.syberia.apollo.acq.AcquisitionManager;
import ca.syberia.apollo.alert.AlertManager;
import ca.syberia.apollo.alert.ConfigAlert;
import ca.syberia.cfg.ConfigData;
import ca.syberia.cfg.ApolloConfig.Resource;
import ca.syberia.cfg.ValidationException;
import ca.syberia.geographic.EarthLocation;
import ca.syberia.np.ExtensionHeader;
import ca.syberia.np.InstrumentId;
import ca.syberia.np.NPHeader;
import ca.syberia.np.NPPacket;
import ca.syberia.np.payload.TurtlePayload;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.NPTriple;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.np.tokens.Token;
import ca.syberia.rdf.ResourceInfo;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TurtleTriplesBundle;
import ca.syberia.store.NPStore;
import ca.syberia.store.exception.StoreException;
import ca.syberia.util.Log;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class ConfigToStore
{

   /**
    * Sequence number of config data packets, kept as a config Resource so it can be written to and
    * read from RDF; its value is held as a string and parsed on every read.
    */
   private Resource m_sequenceNumber;

   /**
    * Sequence number of config metadata packets, persisted together with the data sequence number.
    */
   private Resource m_metaSequenceNumber;

   private static final int DEFAULT_SEQUENCE_NUMBER = 0;

   /**
    * A relative name, so the file is read and written in the process's current working directory.
    */
   protected static final String SEQUENCE_NUMBER_FILE_NAME = "seqNum.ttl";

   private static ConfigToStore instance;

   /**
    * Synchronized so that concurrent first calls build only one instance; building it reads the
    * sequence number file.
    */
   public synchronized static ConfigToStore instance()
   {
      if (instance == null)
      {
         instance = new ConfigToStore();
      }
      return instance;
   }

   private ConfigToStore()
   {
      loadFromFile();
   }

   public void storeOpenedEvent()
   {
      writeConfigToStore(PredefinedTokens.NMX_CONFIG_STATE_STORE_OPENED);
   }

   public void configApplyEvent()
   {
      writeConfigToStore(PredefinedTokens.NMX_CONFIG_STATE_APPLY);
   }

   public void configCommitEvent()
   {
      writeConfigToStore(PredefinedTokens.NMX_CONFIG_STATE_COMMIT);
   }

   /**
    * Guards run in order: no MissionControl, a read-only store, an unchanged config and an invalid
    * store each end the method without writing anything.
    */
   private void writeConfigToStore(Token state)
   {
      if (MissionControl.instance() == null)
      {
         Log.error(this, 183, " Can't write to store MissionControl is null.");
         return;
      }
      if (MissionControl.instance().isStoreReadOnly())
      {
         if (Log.isDebug())
            Log.debug(this, 25, "Store is read only, configuration not saved to store.");
         return;
      }

      TurtleTriplesBundle dataTurtle = ConfigData.getRDF().getData();
      TurtleTriplesBundle metaTurtle = dataTurtle.getMetadata();
      // Identifies the config band of this data source, used to fetch the last config packet
      // written for it.
      BandId bandId = new BandId(getDataSource(), PredefinedTokens.BAND_CONFIG);
      NPPacket oldPkt = null;

      // first, check if config identical to last written
      try
      {
         oldPkt = NPStore.instance().getMostRecentPacket(bandId);
         if (!configChanged(dataTurtle, metaTurtle, oldPkt, state))
         {
            Log.debug(this, 26, "Configuration has not changed.  Not written to store.");
            return;
         }
      }
      catch (Exception e)
      {
         // A failure while reading or comparing the previous packet is only logged, and the method
         // goes on to write the config as if it had changed.
         Log.error(this, 26, "Could not write config to store" + e.getMessage());
      }

      AcquisitionManager manager = AcquisitionManager.instance();

      if (!manager.validStore())
      {
         if (Log.isError())
            Log.error(this, 4, "No valid store, configuration not saved to store.");
         return;
      }

      // create new packets and add them to the store, using the current time in nanoseconds

      NPPacket metaPkt = null;
      // Milliseconds scaled to nanoseconds, e.g. 1,500 ms becomes 1,500,000,000 ns; both packets
      // share this one timestamp.
      long currentTime = System.currentTimeMillis() * 1000000;

      try
      {
         int metaSeqNum = 0;

         // write the meta packet
         metaPkt = createMetaPacket(metaTurtle, currentTime);
         if (metaPkt != null)
         {
            // Read after createMetaPacket has incremented it, so the data packet refers to the
            // metadata packet just built; it stays 0 when no metadata packet exists.
            metaSeqNum = getMetaSequenceNumber();
            manager.processNPPacket(metaPkt, false);
         }

         // increment and write file sequence number, save any changes in config data to store
         incrementSequenceNumber();
         NPPacket packet = createPacket(dataTurtle, getSequenceNumber(), metaSeqNum, currentTime, state);
         manager.processNPPacket(packet, false);

         Log.debug(this, 27, "Configuration saved to store.");

         // Reached only after the data packet has been processed without an exception.
         sendAlert(state, packet);
      }
      catch (Exception e)
      {
         if (Log.isError())
            Log.error(this, 5, "Problem writing to store, configuration not saved to store: ", e);
      }
   }

   private void sendAlert(Token state, NPPacket packet)
   {
      try
      {
         // Converts the packet's nanosecond time back to milliseconds, e.g. 1,500,000,000 ns gives
         // 1500.
         long time = (long) (packet.getTime() / 1E06);
         ConfigAlert alert = new ConfigAlert(time, state);
         AlertManager.instance().alert(alert);
      }
      catch (Exception e)
      {
         System.out.println("Problem with alert;Error: ");
         e.printStackTrace();
      }
   }

   /**
    * The config state goes into an extension header rather than the payload, which is where
    * getConfigState reads it back from the next time a comparison is made.
    */
   protected NPPacket createPacket(TurtleTriplesBundle dataTurtle, int sequenceNumber, int metaSeqNum, long currentTime,
         Token state)
   {
      NPPacket packet = new NPPacket(sequenceNumber, metaSeqNum, currentTime, new EarthLocation(), getDataSource(),
            PredefinedTokens.BAND_CONFIG);
      TurtlePayload payload = new TurtlePayload(packet.getHeader(), "", dataTurtle);
      packet.addPayload(payload);
      packet.addExtHeader(createExtensionHeader(packet.getHeader(), state));
      return packet;
   }

   /**
    * Increments and persists the metadata sequence number before building the packet, so each call
    * uses a new number; the packet's own metadata reference is 0 and its payload is zipped.
    */
   protected NPPacket createMetaPacket(TurtleTriplesBundle metaTurtle, long currentTime) throws Exception
   {
      NPPacket pkt = null;
      // write the meta packet
      incrementMetaSequenceNumber();
      pkt = new NPPacket(getMetaSequenceNumber(), 0, currentTime, new EarthLocation(), getDataSource(),
            PredefinedTokens.BAND_CONFIG_META);
      TurtlePayload payload = new TurtlePayload(pkt.getHeader(), "", metaTurtle);
      payload.setZipped();
      pkt.addPayload(payload);
      return pkt;
   }

   private ExtensionHeader createExtensionHeader(NPHeader header, Token state)
   {
      return new ExtensionHeader(header, new NPTriple(PredefinedTokens.NMX_TERMS_CONFIG_STATE, state));
   }

   protected InstrumentId getDataSource()
   {
      return MissionControl.instance().getDataSource();
   }

   /**
    * Returns null when no metadata packet has been stored yet, which metaDataChanged treats as a
    * change.
    */
   private Collection getMetaData() throws StoreException, IOException
   {
      BandId bandId = new BandId(getDataSource(), PredefinedTokens.BAND_CONFIG_META);
      NPPacket pkt = NPStore.instance().getMostRecentPacket(bandId);
      if (pkt == null)
         return null;
      return pkt.getTriples().getTriples();
   }

   /**
    * The config counts as changed when there is no previous packet, or the store was just opened
    * and the metadata differs, or any old triple is missing now, or the old state is undefined, or
    * an apply is followed by a commit. Triples that are only added count as a change too.
    */
   private boolean configChanged(TurtleTriplesBundle dataTurtle, TurtleTriplesBundle metaTurtle, NPPacket oldPkt, Token state)
         throws StoreException, IOException
   {
      // Example: old triples {a,b} and new {a,b,c} pass the loop below, since every old triple is
      // still present, but the containsAll check then finds c missing from the old set and returns
      // true.
      if (oldPkt == null)
         return true;
      if (state.equals(PredefinedTokens.NMX_CONFIG_STATE_STORE_OPENED) && metaDataChanged(metaTurtle))
         return true;

      TurtleTriplesBundle oldTriples = getPayloadTriples(oldPkt);

      // if current config does not contain all old config triples then config has changed
      HashSet set = new HashSet(dataTurtle.getAllTriples());
      Iterator iter = oldTriples.getAllTriples().iterator();
      while (iter.hasNext())
      {
         Object obj = iter.next();
         boolean contained = set.contains(obj);
         if (!contained)
         {
            Log.debug(this, 333, "Config obj: " + obj.toString() + " is not in old set.");
            return true;
         }
      }
      if (!new HashSet(oldTriples.getAllTriples()).containsAll(set))
         return true;

      // getConfigState yields an empty string when the packet has no state header, which leads
      // into the warning branch below.
      String oldState = getConfigState(oldPkt).toString();
      if ((oldState == null) || (oldState.trim().length() == 0))
      {
         Log.warning(this, 334, "State of last config undefined; save current config.");
         return true;
      }

      // old state is apply and new state is commit; always save
      if (PredefinedTokens.NMX_CONFIG_STATE_APPLY.equals(oldState)
            && PredefinedTokens.NMX_CONFIG_STATE_COMMIT.equals(state))
      {
         return true;
      }
      return false;
   }

   /**
    * Merges the triples of every payload into one bundle; every payload is cast to TurtlePayload,
    * so any other payload type throws ClassCastException.
    */
   private TurtleTriplesBundle getPayloadTriples(NPPacket oldPkt)
   {
      // create the set of old config triples
      TurtleTriplesBundle oldTriples = new TurtleTriplesBundle();
      Iterator iter = oldPkt.getPayloads().iterator();
      while (iter.hasNext())
      {
         TurtlePayload payload = (TurtlePayload) iter.next();
         Iterator payloadIter = payload.getTriples().iterator();
         while (payloadIter.hasNext())
         {
            oldTriples.addTriple((Triple) payloadIter.next());
         }
      }
      return oldTriples;
   }

   /**
    * The first extension header whose predicate is the config-state term wins; when the list is
    * null or has no such header, the empty string is returned. The cast requires getExtHeaders to
    * return an ArrayList.
    */
   public static Object getConfigState(NPPacket packet)
   {
      ArrayList list = (ArrayList) packet.getExtHeaders();
      Object oldState = "";
      if (list != null)
      {
         Iterator iter = list.iterator();
         while (iter.hasNext())
         {
            ExtensionHeader header = (ExtensionHeader) iter.next();
            if (PredefinedTokens.NMX_TERMS_CONFIG_STATE.equals(header.getNPPredicate()))
            {
               oldState = header.getRdfObject();
               break;
            }
         }
      }
      return oldState;
   }

   /**
    * Compares the sizes first and then checks that every old triple is in the new set; duplicates
    * in the new collection collapse in the HashSet before the sizes are compared.
    */
   private boolean metaDataChanged(TurtleTriplesBundle metaTurtle) throws StoreException, IOException
   {
      Collection oldColl = getMetaData();
      if (oldColl == null)
         return true;
      // old meta data must have the same number of statements as current meta data and each statement must match
      // currently only used to save metaData when the store is opened
      Collection newColl = metaTurtle.getAllTriples();
      HashSet set = new HashSet(newColl);
      if (oldColl.size() != set.size())
         return true;

      Iterator iter = oldColl.iterator();
      while (iter.hasNext())
      {
         if (!set.contains(iter.next()))
            return true;
      }
      return false;
   }

   /**
    * Read, add one, store and then rewrite the whole file, which holds both sequence numbers.
    */
   private void incrementSequenceNumber() throws Exception
   {
      int newSequenceNumber = getSequenceNumber() + 1;
      m_sequenceNumber.setValueIfValid(String.valueOf(newSequenceNumber));
      writeToFile();
   }

   private void incrementMetaSequenceNumber() throws Exception
   {
      int newSequenceNumber = getMetaSequenceNumber() + 1;
      m_metaSequenceNumber.setValueIfValid(String.valueOf(newSequenceNumber));
      writeToFile();
   }

   /**
    * Integer.parseInt throws NumberFormatException if the stored value is not an integer.
    */
   private int getSequenceNumber()
   {
      return Integer.parseInt(m_sequenceNumber.getValue());
   }

   private int getMetaSequenceNumber()
   {
      return Integer.parseInt(m_metaSequenceNumber.getValue());
   }

   /**
    * Overwrites the file with both resources as Turtle triples; a failure is only logged and
    * leaves the in-memory values unchanged.
    */
   protected void writeToFile()
   {
      try
      {
         FileWriter file = new FileWriter(SEQUENCE_NUMBER_FILE_NAME);
         try
         {
            ResourceInfo theRdf = new ResourceInfo();
            m_sequenceNumber.toRDF(theRdf);
            m_metaSequenceNumber.toRDF(theRdf);
            file.write(theRdf.getData().writeTriples());
            file.flush();
         }
         finally
         {
            file.close();
         }
      }
      catch (Exception e)
      {
         if (Log.isError())
            Log.error(this, 3, " Problem writing sequence number to file: ", e);
      }
   }

   /**
    * Both numbers are set to the default before the file is read, so any failure leaves the
    * default in place; after a failure the file is rewritten with whatever values have been set so
    * far.
    */
   protected void loadFromFile()
   {
      String currentValue = null;
      try
      {
         m_sequenceNumber = new Resource("/configToStore/sequenceNumber");
         m_sequenceNumber.setValueIfValid(String.valueOf(DEFAULT_SEQUENCE_NUMBER));
         m_sequenceNumber.setLabel("SequenceNumber");
         m_sequenceNumber.setComment("Configuration Data Sequence Number - DO NOT MODIFY.");

         m_metaSequenceNumber = new Resource("/configToStore/metaSequenceNumber");
         m_metaSequenceNumber.setValueIfValid(String.valueOf(DEFAULT_SEQUENCE_NUMBER));
         m_metaSequenceNumber.setLabel("MetaSequenceNumber");
         m_metaSequenceNumber.setComment("Configuration MetatData Sequence Number - DO NOT MODIFY.");

         // A missing file raises FileNotFoundException, an IOException, so it is handled by the
         // warning branch, which creates the file with the defaults.
         Reader reader = new InputStreamReader(new FileInputStream(SEQUENCE_NUMBER_FILE_NAME));
         TurtleTriplesBundle data;
         try
         {
            data = new TurtleTriplesBundle(reader);
         }
         finally
         {
            try
            {
               reader.close();
            }
            catch (IOException ignored)
            {
            }
         }
         ResourceInfo rdf = new ResourceInfo(data);
         currentValue = rdf.getValueForResource(m_sequenceNumber.getUri());
         // A file that lacks this value is rewritten at once so that it holds the default.
         if (currentValue == null)
         {
            Log.warning(this, 19, "Empty file?  Using default data sequence number");
            m_sequenceNumber.setValueIfValid(String.valueOf(DEFAULT_SEQUENCE_NUMBER));
            writeToFile();
         }
         else
            m_sequenceNumber.setValueIfValid(currentValue);

         currentValue = rdf.getValueForResource(m_metaSequenceNumber.getUri());
         if (currentValue == null)
         {
            Log.warning(this, 19, "Empty file?  Using default meta sequence number");
            m_metaSequenceNumber.setValueIfValid(String.valueOf(DEFAULT_SEQUENCE_NUMBER));
            writeToFile();
         }
         else
            m_metaSequenceNumber.setValueIfValid(currentValue);
      }
      catch (ValidationException e)
      {
         Log.error(this, 65, "Invalid sequence number: " + currentValue + " - using default.");
         writeToFile();
      }
      catch (IOException e)
      {
         Log.warning(this, 9, "Can't read sequence number file - using default.");
         writeToFile();
      }
      catch (Exception e)
      {
         Log.error(this, 10, "Error parsing sequence number - using default.");
         writeToFile();
      }
   }

}
