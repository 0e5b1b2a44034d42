/*
 * Serves requests for NP packets per channel, first from the store and then, if some channels
 * still lack their requested count, from live data. findAndSendPackets walks the received
 * channels, records how many packets each one still needs in a channel-to-count map, and picks one
 * of four retrieval modes by whether a start time and a start sequence number were given. Packets
 * handed back during a store query go to doProcessPacket, whose behavior depends on mode flags set
 * just before each query. Live packets arrive through the observer callback while the request
 * thread sleeps; each packet sent lowers its channel's count, and the sleeping thread is
 * interrupted once the map is empty.
 */
package ca.syberia.apollo.retrieval.store.retrieval.servlet;

import ca.syberia.apollo.core.acq.DataAcquisitionFinder;
import ca.syberia.apollo.core.acq.monitor.DataMonitor;
import ca.syberia.apollo.core.channeldata.ChannelDataGuru;
import ca.syberia.apollo.core.channeldata.DataGuruFinder;
import ca.syberia.apollo.core.servlet.ErrorResponse;
import ca.syberia.apollo.core.store.PacketProcessor;
import ca.syberia.apollo.retrieval.store.availability.CountingNPPacketDelegater;
import ca.syberia.field.BandId;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.core.NpPacketObserver;
import ca.syberia.range.GapRange;
import ca.syberia.util.DateFormats;
import ca.syberia.util.DateFormatter;
import ca.syberia.util.Log;
import ca.syberia.util.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class NPPacketsRequestHandler extends BandAndTimeRequestHandler implements NpPacketObserver  {

    /**
     * Used when the request gives no time-out, so the request thread waits at most this long for
     * live packets.
     */
    private static final long DEFAULT_TIMEOUT_NS = Time.secondsToNanos(30);

    /**
     * Requested packet count per channel as text; setValidNumPacketsToSend sets it to "1" when
     * absent.
     */
    private String m_numberOfPackets = null;
    /**
     * Time-out in seconds as text, read by getTimeNanosecsFromUriParameter.
     */
    private String m_timeOut = null;
    private int m_numSentPacketsPerBand = 0;
    private String m_time = null;
    /**
     * Maps each requested channel to its remaining packet count as a decimal string. A channel is
     * removed once its count reaches zero, and an empty map means the request is satisfied. It
     * must be set before findPacketsInStore runs, since the loop puts entries into it.
     */
    private HashMap<ReceivedChannel, String> m_channelsWithExpectedPacketNum = null;

    /**
     * The request thread sleeping in waitForNewPackets. Once non-null, processPacket(NPPacket)
     * routes packets through filterPacket instead of doProcessPacket.
     */
    private Thread m_monitor = null;
    private boolean m_packetsFromTime = false;
    private boolean m_packetsFromSeqNumAndTime = false;
    private boolean m_packetsFromSeqNum = false;
    private boolean m_addRemainingPackets = false;

    private int m_numOfPacketsToSend = 0;
    private NPPacket m_latestPacket = null;
    private ReceivedChannel m_channel = null;
    private HttpServletResponse m_servletResponse;
    /**
     * True only between registering with and removing from the data monitor, so unregistering is
     * skipped when registration never happened.
     */
    private boolean m_observingPackets;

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

    public HashMap<ReceivedChannel, String> getChannelsWithExpectedPacketNum() {
        return m_channelsWithExpectedPacketNum;
    }

    public void setChannelsWithExpectedPacketNum(HashMap<ReceivedChannel, String> withExpectedPacketNum) {
        m_channelsWithExpectedPacketNum = withExpectedPacketNum;
    }

    public NPPacket getLatestPacket() {
        return m_latestPacket;
    }

    public void setLatestPacket(NPPacket packet) {
        m_latestPacket = packet;
    }

    public DataMonitor getDataMonitor() {
        return DataAcquisitionFinder.getDataMonitor();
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
     * Live packets from any store reach here, so those whose store id differs from this request's
     * store are ignored, as are all packets when no store is set.
     */
    public void processPacket(NPPacket packet, String storeId) {
        if (getStore() == null)
            return;

        if (storeId.equals(getStore().getStoreId()))  {
            try {
                filterPacket(packet);
            } catch (Exception exc) {
                ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_GONE, null, exc);
            }
        }
    }

    /**
     * Sends one live packet if its channel still expects packets and it meets the channel's start
     * thresholds. MAX_VALUE in seqNum and time means no threshold was given.
     */
    private void filterPacket(NPPacket packet) throws Exception {

        String packetBandId = packet.getBandId().toString();
        long packetTimeNanosecs = packet.getTimeRange().getStart();
        ReceivedChannel aChannel = getChannelForBandId(packetBandId);
        int seqNum = Integer.MAX_VALUE;
        long time = Long.MAX_VALUE;
        int expectedPacketNum = 0;

        // If channel is not in the list of channels
        if (!checkExpectedPacketNumber(aChannel)) {
            // Either no requested channel has this band id, or the channel already has all its
            // packets and its entry was removed.
            return;
        }

        if (aChannel.getStartSequenceNumber() != null) {
            seqNum = Integer.parseInt(aChannel.getStartSequenceNumber());
        }
        if (aChannel.getStartTime() != null) {
            // Start time in milliseconds is scaled to nanoseconds to compare with the packet's
            // nanosecond start time.
            time = getTimeInMillis(aChannel.getStartTime())*1000000;
        }

        expectedPacketNum = Integer.parseInt(getChannelsWithExpectedPacketNum().get(aChannel));
        if (expectedPacketNum <= 0) {
            return;
        }
        // Cleared so the sent-packet reference reflects only this live packet.
        setSentPacket(null);
        addAndSendNewPacket(packet, packetTimeNanosecs, aChannel, seqNum, time);
    }

    /**
     * Linear search returning the first received channel whose band id string equals the given
     * one, or null when none matches or the list is empty.
     */
    protected ReceivedChannel getChannelForBandId(String aBandId) {

        ReceivedChannel aChannel = null;

        if (getReceivedChannels() == null || getReceivedChannels().size() == 0) {
            return null;
        }
        for(int i = 0; i < getReceivedChannels().size(); i++) {
            aChannel = getReceivedChannels().get(i);
            if (aChannel.getBandId().equals(aBandId)) {
                return aChannel;
            }
        }
        return null;
    }

    private boolean checkExpectedPacketNumber(ReceivedChannel aChannel)
    {
        if (aChannel == null || getChannelsWithExpectedPacketNum().get(aChannel) == null) {
            return false;
        }
        return true;
    }

    /**
     * Subtracts the packets just sent from the channel's remaining count. For example, 5 expected
     * and 2 sent leaves "3"; 1 expected and 1 sent drops the entry. The channel must have an
     * entry, since its count is parsed.
     */
    protected void updateExpectedPacketNumber(BandId aBandId, int numSentPackets, boolean withInterrupt) {

        ReceivedChannel aChannel = getChannelForBandId(aBandId.toString());
        int numOfPackets = Integer.parseInt(getChannelsWithExpectedPacketNum().get(aChannel));

        int newNumberOfPackets = numOfPackets - numSentPackets;  // Update number of packets

        getChannelsWithExpectedPacketNum().remove(aChannel);
        if (newNumberOfPackets > 0) {
            getChannelsWithExpectedPacketNum().put(aChannel, Integer.toString(newNumberOfPackets));
        }
        // Only live sending passes withInterrupt true; the store path passes false because no
        // thread is sleeping yet.
        if (getChannelsWithExpectedPacketNum().size() == 0 && withInterrupt) {
            // Wakes the thread sleeping in waitForNewPackets so the request ends before its
            // time-out.
            getMonitor().interrupt(); // If all packets were sent.
        }
    }

    /**
     * Blocks the request thread while live packets are filtered and sent by the observer callback.
     */
    private void waitForNewPackets() {

        long timeOut = -1;

        try {
            timeOut = getTimeNanosecsFromUriParameter();
            // A time-out below one nanosecond, such as "0", skips waiting entirely.
            if (timeOut < 1) {
                return;
            }

            // Set before registering, so every live packet arriving after registration is already
            // routed to filterPacket.
            setMonitor(Thread.currentThread());
            registerServletWithDataMonitor();
            if (getDataMonitor() == null) {
                return;
            }
            try {
                // An interrupt is the normal early wake from updateExpectedPacketNumber once every
                // channel is satisfied, so it is swallowed.
                Thread.sleep(Time.nanosToMillis(timeOut)); // Wait for new packets
            } catch (InterruptedException except) {
            }
        } catch(Exception exc) {
            // A non-numeric time-out makes Long.parseLong throw, which ends here as a 400
            // response.
            ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_BAD_REQUEST, "Time-out did not succeed!", exc);
        } finally {
            // Runs on every exit path; it only removes the observer if registration happened.
            unregisterServletWithDataMonitor();
        }
    }

    private void unregisterServletWithDataMonitor() {
        if (isObservingPackets()) {
            getDataMonitor().removeObserver(this);
            m_observingPackets = false;
        }
    }

    private void registerServletWithDataMonitor() {
        if (getDataMonitor() == null)
            return;

        getDataMonitor().registerAllDataObserver(this);
        m_observingPackets = true;
    }

    public boolean isObservingPackets() {
        return m_observingPackets;
    }

    private long getTimeNanosecsFromUriParameter() {

        long timeOut;
        if (getTimeOut() == null) {
            timeOut = DEFAULT_TIMEOUT_NS;
        } else {
            // the time-out value is given in seconds; convert to nanoseconds
            timeOut = Time.secondsToNanos(Long.parseLong(getTimeOut()));
        }
        return timeOut;
    }

    /**
     * Skips a packet that starts before the channel's start time or has a sequence number below
     * its start sequence number. For example, with start sequence 10, packet 8 is skipped and
     * packet 12 is sent.
     */
    private void addAndSendNewPacket(NPPacket packet, long packetTime, ReceivedChannel aChannel,
                                        int seqNum, long time) throws Exception {

        if ((time != Long.MAX_VALUE && time > packetTime) || (seqNum != Integer.MAX_VALUE && seqNum > packet.getSeqNo())) {
            return;
        }
        setSentPacketAndPacketNumber(packet);
        sendPacket(packet);
        updateExpectedPacketNumber(BandId.get(aChannel.getBandId()), 1, true);
    }


    /**
     * Also called for live packets from the data monitor, which is why the monitor field decides
     * the route.
     */
    public void processPacket(NPPacket packet) {
        // Once the request waits on the data monitor, its live packets go through the filter of
        // processPacket(NPPacket, String).
        if (getMonitor() != null) {
            try {
                filterPacket(packet);
            } catch (Exception exc) {
                ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_GONE, null, exc);
            }
            return;
        }
        doProcessPacket(packet);
    }

    /**
     * Handles packets returned by a store query according to the mode flag set by the caller.
     * Returns false after sending a 410 if anything throws.
     */
    protected boolean doProcessPacket(NPPacket packet) {

        try {
            if (isFromSeqNumAndTime()) {
                // In sequence-and-time mode nothing is sent until the packet with the channel's
                // start sequence number whose time range contains the requested time appears; from
                // then on every packet is sent.
                if ((!isAddRemainingPackets() &&
                        (packet.getSeqNo() == Integer.parseInt(getChannel().getStartSequenceNumber())) &&
                            packet.getTimeRange().getStart() <= getTimeInMillis(getTime())*1000000)&&
                            (packet.getTimeRange().getEnd() >= getTimeInMillis(getTime())*1000000)){
					setAddRemainingPackets(true);
					sendPacketAndUpdateCounters(packet);
				} else if(isAddRemainingPackets()){
					sendPacketAndUpdateCounters(packet);
				}
			} else if(isFromTime()){
				// Time mode sends every packet the store query delivers.
				sendPacketAndUpdateCounters(packet);
			} else if(isFromSeqNum()){
				// Sequence-number mode sends nothing; it keeps a copy of the newest packet by time
				// so findLatestPacketWithSeqNum can read it back through the sent-packet
				// reference.
				if(getLatestPacket() == null || (getLatestPacket().getTime() < packet.getTime())){
					setLatestPacket(NpPacketFactory.instance().create(packet));
					setSentPacket(getLatestPacket());
				}
			}
		} catch (Exception e) {
			ErrorResponse.sendErrorMessage(this, getResponse(), HttpServletResponse.SC_GONE, null, e);
			return false;
		}
		return true;
	}

	/**
	 * Returns true when the store satisfied every channel or any packet was sent while waiting,
	 * and false when a channel was unknown or nothing was sent.
	 */
	protected boolean findAndSendPackets() throws Exception {

		boolean validRequest = findPacketsInStore(); // Search for packets in the store

		if (!validRequest) {
			return false;
		}

		if (getChannelsWithExpectedPacketNum().isEmpty()) {
			return true;
		}

		waitForNewPackets();
		if (getSentPacketsNumber() > 0)
			return true;

		return false;
	}

	private boolean findPacketsInStore() throws Exception {

		String aChannel = null;
		String sequenceNumber = null;
		String bandId = null;
		ReceivedChannel receivedChannel = null;

		for(int j = 0; j < getReceivedChannels().size(); j++) {

			receivedChannel = getReceivedChannels().get(j);
			aChannel = receivedChannel.getChannel();
			sequenceNumber = receivedChannel.getStartSequenceNumber();
			// The shared time field holds the current channel's start time, read by
			// chooseAndSendPackets and doProcessPacket.
			setTime(receivedChannel.getStartTime());

			bandId = getBandIdForChannel(aChannel);
			if (bandId == null) {
				return false;
			}
            receivedChannel.setBandId(bandId);
            // Must run before putExpectedPacketNumber so the map receives "1" rather than null
            // when no count was requested.
            setValidNumPacketsToSend();
            putExpectedPacketNumber(bandId);

            if (getStore() != null) {
                chooseAndSendPackets(sequenceNumber, receivedChannel);
            }
		}
		return true;
	}

	/**
	 * Mode flags and the per-band counter are reset so the previous channel's mode does not leak
	 * into this one.
	 */
	private void chooseAndSendPackets(String sequenceNumber, ReceivedChannel receivedChannel) throws Exception {

		String bandId;
		bandId = receivedChannel.getBandId();
		setPacketsFromTime(false);
		setPacketsFromSeqNumAndTime(false);
		setPacketsFromSeqNum(false);
		setAddRemainingPackets(false);
		setNumSentPacketsPerBand(0);

        // With neither a time nor a sequence number, only the most recent packet is sent.
        if ((getTime() == null) && (sequenceNumber == null)) {
            sendLatestPacket(BandId.get(bandId));
        } else if ((sequenceNumber == null) && (getTime() != null)) {
            sendPacketsFromTime(receivedChannel, getTime());
        } else if ((sequenceNumber != null) && (getTime() != null)) {
            sendPacketsFromTimeAndSeqNum(receivedChannel, getTime(), sequenceNumber);
        } else if ((sequenceNumber != null) && (getTime() == null)) {
			sendPacketsFromSeqNum(receivedChannel, sequenceNumber);
		}
	}

    private void sendPacketsFromTimeAndSeqNum(ReceivedChannel aChannel, String aTime, String seqNum) throws Exception {

        int sequenceNum = Integer.parseInt(seqNum);
        long timeNanosecs = getTimeInMillis(aTime)*1000000;
        BandId aBandId = BandId.get(aChannel.getBandId());
        long mostRecentTime = getStore().getMostRecentTime(aBandId);

        // A requested time after the newest stored packet returns without sending, leaving the
        // channel in the map so live packets can satisfy it.
        if (mostRecentTime < timeNanosecs) {
            return;
        }

        // If a gap contains both the sequence number and the time, retrieval resumes by time from
        // the gap's end, converted from nanoseconds to milliseconds for formatting.
        GapRange gap = findLatestGap(aBandId, sequenceNum, timeNanosecs);
        if(gap != null){
            setPacketsFromTime(true);
            sendPacketsFromTime(aChannel, formatTime(gap.getEndTime()/1000000));
            return;
        }

        setPacketsFromSeqNumAndTime(true);
        setChannel(aChannel);

        CountingNPPacketDelegater handler = createPacketDelegater(aBandId);
        ChannelDataGuru dataGuru = DataGuruFinder.get();
        dataGuru.getPacketsFromTime(handler, timeNanosecs, getStore());

        if (getSentPacket() != null) {
            // Caps the recorded count at the requested maximum. For example, 3 requested and 7
            // delivered records 3, which removes the channel's entry.
            setNumSentPacketsPerBand(Math.min(getMaximumNumberOfPackets(), getNumSentPacketsPerBand()));
            updateExpectedPacketNumber(aBandId, getNumSentPacketsPerBand(), false);
        }
    }

    public int getMaximumNumberOfPackets() {
        if(getNumberOfPackets() == null)
            return 1;
        else
            return Integer.parseInt(getNumberOfPackets());
    }

    public CountingNPPacketDelegater createPacketDelegater(BandId aBandId) {
        return new CountingNPPacketDelegater(this, aBandId);
    }

    /**
     * Wraps doProcessPacket so a store query can feed packets into this handler's current mode.
     */
    public PacketProcessor createPacketProcessor() {
        return new PacketProcessor() {
            public boolean processPacket(NPPacket packet) {
                return NPPacketsRequestHandler.this.doProcessPacket(packet);
            }
        };
    }

    /**
     * Milliseconds are formatted as ISO 8601 text so they can be parsed again by getTimeInMillis
     * in sendPacketsFromTime.
     */
    public String formatTime(long timeMillisecs) {
        DateFormatter formatter = DateFormats.getISO8601WithMillis();
        return formatter.format(timeMillisecs);
    }

    /**
     * @param band the band for this band-id.
     * @param seqNum the specific sequence number.
     * @param timeNanosecs the specific time in nanoseconds. If this is less than zero, the
     * latest gap range is returned.
     * @return the <code>GapRange</code> for the specified sequence number and start time
     * @throws Exception
     */
    private GapRange findLatestGap(BandId band, int seqNum, long timeNanosecs) throws Exception {

        // Gaps containing the sequence number, collected only when no time is given.
        List<GapRange> goodGaps = new ArrayList<GapRange>();

        List<GapRange> allGaps = getStore().getPacketGaps(band);
        long latestTime = -1;
        GapRange latestGapRange = null;

        // No gap range exists.
        if ((allGaps == null)) {
            return null;
        }

        for (GapRange gapRange : allGaps) {

            // Gap contains the sequence number
            if ((seqNum >= gapRange.getFirstSeqNo()) && seqNum <= gapRange.getLastSeqNo()) {

                // If time exists and it falls within this gap's time, return the gap.
                if (timeNanosecs >= 0 && (timeNanosecs >= gapRange.getStartTime()) && (timeNanosecs <= gapRange.getEndTime())) {
                    // With a time given, the first gap in store order that contains both the
                    // sequence number and the time wins.
                    return gapRange;
                // If time does not exist and the gap contains the sequence number, add to list
                } else if (timeNanosecs < 0) {
                    goodGaps.add(gapRange);
                }
            }
        }

        if (goodGaps.size() == 0)
            return null;

        if (goodGaps.size() == 1) {
             return goodGaps.get(0);
        } else {
            // latestTime -1 and a null start make getLatestPacketRange accept the first gap and
            // then any with a later start.
            return getLatestPacketRange(goodGaps, latestTime, latestGapRange);
        }
    }

    private GapRange getLatestPacketRange( List<GapRange> goodGaps, long latestTime, GapRange latestPacketRange) {
        GapRange result = latestPacketRange;
        long time = latestTime;
        // More than one;  return the latest one
        for(int k = 0; k < goodGaps.size(); k++) {
            // Only a strictly later start replaces the current pick, so among equal start times
            // the earliest in the list is kept.
            if (result == null || goodGaps.get(k).getStartTime() > time) {
                result = goodGaps.get(k);
                time = result.getStartTime();
            }
        }
        return result;
    }

    /**
     * Sends stored packets from the given time onward, then charges the sent count against the
     * channel's expected number.
     */
    private void sendPacketsFromTime(ReceivedChannel aChannel, String aTime) throws Exception {

        BandId aBandId = BandId.get(aChannel.getBandId());
        long mostRecentTimeNanos = getStore().getMostRecentTime(aBandId);
        setPacketsFromTime(true);

        long requestedTimeNanos = getTimeInMillis(aTime)*1000000;

        if (mostRecentTimeNanos < requestedTimeNanos) {
            if (Log.isDebug()) Log.debug(this, 21, "Requested time is after last updated time");
            return;
        }

        setChannel(aChannel);

        CountingNPPacketDelegater handler = createPacketDelegater(aBandId);
        ChannelDataGuru dataGuru = DataGuruFinder.get();
        dataGuru.getPacketsFromTime(handler, requestedTimeNanos, getStore());

        if (getSentPacket() != null) {
            setNumSentPacketsPerBand(Math.min(getMaximumNumberOfPackets(), getNumSentPacketsPerBand()));
            updateExpectedPacketNumber(aBandId, getNumSentPacketsPerBand(), false);
        }
    }

    /**
     * Sends the channel's last stored packet and drops the channel's entry entirely, so a request
     * for several packets with neither time nor sequence number still gets just one.
     */
    private void sendLatestPacket(BandId aBandId) throws Exception {

        NPPacket theLatestPacket = null;

        NmxField aChannel  = NmxFieldFactory.loadResource(getChannelForBandId(aBandId.toString()).getChannel());
        ChannelDataGuru dataGuru = DataGuruFinder.get();
        theLatestPacket = dataGuru.getLastPacketForChannel(aChannel, getStore());
		if(theLatestPacket != null){
			sendPacket(theLatestPacket);
			setSentPacketAndPacketNumber(theLatestPacket);
			getChannelsWithExpectedPacketNum().remove(getChannelForBandId(aBandId.toString()));
		}
	}

	void sendPacketsFromSeqNum(ReceivedChannel aChannel, String seqNum) throws Exception {

		GapRange latestGapWithSeqNum = null;
		NPPacket latestPacketWithSeqNum = null;

		BandId aBandId = BandId.get(aChannel.getBandId());
		int sequenceNum = Integer.parseInt(seqNum);

		// A negative time asks for the latest gap containing the sequence number regardless of
		// time.
		latestGapWithSeqNum = findLatestGap(aBandId, sequenceNum, -1);

		NPPacket latestPacket = findLatestPacketWithSeqNum(aChannel, sequenceNum);
		if(latestPacket != null){
			// A copy is kept, since later store queries overwrite the latest and sent packet
			// fields.
			latestPacketWithSeqNum = NpPacketFactory.instance().create(latestPacket);
		}

		setSentPacket(null);
		if(latestGapWithSeqNum == null && latestPacketWithSeqNum == null){
			return;
		} else if(latestGapWithSeqNum == null && latestPacketWithSeqNum != null){
			sendPacketsFromTime(aChannel, formatTime(latestPacketWithSeqNum.getTime()/1000000));
			return;
		} else if(latestGapWithSeqNum != null && latestPacketWithSeqNum == null){
			sendPacketsFromTime(aChannel, formatTime(latestGapWithSeqNum.getEndTime()/1000000));
			return;
		} else if(latestGapWithSeqNum != null && latestPacketWithSeqNum != null){
			// Retrieval resumes from whichever ends later. For example, a gap ending at
			// 2,000,000,000 ns and a packet ending at 1,500,000,000 ns resume from the gap end,
			// formatted as 2,000 ms.
			if(isGapAfterPacket(latestGapWithSeqNum, latestPacketWithSeqNum)){
				sendPacketsFromTime(aChannel, formatTime(latestGapWithSeqNum.getEndTime()/1000000));
				return;
			} else {
				sendPacketsFromTime(aChannel, formatTime(latestPacketWithSeqNum.getTime()/1000000));
				return;
			}
		}
	}

	private boolean isGapAfterPacket(GapRange gap, NPPacket packet) {
		// Strictly greater, so equal end times resume from the packet's time.
		if(gap.getEndTime() > packet.getEndTime()){
			return true;
		}
		return false;
	}

    /**
     * Runs a store query in sequence-number mode, where doProcessPacket only records the newest
     * matching packet. The latest and sent references are cleared first so a previous channel's
     * packet is not returned.
     */
    private NPPacket findLatestPacketWithSeqNum(ReceivedChannel aChannel, int sequenceNum) throws IOException {

        setPacketsFromSeqNum(true);
        setLatestPacket(null);
        setSentPacket(null);
        setChannel(aChannel);
        BandId aBandId = BandId.get(aChannel.getBandId());

        CountingNPPacketDelegater handler = createPacketDelegater(aBandId);
        ChannelDataGuru dataGuru = DataGuruFinder.get();
        dataGuru.getLatestPacketWithSequenceNumber(handler, sequenceNum, getStore());

        // Cleared so later queries for this channel are not treated as sequence-number lookups.
        setPacketsFromSeqNum(false);
        if( getSentPacket() == null ) {
            return null;
        }
        return getSentPacket();
    }

    private void putExpectedPacketNumber(String aBandId) throws Exception {

		ReceivedChannel aChannel = getChannelForBandId(aBandId);
		if(aChannel != null){
			getChannelsWithExpectedPacketNum().put(aChannel, getNumberOfPackets());
		} else {
			// Reached when no received channel carries this band id, which ends the request with
			// an exception.
			throw new Exception();
		}
	}

	private void setValidNumPacketsToSend() {

		int numPackets = 1;
		if (getNumberOfPackets() != null) {
			numPackets = Integer.parseInt(getNumberOfPackets());
		} else {
			setNumberOfPackets("1");
		}
		setNumOfPacketsToSend(numPackets);
	}

	public boolean isFromSeqNumAndTime() {
		return isPacketsFromSeqNumAndTime();
	}

	/**
	 * Sent packets both lower the remaining budget and raise the per-band count later used to
	 * update the expected number.
	 */
	private void sendPacketAndUpdateCounters(NPPacket packet) throws Exception {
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

    public void setResponse(HttpServletResponse response) {
        m_servletResponse = response;
    }

    public HttpServletResponse getResponse(){
        return m_servletResponse;
    }
}
