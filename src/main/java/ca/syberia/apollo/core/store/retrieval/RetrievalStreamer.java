package ca.syberia.apollo.core.store.retrieval;

import ca.syberia.apollo.core.store.availability.DataAvailabilityHelperImpl;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.TimeRange;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Adds a time range, a channel filter and a first-packet hook to UIStreamer.
 */
public class RetrievalStreamer extends UIStreamer {
	private TimeRange m_timeRange;
	private ScnTable m_scnTable;
	private boolean m_firstPacket = false;

	private final HashMap m_bandChannelMap = new HashMap();
	
	protected void setTimeRange(TimeRange timeRange) {
		m_timeRange = timeRange;
		
	}

	public TimeRange getTimeRange() {
		return m_timeRange;
	}
	
	/**
	 * Order matters here. The time range is set first, then the channels are checked, then band
	 * ids are set, and the setSettings hook runs last. A null or empty channel set throws before
	 * any band ids change.
	 */
	public final void setRetrievalSettings(RetrievalSettings settings) throws RetrievalException {		
		
		setTimeRange(settings.getTimeRange());
		
		// set the BandIds for the filters
		if (settings.getSelectedChannels() == null || settings.getSelectedChannels().isEmpty()) {
			if (Log.isError()) {
				Log.error("RetrievalStreamer", 1, "No channels selected or available");
			}
			throw new RetrievalException("No channels were selected or they are not available.");
		}
		setChannels(settings.getSelectedChannels());
		setSettings(settings);
		
	}

	/**
	 * The map caches channel-to-band-id lookups across calls. Any channel that cannot be resolved
	 * throws before setBandIds, so earlier band ids are kept.
	 */
	private void setChannels(Set channels) throws RetrievalException {

		DataAvailabilityHelperImpl helper = new DataAvailabilityHelperImpl();

		ArrayList bandIds = new ArrayList();
		for (Iterator iter = channels.iterator(); iter.hasNext();) {
			NmxField channel = (NmxField) iter.next();
			BandId bandId = (BandId)m_bandChannelMap.get(channel);
			if (bandId == null) {
				// if the band id wasn't in the map, then create it
				bandId = helper.getBandIdFromChannel(channel);
			}
			
			if (bandId == null) {
				// if we can't create, or find, a band id for the request, it is an error!
				throw new RetrievalException("Failed to find band id from channel " + channel);
			}
			m_bandChannelMap.put(channel, bandId);
			bandIds.add(bandId);
		}	
		setBandIds(bandIds);
	}

	public void processPacket(NPPacket packet) {

		// processFirstPacket runs first, so beforeStreamingFirstPacket is called before the
		// first packet is handled.
		processFirstPacket(packet);

		super.processPacket(packet);
	}

	protected void processFirstPacket(NPPacket packet) {
		// The flag is never reset, so a reused streamer never calls the hook a second time.
		if (!isFirstPacket()) {
			setFirstPacket(true);
			beforeStreamingFirstPacket(packet);
		}
	}

	public void beforeStreamingFirstPacket(NPPacket packet) {}

	protected void setSettings(RetrievalSettings settings) {
		// Default implementation does nothing to settings object.
		// descendents may override this
	}
	
	public void setScnTable(ScnTable scnTable) {
		m_scnTable = scnTable;	
	}

	public ScnTable getScnTable() {
		return m_scnTable;
	}

	private boolean isFirstPacket() {
		return m_firstPacket;
	}

	private void setFirstPacket(boolean firstPacket) {
		m_firstPacket = firstPacket;
	}

}
