package ca.syberia.store.handler;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the packet handlers: keeps the bands, the request, the progress monitor and the counts,
 * and drops packets seen before in the same band (when removing duplicates), so that subclasses
 * only implement processPacket.
 * <p>
 * Packets of a band normally arrive in sequence. While they do, a packet is a duplicate only if it
 * repeats the previous one. Once a band goes out of sequence, the run before is remembered as one
 * range, and every packet handled in it by sequence number and time.
 */
public abstract class AbstractNpPacketHandler implements NpPacketHandler
{
    private Set<BandId> m_bandIds;
    private BandId m_currentBandId;
    private ProgressMonitor m_monitor;
    private volatile boolean m_done;
    private final boolean m_removeDuplicates;

    private TimeRange m_time;
    private SequenceRange m_sequence;

    private int m_numPacketsProcessed;
    private int m_numPacketsProcessedInBand;

    // duplicate check, per band
    private boolean m_isSequential = true;
    private boolean m_hasPrevious = false;
    private int m_prevSeqNo;
    private long m_prevTime;
    private int m_firstSeqNo;
    private long m_firstTime;
    private PacketRange m_sequentialRun;
    private Set<PacketKey> m_processedPackets;

    public AbstractNpPacketHandler()
    {
        this(true);
    }

    /**
     * @param removeDuplicates whether a packet handled before in the same band is dropped
     */
    public AbstractNpPacketHandler(boolean removeDuplicates)
    {
        m_removeDuplicates = removeDuplicates;
    }

    public AbstractNpPacketHandler(Collection<BandId> bands)
    {
        this(true);
        setBandIds(bands);
    }

    /**
     * Handles one packet that passed the duplicate check.
     */
    protected abstract void processPacket(NPPacket packet);

    /**
     * Subclasses that can run in parallel return a new handler of their kind.
     */
    public NpPacketHandler cloneHandler()
    {
        throw new IllegalStateException(getClass().getName() + " cannot be cloned");
    }

    public void init()
    {
        m_done = false;
        m_numPacketsProcessed = 0;
        m_currentBandId = null;
        initBand();
    }

    public void startNextBand(BandId bandId)
    {
        m_currentBandId = bandId;
        initBand();
    }

    private void initBand()
    {
        m_numPacketsProcessedInBand = 0;
        m_isSequential = true;
        m_hasPrevious = false;
        m_processedPackets = null;
    }

    public void process(NPPacket packet)
    {
        if (m_removeDuplicates && isDuplicate(packet))
            return;
        m_hasPrevious = true;
        m_prevSeqNo = packet.getSeqNo();
        m_prevTime = packet.getTime();
        processPacket(packet);
        m_numPacketsProcessed++;
        m_numPacketsProcessedInBand++;
    }

    /**
     * Tells whether the packet was seen before in this band; process records it as the previous one.
     */
    private boolean isDuplicate(NPPacket packet)
    {
        int seqNo = packet.getSeqNo();
        long time = packet.getTime();
        boolean duplicate;
        if (m_isSequential) {
            if (!m_hasPrevious) {
                m_firstSeqNo = seqNo;
                m_firstTime = time;
            }
            if (!m_hasPrevious || seqNo == m_prevSeqNo + 1) {
                duplicate = false;
            }
            else if (seqNo == m_prevSeqNo && time == m_prevTime) {
                duplicate = true;
            }
            else {
                // out of sequence: from here on every packet is remembered; the run so far was
                // sequential, so it is kept as one range from its first packet, and its last
                // packet, at the range's excluded end time, in the set
                m_isSequential = false;
                m_sequentialRun = new ContiguousPacketRange(m_firstTime, m_prevTime, m_firstSeqNo, m_prevSeqNo);
                m_processedPackets = new HashSet<PacketKey>();
                m_processedPackets.add(new PacketKey(m_prevSeqNo, m_prevTime));
                duplicate = m_sequentialRun.contains(time, seqNo) || !m_processedPackets.add(new PacketKey(seqNo, time));
            }
        }
        else {
            duplicate = m_sequentialRun.contains(time, seqNo) || !m_processedPackets.add(new PacketKey(seqNo, time));
        }
        return duplicate;
    }

    public void finish()
    {
        m_done = true;
    }

    public boolean isDone()
    {
        return m_done;
    }

    protected void setDone(boolean done)
    {
        m_done = done;
    }

    public boolean isRemoveDuplicates()
    {
        return m_removeDuplicates;
    }

    /**
     * True while the handler is at work on the band and has not yet reached the end of the range
     * asked for in it, so the range is still to be handed over.
     */
    public boolean isWaitingToBeProcessed(BandId band, PacketRange range)
    {
        if (m_done || band == null || range == null || !band.equals(m_currentBandId))
            return false;
        PacketRange request = getRequest();
        if (request == null)
            return false;
        if (range.getFirstSeqNo() < request.getFirstSeqNo() || range.getLastSeqNo() > request.getLastSeqNo())
            return false;
        // nothing of this band handled yet, or the last one handled is still before the range end
        return !m_hasPrevious || m_prevSeqNo < range.getLastSeqNo();
    }

    // ------------------------------------------------------------------ bands

    public Collection<BandId> getBandIds()
    {
        return m_bandIds;
    }

    public void setBandIds(Collection<BandId> bands)
    {
        if (bands == null)
            m_bandIds = null;
        else
            m_bandIds = new LinkedHashSet<BandId>(bands);
    }

    public void setBands(Collection<String> bands)
    {
        clearBands();
        if (bands != null) {
            for (String band : bands)
                addBandName(band);
        }
    }

    public void addBandId(BandId bandId)
    {
        if (m_bandIds == null)
            m_bandIds = new LinkedHashSet<BandId>();
        m_bandIds.add(bandId);
    }

    public void addBandName(String bandName)
    {
        addBandId(new BandId(bandName));
    }

    public void clearBands()
    {
        m_bandIds = null;
    }

    public BandId getCurrentBandId()
    {
        return m_currentBandId;
    }

    // ------------------------------------------------------------------ request

    public void setRequest(TimeRange range, SequenceRange sequenceRange)
    {
        m_time = range;
        m_sequence = sequenceRange;
    }

    public TimeRange getTime()
    {
        return m_time;
    }

    public SequenceRange getSequence()
    {
        return m_sequence;
    }

    /**
     * The request as one range; a missing time or sequence limit spans everything.
     */
    public PacketRange getRequest()
    {
        if (m_time == null && m_sequence == null)
            return null;
        long start = m_time == null ? Long.MIN_VALUE : m_time.getStart();
        long end = m_time == null ? Long.MAX_VALUE : m_time.getEnd();
        int firstSeqNo = m_sequence == null ? Integer.MIN_VALUE : m_sequence.getStart();
        int lastSeqNo = m_sequence == null ? Integer.MAX_VALUE : m_sequence.getEnd();
        return new ContiguousPacketRange(start, end, firstSeqNo, lastSeqNo);
    }

    // ------------------------------------------------------------------ progress

    public int getNumPacketsProcessed()
    {
        return m_numPacketsProcessed;
    }

    public int getNumPacketsProcessedInBand()
    {
        return m_numPacketsProcessedInBand;
    }

    public ProgressMonitor getMonitor()
    {
        return m_monitor;
    }

    public void setMonitor(ProgressMonitor monitor)
    {
        m_monitor = monitor;
    }

    public void setMessage(String message)
    {
        if (m_monitor != null)
            m_monitor.setMessage(message);
    }

    public void setPercentDone(int percentDone)
    {
        if (m_monitor != null)
            m_monitor.setPercentDone(percentDone);
    }

    /**
     * A packet as the duplicate check knows it.
     */
    private static final class PacketKey
    {
        private final int m_seqNo;
        private final long m_time;

        PacketKey(int seqNo, long time)
        {
            m_seqNo = seqNo;
            m_time = time;
        }

        public int hashCode()
        {
            return m_seqNo * 31 + (int) (m_time ^ (m_time >>> 32));
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof PacketKey))
                return false;
            PacketKey other = (PacketKey) obj;
            return m_seqNo == other.m_seqNo && m_time == other.m_time;
        }
    }
}
