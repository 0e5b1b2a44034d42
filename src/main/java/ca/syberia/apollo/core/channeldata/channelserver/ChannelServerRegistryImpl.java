package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.cfg.ConfigServiceFinder;
import ca.syberia.field.MyInstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Registers channel servers by channel id and by band type.
 */
public class ChannelServerRegistryImpl implements ChannelServerRegistry {


	// --------------------------------------------------
	// member vars.
	// --------------------------------------------------
	//

    /** 
     * A cache for associating ChannelIds with ChannelServers
     */
	private final Map<NmxField,ChannelServer> m_channelsToServers 
	= new HashMap<NmxField, ChannelServer>();
    /** 
     * A cache for associating a type (or a type and index) with a channel server
     */
	private final Map<Object,ChannelServer> m_typesToServers 
	= new HashMap<Object, ChannelServer>();

	public ChannelServerRegistryImpl() {
	}
	
	/**
	 * Register a ChannelServer.  Replaces the old channel server for 
	 * the channel if there's one already there.  If the band type matches
	 * a band type already in the registry, then ensure that the channel server
	 * is unique.  If not, unregister the type.
	 *
	 * @param channel the id of the channel 
	 * @param channelServer the ChannelServer
	 *
	 * @return true if the number of sources was incremented
	 */
	public synchronized boolean registerChannelServer(NmxField channel,
			ChannelServer channelServer) {
		// put replaces any earlier server for the channel. added is true when there was no
		// mapping, or when the mapping was a null remembered as absent.
		boolean added = m_channelsToServers.put(channel, channelServer) == null;
		// Type lookups are kept only for servers of this instrument. Servers of other instruments
		// can be found by channel id alone.
		if (MyInstrumentId.get().equals(channelServer.getInstrumentId())) {
			// only get/remove types when they originate from this instrument
			if (added) {
				NmxField type = channelServer.getType();
				Object key = type;
				int typeIndex = channelServer.getTypeIndex();
				// Index -1 and index 0 both use the bare type as key, matching the lookup in
				// getChannelServerByType.
				if (typeIndex > 0) {
					key = new TypeKey(type,typeIndex);
				}
				ChannelServer existing = m_typesToServers.get(key);
				// A missing entry can mean the type was dropped as ambiguous. A later server of
				// that type is then stored as if it were unique.
				if (existing == null) {
					m_typesToServers.put(key,channelServer);
				} else if (!existing.equals(channelServer)) {
					// a different channel server is already registered for the type, so
					// no channel server can be returned for the type
					m_typesToServers.remove(key);
					if (Log.isDebug()) {
						Log.debug(this,6,"Channel for type "+type+":"+typeIndex+" is not unique by type alone: "+
								channelServer.getChannelId() + " and " + existing.getChannelId());
					}
				} 
			}
		}
		return added;

	}

	/**
	 * Unregisters a Channel server.
	 */
	public synchronized boolean unRegisterChannelServer(NmxField channel){
		// The server's type map entry, if any, is removed with it. Removing a
		// null kept for an absent channel returns false.
		ChannelServer removedServer = m_channelsToServers.remove(channel);
		boolean removed = removedServer != null;
		if (removed) {
			m_typesToServers.values().remove(removedServer);
		}
		if (removed && Log.isDebug()) {
			Log.debug(this,6,"Unregistered channel server for "+channel);
		}
		return removed;
	}

	/**
	 * Get a ChannelServer by ChannelId
	 */
	public synchronized ChannelServer getChannelServer(NmxField channel){
		ChannelServer channelServer = m_channelsToServers.get(channel);
		// A stored null means the channel is already known to be absent, so the configuration
		// system is asked only about channels never seen.
		if (channelServer == null && !m_channelsToServers.containsKey(channel)) {
		    channelServer = getChannelServerViaConfigurationSystem(channel);
		}
		
		return channelServer;
	}
	
	/**
	 * Get a channel server by band type.  Only matches band type.  It will match the
	 * channel of any river that has that type and is registered
	 */
	public ChannelServer getChannelServerByType(NmxField type){
		// -1 selects the bare type key, the same key used for single-instance bands.
		return getChannelServerByType(type,-1);
	}
	
	/**
	 * Get a ChannelServer by type.  If the number of channel servers
	 * returns is 0, then it could be the case the the band type meta did not 
	 * yet exist (so the gurus should be retried).
	 */
	synchronized public ChannelServer getChannelServerByType(NmxField type,int typeIndex){
		// Must build keys the same way registerChannelServer does: a TypeKey only for an index
		// above 0.
		Object key = typeIndex > 0 ? new TypeKey(type,typeIndex) : type;
		return m_typesToServers.get(key);
	}	
	
	/**
	 * Remove all the channel servers from the list of channel servers
	 */
	synchronized public void clear(){
	    m_channelsToServers.clear();
		m_typesToServers.clear();
	}
	
	public synchronized Collection<ChannelServer> getAllChannelServers() {
	    // A copy, so callers can iterate without holding the registry lock.
	    return new ArrayList<ChannelServer>(m_channelsToServers.values());
	}
	
	public synchronized int size() {
		// Includes channels stored with a null server because they are known to be absent.
		return m_channelsToServers.size();
	}
	
	 // --------------------------------------------------------------------------------------------
	 // configuration system
	 // --------------------------------------------------------------------------------------------
	 //
	private ChannelServer getChannelServerViaConfigurationSystem(NmxField channel) {
	    ConfigurationChannelServer channelServer = null;
        // create registers the new server through DataGuruFinder. This method does not add it to
        // m_channelsToServers itself.
        if (ConfigServiceFinder.getGlobal().getGlobalResourceRegistry().getAllResources().contains(channel)) {
            if (Log.isDebug()) {
                Log.debug(this, 10, "Creating Configuration Channel Server for " + channel);
            }
            channelServer = ConfigurationChannelServer.create(channel);
        } else if (ConfigServiceFinder.getGlobal().isReady()) {
            // remember that the configuration system has no such channel
            m_channelsToServers.put(channel, null);
        }
        return channelServer;
	}
	 
	 //----------------------------------------------------------------------------------------------
	 // Class for type matching
	 //----------------------------------------------------------------------------------------------
	 //
    @Immutable
	private static class TypeKey {
        private final NmxField m_type;
        private final int m_typeIndex;

        TypeKey(NmxField type,int index) {
            m_type = type;
            m_typeIndex = index;
        }
        public boolean equals(Object obj) {
            if (obj instanceof TypeKey) {
                TypeKey that = (TypeKey)obj;
                return (m_typeIndex == that.m_typeIndex) && (m_type.equals(that.m_type));
            } else {
                return false;
            }
        }
        public int hashCode() {
            // Index above 0 mixes it into the type hash, e.g. type hash 8 with index 3 gives 11.
            return m_typeIndex < 0 ? m_type.hashCode() : m_type.hashCode()^m_typeIndex;
        }
    }
}
