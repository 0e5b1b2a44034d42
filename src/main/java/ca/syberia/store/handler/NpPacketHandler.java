package ca.syberia.store.handler;

import ca.syberia.field.BandId;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.range.PacketRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.range.TimeRange;
import ca.syberia.util.progress.ProgressMonitor;

import java.util.Collection;

/**
 * Receives the packets a store finds for a request. The store calls init, then for each band of
 * the handler startNextBand and process for each packet until isDone, and finish at the end.
 */
public interface NpPacketHandler
{
    /**
     * Prepares the handler for a new request.
     */
    void init();

    /**
     * Called before the packets of each band.
     */
    void startNextBand(BandId bandId);

    /**
     * Handles one packet found by the store.
     */
    void process(NPPacket packet);

    /**
     * Called once the store has handed over every packet.
     */
    void finish();

    /**
     * True once the handler wants no more packets.
     */
    boolean isDone();

    /**
     * A new handler of the same kind and settings, for a parallel request.
     */
    NpPacketHandler cloneHandler();

    // ------------------------------------------------------------------ bands

    Collection<BandId> getBandIds();

    void setBandIds(Collection<BandId> bands);

    /**
     * Sets the bands from their names.
     */
    void setBands(Collection<String> bands);

    void addBandId(BandId bandId);

    void addBandName(String bandName);

    void clearBands();

    /**
     * The band being handled, or null before the first one.
     */
    BandId getCurrentBandId();

    // ------------------------------------------------------------------ request

    /**
     * Sets the time and sequence ranges asked for; either may be null for no limit.
     */
    void setRequest(TimeRange range, SequenceRange sequenceRange);

    /**
     * The request as a packet range, or null when none was set.
     */
    PacketRange getRequest();

    TimeRange getTime();

    SequenceRange getSequence();

    boolean isRemoveDuplicates();

    // ------------------------------------------------------------------ progress

    int getNumPacketsProcessed();

    int getNumPacketsProcessedInBand();

    ProgressMonitor getMonitor();

    void setMonitor(ProgressMonitor monitor);

    void setMessage(String message);

    void setPercentDone(int percentDone);
}
