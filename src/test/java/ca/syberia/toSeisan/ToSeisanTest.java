package ca.syberia.toSeisan;

import static org.junit.Assert.assertEquals;

import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.SeedOutputStream;
import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.miniSeed.compression.EncodeSteim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SEISAN files written one to a channel.
 */
public class ToSeisanTest
{
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    /** 2011-03-13 05:46:24.120 UTC. */
    private static final long T0 = 1299995184120000000L;

    private static byte[] record(ComponentId id, long start) throws IOException
    {
        int[] samples = new int[100];
        Arrays.fill(samples, 7);
        EncodeSteim encoder = new EncodeSteim(samples, samples.length, 512);
        encoder.encodeFromInt();
        DataRecord record = encoder.getDataRecords().get(0);
        record.setComponentId(id);
        record.setSampleRate(100);
        record.setRecordStartTimeInNs(start);
        record.setSequenceNumber(1);
        SeedOutputStream out = new SeedOutputStream(512);
        record.write(out);
        return out.toByteArray();
    }

    /** Components of one network that start in the same second each get a file of their own. */
    @Test
    public void eachChannelStartingInTheSameSecondHasItsOwnFile() throws IOException
    {
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        input.write(record(new ComponentId("CN", "STA1", "", "HHZ"), T0));
        input.write(record(new ComponentId("CN", "STA1", "", "HHN"), T0));
        input.write(record(new ComponentId("CN", "STA2", "00", "HHZ"), T0 + 500000000L));
        File file = m_temp.newFile("in.mseed");
        Files.write(file.toPath(), input.toByteArray());
        File outDir = m_temp.newFolder("seisan");
        ToSeisan converter = new ToSeisan(Collections.singletonList(file), false, true);
        converter.setOutputFileName(new File(outDir, "ignored").getPath());
        converter.doConversion();
        assertEquals(Arrays.toString(outDir.list()), 3, outDir.list().length);
    }
}
