package ca.syberia.store;

import ca.syberia.field.BandId;

/**
 * Chooses which of a store's bands a computation covers.
 */
public interface BandFilter
{
    boolean accept(BandId bandId);
}
