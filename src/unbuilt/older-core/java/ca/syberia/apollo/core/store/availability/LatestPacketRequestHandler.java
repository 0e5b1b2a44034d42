/*
 * Finds and sends the most recent stored NP packet for the band id given in the request's "bandId"
 * parameter. The servlet checks the band with isBandValid first. It then either reads from the
 * handler's active store or collects one latest packet per registered retrieval store and picks
 * the newest by time, then by sequence number. When no packet is found the response is a 410, and
 * a null active store gives a 500.
 */
package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LatestPacketRequestHandler extends RequestHandler {

	
	public static final String BANDID_PARAMETER = "bandId";
	
	
	public LatestPacketRequestHandler(HttpServletResponse response)
	{
		setResponse(response);
		
	}

	
	protected void getAndSendLatestPacket(HttpServletRequest request) throws Exception {

		NPPacket theLatestPacket = null;	  
		String bandId = request.getParameter(BANDID_PARAMETER);

		if(Log.isDebug())
		    Log.debug(this,1, "Parameter in the request bandId:" + bandId );
				
		// Needs the handler's store to be set beforehand, as sendLatestPacketWhenActiveStore does.
		theLatestPacket =  getStore().getMostRecentPacket(new BandId(bandId));
		
		
		if(theLatestPacket != null)
			sendPacket(theLatestPacket);
		else
		{
			ErrorResponse.sendErrorMessage(getResponse(), 
					410, "There is no packet for this band!");
		}
		
	}
	
	
	protected void getAndSendLatestPacketFromAllStores(HttpServletRequest request) throws Exception {

		NPPacket theLatestPacket = null;	  
		String bandId = request.getParameter(BANDID_PARAMETER);
		List latestPacketList = new ArrayList();
		RetrievalStore store = null;
		
		Collection allStores = StoreRegistryFinder.get().
													getAllRetrievalStores();
		Iterator iter = allStores.iterator();
		while(iter.hasNext())
		{
			store = (RetrievalStore)iter.next(); 
			
			// Stores without a packet for the band are skipped, so the list can stay empty, which
			// leads to the 410 below.
			theLatestPacket =  store.getMostRecentPacket(new BandId(bandId));
			
			if(theLatestPacket != null)
				latestPacketList.add(theLatestPacket);			
		}
		
		if(latestPacketList.size() != 0)
		{
			theLatestPacket = findLatestPacketFromList((ArrayList)latestPacketList);  
		
			sendPacket(theLatestPacket);
		}
		else
		{
			ErrorResponse.sendErrorMessage(getResponse(), 
					410, "There is no packet for this band!");
		}
				
		
	}
	
	
	/**
	 * Keeps the packet with the greatest time and breaks ties by the greater sequence number.
	 * Example: (time 100, seq 7), (100, 9), (90, 20) selects (100, 9). An empty list returns null.
	 */
	private NPPacket findLatestPacketFromList(ArrayList aList)
	{
		NPPacket packet = null;
		long mostRecentTime = Long.MIN_VALUE;
		int mostRecentSeqNo = Integer.MIN_VALUE;
		NPPacket mostRecentPacket = null;
		

		for(int i=0; i < aList.size(); i++)
		{
			packet = (NPPacket)aList.get(i);

			if(packet.getTime() > mostRecentTime || 
					(packet.getTime() == mostRecentTime &&
					packet.getSeqNo() > mostRecentSeqNo))
			{
				mostRecentTime = packet.getTime();
				mostRecentSeqNo = packet.getSeqNo();
				mostRecentPacket = packet;	
			}
							
		}
		
		return mostRecentPacket;				
	}
	
	
	/**
	 * Writes a 400 and returns false when the parameter is absent; an empty value still passes.
	 */
	public boolean isBandValid(HttpServletRequest request)
	{
		String bandId = request.getParameter(BANDID_PARAMETER);

		if(bandId == null)
		{			
			ErrorResponse.sendErrorMessage(getResponse(), 
					400, 
					"BandId is not given in the request!");
			
			return false;
		}
		
		return true;
	}
	
	
	 protected void sendLatestPacketWhenMultipleStores(HttpServletRequest request,
												String ipAddress) 
	 	throws Exception
	 {
		    getAndSendLatestPacketFromAllStores(request);
	        
			if(Log.isDebug())
				 Log.debug(this, 2, 
						 	"Success when multiple stores allowed: bands were sent from: " + 
						 			ipAddress + " servlet: " + getClass().getName());
	 }
	 
	 
	 protected void sendLatestPacketWhenActiveStore( HttpServletRequest request,
				String ipAddress) throws Exception
	{
		 // The null check below covers the case where this leaves no store, which is answered with
		 // a 500.
		 setStoreToActiveStore();
		 
		 if(getStore() != null)
		 {
			 getAndSendLatestPacket(request);
						    		
			 if(Log.isDebug())
				 Log.debug(this, 3, "Success when active store: bands were sent from: " + ipAddress);
		 }
		 else 
		 {
			 ErrorResponse.sendErrorMessage(getResponse(), 
						500,	"Active store is null!");
		 }
			 
		
	}
	 
	
	

}
