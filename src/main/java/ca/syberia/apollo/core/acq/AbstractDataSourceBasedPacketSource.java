/*
 * Keeps state-of-health channel servers per data source, creating them when a band from a new data
 * source appears and dropping them when the last band of that source goes. newBandAdded records
 * each band under its data source and forwards to newDataSourceAdded, where the subclass decides
 * whether the source is new and which servers to build. bandRemoved removes the band and calls
 * dataSourceRemoved only once the map returns null for that source. Packet generation is always
 * allowed, and createChannelTable is empty because the servers come from data sources rather than
 * a fixed table.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServer;
import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.util.Log;
import ca.syberia.util.collections.MultiValueMap;

import java.util.Collection;
import java.util.Iterator;

/**
 * A base class for creating SOH packets based on data sources.
 */
public abstract class AbstractDataSourceBasedPacketSource extends AbstractBandObservingPacketSource
{
    // channel servers specific to a data source
    private final MultiValueMap<InstrumentId, ChannelServer> m_dataSourceBasedChannelServers = new MultiValueMap<InstrumentId, ChannelServer>();
    /**
     * Bands seen so far, grouped by data source; bandRemoved uses it to tell when the last band of
     * a source has gone.
     */
    private final MultiValueMap<InstrumentId, BandId> m_allBands = new MultiValueMap<InstrumentId, BandId>();
    
    
    protected AbstractDataSourceBasedPacketSource(InstrumentId dataSource, PacketSourceRegistry registry)
    {
        super (dataSource);
        // A null registry is allowed and simply skips registration.
        if (registry != null)
        {
            registerWithPacketSourceRegistry(registry);
        }
    }

    
    public void newDataSourceAdded(int index, InstrumentId dataSource) 
    {
    	if (Log.isDebug())
    	{
    		Log.debug(this, 10, "New Instrument " + dataSource + " -- Index #" + index);
    	}

        // The subclass decides novelty, so a second band of an already handled instrument returns
        // here and no duplicate servers are created.
        if (!isNewDataSource(dataSource))
        {
            return;
        }

        Collection<ChannelServer> servers = createDataSourceBasedChannelServers(index, dataSource);
        for (ChannelServer server : servers)
        {
            // Each server is flagged as having changed metadata before it is added, and is
            // recorded under its data source so dataSourceRemoved can find it later.
            server.setServerMetaChanged(true);
            addChannelServer(server);
            m_dataSourceBasedChannelServers.put(dataSource, server);
        }

    }

    
    public void dataSourceRemoved(InstrumentId dataSourceId)
    {
        // The servers are fetched before the entry is removed; null means none were recorded for
        // this source.
        Iterator<ChannelServer> servers = m_dataSourceBasedChannelServers.getValues(dataSourceId);
        m_dataSourceBasedChannelServers.remove(dataSourceId);

        if (servers != null)
        {
            while (servers.hasNext())
            {
                removeChannelServerFromMap (servers.next());
            }
        }
    }

    
    protected abstract boolean isNewDataSource (InstrumentId instId);

    protected abstract Collection<ChannelServer> createDataSourceBasedChannelServers(int index, InstrumentId dataSource);

    public NPPacket generateSohPacket()
    {
        if (canGeneratePacket())
        {
            return generatePacket();
        }

        return null;
    }

    
    @Override
    protected boolean canGeneratePacket()
    {
        return true;
    }

    
    @Override
    protected void createChannelTable()
    {
        // Data source based servers are being used
    }

   
	@Override
	public void newBandAdded(int index, BandId bandId) 
	{
		 // The band is recorded before newDataSourceAdded runs, so bandRemoved can later count it.
		 m_allBands.put(bandId.getDataSource(), bandId);
	        newDataSourceAdded(index, bandId.getDataSource());
	}


	@Override
	public void bandRemoved(int index, BandId bandId) 
	{
		// Only a band that was actually recorded leads further. With bands A and B under one
		// source, removing A leaves B and keeps the servers; removing B leaves nothing and the
		// source's servers are removed.
		if (m_allBands.remove(bandId.getDataSource(),bandId))
     	{
			if (m_allBands.get(bandId.getDataSource()) == null)
			{
				dataSourceRemoved(bandId.getDataSource());
			}
     	}
	}
   
}
