/*
 * Steim-encodes the samples and wraps them in a version-two NP time-series packet. It converts
 * that packet with TimeSeriesNpToNmxpConverter.createDataPacket, then decodes the NMXP bytes back
 * with NMXPDataBundles and expects the original samples.
 */
package ca.syberia.npToNmxp.converters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MapLocation;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.compression.EncodeSteim;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.util.LittleEndian;
import ca.syberia.util.NMXPDataBundles;

import java.util.Arrays;

import org.junit.Test;

/**
 * NP time series packets converted into NMXP data packets.
 */
public class TimeSeriesNpToNmxpConverterTest
{
    private static final BandId BAND = new BandId(new InstrumentId(InstrumentId.TAURUS, 77), PredefinedTokens.BAND_TIME_SERIES_1);

    /** Samples past 24 bits take the header extension, and all 27 bundles still follow it. */
    @Test
    public void samplesPast24BitsKeepEveryBundleAfterTheHeaderExtension() throws Exception
    {
        // 108 differences of 4 bytes fill the 27 bundles of a packet.
        int[] samples = new int[108];
        for (int i = 0; i < samples.length; i++)
        {
            // Samples alternate between 20,000,000 and 20,100,000. Both are past 2^24 =
            // 16,777,216, and each difference of ±100,000 needs more than 16 bits, so every
            // difference takes 4 bytes.
            samples[i] = 20000000 + (i % 2) * 100000;
        }
        EncodeSteim encoder = new EncodeSteim(samples, samples.length, 1024);
        encoder.encodeFromInt();
        DataRecord record = encoder.getDataRecords().get(0);
        NPPacket packet = NpPacketFactory.instance().create(5, 0, 1300000000000000000L, new MapLocation(45123456, -75654321), BAND);
        TimeSeriesPayload payload = PayloadTwoFactory.instance().createSteim(packet.getHeader(), record.getCompressedSamples(),
            (short) 100, record.getNumberSamples());
        packet.addPayload(payload);

        byte[] bytes = new TimeSeriesNpToNmxpConverter(BAND).createDataPacket(packet, payload);
        // A 17-byte header, a 17-byte extension and 27 bundles of 17 bytes each: 34 + 459 = 493
        // bytes.
        assertEquals(17 + 17 + 27 * 17, bytes.length);
        NMXPDataBundles bundles = new NMXPDataBundles();
        // The int read at offset 18, inside the extension, is the value the decoding starts from.
        // The bundles are everything from offset 34, where header and extension end.
        bundles.setData(LittleEndian.readInt(bytes, 18), Arrays.copyOfRange(bytes, 34, bytes.length));
        assertArrayEquals(samples, bundles.getSamples());
    }
}
