/*
 * Tests the retrieval streamers by having the fixture store push its packets into each one and
 * then decoding what it wrote. The streamers produce MiniSEED, sorted MiniSEED with a leading
 * binary RDF description, ASCII blocks, CSV of state-of-health values, and the records of an
 * RdfPayloadStreamer subclass. stream() is the shared path: it sets the band and a byte-array
 * output on the handler, then asks the store for a time range, so each streamer's own setters are
 * called before it. Some tests first add state-of-health and metadata packets to the store.
 * makeStore() and closeStore() set up and undo the store, the global locator and the metadata
 * built from the store.
 */
package ca.syberia.apollo.retrieval.store.retrieval;

import static ca.syberia.apollo.retrieval.StoreFixture.BAND;
import static ca.syberia.apollo.retrieval.StoreFixture.RATE;
import static ca.syberia.apollo.retrieval.StoreFixture.SECOND;
import static ca.syberia.apollo.retrieval.StoreFixture.SEQ_NOS;
import static ca.syberia.apollo.retrieval.StoreFixture.T0;
import static ca.syberia.apollo.retrieval.StoreFixture.TAURUS;
import static ca.syberia.apollo.retrieval.StoreFixture.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.syberia.apollo.retrieval.StoreFixture;
import ca.syberia.apollo.retrieval.store.retrieval.storedata.AbstractStoreDataStreamer;
import ca.syberia.apollo.retrieval.store.retrieval.storedata.SortedMiniSeedStreamer;
import ca.syberia.field.BandId;
import ca.syberia.field.MultiField;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.meta.GlobalMetadata;
import ca.syberia.meta.GlobalMetadataImpl;
import ca.syberia.meta.source.SimpleMetadataSourceGetter;
import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.MiniSeed;
import ca.syberia.packet.np.core.NPPacket;
import ca.syberia.packet.np.core.NpPacketFactory;
import ca.syberia.packet.payload.core.RDFPayload;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TripleFactory;
import ca.syberia.rdf.TriplesBundle;
import ca.syberia.rdf.brdf.block.BinaryRdfBlockOneReader;
import ca.syberia.store.FileStore;
import ca.syberia.store.handler.BasicNpPacketHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The download formats: each streamer is given the store's packets the way the retrieval manager
 * gives them (the store pushes the packets of the chosen bands and time range into it), and what
 * it writes is read back.
 */
public class StreamerTest
{
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    private FileStore m_store;
    private StoreFixture.Locator m_locator;
    /** The metadata of the store's instruments, as the host program gives it to the streamers. */
    private GlobalMetadata m_metadata;

    @Before
    public void makeStore() throws Exception
    {
        m_store = StoreFixture.makeStore(m_temp.newFolder("store"));
        m_locator = new StoreFixture.Locator(m_store);
        // The metadata is read from the store, so it covers any metadata packets that the store
        // holds or that a test adds before streaming.
        m_metadata = new GlobalMetadataImpl(new SimpleMetadataSourceGetter(m_store));
    }

    @After
    public void closeStore()
    {
        // The previous global locator is put back before the store is closed.
        m_locator.restore();
        m_store.close();
    }

    /**
     * Only the one band is requested. getUsingTime hands the handler each stored packet of that
     * band in the inclusive-exclusive range, and the bytes written are returned.
     */
    private byte[] stream(BasicNpPacketHandler streamer, BandId band, long start, long end) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        streamer.setBandIds(Collections.singleton(band));
        streamer.setOutputStream(out);
        m_store.getUsingTime(streamer, new InclusiveExclusiveTimeRange(start, end));
        return out.toByteArray();
    }

    private static ScnlTable scnlTable()
    {
        ScnlTable table = new ScnlTable();
        // The assertions below read these back as network XX, station STA, channel HHZ and
        // location 00.
        table.put(BandId.getTimeSeriesChannel(BAND), new ChannelMapItem("XX", "STA", "HHZ", "00"));
        return table;
    }

    /** The records of a MiniSEED stream from offset on, their samples joined. */
    public static List<DataRecord> records(byte[] bytes, int offset, List<Integer> samples)
    {
        List<DataRecord> records = new ArrayList<DataRecord>();
        // Each pass reads the record size from the header at offset, decodes a copy of exactly
        // that many bytes, and appends its samples, so offset must start on a record boundary.
        while (offset < bytes.length)
        {
            int size = MiniSeed.getRecordSize(bytes, offset);
            DataRecord record = MiniSeed.decodeHeader(Arrays.copyOfRange(bytes, offset, offset + size));
            for (int value : record.decodeToInt(null))
            {
                samples.add(value);
            }
            records.add(record);
            offset += size;
        }
        return records;
    }

    @Test
    public void miniSeedRecordsHoldTheStoredSamplesCutToTheRequestedTime() throws Exception
    {
        MiniSeedStreamer streamer = new MiniSeedStreamer(m_metadata);
        streamer.setScnlTable(scnlTable());
        // At RATE 10, samples fall every 0.1 s, so 1.5 s is sample 5 of second 1 and 8.5 s is
        // sample 5 of second 8, which is excluded.
        long start = T0 + SECOND + SECOND / 2;
        long end = T0 + 8 * SECOND + SECOND / 2;
        streamer.setStartTime(start);
        streamer.setEndTime(end);
        byte[] bytes = stream(streamer, BAND, start, end);

        List<Integer> samples = new ArrayList<Integer>();
        List<DataRecord> records = records(bytes, 0, samples);
        // the half of second 1 after the start, seconds 2 to 4 and 7 whole, the half of second 8
        // before the end; seconds 5 and 6 are the store's gap
        List<Integer> expected = new ArrayList<Integer>();
        // One record per packet: the first record starts at the requested 1.5 s, and the others at
        // each packet's whole second.
        long[] starts = {start, T0 + 2 * SECOND, T0 + 3 * SECOND, T0 + 4 * SECOND, T0 + 7 * SECOND, T0 + 8 * SECOND};
        for (int s : new int[] {1, 2, 3, 4, 7, 8})
        {
            // Second 1 contributes samples 5 to 9, second 8 contributes samples 0 to 4, and the
            // seconds in between contribute all ten.
            for (int i = s == 1 ? RATE / 2 : 0; i < (s == 8 ? RATE / 2 : RATE); i++)
            {
                expected.add(sample(s, i));
            }
        }
        assertEquals(expected, samples);
        assertEquals(starts.length, records.size());
        for (int r = 0; r < records.size(); r++)
        {
            DataRecord record = records.get(r);
            assertEquals(starts[r], record.getRecordStartTimeInNs());
            // Record sequence numbers count from 1 in stream order.
            assertEquals(r + 1, record.getSequenceNumber());
            assertEquals(RATE, record.getSampleRatePerSecond(), 0.0);
            assertEquals("XX", record.getComponentId().getNetwork().trim());
            assertEquals("STA", record.getComponentId().getStation().trim());
            assertEquals("00", record.getComponentId().getLocation().trim());
            assertEquals("HHZ", record.getComponentId().getChannel().trim());
        }

        // A start between two samples: the first record starts at the first sample it holds.
        streamer = new MiniSeedStreamer(m_metadata);
        streamer.setScnlTable(scnlTable());
        // Starting 50 ms later puts the start at 1.55 s, between samples 5 and 6 of second 1. The
        // expectations below still have sample 5 first and the record starting at 1.5 s.
        streamer.setStartTime(start + SECOND / 20);
        streamer.setEndTime(end);
        samples.clear();
        records = records(stream(streamer, BAND, start + SECOND / 20, end), 0, samples);
        assertEquals(expected.get(0), samples.get(0));
        assertEquals(start, records.get(0).getRecordStartTimeInNs());
    }

    @Test
    public void sortedMiniSeedStartsWithItsConversionDescription() throws Exception
    {
        SortedMiniSeedStreamer streamer = new SortedMiniSeedStreamer(m_metadata);
        streamer.setScnlTable(scnlTable());
        streamer.setStartTime(T0);
        streamer.setEndTime(T0 + 10 * SECOND);
        streamer.setOutputFileName("out.seed");
        // The record length, which the description must report as the SEED data record length.
        streamer.setDataFrameLength(512);
        byte[] bytes = stream(streamer, BAND, T0, T0 + 10 * SECOND);

        // The stream opens with a fixed-size binary RDF block that describes the conversion, read
        // here as triples.
        TriplesBundle description = new BinaryRdfBlockOneReader().read(
            Arrays.copyOf(bytes, AbstractStoreDataStreamer.DATA_CONVERSION_DESCRIPTION_SIZE));
        NmxField output = AbstractStoreDataStreamer.getOutputSubject();
        assertEquals(PredefinedTokens.NMX_DATA_FORMAT_MINISEED,
            description.getObjectWithSubjectPredicate(output, PredefinedTokens.NMX_TERMS_FORMAT));
        assertEquals("out.seed", description.getObjectWithSubjectPredicate(output, PredefinedTokens.NMX_TERMS_FILENAME).getString());
        assertEquals(NmxNumber.get(512), description.getObjectWithSubjectPredicate(output,
            PredefinedTokens.NMX_TERMS_SEED_DATA_RECORD_LENGTH));
        assertEquals(PredefinedTokens.NMX_DATA_FORMAT_MINISEED, description.getObjectWithSubjectPredicate(
            AbstractStoreDataStreamer.getInputSubject(), PredefinedTokens.NMX_TERMS_FORMAT));

        List<Integer> samples = new ArrayList<Integer>();
        // The records begin right after the description: one for each of the eight stored packets,
        // with their samples in sequence order.
        List<DataRecord> records = records(bytes, AbstractStoreDataStreamer.DATA_CONVERSION_DESCRIPTION_SIZE, samples);
        assertEquals(SEQ_NOS.length, records.size());
        List<Integer> expected = new ArrayList<Integer>();
        for (int s : SEQ_NOS)
        {
            for (int i = 0; i < RATE; i++)
            {
                expected.add(sample(s, i));
            }
        }
        assertEquals(expected, samples);
    }

    @Test
    public void sortedMiniSeedKeepsItsRecordsAfterTheDescriptionOfALongFileName() throws Exception
    {
        // The name is 514 characters long, 6 + 50 × 10 + 8; the records must still start at the
        // fixed description size.
        String name = "/data/" + "retrieval/".repeat(50) + "out.seed";
        SortedMiniSeedStreamer streamer = new SortedMiniSeedStreamer(m_metadata);
        streamer.setScnlTable(scnlTable());
        streamer.setStartTime(T0);
        streamer.setEndTime(T0 + 10 * SECOND);
        streamer.setOutputFileName(name);
        streamer.setDataFrameLength(512);
        // the data server's, as its sorted MiniSEED download makes it
        ca.syberia.apollo.core.store.retrieval.SortedMiniSeedStreamer server = new ca.syberia.apollo.core.store.retrieval.SortedMiniSeedStreamer()
        {
            @Override
            protected ca.syberia.apollo.core.store.retrieval.ChannelMapItem getChannelMapItem(BandId bandId)
            {
                return new ca.syberia.apollo.core.store.retrieval.ChannelMapItem("XX", "STA", "HHZ", "00");
            }
        };
        server.setOutputFileName(name);
        server.setDataFrameLength(512);

        // Both outputs must hold eight records after the description, starting with sample 0 of
        // packet 0.
        for (byte[] bytes : new byte[][] {stream(streamer, BAND, T0, T0 + 10 * SECOND), stream(server, BAND, T0, T0 + 10 * SECOND)})
        {
            List<Integer> samples = new ArrayList<Integer>();
            assertEquals(SEQ_NOS.length, records(bytes, AbstractStoreDataStreamer.DATA_CONVERSION_DESCRIPTION_SIZE, samples).size());
            assertEquals(sample(SEQ_NOS[0], 0), (int) samples.get(0));
        }
    }

    @Test
    public void miniSeedReportsABandThatTheChannelMapLacks() throws Exception
    {
        MiniSeedStreamer streamer = new MiniSeedStreamer(m_metadata);
        // An empty table has no entry for BAND, so nothing is written and the streamer keeps a
        // RetrievalException as its error.
        streamer.setScnlTable(new ScnlTable());
        streamer.setStartTime(T0);
        streamer.setEndTime(T0 + 10 * SECOND);
        assertEquals(0, stream(streamer, BAND, T0, T0 + 10 * SECOND).length);
        assertTrue(String.valueOf(streamer.getError()), streamer.getError() instanceof RetrievalException);
    }

    @Test
    public void asciiGivesAHeaderPerPacketAndFiveSamplesALine() throws Exception
    {
        AsciiStreamer streamer = new AsciiStreamer("XX", "STA", m_metadata);
        streamer.setScnlTable(scnlTable());
        // The range holds packets 7 and 8 only, since 9 s is the exclusive end.
        String text = new String(stream(streamer, BAND, T0 + 7 * SECOND, T0 + 9 * SECOND), StandardCharsets.US_ASCII);

        // Each packet's block starts with this header line, and so does the text, which leaves an
        // empty first piece and two blocks.
        String[] blocks = text.split("\r\n        StnLocChn: ");
        assertEquals("", blocks[0]);
        assertEquals(3, blocks.length);
        for (int b = 1; b < blocks.length; b++)
        {
            // Blocks 1 and 2 belong to seconds 7 and 8, which keeps the seconds in the times below
            // single-digit.
            int s = 6 + b;
            String block = blocks[b];
            assertTrue(block, block.startsWith("STA   HHZ\r\n       NetWork ID: XX\r\n"));
            assertTrue(block, block.contains("\r\n         Latitude: 45.5\r\n        Longitude: -75.25\r\n"));
            assertTrue(block, block.contains("\r\n       Start Time: 2020-01-01_00:00:0" + s + ".0000\r\n"));
            // the time of the last sample, a tenth of a second before the packet's end
            assertTrue(block, block.contains("\r\n         End Time: 2020-01-01_00:00:0" + s + ".9000\r\n"));
            assertTrue(block, block.contains("\r\nNumber of Samples: 10\r\n"));
            // 28 is the length of the format line with its trailing spaces and CRLF, so the data
            // starts right after it.
            String data = block.substring(block.indexOf("Format: YFILE             \r\n") + 28);
            String[] lines = data.split("\r\n");
            // Ten samples at five a line make two lines.
            assertEquals(2, lines.length);
            int i = 0;
            for (String line : lines)
            {
                // right-aligned in fields of twelve, the fifth ending the line with its comma
                assertTrue(line, line.matches("( {0,10}-?\\d+, ){4} *-?\\d+,") && line.indexOf(", ") == 10);
                // split(",") drops the trailing empty field, leaving five values that are read in
                // sample order across both lines.
                for (String field : line.split(","))
                {
                    assertEquals(sample(s, i++), Integer.parseInt(field.trim()));
                }
            }
        }
    }

    @Test
    public void theFirstPacketHookOfTheDataServersStreamersWritesBeforeThePacket() throws Exception
    {
        // The data server's ASCII streamer, given no channel table; only its first-packet hook is
        // overridden.
        ca.syberia.apollo.core.store.retrieval.AsciiStreamer streamer = new ca.syberia.apollo.core.store.retrieval.AsciiStreamer()
        {
            @Override
            public void beforeStreamingFirstPacket(NPPacket packet)
            {
                // m_outStream is the streamer's output stream, so the hook writes into the same
                // bytes as the packets.
                writeFirst(m_outStream);
            }
        };
        String text = new String(stream(streamer, BAND, T0 + 7 * SECOND, T0 + 9 * SECOND), StandardCharsets.US_ASCII);

        assertTrue(text, text.startsWith("first\r\n\r\n        StnLocChn: "));
        // The text holds two packets but only one "first", so the hook ran once.
        assertEquals(text.indexOf("first"), text.lastIndexOf("first"));
    }

    @Test
    public void theFirstPacketHookWritesBeforeThePacket() throws Exception
    {
        AsciiStreamer streamer = new AsciiStreamer("XX", "STA", m_metadata)
        {
            @Override
            public void beforeStreamingFirstPacket(NPPacket packet)
            {
                writeFirst(m_outStream);
            }
        };
        streamer.setScnlTable(scnlTable());
        String text = new String(stream(streamer, BAND, T0 + 7 * SECOND, T0 + 9 * SECOND), StandardCharsets.US_ASCII);

        // This streamer's header follows the hook's line and names station STA from the channel
        // table.
        assertTrue(text, text.startsWith("first\r\n\r\n        StnLocChn: STA"));
        assertEquals(text.indexOf("first"), text.lastIndexOf("first"));
    }

    /** What the tests' first-packet hooks write. */
    private static void writeFirst(OutputStream out)
    {
        try
        {
            out.write("first\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        catch (IOException e)
        {
            // The IOException is wrapped because the hooks that call this method declare no
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** A state-of-health packet at second s with the given values of the given channels. */
    private static NPPacket soh(int seqNo, int s, NmxField[] channels, long[] values)
    {
        NPPacket packet = NpPacketFactory.instance().create(seqNo, 0, T0 + s * SECOND, StoreFixture.POSITION,
            BandId.get(TAURUS, PredefinedTokens.BAND_SOH_ARM));
        // One RDF payload carries every channel's value triple.
        RDFPayload payload = NpPacketFactory.instance().createBinaryRdf(packet.getHeader(), PredefinedTokens.PAYLOAD_SOH_POWER);
        // values is indexed by channel position, so it needs at least as many entries as channels.
        for (int c = 0; c < channels.length; c++)
        {
            payload.addTriple(TripleFactory.triple(channels[c], PredefinedTokens.RDF_VALUE, NmxNumber.get(values[c]), true));
        }
        packet.addPayload(payload);
        return packet;
    }

    @Test
    public void csvWritesAColumnPerChannelInItsDisplayUnitsAndALinePerPacketWithData() throws Exception
    {
        NmxField voltage = MultiField.get(TAURUS, PredefinedTokens.RESOURCE_POWERSUPPLY_VOLTAGE);
        // The second CSV column, labelled Lat and given in microdegrees by the metadata below.
        NmxField latitude = MultiField.get(TAURUS, PredefinedTokens.RESOURCE_DIGITIZER_TEMPERATURE);
        // the metadata of the state-of-health band, as the instrument sends it: labels, units and
        // a multiplier
        NPPacket meta = NpPacketFactory.instance().create(0, -1, T0, StoreFixture.POSITION,
            BandId.get(TAURUS, PredefinedTokens.BAND_SOH_ARM_META), null);
        RDFPayload metaPayload = NpPacketFactory.instance().createBinaryRdf(meta.getHeader(), PredefinedTokens.PAYLOAD_META);
        metaPayload.addTriple(TripleFactory.triple(voltage, RdfSchema.RDF_LABEL, NmxString.getLiteral("Supply"), true));
        // A multiplier of 0.5 turns a stored 12000 into the 6000.0 written in the CSV.
        metaPayload.addTriple(TripleFactory.triple(voltage, PredefinedTokens.NMX_TERMS_MULTIPLIER, NmxNumber.get(0.5), true));
        metaPayload.addTriple(TripleFactory.triple(latitude, RdfSchema.RDF_LABEL, NmxString.getLiteral("Lat"), true));
        // Microdegrees are written in degrees, so 45500000 becomes 45.5, and the header names the
        // column Lat(Degrees).
        metaPayload.addTriple(TripleFactory.triple(latitude, PredefinedTokens.NMX_TERMS_UNITS, PredefinedTokens.NMX_UNIT_MICRODEGREES, false));
        meta.addPayload(metaPayload);
        assertTrue(m_store.put(meta));
        NmxField[] both = {voltage, latitude};
        assertTrue(m_store.put(soh(0, 0, both, new long[] {12000, 45500000})));
        // a packet with neither column gives no line
        assertTrue(m_store.put(soh(1, 1, new NmxField[] {MultiField.get(TAURUS, PredefinedTokens.RESOURCE_NMXBUS_PORT_VOLTAGE)},
            new long[] {3})));
        assertTrue(m_store.put(soh(2, 2, new NmxField[] {voltage}, new long[] {13000})));

        // The columns follow the order of the list: Supply, then Lat.
        CSVStreamer streamer = new CSVStreamer(Arrays.asList(both), m_metadata);
        String csv = new String(stream(streamer, BandId.get(TAURUS, PredefinedTokens.BAND_SOH_ARM), T0, T0 + 10 * SECOND),
            StandardCharsets.UTF_8);
        // The limit -1 keeps the empty string after the final CRLF, giving four entries: the
        // header, two data lines and that empty string.
        String[] lines = csv.split("\r\n", -1);
        assertEquals(csv, 4, lines.length);
        assertEquals("Time(longsecs),Time(UTC),Supply,Lat(Degrees),", lines[0]);
        // seconds, the UTC time, the value times the multiplier, microdegrees as degrees
        assertTrue(lines[1], lines[1].matches("1577836800,2020-01-01 00:00:00\\.000\\d*,6000\\.0,45\\.5,"));
        // The second-2 packet has no Lat value, so that field is not checked.
        assertTrue(lines[2], lines[2].matches("1577836802,2020-01-01 00:00:02\\.000\\d*,6500\\.0,[^,]*,"));
        assertEquals("", lines[3]);
    }

    /** Writes one line a packet time: the header, then the sum of the values of the packets of that time. */
    private static final class SumStreamer extends RdfPayloadStreamer
    {
        /**
         * The sum of the value triples of the packets that share one time; clear() resets it
         * before the next time.
         */
        private long m_sum;

        protected void clear()
        {
            m_sum = 0;
        }

        protected void writeHeader()
        {
            write("sum\n");
        }

        protected void writeRecord()
        {
            write(m_sum + "\n");
        }

        protected void processTriple(Triple triple)
        {
            if (triple.getPredicateField().equals(PredefinedTokens.RDF_VALUE))
            {
                m_sum += ((NmxNumber) triple.getObjectField()).longValue();
                // Setting the inherited flag marks that this time has data, which the expected
                // output shows becoming one written record.
                m_changed = true;
            }
        }

        private void write(String text)
        {
            try
            {
                // getWriter() is the base class's writer onto the output stream; an IOException is
                // wrapped because the overridden methods declare none.
                getWriter().write(text);
            }
            catch (java.io.IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void rdfPayloadStreamerWritesOneRecordForThePacketsOfOneTime() throws Exception
    {
        NmxField voltage = MultiField.get(TAURUS, PredefinedTokens.RESOURCE_POWERSUPPLY_VOLTAGE);
        assertTrue(m_store.put(soh(0, 0, new NmxField[] {voltage}, new long[] {5})));
        // Two packets share second 0, with values 5 and 7; the third packet at second 2 has value
        // 11.
        assertTrue(m_store.put(soh(1, 0, new NmxField[] {voltage}, new long[] {7})));
        assertTrue(m_store.put(soh(2, 2, new NmxField[] {voltage}, new long[] {11})));

        BasicNpPacketHandler handler = new BasicNpPacketHandler();
        // The plain packet handler passes each packet's payload to the sum streamer, which
        // stream() then gives the band and output.
        handler.addPayloadHandler(new SumStreamer());
        String text = new String(stream(handler, BandId.get(TAURUS, PredefinedTokens.BAND_SOH_ARM), T0, T0 + 10 * SECOND),
            StandardCharsets.UTF_8);
        // The header is written once, then 5 + 7 = 12 for second 0 and 11 for second 2: one record
        // for each packet time, not for each packet.
        assertEquals("sum\n12\n11\n", text);
    }
}
