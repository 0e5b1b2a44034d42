package ca.syberia.miniSeed.compression;

import ca.syberia.util.Log;

/**
 * Bookkeeping shared by the decoders and encoders of compressed records: the record layout (where
 * its data start and how long it is), the samples being worked on, how many samples the record
 * should hold and how many have been handled so far.
 */
public class DecoderEncoder {
    private final int m_dataOffset;
    private final int m_recordLength;
    private int m_numberOfSamples;
    private double[] m_samples;
    private int m_sampleCount;

    /**
     * @param dataOffset offset in the record at which the data start
     * @param recordLength length of the record in bytes
     */
    public DecoderEncoder(int dataOffset, int recordLength) {
        m_dataOffset = dataOffset;
        m_recordLength = recordLength;
    }

    protected int getRecordLength() {
        return m_recordLength;
    }

    /**
     * Bytes of a record available for data: the record length less the data offset.
     */
    protected int getDataLength() {
        return m_recordLength - m_dataOffset;
    }

    protected int getNumberOfSamples() {
        return m_numberOfSamples;
    }

    protected void setNumberOfSamples(int numSamples) {
        m_numberOfSamples = numSamples;
    }

    protected void setSamples(double[] doubleArray) {
        m_samples = doubleArray;
    }

    protected int getSampleCount() {
        return m_sampleCount;
    }

    protected void setSampleCount(int sampleCount) {
        m_sampleCount = sampleCount;
    }

    /**
     * Counts one more sample handled.
     */
    public void incrementSampleCount() {
        m_sampleCount++;
    }

    /**
     * Makes the number of samples agree with the count actually handled, once a record is done.
     *
     * @param pktType name of the kind of record, for the log
     * @param eventoffset true to log a mismatch as an event, with the offset of the first sample
     * that was not handled
     */
    protected void correctNumberOfSamples(String pktType, boolean eventoffset) {
        if (m_sampleCount == m_numberOfSamples) {
            return;
        }
        if (eventoffset) {
            String firstUnhandled = "";
            if (m_samples != null && m_sampleCount < m_samples.length) {
                firstUnhandled = " (first not handled: " + m_samples[m_sampleCount] + ")";
            }
            Log.warning(this, 1, pktType + ": " + m_sampleCount + " of " + m_numberOfSamples
                + " samples handled, stopping at offset " + m_sampleCount + firstUnhandled);
        }
        m_numberOfSamples = m_sampleCount;
    }
}
