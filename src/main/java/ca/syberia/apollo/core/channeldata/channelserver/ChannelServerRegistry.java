package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.field.NmxField;

import java.util.Collection;

/**
 * Implemented by all objects that act as a source of channel servers
 */
public interface ChannelServerRegistry {
    /**
     * Register a ChannelServer.
     *
     * @param id the id of the channel server
     * @param server the ChannelServer
     *
     * @return true if the server was added
     */
    boolean registerChannelServer(NmxField id,ChannelServer server);
    /**
     * Unregister a Channel server.
     */
    boolean unRegisterChannelServer(NmxField id);
    /**
     * Get a ChannelServer by ChannelId
     */
	public ChannelServer getChannelServer(NmxField channelId);
	/**
	 * Get a ChannelServer associated with a particular type.  If the number of channel servers
	 * returns is 0, then it could be the case the the meta did not yet exist (so the call
	 * should be retried).  If the number of channel servers returned was greater than 1,
	 * then the request is treated as ambiguous.  The call should be tried again except instead
	 * of using a type, use the channel.
	 * @param type the type
	 * @return the channel server
	 */
	public ChannelServer getChannelServerByType(NmxField type);
	
	/**
	 * Get a ChannelServer associated with the band type and index
	 * instance of the type
	 */
	public ChannelServer getChannelServerByType(NmxField type,int index);
	/**
	 * Remove all the channel servers from the list of channel servers
	 */
	public void clear();
	
	/**
	 * Number of channels known to the registry. The map-backed implementation also counts channels
	 * remembered as absent.
	 */
	public int size();

    /**
     * Every registered channel server. The map-backed implementation returns a copy, which can
     * contain nulls for channels remembered as absent.
     */
    Collection<ChannelServer> getAllChannelServers();
}
