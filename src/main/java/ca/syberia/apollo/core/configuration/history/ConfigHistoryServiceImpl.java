package ca.syberia.apollo.core.configuration.history;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.rdf.MetaBundleComparator;
import ca.syberia.rdf.RdfModel;
import ca.syberia.rdf.SchemaException;
import ca.syberia.store.Store;
import ca.syberia.store.exception.StoreException;
import ca.syberia.store.handler.CollectionNPPacketHandler;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * ConfigHistoryService
 */
public class ConfigHistoryServiceImpl implements ConfigHistoryService
{
    private static final String COULD_NOT_READ_CONFIG_FROM_STORE =
                    "Could not read config from store";

    /**
     * Number of sequence numbers read per store query while walking back through history in
     * getLastConfigChanges.
     */
    private static final int CONFIG_RETRIEVAL_BATCH_SIZE = 5;

    private static ConfigSnapshot makeSnapshot( NPPacket data, NPPacket meta )
    {
        return new ConfigSnapshot(data, meta);
    }
    
    private static ConfigSnapshot makeSnapshot( NPPacket packet )
    {
        return new ConfigSnapshot( packet );
    }
    
    private static Store getDefaultStore()
    {
        return StoreRegistryFinder.get().getDefaultStore();
    }

    /**
     * {@inheritDoc}
     */
    public ConfigSnapshot getLastConfig()
    {
        ConfigSnapshot result;
        
        try
        {
            final NPPacket packet = getMostRecentPacket();
            if( packet == null )
                return null;
            result =  makeSnapshot( packet );
        }
        catch( StoreException e )
        {
            // A store failure gives the same null result as an empty store; only the log shows the
            // difference.
            Log.error( this, 102, COULD_NOT_READ_CONFIG_FROM_STORE, e );
            result = null;
        }
        catch( IOException e )
        {
            Log.error( this, 103, COULD_NOT_READ_CONFIG_FROM_STORE, e );
            result = null;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public ConfigSnapshot getLastConfigChange( NmxField uri )
    {
        final List<ConfigSnapshot> results  = getLastConfigChanges( 1, uri );
        // An empty list means no config history, or a read failure, and both give null.
        if( results.size() == 0 )
            return null;
        
        return results.get( 0 );
    }
    
    /**
     * {@inheritDoc}<p>
     * 
     * Implementation note: Here is how it works at a high level:<br>
     * - we retrieve sequences of packets going backward, starting from the most recent
     * - we keep track of both the most recent entry, and the most recent <i>relevant</i> entry
     * - when we hit the end of our retrieved batch, we process both packets of the last pair, and:
     *   - if the most recent entry is relevant, then it is retained in the results
     *   - if we now have the requested number of snapshots, we stop
     *   - otherwise, the older packet of the last pair will be correctly compared when we get the 
     *     next batch of packets from the store
     * - we retain up to 4 objects at any time that are not going out of scope, however that is a
     *   rather small number to keep in memory
     */
    public List<ConfigSnapshot> getLastConfigChanges( final int maxSnapshots, final NmxField uri )
    {
        // A null uri means every consecutive entry counts as a change, as the interface specifies.
        if( uri == null )
            return getLastConfigs( maxSnapshots );

        // Only the 'maxSnapshot' most recent need be returned
        final List<ConfigSnapshot> results = new ArrayList<ConfigSnapshot>( maxSnapshots );
           
        try
        {
                NPPacket newerDataPacket = getMostRecentPacket();
                if( newerDataPacket != null )
                {
                    // Meta triples from the most recent meta packet are the starting point. They
                    // are replaced by older meta packets as differing meta sequence numbers are
                    // found.
                    NPPacket newerMetaPacket = getDefaultStore().getMostRecentPacket( BandId.get( MyInstrumentId.get(), PredefinedTokens.BAND_CONFIG_META ) );
                    int maxSeqNo = newerDataPacket.getSeqNo();
                    while( results.size() < maxSnapshots )
                    {
                        // Example: maxSeqNo 12 gives the range 7 to 12, then 2 to 7, then 0 to 2,
                        // after which the loop stops. The lower bound is clamped at 0.
                        int minSequenceNumber = maxSeqNo - CONFIG_RETRIEVAL_BATCH_SIZE;
                        if( minSequenceNumber < 0 )
                            minSequenceNumber = 0;
                        // Each packet is compared with the one handled just before it, and results
                        // are prepended. The list ends up oldest first only if this handler yields
                        // packets newest first.
                        final CollectionNPPacketHandler packetHandler = new CollectionNPPacketHandler(true, true);
                        packetHandler.addBandId( BandId.get( MyInstrumentId.get(), PredefinedTokens.BAND_CONFIG ) );
                        getDefaultStore().getUsingSequenceAndTime( packetHandler, new SequenceRange( minSequenceNumber, maxSeqNo ), InclusiveExclusiveTimeRange.UNDEFINED );
                        final Collection<NPPacket> retrievedDataPackets = packetHandler.getResult();
                        
                        for( NPPacket olderDataPacket : retrievedDataPackets )
                        {
                            //  
                            // Basic idea is that we compare the value of config sections below the indicated
                            // uri
                            //
                            // Here are the bits removed from the response, all relative to the original config bundle
                            //  - no difference between parts of the config not under the indicated resource
                            //  - as soon as there is a difference in any triples of the original bundle within (everything
                            //  below) the indicated resource, then in the response will be all triples in the response
                            //  below the indicated resource
                            //  - if a difference is found in one of the meta bundles indicating that config changed, then
                            //  all triples below the resource of the <b>original</b> bundle are returned

                            if( results.size() < maxSnapshots )
                            {
                                boolean addNewerDataPacket = false;
                                final NPPacket newerDataMetaPacket = newerMetaPacket;
        
                                try
                                {
                                    // If the meta packets are not identical, then check that they are identical under the indicated resource
                                    final RdfModel newerMetaTriples = newerMetaPacket.getTriples();
                                    // Packets that share a meta sequence number skip the meta
                                    // comparison, and only their data values below uri are
                                    // compared.
                                    if( olderDataPacket.getMetaSeqNo() != newerDataPacket.getMetaSeqNo() )
                                    {
                                        final NPPacket olderMetaPacket = getMetaPacket( olderDataPacket.getMetaSeqNo() );
                                        if( olderMetaPacket == null )
                                        {
                                            Log.error( this, 600, "Config meta packet #" + olderDataPacket.getMetaSeqNo() + " could not be read" );
                                            return results;
                                        }
                                        final RdfModel olderMetaTriples = olderMetaPacket.getTriples();
                                        
                                        // Compare meta below the indicated resource, if they are different then add the packet, in either case, retain this
                                        if( !MetaBundleComparator.areEqualBelowResource( olderMetaTriples, newerMetaTriples, uri ) )
                                        {
                                            addNewerDataPacket = true;
                                        }

                                        newerMetaPacket = olderMetaPacket;
                                    }
                                    
                                    // Here we compare to see if the data changed, given whatever difference might be present at the meta level.
                                    // This code is performed where the difference was found in meta and is not found in data, or if meta is the same
                                    // and the value of the URI itself has changed
                                    final RdfModel newerDataTriples = newerDataPacket.getTriples();
        
                                    final RdfModel olderDataTriples = olderDataPacket.getTriples();
                                    
                                    if( Log.isDebug() )
                                        Log.debug( this, 5, "Comparing config packets #" + olderDataPacket.getSeqNo() + " and #" + newerDataPacket.getSeqNo() );
                                    
                                    // Data will be different below 'uri' (or one of its children) if one is defined, all other parts of the config tree can be ignored
                                    if( !addNewerDataPacket )
                                        if( !MetaBundleComparator.areEqualValuesBelowResource( newerMetaTriples, olderDataTriples, newerDataTriples, uri ) )
                                            addNewerDataPacket = true;
                                    
                                }
                                catch( SchemaException e )
                                {
                                    // If parsing fails before a difference is flagged, the newer
                                    // packet is not added, but the walk still moves on to the
                                    // older one.
                                    Log.error( this, 600, "Exception while parsing config bundles for differences", e );
                                }
        
                                if( addNewerDataPacket )
                                    results.add( 0, makeSnapshot( newerDataPacket, newerDataMetaPacket  ) );
                                
                                // The older packet becomes the newer side of the next comparison,
                                // including across batch boundaries.
                                newerDataPacket = olderDataPacket;
                            }
                        }
                        
                        // The next batch ends where this one began.
                        maxSeqNo = minSequenceNumber;
                        if( maxSeqNo == 0 )
                            break; // No more to search, finished as is
                    }

                    // The oldest packet reached has nothing older to compare with, so it is kept
                    // as the starting configuration whenever room remains.
                    if( results.size() < maxSnapshots )
                        results.add( 0, makeSnapshot( newerDataPacket, newerMetaPacket ) );
                    
                }
        }
        catch( StoreException e )
        {
            // Snapshots collected before the failure are still returned.
            Log.error( this, 106, COULD_NOT_READ_CONFIG_FROM_STORE, e );
        }
        catch( IOException e )
        {
            Log.error( this, 107, COULD_NOT_READ_CONFIG_FROM_STORE, e );
        }
        
        return results;
    }

    /**
     * {@inheritDoc}
     */
    public List<ConfigSnapshot> getLastConfigs( final int maxSnapshots )
    {
        final List<ConfigSnapshot> results = new ArrayList<ConfigSnapshot>();
        // Zero or a negative count gives an empty list. A count of 1 gives at most the latest
        // snapshot.
        if( maxSnapshots < 2 ) // If only 1 is requested, just return the most recent
        {
            if( maxSnapshots == 1 )
            {
                final ConfigSnapshot latestSnapshot = getLastConfig();
                if( latestSnapshot != null )
                    results.add( latestSnapshot );
            }
            return results;
         }
        
        try
        {
            final NPPacket lastPacket = getMostRecentPacket(); 
            if( lastPacket == null )
                return results;
            
            final CollectionNPPacketHandler packetHandler = new CollectionNPPacketHandler();
            packetHandler.addBandId( BandId.get( MyInstrumentId.get(), PredefinedTokens.BAND_CONFIG ) );
            // Example: last sequence 20 and maxSnapshots 4 give a range starting at 17. lastPacket
            // is appended separately after the loop, so the newest entry ends up last.
            int minSequenceNumber = lastPacket.getSeqNo() - maxSnapshots + 1;
            if( minSequenceNumber < 0 )
                minSequenceNumber = 0;
            // Fewer snapshots than requested come back if there are gaps in the sequence numbers
            // or the range is clamped at 0.
            getDefaultStore().getUsingSequenceAndTime( packetHandler, new SequenceRange( minSequenceNumber, lastPacket.getSeqNo() ), InclusiveExclusiveTimeRange.UNDEFINED );
            final Collection<NPPacket> allDataPackets = packetHandler.getResult();
            
            for( NPPacket element : allDataPackets )
            {
                results.add( makeSnapshot( element ) );
            }

            results.add( makeSnapshot( lastPacket ) );
        }
        catch( StoreException e )
        {
            Log.error( this, 104, COULD_NOT_READ_CONFIG_FROM_STORE, e );
        }
        catch( IOException e )
        {
            Log.error( this, 105, COULD_NOT_READ_CONFIG_FROM_STORE, e );
        }
        
        return results;
    }

    /**
     * Gets a config-meta packet by sequence number.
     * <p>
     * Just like config packets, no more than 1 packet can possibly be returned 
     * for any given sequence number (the more obvious lookup would have been
     * by time, but since the sequence numbers can be arbitrary and are not
     * related to time, other than generally being issued
     * in time relevant order, we use sequence here. Not totally optimal, but
     * then again we will probably not be using the historical config a lot).
     *  
     * @param metaSeqNo Sequence number to look for
     * @return The matching packet, or null if not found <i>or if something 
     * happened during decoding</i> - <b>but that should be logged in any case</b>.
     */
    private NPPacket getMetaPacket( final int metaSeqNo )
    {
        NPPacket result;
        
        try
        {
            final CollectionNPPacketHandler packetHandler = new CollectionNPPacketHandler();
            packetHandler.addBandId( BandId.get( MyInstrumentId.get(), PredefinedTokens.BAND_CONFIG_META ) );
            // The range from metaSeqNo to metaSeqNo + 1 selects one sequence number. The time
            // range covers every non-negative time.
            getDefaultStore().getUsingSequenceAndTime( packetHandler, new SequenceRange( metaSeqNo, metaSeqNo + 1 ), new InclusiveExclusiveTimeRange( 0L, Long.MAX_VALUE ) );
            final Collection<NPPacket> allDataPackets = packetHandler.getResult();
            final Iterator<NPPacket> it = allDataPackets.iterator();
            if( it.hasNext() )
                result = it.next();
            else
                result = null;
        }
        catch( StoreException e )
        {
            logGetMetaPacketException( e );
            result = null;
        }
        catch( IOException e )
        {
            logGetMetaPacketException( e );
            result = null;
        }
        
        return result;
    }
    
    private void logGetMetaPacketException( final Exception e )
    {
        // Only the exception message is logged, without the stack trace.
        Log.error( this, 600, "Exception while getting a config meta packet: " + e.getMessage() );
    }
    
    private NPPacket getMostRecentPacket() throws StoreException, IOException
    {
        return getDefaultStore().getMostRecentPacket( BandId.get( MyInstrumentId.get(), PredefinedTokens.BAND_CONFIG ) );
    }
}
