package ca.syberia.apollo.core.channeldata.channelserver;

import ca.syberia.field.BandId;

/**
 * Used to signal when a band is created dynamically
 */
public interface DynamicBandObserver {
    /**
     * Signals that a new band is added at the position in the output stream given.  The
     * position is 0 based
     */
    void newBandAdded(int pos,BandId bandId);
    /**
     * The removal counterpart of newBandAdded, signalling that a band left the output stream at
     * pos.
     */
    void bandRemoved(int pos,BandId bandId);
}
