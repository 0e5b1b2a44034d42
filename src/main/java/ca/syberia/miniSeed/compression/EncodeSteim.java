package ca.syberia.miniSeed.compression;

import ca.syberia.miniSeed.DataRecord;
import ca.syberia.miniSeed.SeedConstants;
import ca.syberia.miniSeed.blockettes.DataOnlySEED_1000;
import ca.syberia.util.ByteArray;
import ca.syberia.util.seismic.SampleRate;

import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.SteimException;
import edu.iris.dmc.seedcodec.SteimFrameBlock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes integer samples as Steim1 into data records of a given length. Each record gets as
 * many 64-byte frames as fit after its header, and as many samples as those frames hold; the last
 * record's unused frames are zero. The first difference of each record is taken from the last
 * sample of the record before; that of the first record is 0.
 */
public class EncodeSteim extends DecoderEncoder implements SteimConstants, SeedConstants {
    /** A record of the fixed header and one blockette 1000 has its data at byte 64. */
    private static final int DEFAULT_HEADER_LENGTH = 64;

    private final int[] m_intSamples;
    private final SampleRate m_sampleRate;
    private final List<DataRecord> m_dataRecords = new ArrayList<DataRecord>();

    /**
     * @param samples the samples; the first numSamples are encoded
     * @param numSamples how many samples to encode
     * @param recordLength length of each record, including a 64-byte header
     */
    public EncodeSteim(int[] samples, int numSamples, int recordLength) {
        this(samples, numSamples, recordLength, null, DEFAULT_HEADER_LENGTH);
    }

    /**
     * @param samples the samples; the first numSamples are encoded
     * @param numSamples how many samples to encode
     * @param recordLength length of each record, including its header
     * @param sampleRate rate given to the records, or null for none
     * @param headerLength bytes of each record taken by the header and blockettes
     */
    public EncodeSteim(int[] samples, int numSamples, int recordLength, SampleRate sampleRate, int headerLength) {
        super(headerLength, recordLength);
        m_intSamples = samples;
        m_sampleRate = sampleRate;
        setNumberOfSamples(numSamples);
        setSampleCount(0);
    }

    /**
     * Encodes the samples into new data records, replacing those of an earlier call.
     *
     * @throws IOException when not even one frame fits in a record, or the encoder fails
     */
    public void encodeFromInt() throws IOException {
        int frames = getDataLength() / numberBytesPerFrame;
        if (frames < 1) {
            throw new IOException("A record of " + getRecordLength() + " bytes has no room for a Steim frame");
        }
        m_dataRecords.clear();
        setSampleCount(0);

        int total = Math.min(getNumberOfSamples(), m_intSamples.length);
        int[] samples = m_intSamples;
        if (total < samples.length) {
            samples = new int[total];
            System.arraycopy(m_intSamples, 0, samples, 0, total);
        }

        int offset = 0;
        int bias = (total > 0) ? samples[0] : 0;
        while (offset < total) {
            SteimFrameBlock block;
            byte[] data;
            try {
                block = Steim1.encode(samples, frames, bias, offset);
                data = block.getEncodedData();
            } catch (SteimException e) {
                throw new IOException("Steim1 encoding failed at sample " + offset + ": " + e.getMessage(), e);
            }
            int encoded = block.getNumSamples();
            if (encoded < 1) {
                throw new IOException("Steim1 encoder took no samples at sample " + offset);
            }

            DataOnlySEED_1000 blockette = new DataOnlySEED_1000(SEED_ENCODING_STEIM1);
            blockette.setDataRecordLength(getRecordLength());
            DataRecord record = new DataRecord();
            record.addBlockette(blockette);
            record.setNumberSamples(encoded);
            record.setDataBytes(new ByteArray(data));
            if (m_sampleRate != null) {
                record.setSampleRate(m_sampleRate.getSampleRateAsDouble());
            }
            m_dataRecords.add(record);

            offset += encoded;
            bias = samples[offset - 1];
            setSampleCount(getSampleCount() + encoded);
        }
        correctNumberOfSamples(steimName + "1", true);
    }

    /**
     * The records of the last encodeFromInt, in sample order.
     */
    public List<DataRecord> getDataRecords() {
        return m_dataRecords;
    }
}
