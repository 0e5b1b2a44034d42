/*
 * Keeps a synchronized map from channel id to ChannelServer for one pseudo packet source, and
 * serves as the ChannelServerRegistry those servers register into. Adding is indirect:
 * addChannelServer and addChannelServers ask each server to register itself with this source.
 * registerChannelServer stores the mapping and also registers the channel with the
 * PacketSourceRegistry, which is fetched lazily from the global service locator. Lookups by
 * channel, or by type and index, read the map under the object's lock. getAllChannelServers
 * returns a new list, so callers can iterate without holding that lock.
 */
package ca.syberia.apollo.core.channeldata.packetsource;

import ca.syberia.apollo.core.channeldata.channelserver.ChannelServer;
import ca.syberia.apollo.core.channeldata.channelserver.ChannelServerRegistry;
import ca.syberia.field.NmxField;
import ca.syberia.util.GlobalServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractPseudoPacketSourceForChannel extends AbstractPseudoPacketSource implements
        ChannelServerRegistry
{
    /**
     * Raw map from NmxField channel id to ChannelServer; every method that touches it is
     * synchronized on this object.
     */
    private final Map m_channelToChannelServerMap = new HashMap();

    /**
     * Null until getPacketSourceRegistry first runs, then cached for later calls.
     */
    private PacketSourceRegistry m_packetSourceRegistry;

    /**
     * If called externally, should be called in one method in synchronized block?
     */
    public synchronized ChannelServer getChannelServer(NmxField channel)
    {
        return (ChannelServer)m_channelToChannelServerMap.get(channel);
    }

    public void register(PacketSourceRegistry registry)
    {
        // Registers this source as a whole, unlike the per-channel registration done in
        // registerChannelServer.
        registry.registerPacketSource(this);
    }
    
    protected boolean addChannelServer(ChannelServer channelServer)
    {
        // The result is whatever the server reports; this method does not touch the map itself.
        return channelServer.registerWithChannelPacketSource(this);
    }

    protected void addChannelServers(Collection channelServers)
    {
        Iterator it = channelServers.iterator();
        while (it.hasNext())
        {
            ChannelServer channelServer = (ChannelServer)it.next();
            channelServer.registerWithChannelPacketSource(this);
        }
    }
    
    protected synchronized void clearMap()
    {
        m_channelToChannelServerMap.clear();
    }

    public void clear()
    {
        clearMap();
    }

    public ChannelServer getChannelServerByType(NmxField type)
    {
        // As -1 becomes 0 through Math.max, this is the same as asking for index 0.
        return getChannelServerByType(type, -1);
    }

    /**
     * Index -1 and index 0 both match a server of the type with no index above 0. Null when no
     * server, or more than one, has the type and index.
     */
    public ChannelServer getChannelServerByType(NmxField type, int index)
    {
        ChannelServer found = null;
        // Iterates a copied list, so the map lock is held only while copying, not across the
        // equals calls.
        for (ChannelServer server : getAllChannelServers())
        {
            // Negative indexes count as 0. For example, a request for 0 matches a server with
            // typeIndex -1, while a request for 2 matches only typeIndex 2.
            if (type.equals(server.getType()) && Math.max(index, 0) == Math.max(server.getTypeIndex(), 0))
            {
                if (found != null)
                {
                    // A second match makes the answer ambiguous, so null is returned rather than
                    // the first match.
                    return null;
                }
                found = server;
            }
        }
        return found;
    }
    
    public synchronized int size()
    {
        return m_channelToChannelServerMap.size();
    }

    private PacketSourceRegistry getPacketSourceRegistry()
    {
        if (m_packetSourceRegistry == null)

        {
            // Its only caller is the synchronized registerChannelServer, so this lazy assignment
            // runs under the object's lock.
            m_packetSourceRegistry = ((PacketSourceRegistryLocator)
                                      GlobalServiceLocator.getServiceLocator()).getPacketSourceRegistry();
        }

        return m_packetSourceRegistry;
    }
    
    public synchronized Collection<ChannelServer> getAllChannelServers()
    {
        return new ArrayList(m_channelToChannelServerMap.values());
    }
    
    public synchronized boolean  registerChannelServer(NmxField channelId, ChannelServer channelServer)
    {
        // Replaces any server already mapped to the channel; true is returned only when the
        // channel was new.
        Object object = m_channelToChannelServerMap.put(channelId, channelServer);
        // The registry is told on every call, including when an existing entry is replaced.
        getPacketSourceRegistry().registerPseudoPacketSource(channelId, this);

        return ( object == null );
    }

    public synchronized boolean unRegisterChannelServer(NmxField channel)
    {
        // Removes only the local mapping; the PacketSourceRegistry is not told.
        return null != m_channelToChannelServerMap.remove(channel); 
    }

    protected boolean removeChannelServerFromMap(ChannelServer channelServer)
    {
        if(null != channelServer)
        {
            // The server decides whether it was registered; a null server yields false.
            return channelServer.unRegisterWithChannelPacketSource(this);
        }
        else
        {
            return false;
        }
    }

}
