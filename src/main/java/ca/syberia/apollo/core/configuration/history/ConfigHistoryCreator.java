package ca.syberia.apollo.core.configuration.history;

import ca.syberia.apollo.core.channeldata.packetsource.PacketSourceRegistry;
import ca.syberia.cfg.InstrumentConfigService;
import ca.syberia.util.Service;

/**
 * Entity responsible for creating config history packets.
 */
public interface ConfigHistoryCreator extends Service
{
    /**
     * Adds a config packet creator for the indicated 'configuration' service. When configuration changes are
     * detected for the given service the packets will be send to the indicated packet source registry.
     * Note that each Protocolet service that needs configuration history packets has its own configuration service. 
     * 
     * @param configService Configuration service 
     * @param packetSourceRegistry Protocol packet registry
     */
    void addCreator(InstrumentConfigService configService, PacketSourceRegistry packetSourceRegistry);
    
    /**
     * Removes a config packet creator. 
     *  
     * @param configService config service 
     * @return true if the creator was removed (because a creator was found for the indicated service). 
     */
    boolean removeCreator(InstrumentConfigService configService);
}
