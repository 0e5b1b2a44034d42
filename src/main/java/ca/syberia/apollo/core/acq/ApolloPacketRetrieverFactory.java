/*
 * Picks the PacketRetriever for a band server: internal servers use the store, NMX-bus servers a
 * bus retriever, and others the band server unless disabled.
 */
package ca.syberia.apollo.core.acq;

import ca.syberia.apollo.core.acq.store.StorePacketRetriever;

public class ApolloPacketRetrieverFactory implements PacketRetrieverFactory 
{
    protected static final String FORWARD_RETXS = "forwardReTxs";
    private static final String DEFAULT_FORWARD_RETXS = "true";
    
	public PacketRetriever createPacketRetriever(BandServer bandServer, BandServerGateway gateway) 
	{
		if(bandServer.isInternal())
		{
			return new StorePacketRetriever(gateway);
		}
		else if( bandServer.isOnNmxBus() ) {
		    return new NmxBusPacketRetriever(gateway);
		}
		else { 
		    // The property is read on every call and defaults to "true"; any value other than a
		    // case-insensitive "true", such as "yes", selects the store retriever.
		    boolean forwardRequestsOn = Boolean.parseBoolean(System.getProperty(FORWARD_RETXS,DEFAULT_FORWARD_RETXS));  
		    if ( forwardRequestsOn ){ 
		    	return new BandServerPacketRetriever(gateway);
		    } else { 
				return new StorePacketRetriever(gateway);
		    }
		}
	}
}
