/*
 * Writes NP packets of both versions to bytes and parses them back through the stream path and the
 * byte-array path of NpPacketFactory. assertSamePacket then compares header, location, time span,
 * samples and triples; the time-series payload comes from Steim-encoding the values made by
 * samples. Other tests split concatenated packets with NpDataBlock and PreloadedNpDataBlock,
 * change station packets made by PacketMaker, round-trip retransmission commands and responses,
 * read back a high-numbered NtFragment and split a WIN packet. The NP packets built here share T0,
 * BAND and WHERE so that the checks can compare against fixed values.
 */
package ca.syberia.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.apollo.core.acq.streaming.udp.win.WinPacketImpl;
import ca.syberia.apollo.core.nt.BlockId;
import ca.syberia.apollo.core.nt.NtFragment;
import ca.syberia.field.BandId;
import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.geographic.MapLocation;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.compression.EncodeSteim;
import ca.syberia.packet.block.NpDataBlock;
import ca.syberia.packet.block.PreloadedNpDataBlock;
import ca.syberia.packet.nc.ReTxNCPacket;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.np.exception.NPException;
import ca.syberia.packet.np.one.NpOnePacket;
import ca.syberia.packet.payload.core.AbstractBinaryRdfPayload;
import ca.syberia.packet.payload.core.AbstractPayloadFactory;
import ca.syberia.packet.payload.core.Payload;
import ca.syberia.packet.payload.core.TimeSeriesPayload;
import ca.syberia.packet.payload.one.PayloadOneFactory;
import ca.syberia.packet.payload.two.PayloadTwoFactory;
import ca.syberia.range.ContiguousPacketRange;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.range.SequenceRange;
import ca.syberia.rdf.Triple;
import ca.syberia.util.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * NP packets of both versions and NC retransmission packets: a packet written then parsed gives
 * the same header, samples and triples; blocks of packets are split back into packets, skipping
 * bytes that are no packet.
 */
public class PacketTest
{
    /**
     * In nanoseconds: 1.3e18 ns is 1.3e9 seconds.
     */
    private static final long T0 = 1300000000000000000L;
    /**
     * A plain-string band name; the large-packet test pairs it with a predefined-token band.
     */
    private static final BandId BAND = new BandId(new InstrumentId(InstrumentId.TAURUS, 77), "Channel#_1");
    /**
     * In microdegrees: 45.123456 and -75.654321 degrees.
     */
    private static final MapLocation WHERE = new MapLocation(45123456, -75654321);

    private static int[] samples(int count)
    {
        int[] samples = new int[count];
        for (int i = 0; i < count; i++)
        {
            // A sine of amplitude 1000 with 70000 added at every seventh index (0, 7, 14, ...).
            // The differences next to those indices jump by about 70000, so the encoder must use
            // wider differences than for the smooth part.
            samples[i] = (int) (1000 * Math.sin(i / 5.0)) + (i % 7 == 0 ? 70000 : 0);
        }
        return samples;
    }

    /** A time series packet of 40 samples at 100 sps, plus an RDF payload. */
    private static NPPacket build(NPPacket packet, AbstractPayloadFactory factory, int[] samples) throws IOException
    {
        EncodeSteim encoder = new EncodeSteim(samples, samples.length, 512);
        encoder.encodeFromInt();
        DataRecord record = encoder.getDataRecords().get(0);
        // Every sample must land in the first record, since only that record's compressed bytes go
        // into the packet.
        assertEquals(samples.length, record.getNumberSamples());
        // The time series becomes payload 0, at 100 samples per second; assertSamePacket relies on
        // that order.
        packet.addPayload(factory.createSteim(packet.getHeader(), record.getCompressedSamples(), (short) 100,
            record.getNumberSamples()));
        AbstractBinaryRdfPayload rdf = factory.createBinaryRdf(packet.getHeader(), PredefinedTokens.NMX_MESSAGE);
        // The one triple, start seq no 12345 under the band's field, is the one assertSamePacket
        // reads with getSingleObject.
        rdf.addTriple(new Triple(BAND.toField(), PredefinedTokens.NMX_DATA_START_SEQ_NO, new NmxNumber(12345L), true));
        packet.addPayload(rdf);
        return packet;
    }

    private static byte[] bytes(NPPacket packet) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packet.write(new DataOutputStream(out));
        return out.toByteArray();
    }

    private static void assertSamePacket(NPPacket expected, int[] samples, NPPacket actual)
    {
        assertEquals(expected.getVersion(), actual.getVersion());
        assertEquals(expected.getSeqNo(), actual.getSeqNo());
        // Time, band and location are held to the shared constants rather than to expected, so
        // both packets must carry the fixed values.
        assertEquals(T0, actual.getTime());
        assertEquals(BAND, actual.getBandId());
        assertEquals(WHERE.getLatitudeMicrodegrees(), actual.getLocation().getLatitudeMicrodegrees());
        assertEquals(WHERE.getLongitudeMicrodegrees(), actual.getLocation().getLongitudeMicrodegrees());
        // 40 samples at 100 sps span 0.4 s.
        assertEquals(T0 + 400000000L, actual.getEndTime());
        // The range covers one sequence number, the packet's own, over the same 0.4 s.
        assertEquals(new ContiguousPacketRange(T0, T0 + 400000000L, expected.getSeqNo(), expected.getSeqNo()),
            actual.getPacketRange());
        List payloads = actual.getPayloads();
        assertEquals(2, payloads.size());
        TimeSeriesPayload series = (TimeSeriesPayload) payloads.get(0);
        assertEquals(100, (int) series.getSampleRate().getSampleRateAsDouble());
        assertArrayEquals(samples, series.getSamples());
        assertEquals(1, actual.getTriples().size());
        assertEquals(new NmxNumber(12345L), actual.getTriples().getSingleObject(BAND.toField(), PredefinedTokens.NMX_DATA_START_SEQ_NO));
        // Whole-packet equality and equal size close the comparison after the field-by-field
        // checks.
        assertEquals(expected, actual);
        assertEquals(expected.getSize(), actual.getSize());
    }

    @Test
    public void npPacketsOfBothVersionsRoundTrip() throws IOException
    {
        int[] samples = samples(40);
        // Version two comes from the factory and version one from its own class; seq nos 100 and
        // 200 tell them apart.
        NPPacket two = build(NpPacketFactory.instance().create(100, 0, T0, WHERE, BAND), PayloadTwoFactory.instance(), samples);
        NPPacket one = build(new NpOnePacket(200, 0, T0, WHERE, BAND), PayloadOneFactory.instance(), samples);
        NPPacket[] packets = { two, one };
        for (int i = 0; i < packets.length; i++)
        {
            byte[] bytes = bytes(packets[i]);
            // getSize must equal the number of bytes that write produced.
            assertEquals(bytes.length, packets[i].getSize());
            // The first two bytes alone must identify a known NP version.
            assertTrue(NpPacketFactory.isKnownNp(bytes[0], bytes[1]));
            // Sequence number and time are read straight from the bytes at offset 0, without
            // building a packet.
            assertEquals(packets[i].getSeqNo(), NpPacketFactory.getSeqNo(new ByteArray(bytes), 0));
            assertEquals(T0, NpPacketFactory.getTime(new ByteArray(bytes), 0));
            assertSamePacket(packets[i], samples,
                NpPacketFactory.instance().create(new DataInputStream(new ByteArrayInputStream(bytes))));
            // The same bytes are parsed a second way, from a ByteArray and an offset.
            assertSamePacket(packets[i], samples, NpPacketFactory.instance().create(new ByteArray(bytes), 0));
            // Written again from the parsed bytes, the packet is byte for byte the same.
            assertArrayEquals(bytes, bytes(NpPacketFactory.instance().create(new ByteArray(bytes), 0)));
        }
        // A packet of an unknown version is refused.
        byte[] bad = bytes(two);
        // The first byte is one of the two that isKnownNp checks; overwriting it makes the version
        // unknown, and the stream parser must throw NPException.
        bad[0] = 'x';
        try
        {
            NpPacketFactory.instance().create(new DataInputStream(new ByteArrayInputStream(bad)));
            fail("unknown version read");
        }
        catch (NPException expected)
        {
        }
    }

    @Test
    public void packetResetToAnotherBandsBytesGivesThatBand() throws IOException
    {
        int[] samples = samples(40);
        // Same data source with a different channel name, so only the band differs between the two
        // packets.
        BandId other = new BandId(BAND.getDataSource(), "Channel#_2");
        NPPacket packet = NpPacketFactory.instance().create(new ByteArray(bytes(build(new NpOnePacket(200, 0, T0, WHERE, BAND),
            PayloadOneFactory.instance(), samples))), 0);
        assertEquals(BAND, packet.getBandId());
        byte[] next = bytes(build(new NpOnePacket(201, 0, T0, WHERE, other), PayloadOneFactory.instance(), samples));
        // resetToSimilarPacket loads the next packet's bytes into the existing object. The
        // identity check shows that no new packet is made, and seq no and band must come from the
        // new bytes.
        NPPacket reused = packet.resetToSimilarPacket(new ByteArray(next), 0);
        assertTrue(reused == packet);
        assertEquals(201, reused.getSeqNo());
        assertEquals(other, reused.getBandId());
    }

    @Test
    public void largeNpTwoPacketRoundTripsWithItsSizeExtension() throws IOException
    {
        // A metadata packet of about 10 KB: its size passes the 13 bits of the size word; a band name that is no
        // token is written in full, and the size extension follows it.
        for (BandId band : new BandId[] { new BandId(BAND.getDataSource(), PredefinedTokens.BAND_CONFIG_META), BAND })
        {
            NPPacket packet = NpPacketFactory.instance().create(100, 0, T0, WHERE, band);
            // 10,000 chars outgrow 13 bits, whose highest value is 8,191.
            char[] text = new char[10000];
            Arrays.fill(text, 'x');
            AbstractBinaryRdfPayload rdf = PayloadTwoFactory.instance().createBinaryRdf(packet.getHeader(), PredefinedTokens.NMX_MESSAGE);
            rdf.addTriple(new Triple(BAND.toField(), PredefinedTokens.NMX_MESSAGE, new NmxString(new String(text)), true));
            packet.addPayload(rdf);
            byte[] bytes = bytes(packet);
            assertEquals(bytes.length, packet.getSize());
            // Both parse paths must read the extended size back.
            NPPacket[] read = { NpPacketFactory.instance().create(new DataInputStream(new ByteArrayInputStream(bytes))),
                NpPacketFactory.instance().create(new ByteArray(bytes), 0) };
            for (int i = 0; i < read.length; i++)
            {
                assertEquals(bytes.length, read[i].getSize());
                assertEquals(packet, read[i]);
            }
        }
    }

    @Test
    public void dataBlocksSplitIntoPacketsAndSkipJunk() throws IOException
    {
        int[] samples = samples(40);
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        // Three bytes that are no packet lead the block and must be skipped.
        block.write(new byte[] { 1, 2, 3 });
        int[] seqNos = { 5, 6, 7 };
        for (int i = 0; i < seqNos.length; i++)
        {
            block.write(bytes(build(NpPacketFactory.instance().create(seqNos[i], 0, T0, WHERE, BAND),
                PayloadTwoFactory.instance(), samples)));
        }
        byte[] whole = block.toByteArray();
        NpDataBlock blocks = new NpDataBlock(whole);
        for (int i = 0; i < seqNos.length; i++)
        {
            assertTrue(blocks.hasNextPacket());
            NPPacket packet = blocks.getNextNpPacket();
            assertEquals(seqNos[i], packet.getSeqNo());
            assertArrayEquals(samples, ((TimeSeriesPayload) packet.getPayloads().get(0)).getSamples());
        }
        assertFalse(blocks.hasNextPacket());
        // Once all three packets are read, the end of the last valid packet is the end of the
        // block.
        assertEquals(whole.length, blocks.getOffsetToEndOfLastValidPacket());

        // A block cut inside its last packet gives the whole packets and says where they end.
        byte[] cut = Arrays.copyOf(whole, whole.length - 10);
        // Cutting 10 bytes leaves the third packet incomplete, so only two packets can be read.
        PreloadedNpDataBlock preloaded = new PreloadedNpDataBlock(new ByteArray(cut), null);
        int count = 0;
        while (preloaded.hasNextPacket())
        {
            assertEquals(seqNos[count++], preloaded.getNextPacket().getSeqNo());
        }
        assertEquals(2, count);
        // The test takes the three packets to be of equal size. With 603 bytes in all, each packet
        // is 200 bytes and the expected end offset is 3 + 400 = 403.
        int packetSize = (whole.length - 3) / 3;
        assertEquals(3 + 2 * packetSize, preloaded.getOffsetToEndOfLastValidPacket());
    }

    /** The station's own NP packet, as it receives one: a Steim packet of 40 samples read from its bytes. */
    private static ca.syberia.np.NPPacket stationPacket() throws IOException
    {
        // Built with the station's own PacketMaker and read back from its bytes, so the packet
        // under test is the parsed form: instrument 11/4321, seq 7, 40 samples at 100 sps.
        return ca.syberia.np.PacketMaker.read(ca.syberia.np.PacketMaker.timeSeries(new ca.syberia.np.InstrumentId(11, 4321),
            ca.syberia.np.tokens.PredefinedTokens.BAND_TIME_SERIES_1, 7, T0, 100, samples(40)));
    }

    private static int[] stationSamples(ca.syberia.np.NPPacket packet)
    {
        // The time series is expected as the first payload.
        return ((ca.syberia.np.payload.TimeSeriesPayload) packet.getPayloads().get(0)).getSamples();
    }

    @Test
    public void stationPacketReadFromBytesKeepsItsPayloadsWhenOneIsAdded() throws IOException
    {
        ca.syberia.np.NPPacket packet = stationPacket();
        // A second payload, of metadata type and holding one units triple, is added to a packet
        // that was parsed from bytes.
        ca.syberia.np.payload.BinaryRDFPayload rdf = new ca.syberia.np.payload.BinaryRDFPayload(packet.getHeader(),
            ca.syberia.np.tokens.PredefinedTokens.PAYLOAD_META);
        rdf.addTriple(new ca.syberia.np.tokens.NPTriple(ca.syberia.np.tokens.PredefinedTokens.NMX_TERMS_UNITS,
            ca.syberia.np.tokens.PredefinedTokens.NMX_UNIT_MILLIVOLTS));
        packet.addPayload(rdf);
        assertEquals(2, packet.getPayloads().size());
        byte[] bytes = ca.syberia.np.PacketMaker.bytes(packet);
        ca.syberia.np.NPPacket read = new ca.syberia.np.NPPacket(new DataInputStream(new ByteArrayInputStream(bytes)));
        // After writing and reading back, the size, both payloads, the samples and exactly one
        // binary RDF payload must survive.
        assertEquals(bytes.length, read.getSize());
        assertEquals(2, read.getPayloads().size());
        assertArrayEquals(samples(40), stationSamples(read));
        assertEquals(1, read.getPayloadsByType(ca.syberia.np.tokens.PredefinedTokens.TYPE_BRDF).size());
    }

    @Test
    public void stationPacketReadFromBytesTakesABandNameOfAnotherSize() throws IOException
    {
        ca.syberia.np.NPPacket packet = stationPacket();
        // The payloads are fetched before the band changes, so the rename happens on a packet
        // whose payloads have already been asked for.
        packet.getPayloads();
        // A plain band name whose size differs from the token band it replaces.
        ca.syberia.np.tokens.BandId band = new ca.syberia.np.tokens.BandId(new ca.syberia.np.InstrumentId(11, 4321), "band/renamed/");
        packet.setBandId(band);
        assertEquals(band, packet.getBandId());
        ca.syberia.np.NPPacket read = ca.syberia.np.PacketMaker.read(packet);
        assertEquals(band, read.getBandId());
        // Seq no and samples must stay the same after the band field changes size.
        assertEquals(7, read.getSeqNo());
        assertArrayEquals(samples(40), stationSamples(read));
    }

    @Test
    public void retransmissionRequestAndResponseRoundTrip() throws IOException
    {
        InstrumentId sender = new InstrumentId(InstrumentId.APOLLO, 9);
        // A command with seq no 3 for sequences 10 to 20 and for times from T0 - 1000 up to T0.
        ReTxNCPacket request = ReTxNCPacket.createReTxNCCommand(3, T0, sender, BAND,
            new SequenceRange(10, 20), new InclusiveExclusiveTimeRange(T0 - 1000, T0));
        // Parsed from a copy of the command's bytes, so the checks below see only what was
        // written.
        ReTxNCPacket read = new ReTxNCPacket(request.getCopyOfPacketAsBytes());
        read.validateAsCommand();
        assertTrue(ReTxNCPacket.isReTxCommand(read));
        assertFalse(ReTxNCPacket.isReTxResponse(read));
        assertEquals(BAND, read.getRequestBandId());
        assertEquals(10, read.getRequestFirstSeqNo());
        assertEquals(20, read.getRequestLastSeqNo());
        assertEquals(T0 - 1000, read.getRequestStartTime());
        assertEquals(T0, read.getRequestEndTime());
        try
        {
            // A command must fail response validation; further down, a response must fail command
            // validation.
            read.validateAsResponse();
            fail("a request passed as a response");
        }
        catch (NPException expected)
        {
        }

        // A response with status 404, which must be read back unchanged.
        ReTxNCPacket response = ReTxNCPacket.createReTxNCResponse(4, T0, (short) 404, sender, BAND,
            new SequenceRange(10, 20), new InclusiveExclusiveTimeRange(T0 - 1000, T0));
        read = new ReTxNCPacket(response.getCopyOfPacketAsBytes());
        read.validateAsResponse();
        assertEquals(404, read.getHttpStatusCode());
        assertTrue(ReTxNCPacket.isReTxResponse(read));
        try
        {
            read.validateAsCommand();
            fail("a response passed as a command");
        }
        catch (NPException expected)
        {
        }
    }

    /** A fragment numbered past 127 of a large block is read back with its own numbers. */
    @Test
    public void ntFragmentReadsSequenceNumbersAbove127() throws Exception
    {
        // 200 and 250 are past the signed-byte maximum of 127; read as signed bytes they would
        // come back as -56 and -6.
        NtFragment sent = new NtFragment(new BlockId(0x0000002A00001234L), 200, 250, (byte) 0,
            new ByteArray(new byte[] {1, 2, 3}));
        NtFragment received = NtFragment.loadFragment(sent.getBuffer());
        assertEquals(200, received.getSeqNo());
        assertEquals(250, received.getTotalSeq());
        assertEquals(sent, received);
    }

    /** A complete WIN packet split into one packet per channel gives complete packets. */
    @Test
    public void aWinPacketSplitIntoChannelsGivesCompletePackets()
    {
        // Nanoseconds, as in the other ranges here: each channel's range covers 1,000,000,000 ns,
        // one second.
        long t0 = 1000000000000L;
        WinPacketImpl win = new WinPacketImpl(t0, 2);
        win.addData(1, 10, new int[10], new ContiguousPacketRange(t0, t0 + 1000000000L, 1, 1));
        assertTrue(win.addData(2, 10, new int[10], new ContiguousPacketRange(t0, t0 + 1000000000L, 5, 5)));
        for (WinPacketImpl part : win.split(10))
        {
            assertTrue(part.isComplete());
            assertTrue(part.getSize() > 0);
        }
    }
}
