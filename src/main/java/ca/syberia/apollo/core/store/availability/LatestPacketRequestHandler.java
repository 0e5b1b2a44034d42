/*
 * Finds the most recent packet of the band named by the bandId request parameter and writes it to
 * the response given to the constructor. With an active store the packet comes from that single
 * store; otherwise every retrieval store in the registry is asked, and the newest answer is chosen
 * by time, then by sequence number. The servlet calls isBandValid first, since the fetch methods
 * pass the parameter straight to BandId.get. A missing packet is answered with 410, a missing
 * active store with 500.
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

public class LatestPacketRequestHandler extends RequestHandler
{

	public static final String BANDID_PARAMETER = "bandId";

	public LatestPacketRequestHandler (HttpServletResponse response)
	{
		super ();
		setResponse (response);
	}

	protected void getAndSendLatestPacket (HttpServletRequest request) throws Exception
	{
		String bandId = request.getParameter (BANDID_PARAMETER);
		if (Log.isDebug()) {
			Log.debug (this, 1, "Parameter in the request " + BANDID_PARAMETER + ":" + bandId);
		}

		// getStore is set by setStoreToActiveStore, which sendLatestPacketWhenActiveStore calls
		// and null-checks before coming here.
		NPPacket theLatestPacket = getStore ().getMostRecentPacket (BandId.get (bandId));
		if (theLatestPacket != null) {
			sendPacket (theLatestPacket);
		} else {
			ErrorResponse.sendErrorMessage (getResponse (), 410, "There is no packet for this band!");
			return;
		}
	}

	protected void getAndSendLatestPacketFromAllStores (HttpServletRequest request) throws Exception
	{
		String bandId = request.getParameter (BANDID_PARAMETER);
		List latestPacketList = new ArrayList ();

		Collection allStores = StoreRegistryFinder.get ().getAllRetrievalStores ();
		Iterator iter = allStores.iterator ();

		while (iter.hasNext ()) {
			RetrievalStore store = (RetrievalStore) iter.next ();
			// Stores with no packet for the band return null and are skipped, so the list holds at
			// most one packet per store.
			NPPacket theLatestPacket = store.getMostRecentPacket (BandId.get (bandId));
			if (theLatestPacket != null) {
				latestPacketList.add (theLatestPacket);
			}
		}

		if (latestPacketList.size () != 0) {
			// The cast holds because the list was created as an ArrayList above.
			NPPacket latestPacket = findLatestPacketFromList ((ArrayList) latestPacketList);
			sendPacket (latestPacket);
		} else {
			ErrorResponse.sendErrorMessage (getResponse (), 410, "There is no packet for this band!");
			return;
		}
	}

	/**
	 * Example: packets at (time 100, seq 5), (100, 7) and (90, 9) give (100, 7), since time 100
	 * beats 90 and the tie at 100 goes to the higher sequence number.
	 */
	private NPPacket findLatestPacketFromList (ArrayList aList)
	{
		// Starting at the minimum values lets the first packet replace them.
		long mostRecentTime = Long.MIN_VALUE;
		int mostRecentSeqNo = Integer.MIN_VALUE;

		NPPacket mostRecentPacket = null;

		for (int i = 0; i < aList.size (); i++) {
			NPPacket packet = (NPPacket) aList.get (i);
			// equal times are decided by the sequence number; on a full tie the earlier packet in the list is kept
			if (((packet.getTime () > mostRecentTime)) || ((packet.getTime () == mostRecentTime) && (packet.getSeqNo () > mostRecentSeqNo))) {
				mostRecentTime = packet.getTime ();
				mostRecentSeqNo = packet.getSeqNo ();
				mostRecentPacket = packet;
			}
		}

		return mostRecentPacket;
	}

	/**
	 * Only checks that the parameter is present; when it is absent a 400 error is written and
	 * false tells the caller to stop.
	 */
	public boolean isBandValid (HttpServletRequest request)
	{
			String bandId = request.getParameter (BANDID_PARAMETER);
			if (bandId == null) {
				ErrorResponse.sendErrorMessage (getResponse (), 400, "BandId is not given in the request!");
				return false;
			}
			return true;
	}

	// it works like for active store where request applies only to one store, but when multiple store is allowed
	// then the latest packet will get from all stores
	protected void sendLatestPacketWhenMultipleStores (HttpServletRequest request, String ipAddress) throws Exception
	{
		getAndSendLatestPacketFromAllStores (request);
		if (Log.isDebug()) {
			Log.debug (this, 2, "Success when multiple stores allowed: bands were sent from: " + ipAddress + " servlet: " + this.getClass ().getName ());
		}
	}

	protected void sendLatestPacketWhenActiveStore (HttpServletRequest request, String ipAddress) throws Exception
	{
		setStoreToActiveStore ();
		if (getStore () != null) {
			getAndSendLatestPacket (request);
			if (Log.isDebug()) {
				Log.debug(this, 3, "Success when active store: bands were sent from: " + ipAddress);
			}
		} else {
			ErrorResponse.sendErrorMessage (getResponse (), 500, "Active store is null!");
		}
	}
}
