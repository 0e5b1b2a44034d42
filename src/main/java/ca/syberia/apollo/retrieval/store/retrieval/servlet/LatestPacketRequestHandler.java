/*
 * Answers a request for the most recent NP packet of a band. The constructor reads bands or
 * channels from the request and refuses to build a handler with no band, so the send methods take
 * the first band id without checking. sendLatestPacketWhenActiveStore asks only the active store
 * and answers 500 if there is none. sendLatestPacketWhenMultipleStores asks every registered
 * retrieval store and picks the newest packet. Either path answers 410 Gone when no packet exists
 * for the band.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LatestPacketRequestHandler extends BandAndTimeRequestHandler
{

    public LatestPacketRequestHandler(HttpServletRequest request, HttpServletResponse response)
    {
        super(request, response);
        setBandsOrChannels(request);
        if (getBandIds().isEmpty())
        {
            // Thrown from the constructor, so no handler exists without at least one band id.
            throw new IllegalArgumentException("BandId is not given in the request!");
        }
    }
    
    @Override
    public boolean areParametersValid()
    {
        return super.areParametersValid();
    }

    protected void getAndSendLatestPacket() throws IOException
    {
        // Only the first band id is used; any further ones are ignored.
        BandId theBandId = getBandIds().iterator().next();
        if (Log.isDebug())
        {
            Log.debug(this, 1, "Parameter in the request bandId:" + theBandId);            
        }
        
        NPPacket theLatestPacket = getStore().getMostRecentPacket(theBandId);

        if (theLatestPacket != null)
        {
            sendPacket(theLatestPacket);
        }
        else
        {
            // 410 Gone tells the client the store holds no packet for this band.
            ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_GONE,
                    "There is no packet for this band!");
        }
    }
    
    protected void getAndSendLatestPacketFromAllStores() throws IOException
    {
        BandId theBandId = getBandIds().iterator().next();
        List<NPPacket> theLatestPacketList = new ArrayList<NPPacket>();
        Collection<RetrievalStore> allStores = StoreRegistryFinder.get().getAllRetrievalStores();
        for ( RetrievalStore aStore : allStores)
        {
            // Stores with no packet for the band are skipped, so the list holds at most one packet
            // per store.
            NPPacket theLatestPacket = aStore.getMostRecentPacket(theBandId);
            if(theLatestPacket != null)
            {
                theLatestPacketList.add(theLatestPacket);
            }
            
        }

        if (theLatestPacketList.size() != 0)
        {
            // The raw cast holds because the list was created as an ArrayList above.
            NPPacket latestPacket = findLatestPacketFromList((ArrayList)theLatestPacketList);
            sendPacket(latestPacket);
        }
        else
        {
            ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_GONE,
                    "There is no packet for this band!");
        }
    }

    private NPPacket findLatestPacketFromList(ArrayList<NPPacket> aList)
    {
        // Minimum-value sentinels let the first packet in the list win the first comparison.
        long mostRecentTime = Long.MIN_VALUE;
        int mostRecentSeqNo = Integer.MIN_VALUE;
        
        NPPacket mostRecentPacket = null;
        for(int i=0; i<aList.size();i++)
        {
            NPPacket packet = aList.get(i);
            // A newer time wins, and equal times fall back to the higher sequence number; for
            // (100,5), (100,7), (90,9) the result is (100,7).
            if( packet.getTime() > mostRecentTime || (packet.getTime() == mostRecentTime && packet.getSeqNo() > mostRecentSeqNo))
            {
                mostRecentTime = packet.getTime();
                mostRecentSeqNo = packet.getSeqNo();
                mostRecentPacket = packet;
            }
        }
        return mostRecentPacket;
    }

    protected void sendLatestPacketWhenMultipleStores(String a_connectorIP) throws Exception
    {
        getAndSendLatestPacketFromAllStores();
        
        if (Log.isDebug())
        {
            Log.debug(this, 2,
                    "Success when multiple stores allowed: bands were sent from: " + a_connectorIP
                            + " servlet: " + this.getClass().getName());
        }
    }

    protected void sendLatestPacketWhenActiveStore(String a_connectorIP) throws Exception
    {
        // A null active store is reported as a 500 instead of being dereferenced.
        if (getStore() != null)
        {
            getAndSendLatestPacket();            
            if (Log.isDebug())
            {
                Log.debug(this, 3, "Success when active store: bands were sent from: " + a_connectorIP);
            }
        }
        else
        {
            ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Active store is null!");
        }
    }
}
