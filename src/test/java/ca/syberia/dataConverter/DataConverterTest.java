/*
 * Encodes synthetic samples with the Steim encoder and stamps each record with a component, rate,
 * start time and sequence number. Before each test it scatters those records across two files, out
 * of order. Each test then runs one converter over the files and decodes the output itself:
 * miniSEED through the project's header decoder, SEG-Y by reading big-endian fields at fixed
 * offsets, and SEISAN by splitting Fortran records and comparing fixed-column text. The expected
 * results rest on three runs: 1000 samples of A at 100 Hz, then 200 and 100 samples of B at 20 Hz
 * with a 10-second gap between them.
 */
package ca.syberia.dataConverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.MiniSeed;
import ca.syberia.miniSeed.SeedOutputStream;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.miniSeed.compression.EncodeSteim;
import ca.syberia.range.InclusiveExclusiveTimeRange;
import ca.syberia.toMiniSeed.ToMiniSeed;
import ca.syberia.toSegy.ToSegy;
import ca.syberia.toSeisan.ToSeisan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data server's download converters: miniSEED records written with the project's own
 * encoder are read from several files, joined into continuous runs per component, and written as
 * miniSEED (read back with the project's reader), SEG-Y and SEISAN (read back here with a plain
 * parse of those formats); times, rates and sample values come through.
 */
public class DataConverterTest
{
    /**
     * A fresh directory per test holds the input files and each converter's output.
     */
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    /** 2011-03-13 05:46:24.120 UTC, day 72 of the year. */
    private static final long T0 = 1299995184120000000L;
    /**
     * Nanoseconds per second; record and run start times are kept in nanoseconds.
     */
    private static final long SECOND = 1000000000L;
    private static final ComponentId A = new ComponentId("CN", "STA1", "", "HHZ");
    /**
     * B has a non-empty location code, which appears in the SEG-Y text header as CN.STA2.00.HHN.
     */
    private static final ComponentId B = new ComponentId("CN", "STA2", "00", "HHN");

    /**
     * Different seeds give each run different samples, so a record that lands in the wrong run
     * breaks the array comparisons.
     */
    private final int[] m_a = samples(1000, 3);
    private final int[] m_b1 = samples(200, 5);
    private final int[] m_b2 = samples(100, 7);
    private List<File> m_inputs;

    /**
     * A sine of amplitude 20000 plus a ramp of i*seed, so values change from sample to sample and
     * from run to run. For 1000 samples and seed 3 the largest magnitude stays under 23000, well
     * inside int.
     */
    private static int[] samples(int count, int seed)
    {
        int[] samples = new int[count];
        for (int i = 0; i < count; i++)
        {
            samples[i] = (int) (20000 * Math.sin(i * seed / 17.0)) + i * seed;
        }
        return samples;
    }

    /** The records of one run, each with its own start time. */
    private static List<byte[]> records(ComponentId id, int[] samples, double rate, long start) throws IOException
    {
        // Encodes the whole run for 512-byte records; the encoder decides how many samples each
        // record holds.
        EncodeSteim encoder = new EncodeSteim(samples, samples.length, 512);
        encoder.encodeFromInt();
        List<byte[]> records = new ArrayList<byte[]>();
        long before = 0;
        for (DataRecord record : encoder.getDataRecords())
        {
            record.setComponentId(id);
            record.setSampleRate(rate);
            // A record starts at the run start plus the samples already placed, divided by the
            // rate. After 300 samples at 100 Hz that is 300 * 1e9 / 100 ns, 3 seconds later.
            // Multiplying before dividing keeps the nanoseconds exact for these rates.
            record.setRecordStartTimeInNs(start + Math.round(before * SECOND / rate));
            // Sequence numbers restart at 1 for each run, so input numbers repeat across runs and
            // the consecutive numbers checked in the output come from the converter.
            record.setSequenceNumber(records.size() + 1);
            SeedOutputStream out = new SeedOutputStream(512);
            record.write(out);
            records.add(out.toByteArray());
            // The count is updated after the start time is set, so the first record starts exactly
            // at the run start.
            before += record.getNumberSamples();
        }
        return records;
    }

    @Before
    public void writeInputs() throws IOException
    {
        List<byte[]> a = records(A, m_a, 100, T0);
        // With more than two A records, each file gets at least one, and the second file holds at
        // least two, so its reversed order is real.
        assertTrue(a.size() > 2);
        List<byte[]> b = records(B, m_b1, 20, T0);
        // B's second run starts 20 seconds in, while its first run of 200 samples at 20 Hz ends
        // after 10 seconds, leaving a 10-second gap.
        b.addAll(records(B, m_b2, 20, T0 + 20 * SECOND));
        // The first file starts with a 512-byte description block, the second holds the records
        // out of time order.
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        // The block is all zero bytes, which the converters have to step past to reach the first
        // record.
        first.write(new byte[512]);
        for (int i = 0; i < a.size() / 2; i++)
        {
            first.write(a.get(i));
        }
        // The last B record, from the second run, goes into the first file, ahead of the earlier B
        // records that sit in the second file.
        first.write(b.get(b.size() - 1));
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        // The second half of A is written newest first.
        for (int i = a.size() - 1; i >= a.size() / 2; i--)
        {
            second.write(a.get(i));
        }
        for (int i = 0; i < b.size() - 1; i++)
        {
            second.write(b.get(i));
        }
        File one = m_temp.newFile("one.mseed");
        File two = m_temp.newFile("two.mseed");
        Files.write(one.toPath(), first.toByteArray());
        Files.write(two.toPath(), second.toByteArray());
        m_inputs = Arrays.asList(one, two);
    }

    /**
     * Joins decoded per-record sample arrays in output order, so a whole run can be compared with
     * the array it was encoded from.
     */
    private static int[] concat(List<int[]> parts)
    {
        int total = 0;
        for (int[] part : parts)
        {
            total += part.length;
        }
        int[] all = new int[total];
        int at = 0;
        for (int[] part : parts)
        {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }

    @Test
    public void miniSeedIsJoinedReencodedAndCut() throws IOException
    {
        File out = new File(m_temp.getRoot(), "out.mseed");
        ToMiniSeed converter = new ToMiniSeed(m_inputs, false, true);
        // With 4096-byte records each B run fits in one record, and the count of two B records
        // below depends on that.
        converter.setRecordLength(4096);
        converter.setOutputFileName(out.getPath());
        converter.doConversion();

        byte[] bytes = Files.readAllBytes(out.toPath());
        List<int[]> a = new ArrayList<int[]>();
        List<int[]> b = new ArrayList<int[]>();
        List<Long> bStarts = new ArrayList<Long>();
        int sequence = 0;
        // Steps through the output in fixed 4096-byte strides; a record of any other size fails
        // the first assertion.
        for (int offset = 0; offset < bytes.length; offset += 4096)
        {
            assertEquals(4096, MiniSeed.getRecordSize(bytes, offset));
            DataRecord record = MiniSeed.decodeHeader(Arrays.copyOfRange(bytes, offset, offset + 4096));
            // Output sequence numbers run 1, 2, 3 and so on across all components.
            assertEquals(++sequence, record.getSequenceNumber());
            if (record.getComponentId().equals(A))
            {
                // An A record that comes after any B record fails, so all of A has to come first.
                assertTrue("components sorted", b.isEmpty());
                if (a.isEmpty())
                {
                    // Only the first A record's start time is checked.
                    assertEquals(T0, record.getRecordStartTimeInNs());
                }
                assertEquals(100.0, record.getSampleRate(), 0);
                a.add(record.decodeToInt(null));
            }
            else
            {
                assertEquals(B, record.getComponentId());
                bStarts.add(Long.valueOf(record.getRecordStartTimeInNs()));
                b.add(record.decodeToInt(null));
            }
        }
        assertArrayEquals(m_a, concat(a));
        // The gap in B starts a second run, whose first record starts after the gap.
        assertEquals(2, b.size());
        assertArrayEquals(m_b1, b.get(0));
        assertArrayEquals(m_b2, b.get(1));
        assertEquals(T0 + 20 * SECOND, bStarts.get(1).longValue());

        // A time range keeps the samples within it only.
        ToMiniSeed cut = new ToMiniSeed(m_inputs, false, true);
        cut.setOutputFileName(out.getPath());
        // The range from 6 s to 7 s after T0 covers A samples 600 to 699 at 100 Hz and B samples
        // 120 to 139 at 20 Hz; the end is exclusive.
        cut.setTimeRange(new InclusiveExclusiveTimeRange(T0 + 6 * SECOND, T0 + 7 * SECOND));
        cut.doConversion();
        bytes = Files.readAllBytes(out.toPath());
        // No record length is set for this conversion, and each of the two records is read as 512
        // bytes.
        DataRecord record = MiniSeed.decodeHeader(Arrays.copyOfRange(bytes, 0, 512));
        assertEquals(A, record.getComponentId());
        assertEquals(T0 + 6 * SECOND, record.getRecordStartTimeInNs());
        assertArrayEquals(Arrays.copyOfRange(m_a, 600, 700), record.decodeToInt(null));
        record = MiniSeed.decodeHeader(Arrays.copyOfRange(bytes, 512, 1024));
        assertEquals(B, record.getComponentId());
        assertEquals(T0 + 6 * SECOND, record.getRecordStartTimeInNs());
        assertArrayEquals(Arrays.copyOfRange(m_b1, 120, 140), record.decodeToInt(null));
        // Exactly two 512-byte records, one per component; B's second run starts at 20 s and falls
        // outside the range.
        assertEquals(1024, bytes.length);

        // A record length that SEED does not allow is refused.
        ToMiniSeed bad = new ToMiniSeed(m_inputs, false, true);
        // 1000 is not a power of two, which SEED record lengths have to be; the setter accepts it
        // and the refusal comes from doConversion.
        bad.setRecordLength(1000);
        bad.setOutputFileName(out.getPath());
        try
        {
            bad.doConversion();
            fail("wrote records of 1000 bytes");
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void segyHeadersAndTracesReadBack() throws IOException
    {
        File out = new File(m_temp.getRoot(), "out.sgy");
        ToSegy converter = new ToSegy(m_inputs, false);
        converter.setOutputFileName(out.getPath());
        converter.doConversion();
        // ByteBuffer reads big-endian by default, the byte order SEG-Y uses.
        ByteBuffer segy = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));

        // The 3200-byte text header is EBCDIC, decoded here with the Cp037 code page.
        String text = new String(segy.array(), 0, 3200, Charset.forName("Cp037"));
        assertTrue(text, text.startsWith("C 1 SEG-Y REV1"));
        assertTrue(text, text.contains("RECORD 2 CN.STA2.00.HHN TRACES 2-3"));
        // The binary header's sample interval in microseconds, taken from the first trace: 1/100 s
        // is 10000.
        assertEquals(10000, segy.getShort(3216));
        // Samples per trace from the first trace, A's 1000.
        assertEquals(1000, segy.getShort(3220));
        // Format code 2, four-byte integers, which matches the getInt reads of the samples below.
        assertEquals(2, segy.getShort(3224));
        // The revision field, 0x0100, is rev 1.0, as the text header announces.
        assertEquals(0x0100, segy.getShort(3500));

        int[][] expected = { m_a, m_b1, m_b2 };
        // A is record 1, and B's two traces share record 2, as TRACES 2-3 in the text header says.
        int[] records = { 1, 2, 2 };
        // Sample intervals in microseconds: 1e6/100 = 10000 and 1e6/20 = 50000.
        int[] intervals = { 10000, 50000, 50000 };
        // Both first runs start at second 24; B's second run starts 20 seconds later, at 44.
        int[] seconds = { 24, 24, 44 };
        // Traces begin after the 3200-byte text header and the 400-byte binary header.
        int at = 3600;
        for (int t = 0; t < expected.length; t++)
        {
            assertEquals(t + 1, segy.getInt(at + 4));
            assertEquals(records[t], segy.getInt(at + 8));
            assertEquals(expected[t].length, segy.getShort(at + 114));
            // 50000 is above 32767, so the signed short is masked to read it as unsigned.
            assertEquals(intervals[t], segy.getShort(at + 116) & 0xFFFF);
            assertEquals(2011, segy.getShort(at + 156));
            assertEquals(72, segy.getShort(at + 158));
            assertEquals(5, segy.getShort(at + 160));
            assertEquals(46, segy.getShort(at + 162));
            assertEquals(seconds[t], segy.getShort(at + 164));
            // 120 is the millisecond part of T0, whose last nine digits are 120000000 ns.
            assertEquals(120, segy.getShort(at + 108));
            // Skips the 240-byte trace header to reach the samples, four bytes each.
            at += 240;
            for (int i = 0; i < expected[t].length; i++)
            {
                assertEquals("trace " + t + " sample " + i, expected[t][i], segy.getInt(at));
                at += 4;
            }
        }
        // The last trace ends exactly at the end of the file, with no padding and no extra trace.
        assertEquals(segy.capacity(), at);
    }

    /** Splits a little-endian Fortran unformatted file into its records. */
    private static List<byte[]> fortranRecords(byte[] file)
    {
        // Each record is bracketed by its byte length, written as a little-endian int before and
        // after it.
        ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        List<byte[]> records = new ArrayList<byte[]>();
        while (in.hasRemaining())
        {
            int length = in.getInt();
            byte[] record = new byte[length];
            in.get(record);
            // The trailing length has to equal the leading one, or the split has lost its place.
            assertEquals(length, in.getInt());
            records.add(record);
        }
        return records;
    }

    @Test
    public void seisanFileHeadersAndChannelsReadBack() throws IOException
    {
        File outDir = m_temp.newFolder("seisan");
        ToSeisan converter = new ToSeisan(m_inputs, false, false);
        // Only the directory of this path is used; the output file gets its own name, which is
        // checked below.
        converter.setOutputFileName(new File(outDir, "ignored").getPath());
        converter.doConversion();
        File file = new File(outDir, "2011-03-13-0546-24S.CN____003");
        assertTrue(Arrays.toString(outDir.list()), file.isFile());

        List<byte[]> records = fortranRecords(Files.readAllBytes(file.toPath()));
        // First line, blank line, 10 channel lines, then a header and the samples per channel.
        assertEquals(12 + 2 * 3, records.size());
        String first = new String(records.get(0), "US-ASCII");
        assertEquals(" CN___", first.substring(0, 6));
        // Three channels, one per run, with B's two runs counted separately.
        assertEquals("  3", first.substring(30, 33));
        assertEquals("111", first.substring(33, 36));
        assertEquals(" 72", first.substring(37, 40));
        assertEquals("24.120", first.substring(53, 59));
        // The file spans 25 seconds: B's second run starts at 20 s, and its 100 samples at 20 Hz
        // last 5 s.
        assertEquals("   25.000", first.substring(60, 69));
        String channels = new String(records.get(2), "US-ASCII");
        // Channel entries are 26 characters each; STA1 starts at 0.00 and lasts 10.00 s, from 1000
        // samples at 100 Hz.
        assertEquals(" STA1HH Z    0.00    10.00", channels.substring(0, 26));
        // The third entry, at column 52, is B's second run: it starts 20 s in and lasts 5 s.
        assertEquals(" STA2HH N   20.00     5.00", channels.substring(52, 78));

        int[][] expected = { m_a, m_b1, m_b2 };
        String[] headers = {
            "STA1 HH Z111 072 03 13 05 46 24.120  100.00   1000",
            "STA2 HH N111 072 03 13 05 46 24.120   20.00    200",
            "STA2 HH N111 072 03 13 05 46 44.120   20.00    100",
        };
        for (int c = 0; c < expected.length; c++)
        {
            // Channel c's header and samples are the pair of records that follow the 12
            // file-header records.
            byte[] header = records.get(12 + 2 * c);
            assertEquals(1040, header.length);
            assertEquals(headers[c], new String(header, 0, 50, "US-ASCII"));
            assertEquals('4', header[76]);
            // Samples are little-endian ints, so the record length divided by 4 gives the sample
            // count.
            ByteBuffer data = ByteBuffer.wrap(records.get(13 + 2 * c)).order(ByteOrder.LITTLE_ENDIAN);
            int[] samples = new int[data.capacity() / 4];
            data.asIntBuffer().get(samples);
            assertArrayEquals(expected[c], samples);
        }
    }

    /** With a file for each channel, STA1 and STA2, which start in the same second, keep their own files. */
    @Test
    public void seisanFileForEachChannelKeepsChannelsOfOneSecondApart() throws IOException
    {
        File outDir = m_temp.newFolder("seisan");
        ToSeisan converter = new ToSeisan(m_inputs, false, true);
        converter.setOutputFileName(new File(outDir, "ignored").getPath());
        converter.doConversion();
        // Three files, one per run, even though STA1 and STA2 start in the same second.
        assertEquals(Arrays.toString(outDir.list()), 3, outDir.list().length);
    }
}
