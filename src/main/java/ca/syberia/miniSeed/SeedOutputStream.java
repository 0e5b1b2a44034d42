package ca.syberia.miniSeed;

import java.io.ByteArrayOutputStream;

/**
 * Collects SEED data records of one record length in memory. DataRecord.write lays each record
 * out at this length; toByteArray gives the records written so far.
 */
public class SeedOutputStream extends ByteArrayOutputStream implements SeedConstants {
    private final int m_recordLength;

    /**
     * @param recordLength length of each record, a power of two from 256 to 65536
     * @throws IllegalArgumentException for any other length
     */
    public SeedOutputStream(int recordLength) {
        super(recordLength);
        if (recordLength < SEED_MINIMUM_RECORD_LENGTH || recordLength > SEED_MAXIMUM_RECORD_LENGTH
                || Integer.bitCount(recordLength) != 1) {
            throw new IllegalArgumentException("Not a SEED record length: " + recordLength);
        }
        m_recordLength = recordLength;
    }

    public int getRecordLength() {
        return m_recordLength;
    }
}
