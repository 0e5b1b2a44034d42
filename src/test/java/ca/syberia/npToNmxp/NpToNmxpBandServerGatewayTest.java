/*
 * Builds a retransmit request through NpToNmxpBandServerGateway.getNpReTxRdf and checks the values
 * it derives from the clock. The helper gives the gateway a registry stub and a band server on
 * loopback. It then asks for sequences 1 to 2 of a time-series band of instrument 77, over all
 * time.
 */
package ca.syberia.npToNmxp;

import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.core.acq.DataRequest;
import ca.syberia.apollo.core.acq.udp.UdpBandServer;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.net.udp.SocketSource;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.net.InetAddress;

import org.junit.Test;

/**
 * Retransmit requests built for a band's server.
 */
public class NpToNmxpBandServerGatewayTest
{
    private static TriplesBundle request() throws Exception
    {
        SourceDataRegistry registry = new SourceDataRegistry()
        {
            // The stub knows no source data for any field and answers true to isVersionTwo for
            // every band.
            public SourceData getSourceData(NmxField src) { return null; }
            public boolean isVersionTwo(BandId band) { return true; }
        };
        NpToNmxpBandServerGateway gateway = new NpToNmxpBandServerGateway(registry,
            new UdpBandServer(InetAddress.getLoopbackAddress(), 21100, new SocketSource()));
        return gateway.getNpReTxRdf(new DataRequest(InstrumentId.UNKNOWN,
            new BandId(new InstrumentId(InstrumentId.TAURUS, 77), PredefinedTokens.BAND_TIME_SERIES_1),
            new InclusiveExclusiveTimeRange(0L, Long.MAX_VALUE), new SequenceRange(1, 2)));
    }

    /** The request-sent time is in nanoseconds, like the request's start and end times. */
    @Test
    public void requestSentTimeIsInNanoseconds() throws Exception
    {
        // The clock is read in milliseconds on both sides of the call. For before = 1,000 ms, the
        // lowest accepted value is 1,000,000,000 ns.
        long before = System.currentTimeMillis();
        Triple sent = (Triple) request().getWithPredicate(PredefinedTokens.NMX_DATA_TIME_REQUEST_SENT)
            .getTriples().iterator().next();
        long after = System.currentTimeMillis();

        // The object field's text is parsed as a decimal count of nanoseconds.
        long nanos = Long.parseLong(sent.getObjectField().toString());
        assertTrue("request sent at " + nanos, nanos >= before * 1000000L && nanos <= after * 1000000L);
    }

    /** The message names the current second, so messages sent a few seconds apart differ. */
    @Test
    public void messageNamesTheCurrentSecond() throws Exception
    {
        long before = System.currentTimeMillis() / 1000L;
        String subject = ((Triple) request().getTriples().iterator().next()).getSubjectField().toString();
        // One second of slack is added to the upper bound.
        long after = System.currentTimeMillis() / 1000L + 1;

        // The digits after the subject's last slash are the second count; a subject ending in
        // /1300000000 gives 1300000000.
        long seconds = Long.parseLong(subject.substring(subject.lastIndexOf('/') + 1));
        assertTrue(subject, seconds >= before && seconds <= after);
    }
}
