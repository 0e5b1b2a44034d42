/*
 * Interface through which segments are obtained and released per band, and through which changes
 * to a band are reported.
 */
package ca.syberia.store;

import ca.syberia.io.Segment;
import ca.syberia.np.tokens.BandId;

import java.io.IOException;

interface StoreSpaceManager
{
    //-----------------------------------------------------------------------------------------------
    Segment getSegment(BandId band) throws IOException;

    //-----------------------------------------------------------------------------------------------
    Segment getSegment(BandId band, int numUnrecoverableIOExceptions);

    //-----------------------------------------------------------------------------------------------
    Segment getSegmentForcibly(BandId band, int numUnrecoverableIOExceptions) throws IOException;

    //-----------------------------------------------------------------------------------------------
    void freeSegment(BandId band, Segment segment);

    //---------------------------------------------------------------------------------------
    void bandModified(BandId band);

}
