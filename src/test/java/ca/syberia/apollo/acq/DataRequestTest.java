package ca.syberia.apollo.acq;

import static org.junit.Assert.assertEquals;

import ca.syberia.np.InstrumentId;
import ca.syberia.np.tokens.BandId;
import ca.syberia.np.tokens.PredefinedTokens;
import ca.syberia.range.GapRangeImpl;

import org.junit.Test;

/**
 * The requests the station sends the digitizer for its buffered packets (DataRequest): the
 * start-up grab and the refill of a gap in the store.
 */
public class DataRequestTest
{
    private static final InstrumentId SOURCE = new InstrumentId(11, 1234);
    private static final BandId BAND = new BandId(SOURCE, PredefinedTokens.BAND_TIME_SERIES_1);
    private static final long T5 = 5000000000L;
    private static final long T8 = 8000000000L;

    @Test
    public void gapRequestAsksForTheMissingPacketsWithBothEndsIncluded()
    {
        GapRequest gap = new GapRequest(BAND, new GapRangeImpl(T5, T8, 5, 7));
        assertEquals(3, gap.getExpectedNumPackets());
        assertEquals("http://127.0.0.1:8080/data?BandName=9&BandNameString=band/timeSeries1/"
                     + "&StartTime=5000000000&EndTime=8000000000&StartSeqNo=5&EndSeqNo=7",
                     new DataRequest(BAND, gap.getRange()).getDataRequestURL("127.0.0.1:8080").toString());

        // One missing packet between two at the same time: both sequence ends, no end time.
        GapRequest single = new GapRequest(BAND, new GapRangeImpl(T5, T5, 5, 5));
        assertEquals(1, single.getExpectedNumPackets());
        assertEquals("http://127.0.0.1:8080/data?BandName=9&BandNameString=band/timeSeries1/"
                     + "&StartTime=5000000000&StartSeqNo=5&EndSeqNo=5",
                     new DataRequest(BAND, single.getRange()).getDataRequestURL("http://127.0.0.1:8080/").toString());
    }

    @Test
    public void grabAsksForEverythingBuffered()
    {
        assertEquals("http://127.0.0.1:8080/data",
                     new DataRequest(new BandId(SOURCE)).getDataRequestURL("http://127.0.0.1:8080/").toString());
    }
}
