package ca.syberia.apollo.core.acq.store;

import ca.syberia.field.BandId;
import ca.syberia.range.GapRange;

/**
 * Receives each gap found for a band; implementations decide its handling.
 */
public interface GapProcessor
{
   /**
    * Processes a gap of the given band.
    *
    * @param bandId     The band of the gap.
    * @param gapRange   The gap to be processed.
    */
   void addGap(BandId bandId, GapRange gapRange);
}
