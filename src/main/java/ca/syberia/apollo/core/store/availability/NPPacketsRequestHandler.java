package ca.syberia.apollo.core.store.availability;

import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.acq.AcquisitionManager;
import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.channeldata.ChannelDataGuru;
import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.range.GapRange;
import ca.syberia.store.RetrievalStore;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Serves a request for NP packets on the requested channels. It first sends what the store holds.
 * If any channel still needs packets, it registers with the acquisition manager and waits for live
 * packets until the timeout ends or every count reaches zero.
 */
public class NPPacketsRequestHandler extends RequestHandler implements
		NpPacketObserver, PacketProcesser {

	/**
	 * Thirty seconds in nanoseconds, 30 * 1000 * 1000 * 1000 = 30,000,000,000. The 1000L makes the
	 * product a long, because the value does not fit in an int.
	 */
	private static final long DEFAULT_TIMEOUT = 30 * 1000L * 1000 * 1000;

	// onlyLatestPacket when it is 1 (default)
	private String m_numberOfPackets = null;

	private String m_timeOut = null;

	int m_numSentPacketsPerBand = 0;

	private String m_time = null;

	/**
	 * Maps each ReceivedChannel to the number of packets it still needs, held as a String. An
	 * entry is removed when its count reaches zero, so an empty map means every channel is
	 * satisfied.
	 */
	private HashMap m_channelsWithExpectedPacketNum = null;

	private AcquisitionManager m_manager = null;

	private Thread m_monitor = null;

	private boolean m_packetsFromTime = false;
	private boolean m_packetsFromSeqNumAndTime = false;
	private boolean m_packetsFromSeqNum = false;

	private boolean m_addRemainingPackets = false;

	private int m_numOfPacketsToSend = 0;

	private NPPacket m_latestPacket = null;

	private ReceivedChannel m_channel = null;

	public boolean isAddRemainingPackets() {
		return m_addRemainingPackets;
	}

	public void setAddRemainingPackets(boolean remainingPackets) {
		m_addRemainingPackets = remainingPackets;
	}

	public ReceivedChannel getChannel() {
		return m_channel;
	}

	public void setChannel(ReceivedChannel channel) {
		m_channel = channel;
	}

	public HashMap getChannelsWithExpectedPacketNum() {
		return m_channelsWithExpectedPacketNum;
	}

	public void setChannelsWithExpectedPacketNum(HashMap withExpectedPacketNum) {
		m_channelsWithExpectedPacketNum = withExpectedPacketNum;
	}

	public NPPacket getLatestPacket() {
		return m_latestPacket;
	}

	public void setLatestPacket(NPPacket packet) {
		m_latestPacket = packet;
	}

	public AcquisitionManager getManager() {
		return m_manager;
	}

	public void setManager(AcquisitionManager manager) {
		m_manager = manager;
	}

	public Thread getMonitor() {
		return m_monitor;
	}

	public void setMonitor(Thread monitor) {
		m_monitor = monitor;
	}

	public String getNumberOfPackets() {
		return m_numberOfPackets;
	}

	public void setNumberOfPackets(String numOfPackets) {
		m_numberOfPackets = numOfPackets;
	}

	public int getNumOfPacketsToSend() {
		return m_numOfPacketsToSend;
	}

	public void setNumOfPacketsToSend(int numOfPacketsToSend) {
		m_numOfPacketsToSend = numOfPacketsToSend;
	}

	public int getNumSentPacketsPerBand() {
		return m_numSentPacketsPerBand;
	}

	public void setNumSentPacketsPerBand(int sentPacketsPerBand) {
		m_numSentPacketsPerBand = sentPacketsPerBand;
	}

	public boolean isPacketsFromSeqNum() {
		return m_packetsFromSeqNum;
	}

	public void setPacketsFromSeqNum(boolean fromSeqNum) {
		m_packetsFromSeqNum = fromSeqNum;
	}

	public boolean isPacketsFromSeqNumAndTime() {
		return m_packetsFromSeqNumAndTime;
	}

	public void setPacketsFromSeqNumAndTime(boolean fromSeqNumAndTime) {
		m_packetsFromSeqNumAndTime = fromSeqNumAndTime;
	}

	public boolean isPacketsFromTime() {
		return m_packetsFromTime;
	}

	public void setPacketsFromTime(boolean fromTime) {
		m_packetsFromTime = fromTime;
	}

	public String getTime() {
		return m_time;
	}

	public void setTime(String time) {
		m_time = time;
	}

	public String getTimeOut() {
		return m_timeOut;
	}

	public void setTimeOut(String out) {
		m_timeOut = out;
	}

	/**
	 * this method is called by the acquisition manager when a new packet is
	 * ready for processing.
	 */
	public void processPacket(NPPacket packet, String storeId) {
		// Packets from any other store are ignored. No store set means that every store was
		// searched, so a packet of any store is taken.
		if (getStore() != null && !storeId.equals(getStore().getStoreId()))
			return;

		try {
			filterPacket(packet);
		} catch (Exception e) {
			ErrorResponse.sendErrorMessage(getResponse(),
					HttpServletResponse.SC_GONE, "Exception in process packet!");
		}

	} // end method processPacket()

	/*
	 * if a packet comes when an extra packet is needed, the packet will be
	 * sent.
	 */
	private void filterPacket(NPPacket packet) throws IOException, Exception {
		String packetBandId = packet.getBandId().toString();
		long packetTimeNanosecs = packet.getTimeRange().getStart();

		ReceivedChannel aChannel = getChannelForBandId(packetBandId);

		int seqNum = Integer.MAX_VALUE;// max value is set to 'seq num' so that
		// the packet passes the check in addAndSendNewPacket()

		long time = Long.MAX_VALUE; // max value is set to 'time' so that the
		// packet passes the check in addAndSendNewPacket()

		int expectedPacketNum = 0;

		// Packets for unknown bands, or for channels that no longer need packets, stop here. This
		// also guards the null channel before it is dereferenced.
		if (checkExpectedPacketNumber(aChannel) == false)
			return;

		if (aChannel.getStartSequenceNumber() != null)
			seqNum = Integer.parseInt(aChannel.getStartSequenceNumber());
		if (aChannel.getStartTime() != null)
			time = getTimeInMillis(aChannel.getStartTime()) * 1000000L;

		expectedPacketNum = Integer
				.parseInt((String) getChannelsWithExpectedPacketNum().get(
						aChannel));
		if (expectedPacketNum <= 0)
			return;
		setSentPacket(null);
		addAndSendNewPacket(packet, packetTimeNanosecs, aChannel, seqNum, time);
	} // end method filterPacket();

	protected ReceivedChannel getChannelForBandId(String aBandId) {
		ReceivedChannel aChannel = null;

		if (getReceivedChannels() == null || getReceivedChannels().size() == 0)
			return null;

		for (int i = 0; i < getReceivedChannels().size(); i++) {
			aChannel = (ReceivedChannel) getReceivedChannels().get(i);
			if (aChannel.getBandId().equals(aBandId)) {
				return aChannel;
			}
		}
		return null;
	} // end method getChannelForBandId();

	private boolean checkExpectedPacketNumber(ReceivedChannel aChannel) {
		if (aChannel == null
				|| getChannelsWithExpectedPacketNum().get(aChannel) == null)
			return false;
		else
			return true;
	} // end method checkExpectedPacketNumber();

	/**
	 * Subtracts the sent count from the channel's remaining count. The entry is dropped when the
	 * result is zero or less, e.g. 5 expected and 2 sent leaves "3", while 5 expected and 7 sent
	 * removes it. The channel must have an entry, or the parse fails.
	 */
	protected void updateExpectedPacketNumber(BandId aBandId,
			int numSentPackets, boolean withInterrupt) {
		int newNumberOfPackets = 0;
		int numOfPackets = 0;
		ReceivedChannel aChannel = getChannelForBandId(aBandId.toString());
		numOfPackets = Integer.parseInt((String) getChannelsWithExpectedPacketNum()
				.get(aChannel));
		newNumberOfPackets = numOfPackets - numSentPackets;

		getChannelsWithExpectedPacketNum().remove(aChannel);
		if (newNumberOfPackets > 0)
			getChannelsWithExpectedPacketNum().put(aChannel,
					Integer.toString(newNumberOfPackets));

		// Ends the sleep in waitForNewPacketsFromAcquisitionManager early once nothing is
		// outstanding. Store-phase callers pass false because no monitor is waiting yet.
		if (getChannelsWithExpectedPacketNum().size() == 0 && withInterrupt)
			getMonitor().interrupt();
	} // end method updateExpectedPacketNumber();

	/**
	 * Blocks the request thread while live packets arrive through processPacket(NPPacket).
	 * The observer is removed on every exit path.
	 */
	private void waitForNewPacketsFromAcquisitionManager() {
		long timeOut = -1;

		try {
			timeOut = getTimeNanosecsFromUriParameter();
			// A timeout of zero or less skips live waiting entirely.
			if (timeOut < 1)
				return;

			// The monitor must be set before registering so that updateExpectedPacketNumber can
			// interrupt this thread.
			setMonitor(Thread.currentThread());
			registerServletWithAcquisitionManager();
			if (getManager() == null)
				return;

			try {
				Thread.sleep(Time.nanosToMillis(timeOut));
			} catch (InterruptedException e) {
				// An interrupt means the counts ran out, so the wait ends without an error.
				getManager().removeObserver(this);
				return;
			}// end try - catch

			getManager().removeObserver(this);
			return;
		} catch (Exception e) {
			// Any failure here, such as a non-numeric timeout parameter, is answered with 400.
			if (getManager() != null)
				getManager().removeObserver(this);
			ErrorResponse
					.sendErrorMessage(getResponse(),
							HttpServletResponse.SC_BAD_REQUEST,
							"Time-out did not succeed!");
			return;
		}// end try - catch

	} // end method waitForNewPacketsFromAcquisitionManager();

	private void registerServletWithAcquisitionManager() {
		setManager((AcquisitionManager) DataAcquisitionFinder.get());
		if (getManager() == null)
			return;

		getManager().registerAllDataObserver(this);
	} // end method registerServletWithAcquisitionManager();

	/**
	 * Return Nanoseconds.
	 */
	private long getTimeNanosecsFromUriParameter() {
		long timeOut;

		if (getTimeOut() == null)
			timeOut = DEFAULT_TIMEOUT;
		else
			timeOut = 1 * 1000L * 1000 * 1000 * Long.parseLong(getTimeOut()); // timeOut
																				// in
																				// nanosecond

		return timeOut;
	} // end method getTimeNanosecsFromUriParameter();

	/**
	 * Drops packets that start before the requested time or that have a lower sequence number. The
	 * MAX_VALUE sentinels turn each check off. Each packet sent lowers the channel's count by one.
	 */
	private void addAndSendNewPacket(NPPacket packet, long packetTime,
			ReceivedChannel aChannel, int seqNum, long time)
			throws IOException, Exception {

		if (time != Long.MAX_VALUE && time > packetTime)
			return;
		if (seqNum != Integer.MAX_VALUE && seqNum > packet.getSeqNo())
			return;

		setSentPacketAndPacketNumber(packet);

		sendPacket(packet);
		updateExpectedPacketNumber(new BandId(aChannel.getBandId()), 1, true);
	} // end method addAndSendNewPacket();

	/**
	 * Behaviour depends on the mode flag set before the store search. In sequence-and-time mode,
	 * nothing is sent until a packet has the start sequence number and a time range containing the
	 * start time. That packet and every one after it are sent. In time mode every packet is sent.
	 * In sequence mode nothing is sent, and only a copy of the packet with the latest time is
	 * kept. Once the request waits on the acquisition manager, its live packets go through the
	 * filter of processPacket(NPPacket, String) instead.
	 */
	public void processPacket(NPPacket packet) {
		if (getManager() != null) {
			try {
				filterPacket(packet);
			} catch (Exception e) {
				ErrorResponse.sendErrorMessage(getResponse(),
						HttpServletResponse.SC_GONE, "Exception in process packet!");
			}
			return;
		}
		try {
			if (isFromSeqNumAndTime()) {
				/*
				 * packet.getTimeRange() is in nanoseconds and
				 * getTimeInMillis(getTime()) in milliseconds, so they must be
				 * converted to the same unit "nanosecond" for comparison
				 */
				if (!isAddRemainingPackets()
						&& packet.getSeqNo() == Integer.parseInt(getChannel()
								.getStartSequenceNumber())
						&& packet.getTimeRange().getStart() <= getTimeInMillis(getTime()) * 1000000L
						&& packet.getTimeRange().getEnd() >= getTimeInMillis(getTime()) * 1000000L) {
					setAddRemainingPackets(true);
					sendPacketAndUpdateCounters(packet);
				} else if (isAddRemainingPackets()) {
					sendPacketAndUpdateCounters(packet);
				}
			} else if (isFromTime()) {
				sendPacketAndUpdateCounters(packet);
			} else if (isFromSeqNum()) {
				if (getLatestPacket() == null
						|| getLatestPacket().getTime() < packet.getTime()) {
					setLatestPacket(NpPacketFactory.instance().create(packet));
					setSentPacket(getLatestPacket());
				}
			}
		} catch (NumberFormatException e) {
			ErrorResponse
					.sendErrorMessage(getResponse(),
							HttpServletResponse.SC_GONE,
							"NumberFormatException when processing packets!");
		} catch (ParseException e) {
			ErrorResponse.sendErrorMessage(getResponse(),
					HttpServletResponse.SC_GONE,
					"ParseException when processing packets!");
		} catch (IOException e) {
			ErrorResponse.sendErrorMessage(getResponse(),
					HttpServletResponse.SC_GONE,
					"IOException when processing packets!");
		} catch (Exception e) {
			ErrorResponse.sendErrorMessage(getResponse(),
					HttpServletResponse.SC_GONE,
					"Exception when processing packets!");
		}// end try-catch
	} // end method processPacket(NPPacket);

	/*
	 * returns true if packet has been sent before timeout.
	 */
	protected boolean findAndSendPackets() throws Exception {
		// Returns true if the store search leaves nothing outstanding, or if at least one packet
		// went out by the end of the wait.
		setStoreToActiveStore();

		if (getStore() == null && isStoreRegistryEmpty())
			return false;

		boolean success = findPacketsInStore();
		if (success == false)
			return false;

		if (getChannelsWithExpectedPacketNum().size() == 0)
			return true;

		waitForNewPacketsFromAcquisitionManager();

		if (getSentPacketsNumber() > 0)
			return true;
		else
			return false;
	}// end method findAndSendPackets();

	/*
	 * this method search from global directory for all packets matching the
	 * channels, time and sequence number(optional).
	 */
	private boolean findPacketsInStore() throws IOException, Exception {
		String aChannel = null;
		String sequenceNumber = null;
		String bandId = null;
		ReceivedChannel receivedChannel = null;

		for (int j = 0; j < getReceivedChannels().size(); j++) {
			receivedChannel = (ReceivedChannel) getReceivedChannels().get(j);
			aChannel = receivedChannel.getChannel();
			sequenceNumber = receivedChannel.getStartSequenceNumber();
			setTime(receivedChannel.getStartTime());

			bandId = getBandIdForChannel(aChannel);
			// An unresolvable channel fails the whole request, even though earlier channels may
			// already have been sent.
			if (bandId == null)
				return false;
			receivedChannel.setBandId(bandId); // used to update the no of
			// necessary number of packets still needed.

			setValidNumPacketsToSend(); // need to call this method here so that
			// it can correctly update the no "1" to the
			// parameter 'numberOfPackets'
			putExpectedPacketNumber(bandId); // need to call this method after
			// method "setValidNumPacketsToSend()" so
			// that the 'channelWithExpectedPacketNumber' can
			// get the correct Value of
			// 'numberOfPackets'

			if (getStore() != null)
				chooseAndSendPackets(sequenceNumber, receivedChannel);
			else {
				// With no active store, every registered store is searched. The store is then
				// reset to null so that the next channel searches all stores again.
				sendPacketsForEachStore(sequenceNumber, receivedChannel);
				setStore(null); // reset the store as the packets have been
				// searched and sent for the specific band Id
			}// end if-else
		}// end for loop

		return true;
	}// end method findPacketsInStore();

	private void sendPacketsForEachStore(String sequenceNumber,
			ReceivedChannel receivedChannel) throws IOException, Exception {
		RetrievalStore store = null;
		Collection allStores = null;
		Iterator iter = null;

		allStores = ApolloServiceLocator.getServiceLocator().getStoreRegistry()
				.getAllRetrievalStores();

		iter = allStores.iterator();
		while (iter.hasNext()) {
			// Later stores are skipped once the channel needs no more packets.
			if (checkExpectedPacketNumber(receivedChannel) == false)
				break;
			store = (RetrievalStore) iter.next();
			setStore(store);

			chooseAndSendPackets(sequenceNumber, receivedChannel);
			// Cleared so that the next store's sent-packet check does not see this store's packet.
			setSentPacket(null);
		}// end while-loop
	}// end method sendPacketsForEachStore();

	private void chooseAndSendPackets(String sequenceNumber,
			ReceivedChannel receivedChannel) throws IOException, Exception {
		String bandId = receivedChannel.getBandId();

		// Resets the mode flags and the per-band counter so that state from the previous channel
		// does not reach processPacket.
		setPacketsFromTime(false);
		setPacketsFromSeqNumAndTime(false);
		setPacketsFromSeqNum(false);
		setAddRemainingPackets(false);
		setNumSentPacketsPerBand(0);

		/*
		 * The latest Packet has been sent if no start Time AND sequence number
		 * has been specified.
		 */
		if (getTime() == null && sequenceNumber == null)
			sendLatestPacket(new BandId(bandId));
		else if (sequenceNumber == null && getTime() != null)
			sendPacketsFromTime(receivedChannel, getTime());
		else if (sequenceNumber != null && getTime() != null)
			sendPacketsFromTimeAndSeqNum(receivedChannel, getTime(),
					sequenceNumber);
		else if (sequenceNumber != null && getTime() == null)
			sendPacketsFromSeqNum(receivedChannel, sequenceNumber);

	} // end method chooseAndSendPackets();

	/**
	 * Nothing is sent when the requested time is after the newest stored data. If a gap covers
	 * both the sequence number and the time, sending starts from the gap's end instead. The end
	 * time is cut to whole milliseconds by that round trip.
	 */
	private void sendPacketsFromTimeAndSeqNum(ReceivedChannel aChannel,
			String aTime, String seqNum) throws IOException, Exception {
		GapRange gap = null;
		int sequenceNum = Integer.parseInt(seqNum);

		// convert time to nanoseconds
		long timeNanosecs = getTimeInMillis(aTime) * 1000000L;

		BandId aBandId = new BandId(aChannel.getBandId());
		long mostRecentTime = getStore().getMostRecentTime(aBandId);
		if (mostRecentTime < timeNanosecs)
			return;

		/*
		 * search for a packet gap only that contains the required packet answer
		 * sequence number AND start time together!
		 */
		gap = findLatestGap(aBandId, sequenceNum, timeNanosecs);
		if (gap != null) {
			setPacketsFromTime(true);
			sendPacketsFromTime(aChannel, formatTime(gap.getEndTime() / 1000000L));
			return;
		}// end if

		setPacketsFromSeqNumAndTime(true);

		/* pass the channel over to the packet handler */
		setChannel(aChannel);
		CountingNPPacketDelegater handler = createPacketDelegater(aBandId);
		ChannelDataGuru dataGuru = DataGuruFinder.get();
		dataGuru.getPacketsFromTime(handler, timeNanosecs, getStore());

		if (getSentPacket() != null) {
			// Caps the count at the requested maximum before it is subtracted, e.g. maximum 10 and
			// 12 counted gives 10.
			setNumSentPacketsPerBand(Math.min(getMaximumNumberOfPackets(),
					getNumSentPacketsPerBand()));
			updateExpectedPacketNumber(aBandId, getNumSentPacketsPerBand(),
					false);
		}
	} // end method sendPacketsFromTimeAndSeqNum();

	/**
	 * A null value means 1. A non-numeric value throws NumberFormatException.
	 */
	public int getMaximumNumberOfPackets() {
		// onlyLatestPacket when it is 1 (default)
		if (getNumberOfPackets() == null)
			return 1;
		else
			return Integer.parseInt(getNumberOfPackets());
	} // end method getMaximumNumberOfPackets();

	public CountingNPPacketDelegater createPacketDelegater(BandId aBandId) {
		return new CountingNPPacketDelegater(this, aBandId);
	}// end method createPacketDelegater();

	/*
	 * The input is in milliseconds; the result is in ISO 8601 format with
	 * milliseconds.
	 */
	public String formatTime(long timeMillisecs) {
		DateFormatter formatter = DateFormats.getISO8601WithMillis();
		return formatter.format(timeMillisecs);
	} // end method formatTime();

	/**
	 * Gap bounds are inclusive. With a time of zero or more, the first gap that holds both the
	 * sequence number and the time is returned, not necessarily the latest, and null if none does.
	 * With a negative time, the matching gap with the greatest start time is returned.
	 */
	private GapRange findLatestGap(BandId band, int seqNum, long timeNanosecs)
			throws Exception {
		GapRange gapRange = null;
		List goodGaps = new ArrayList();
		List allGaps = null;
		long latestTime = -1;
		GapRange latestGapRange = null;

		allGaps = getStore().getPacketGaps(band);
		if (allGaps == null)
			return null;

		for (int i = 0; i < allGaps.size(); i++) {

			gapRange = (GapRange) allGaps.get(i);
			if (seqNum < gapRange.getFirstSeqNo()
					|| seqNum > gapRange.getLastSeqNo())
				continue;
			// Time is provided.
			if (timeNanosecs >= 0) {
				if (timeNanosecs < gapRange.getStartTime()
						|| timeNanosecs > gapRange.getEndTime())
					continue;
				else
					return gapRange;
			}// end if
			else
				goodGaps
						.add(gapRange);
		}// end for loop

		// no valid gaps in the data.
		if (goodGaps.size() == 0)
			return null;
		// only one gap, so it is the latest one.
		if (goodGaps.size() == 1)
			return (GapRange) goodGaps.get(0);
		else
			// various gaps found, so choose the most recent one.
			return getLatestPacketRange(goodGaps, latestTime, latestGapRange);
	}// end method findLatestGap();

	/**
	 * A null result takes the first gap unconditionally. Ties keep the earlier gap in the list.
	 */
	private GapRange getLatestPacketRange(List goodGaps, long latestTime,
			GapRange latestPacketRange) {
		// No specific time is provided by the client.
		// Thus, the latest gap shall be retrieved.
		GapRange result = latestPacketRange;
		long time = latestTime;
		for (int k = 0; k < goodGaps.size(); k++) {
			if (result == null || ((GapRange) goodGaps.get(k)).getStartTime() > time) {
				result = (GapRange) goodGaps.get(k);
				time = result.getStartTime();
			}// end if
		}// end for

		return result;
	} // end method getLatestPacketRange();

	/*
	 * this method is call only to retrieve packets starting from a specified
	 * time to the maximum packet number number specified.
	 */
	private void sendPacketsFromTime(ReceivedChannel aChannel, String aTime)
			throws IOException, Exception {
		BandId aBandId = new BandId(aChannel.getBandId());
		long mostRecentTimeNanos = getStore().getMostRecentTime(aBandId);
		long requestedTimeNanos = 0;

		setPacketsFromTime(true);

		requestedTimeNanos = getTimeInMillis(aTime) * 1000000L;
		if (mostRecentTimeNanos < requestedTimeNanos)
			return;

		/* pass the channel over to the packet handler */
		setChannel(aChannel);
		CountingNPPacketDelegater handler = createPacketDelegater(aBandId);

		ChannelDataGuru dataGuru = DataGuruFinder.get();
		dataGuru.getPacketsFromTime(handler, requestedTimeNanos, getStore());

		if (getSentPacket() != null) {
			setNumSentPacketsPerBand(Math.min(getMaximumNumberOfPackets(),
					getNumSentPacketsPerBand()));
			updateExpectedPacketNumber(aBandId, getNumSentPacketsPerBand(),
					false);
		}
	} // end method sendPacketsFromTime();

	/**
	 * One packet satisfies the channel, so its entry is removed whatever numberOfPackets says. The
	 * band must belong to a received channel.
	 */
	private void sendLatestPacket(BandId aBandId) throws IOException,
			Exception {
		NPPacket theLatestPacket = null;
		// load the NmxField for the requested channel.
		NmxField aChannel = NmxFieldFactory.load(getChannelForBandId(
				aBandId.toString()).getChannel());

		ChannelDataGuru dataGuru = DataGuruFinder.get();
		theLatestPacket = dataGuru
				.getLastPacketForChannel(aChannel, getStore());

		if (theLatestPacket == null)
			return;
		sendPacket(theLatestPacket);
		setSentPacketAndPacketNumber(theLatestPacket);

		getChannelsWithExpectedPacketNum().remove(
				getChannelForBandId(aBandId.toString()));
	} // end method sendLatestPacket()

	/**
	 * Starts sending from whichever is later: the end of the latest gap holding the sequence
	 * number, or the latest stored packet with that number.
	 */
	void sendPacketsFromSeqNum(ReceivedChannel aChannel, String seqNum)
			throws IOException, Exception {
		GapRange latestGapWithSeqNum = null;
		NPPacket latestPacket = null;
		NPPacket latestPacketWithSeqNum = null;

		BandId aBandId = new BandId(aChannel.getBandId());
		int sequenceNum = Integer.parseInt(seqNum);

		latestGapWithSeqNum = findLatestGap(aBandId, sequenceNum, -1);
		latestPacket = findLatestPacketWithSeqNum(aChannel, sequenceNum);
		if (latestPacket != null)
			latestPacketWithSeqNum = NpPacketFactory.instance().create(
					latestPacket);

		// Clears the packet recorded by the search so that later sent-packet checks only see
		// packets actually sent.
		setSentPacket(null);

		if (latestGapWithSeqNum == null && latestPacketWithSeqNum == null)
			return;

		if (latestGapWithSeqNum == null && latestPacketWithSeqNum != null) {
			sendPacketsFromTime(aChannel, formatTime(latestPacketWithSeqNum
					.getTime() / 1000000L));
			return;
		}// end if

		else if (latestGapWithSeqNum != null && latestPacketWithSeqNum == null) {
			sendPacketsFromTime(aChannel, formatTime(latestGapWithSeqNum
					.getEndTime() / 1000000L));
			return;
		}// end if

		else if (latestGapWithSeqNum == null || latestPacketWithSeqNum == null) {
			return;
		}// end if

		if (isGapAfterPacket(latestGapWithSeqNum, latestPacketWithSeqNum))
			sendPacketsFromTime(aChannel, formatTime(latestGapWithSeqNum
					.getEndTime() / 1000000L));
		else
			sendPacketsFromTime(aChannel, formatTime(latestPacketWithSeqNum
					.getTime() / 1000000L));
	} // end method sendPacketsFromSeqNum()

	/**
	 * Strictly later only, so on equal end times the packet is chosen.
	 */
	private boolean isGapAfterPacket(GapRange gap, NPPacket packet) {
		if (gap.getEndTime() > packet.getEndTime())
			return true;
		else
			return false;
	} // end method isGapAfterPacket();

	/**
	 * Finds the latest packet having the given sequence number.
	 * 
	 * @param aChannel
	 * @param sequenceNum
	 */
	private NPPacket findLatestPacketWithSeqNum(ReceivedChannel aChannel,
			int sequenceNum) throws IOException {

		// This flag makes processPacket record matches instead of sending them. It is cleared
		// afterwards so that later searches send.
		setPacketsFromSeqNum(true);
		setLatestPacket(null);

		/* pass the channel over to the packet handler */
		setChannel(aChannel);
		BandId aBandId = new BandId(aChannel.getBandId());
		CountingNPPacketDelegater handler = createPacketDelegater(aBandId);
		ChannelDataGuru dataGuru = DataGuruFinder.get();
		dataGuru.getLatestPacketWithSequenceNumber(handler, sequenceNum,
				getStore());

		setPacketsFromSeqNum(false);

		if (getSentPacket() == null)
			return null;
		else
			return getSentPacket();
	} // end method findLatestPacketWithSeqNum();

	/**
	 * Throws when the band is not among the received channels.
	 */
	private void putExpectedPacketNumber(String aBandId) throws Exception {
		ReceivedChannel aChannel = getChannelForBandId(aBandId);

		if (aChannel != null)
			getChannelsWithExpectedPacketNum().put(aChannel,
					getNumberOfPackets());
		else
			throw new Exception();
	} // end method putExpectedPacketNumber();

	/**
	 * A null value is written back as "1", so the expected count stored next is never null.
	 */
	private void setValidNumPacketsToSend() {
		int numPackets = 1;

		if (getNumberOfPackets() != null)
			numPackets = Integer.parseInt(getNumberOfPackets());
		else
			setNumberOfPackets("1");

		setNumOfPacketsToSend(numPackets);
	} // end method setValidNumPacketsToSend();

	public boolean isFromSeqNumAndTime() {
		return isPacketsFromSeqNumAndTime();
	}

	/**
	 * The packet is sent first. The counters change only if sending does not throw.
	 */
	private void sendPacketAndUpdateCounters(NPPacket packet)
			throws IOException, Exception {
		sendPacket(packet);
		setSentPacketAndPacketNumber(packet);
		setNumOfPacketsToSend(getNumOfPacketsToSend() - 1);
		setNumSentPacketsPerBand(getNumSentPacketsPerBand() + 1);
	}

	public boolean isFromTime() {
		return isPacketsFromTime();
	}

	public boolean isFromSeqNum() {
		return isPacketsFromSeqNum();
	}

}// end class NPPacketsRequestHandler
