package ca.syberia.miniSeed;

import ca.syberia.miniSeed.blockettes.ComponentId;
import ca.syberia.miniSeed.blockettes.DataOnlySEED_1000;
import ca.syberia.util.BigEndian;
import ca.syberia.util.ByteArray;

import edu.iris.dmc.seedcodec.Codec;
import edu.iris.dmc.seedcodec.CodecException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * One SEED data record: the fixed data header, its blockettes and the encoded data. A record is
 * read with MiniSeed.decodeHeader, built by EncodeSteim, or put together with the setters, and is
 * written at the record length of a SeedOutputStream. Times are kept in nanoseconds since the
 * epoch; SEED itself resolves tenths of milliseconds.
 */
public class DataRecord implements SeedConstants {
    private static final long NANOS_PER_SECOND = 1000000000L;
    private static final long NANOS_PER_TENTH_OF_MILLI = 100000L;
    private static final int BLOCKETTE_1001 = 1001;

    private int m_sequenceNumber = 1;
    private char m_qualityIndicator = 'D';
    private ComponentId m_componentId = new ComponentId("", "", "", "");
    private long m_startTimeNanos;
    private int m_numberSamples;
    private int m_sampleRateFactor;
    private int m_sampleRateMultiplier = 1;
    /**
     * Rate of blockette 100, or 0 when the record has none and the factor and multiplier give
     * the rate.
     */
    private double m_actualSampleRate;
    private int m_activityFlags;
    private int m_ioFlags;
    private int m_dataQualityFlags;
    private int m_timeCorrection;
    private DataOnlySEED_1000 m_blockette1000;
    /** Blockettes other than 100 and 1000, kept byte for byte so that a record writes back as read. */
    private final List<byte[]> m_otherBlockettes = new ArrayList<byte[]>();
    private ByteArray m_dataBytes;
    private int[] m_intSamples;
    private int m_firstDifference;

    public DataRecord() {
    }

    public int getSequenceNumber() {
        return m_sequenceNumber;
    }

    /**
     * The sequence number is written as six ASCII digits, so it is taken modulo 1000000.
     */
    public void setSequenceNumber(int sequenceNumber) {
        m_sequenceNumber = sequenceNumber % 1000000;
    }

    public ComponentId getComponentId() {
        return m_componentId;
    }

    public void setComponentId(ComponentId componentId) {
        m_componentId = componentId;
    }

    /**
     * @param startTime seconds since the epoch
     */
    public void setRecordStartTime(double startTime) {
        m_startTimeNanos = Math.round(startTime * NANOS_PER_SECOND);
    }

    public void setRecordStartTimeInNs(long startTimeNanos) {
        m_startTimeNanos = startTimeNanos;
    }

    public long getRecordStartTimeInNs() {
        return m_startTimeNanos;
    }

    /**
     * @return seconds since the epoch of the first sample
     */
    public double getRecordStartTime() {
        return m_startTimeNanos / (double) NANOS_PER_SECOND;
    }

    /**
     * The time just after the last sample: start time plus the number of samples over the rate,
     * in seconds since the epoch. With no rate it is the start time.
     */
    public double getRecordEndTime() {
        double rate = getSampleRate();
        if (rate <= 0) {
            return getRecordStartTime();
        }
        return getRecordStartTime() + m_numberSamples / rate;
    }

    public int getNumberSamples() {
        return m_numberSamples;
    }

    public void setNumberSamples(int numberSamples) {
        m_numberSamples = numberSamples;
    }

    /**
     * Sets the header's sample rate factor. With the default multiplier of 1, a positive factor is
     * the rate in samples per second and a negative one the period in seconds.
     */
    public void setSampleRateFactor(int factor) {
        m_sampleRateFactor = factor;
        m_actualSampleRate = 0;
    }

    /**
     * Sets the rate in samples per second. Whole rates up to 32767 and periods of whole seconds go
     * into the factor alone; any other rate is approximated by factor and multiplier and also kept
     * exactly in a blockette 100.
     */
    public void setSampleRate(double rate) {
        m_sampleRateMultiplier = 1;
        m_actualSampleRate = 0;
        if (rate >= 1 && rate == Math.rint(rate) && rate <= Short.MAX_VALUE) {
            m_sampleRateFactor = (int) rate;
        } else if (rate > 0 && rate < 1 && (1 / rate) == Math.rint(1 / rate) && (1 / rate) <= Short.MAX_VALUE) {
            m_sampleRateFactor = -(int) Math.rint(1 / rate);
        } else if (rate > 0) {
            // factor / -multiplier, with the largest power of ten that keeps the factor a short
            int divisor = 1;
            while (divisor < 10000 && rate * divisor * 10 <= Short.MAX_VALUE) {
                divisor *= 10;
            }
            m_sampleRateFactor = (int) Math.round(rate * divisor);
            m_sampleRateMultiplier = -divisor;
            m_actualSampleRate = rate;
        } else {
            m_sampleRateFactor = 0;
        }
    }

    /**
     * The rate in samples per second: that of blockette 100 when the record has one, else the one
     * the factor and multiplier give by the SEED rules; 0 when the factor is 0.
     */
    public double getSampleRate() {
        if (m_actualSampleRate > 0) {
            return m_actualSampleRate;
        }
        double factor = m_sampleRateFactor;
        double multiplier = m_sampleRateMultiplier;
        if (factor == 0 || multiplier == 0) {
            return 0;
        }
        if (factor > 0 && multiplier > 0) {
            return factor * multiplier;
        }
        if (factor > 0) {
            return -factor / multiplier;
        }
        if (multiplier > 0) {
            return -multiplier / factor;
        }
        return 1 / (factor * multiplier);
    }

    /**
     * Same as getSampleRate.
     */
    public double getSampleRatePerSecond() {
        return getSampleRate();
    }

    /**
     * A record carries one blockette 1000; adding another replaces it.
     */
    public void addBlockette(DataOnlySEED_1000 blockette) {
        m_blockette1000 = blockette;
    }

    public DataOnlySEED_1000 getBlockette1000() {
        return m_blockette1000;
    }

    /**
     * The encoded data, without header or blockettes.
     */
    public ByteArray getBytes() {
        return m_dataBytes;
    }

    /**
     * Same as getBytes: the samples as encoded, for example Steim1 frames.
     */
    public ByteArray getCompressedSamples() {
        return getBytes();
    }

    public void setDataBytes(ByteArray dataBytes) {
        m_dataBytes = dataBytes;
        m_intSamples = null;
    }

    /**
     * Decodes the data by the encoding format and word order of blockette 1000 (Steim1 when the
     * record has none). For Steim data the first difference of the first frame is kept for
     * getFirstDifference; other encodings have none and leave it 0.
     *
     * @param samples array to decode into when it holds at least getNumberSamples() values, or
     * null for a new array
     * @return the decoded samples, also kept for getIntSamples
     * @throws IllegalStateException when the data cannot be decoded
     */
    public int[] decodeToInt(int[] samples) {
        int encoding = SEED_ENCODING_STEIM1;
        boolean swapBytes = false;
        if (m_blockette1000 != null) {
            encoding = m_blockette1000.getEncodingFormat();
            swapBytes = m_blockette1000.getWordOrder() == SEED_WORD_ORDER_LITTLE_ENDIAN;
        }
        byte[] data = (m_dataBytes == null) ? new byte[0] : m_dataBytes.toArray();

        int[] decoded;
        try {
            decoded = new Codec().decompress(encoding, data, m_numberSamples, swapBytes).getAsInt();
        } catch (CodecException e) {
            throw new IllegalStateException("Cannot decode " + m_numberSamples + " samples of encoding " + encoding + ": " + e.getMessage(), e);
        }
        if (decoded.length < m_numberSamples) {
            throw new IllegalStateException("Data hold " + decoded.length + " samples, the header " + m_numberSamples);
        }

        if (encoding == SEED_ENCODING_STEIM1 || encoding == SEED_ENCODING_STEIM2) {
            m_firstDifference = readFirstDifference(data, encoding, swapBytes);
        } else {
            m_firstDifference = 0;
        }

        if (samples != null && samples.length >= m_numberSamples) {
            System.arraycopy(decoded, 0, samples, 0, m_numberSamples);
            m_intSamples = samples;
        } else if (decoded.length != m_numberSamples) {
            m_intSamples = new int[m_numberSamples];
            System.arraycopy(decoded, 0, m_intSamples, 0, m_numberSamples);
        } else {
            m_intSamples = decoded;
        }
        return m_intSamples;
    }

    /**
     * The samples of the last decodeToInt, decoding now if that has not happened yet.
     */
    public int[] getIntSamples() {
        if (m_intSamples == null) {
            decodeToInt(null);
        }
        return m_intSamples;
    }

    /**
     * The first difference of the data: the first sample less the last sample of the record before
     * it, as the encoder stored it. Known after decodeToInt.
     */
    public int getFirstDifference() {
        return m_firstDifference;
    }

    /**
     * Reads the first difference of the first frame. In both Steim formats word 0 holds the 2-bit
     * codes of the 16 words, words 1 and 2 the first and last sample, and the first difference is
     * the first value of word 3.
     */
    private static int readFirstDifference(byte[] data, int encoding, boolean swapBytes) {
        if (data.length < 16) {
            return 0;
        }
        int controlWord = readWord(data, 0, swapBytes);
        int code = (controlWord >>> (30 - 2 * 3)) & 0x03;
        int word = readWord(data, 12, swapBytes);
        if (encoding == SEED_ENCODING_STEIM1) {
            switch (code) {
            case 1:
                return (byte) (word >>> 24);
            case 2:
                return (short) (word >>> 16);
            case 3:
                return word;
            default:
                return 0;
            }
        }
        int dnib = (word >>> 30) & 0x03;
        switch (code) {
        case 1:
            return (byte) (word >>> 24);
        case 2:
            if (dnib == 1) {
                return signExtend(word, 30, 0);
            } else if (dnib == 2) {
                return signExtend(word, 15, 15);
            } else if (dnib == 3) {
                return signExtend(word, 10, 20);
            }
            return 0;
        case 3:
            if (dnib == 0) {
                return signExtend(word, 6, 24);
            } else if (dnib == 1) {
                return signExtend(word, 5, 25);
            } else if (dnib == 2) {
                return signExtend(word, 4, 24);
            }
            return 0;
        default:
            return 0;
        }
    }

    /**
     * The signed value of the given width that starts shift bits above bit 0.
     */
    private static int signExtend(int word, int width, int shift) {
        return (word >>> shift) << (32 - width) >> (32 - width);
    }

    private static int readWord(byte[] data, int offset, boolean swapBytes) {
        int word = BigEndian.readInt(data, offset);
        return swapBytes ? Integer.reverseBytes(word) : word;
    }

    /**
     * Where write puts the data: the first multiple of 64 after the fixed header, blockette 1000,
     * blockette 100 when the rate needs it, and the other blockettes.
     */
    public int getDataOffset() {
        int length = SEED_FIXED_HEADER_LENGTH + SEED_BLOCKETTE_1000_LENGTH;
        if (m_actualSampleRate > 0) {
            length += SEED_BLOCKETTE_100_LENGTH;
        }
        for (byte[] blockette : m_otherBlockettes) {
            length += blockette.length;
        }
        return ((length + SEED_DATA_ALIGNMENT - 1) / SEED_DATA_ALIGNMENT) * SEED_DATA_ALIGNMENT;
    }

    /**
     * Writes this record at the stream's record length: fixed header, blockette 1000, blockette
     * 100 when the rate needs it, the other blockettes, then the data from the first multiple of 64
     * after them, padded with zeros.
     *
     * @throws IOException when the blockettes and data do not fit in the record length
     */
    public void write(SeedOutputStream out) throws IOException {
        int recordLength = out.getRecordLength();
        byte[] record = new byte[recordLength];

        DataOnlySEED_1000 blockette1000 = m_blockette1000;
        if (blockette1000 == null) {
            blockette1000 = new DataOnlySEED_1000(SEED_ENCODING_STEIM1);
        }
        blockette1000.setDataRecordLength(recordLength);

        List<byte[]> blockettes = new ArrayList<byte[]>();
        byte[] bytes1000 = new byte[SEED_BLOCKETTE_1000_LENGTH];
        blockette1000.write(bytes1000, 0, 0);
        blockettes.add(bytes1000);
        if (m_actualSampleRate > 0) {
            byte[] bytes100 = new byte[SEED_BLOCKETTE_100_LENGTH];
            BigEndian.writeShort(bytes100, 0, (short) SEED_BLOCKETTE_100);
            BigEndian.writeFloat(bytes100, 4, (float) m_actualSampleRate);
            blockettes.add(bytes100);
        }
        blockettes.addAll(m_otherBlockettes);

        // chain the blockettes one after the other from byte 48
        int offset = SEED_FIXED_HEADER_LENGTH;
        for (int i = 0; i < blockettes.size(); i++) {
            byte[] blockette = blockettes.get(i);
            if (offset + blockette.length > recordLength) {
                throw new IOException("Blockettes do not fit in a record of " + recordLength + " bytes");
            }
            System.arraycopy(blockette, 0, record, offset, blockette.length);
            int next = offset + blockette.length;
            BigEndian.writeShort(record, offset + 2, (short) (i == blockettes.size() - 1 ? 0 : next));
            offset = next;
        }

        int dataOffset = getDataOffset();
        int dataLength = (m_dataBytes == null) ? 0 : m_dataBytes.getLength();
        if (dataOffset + dataLength > recordLength) {
            throw new IOException(dataLength + " data bytes do not fit in a record of " + recordLength + " bytes");
        }
        if (dataLength > 0) {
            System.arraycopy(m_dataBytes.getArray(), m_dataBytes.getOffset(), record, dataOffset, dataLength);
        }

        writeFixedHeader(record, blockettes.size(), dataOffset);
        out.write(record);
    }

    private void writeFixedHeader(byte[] record, int numberOfBlockettes, int dataOffset) {
        String sequence = String.valueOf(1000000 + m_sequenceNumber).substring(1);
        writeAscii(record, 0, sequence, 6);
        record[6] = (byte) m_qualityIndicator;
        record[7] = ' ';
        writeAscii(record, 8, m_componentId.getStation(), 5);
        writeAscii(record, 13, m_componentId.getLocation(), 2);
        writeAscii(record, 15, m_componentId.getChannel(), 3);
        writeAscii(record, 18, m_componentId.getNetwork(), 2);

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long startNanos = m_startTimeNanos - getBlockette1001Nanos();
        long seconds = Math.floorDiv(startNanos, NANOS_PER_SECOND);
        calendar.setTimeInMillis(seconds * 1000L);
        BigEndian.writeShort(record, 20, (short) calendar.get(Calendar.YEAR));
        BigEndian.writeShort(record, 22, (short) calendar.get(Calendar.DAY_OF_YEAR));
        record[24] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        record[25] = (byte) calendar.get(Calendar.MINUTE);
        record[26] = (byte) calendar.get(Calendar.SECOND);
        record[27] = 0;
        BigEndian.writeShort(record, 28, (short) ((startNanos - seconds * NANOS_PER_SECOND) / NANOS_PER_TENTH_OF_MILLI));

        BigEndian.writeShort(record, 30, (short) m_numberSamples);
        BigEndian.writeShort(record, 32, (short) m_sampleRateFactor);
        BigEndian.writeShort(record, 34, (short) m_sampleRateMultiplier);
        // the start time written is already corrected
        record[36] = (byte) (m_activityFlags | (m_timeCorrection != 0 ? SEED_TIME_CORRECTION_APPLIED : 0));
        record[37] = (byte) m_ioFlags;
        record[38] = (byte) m_dataQualityFlags;
        record[39] = (byte) numberOfBlockettes;
        BigEndian.writeInt(record, 40, m_timeCorrection);
        BigEndian.writeShort(record, 44, (short) dataOffset);
        BigEndian.writeShort(record, 46, (short) SEED_FIXED_HEADER_LENGTH);
    }

    /**
     * The microseconds that the kept blockettes 1001 add to the header time, in nanoseconds.
     */
    private long getBlockette1001Nanos() {
        long nanos = 0;
        for (byte[] blockette : m_otherBlockettes) {
            if (blockette.length >= 6 && BigEndian.readUShort(blockette, 0) == BLOCKETTE_1001) {
                nanos += blockette[5] * 1000L;
            }
        }
        return nanos;
    }

    private static void writeAscii(byte[] record, int offset, String text, int length) {
        for (int i = 0; i < length; i++) {
            record[offset + i] = (byte) (i < text.length() ? text.charAt(i) : ' ');
        }
    }

    /**
     * Fills this record from the fixed header and blockettes of a record that starts at byte 0.
     * The data are the bytes from the beginning of data to the record length of blockette 1000
     * (or to the end of the array).
     */
    void readHeader(byte[] record) {
        m_sequenceNumber = parseSequenceNumber(record);
        m_qualityIndicator = (char) record[6];
        m_componentId = new ComponentId(
            readAscii(record, 18, 2), readAscii(record, 8, 5), readAscii(record, 13, 2), readAscii(record, 15, 3));

        int year = BigEndian.readUShort(record, 20);
        int dayOfYear = BigEndian.readUShort(record, 22);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
        calendar.set(Calendar.HOUR_OF_DAY, record[24]);
        calendar.set(Calendar.MINUTE, record[25]);
        calendar.set(Calendar.SECOND, record[26]);
        m_startTimeNanos = calendar.getTimeInMillis() * 1000000L
            + BigEndian.readUShort(record, 28) * NANOS_PER_TENTH_OF_MILLI;

        m_numberSamples = BigEndian.readUShort(record, 30);
        m_sampleRateFactor = BigEndian.readShort(record, 32);
        m_sampleRateMultiplier = BigEndian.readShort(record, 34);
        m_activityFlags = record[36] & 0xFF;
        m_ioFlags = record[37] & 0xFF;
        m_dataQualityFlags = record[38] & 0xFF;
        int numberOfBlockettes = record[39] & 0xFF;
        m_timeCorrection = BigEndian.readInt(record, 40);
        int dataOffset = BigEndian.readUShort(record, 44);
        int blocketteOffset = BigEndian.readUShort(record, 46);

        // a correction not yet applied moves the start time, in units of 0.0001 s
        if ((m_activityFlags & SEED_TIME_CORRECTION_APPLIED) == 0) {
            m_startTimeNanos += m_timeCorrection * NANOS_PER_TENTH_OF_MILLI;
        }

        readBlockettes(record, blocketteOffset, numberOfBlockettes, dataOffset);

        int recordLength = record.length;
        if (m_blockette1000 != null && m_blockette1000.getDataRecordLength() < recordLength) {
            recordLength = m_blockette1000.getDataRecordLength();
        }
        if (dataOffset > 0 && dataOffset < recordLength) {
            m_dataBytes = new ByteArray(record, dataOffset, recordLength - dataOffset);
        } else {
            m_dataBytes = new ByteArray(new byte[0]);
        }
        m_intSamples = null;
    }

    private void readBlockettes(byte[] record, int offset, int count, int dataOffset) {
        m_otherBlockettes.clear();
        m_blockette1000 = null;
        m_actualSampleRate = 0;
        for (int i = 0; i < count && offset >= SEED_FIXED_HEADER_LENGTH && offset + 4 <= record.length; i++) {
            int type = BigEndian.readUShort(record, offset);
            int next = BigEndian.readUShort(record, offset + 2);
            if (type == SEED_BLOCKETTE_1000) {
                m_blockette1000 = DataOnlySEED_1000.read(record, offset);
            } else if (type == SEED_BLOCKETTE_100) {
                m_actualSampleRate = BigEndian.readFloat(record, offset + 4);
            } else {
                // the blockette runs to the next one, or to the data when it is the last
                int end = (next > offset) ? next : dataOffset;
                if (end <= offset || end > record.length) {
                    end = record.length;
                }
                byte[] blockette = new byte[end - offset];
                System.arraycopy(record, offset, blockette, 0, blockette.length);
                m_otherBlockettes.add(blockette);
                if (type == BLOCKETTE_1001 && blockette.length >= 6) {
                    // microseconds beyond the tenths of milliseconds of the header
                    m_startTimeNanos += blockette[5] * 1000L;
                }
            }
            if (next <= offset) {
                break;
            }
            offset = next;
        }
    }

    private static int parseSequenceNumber(byte[] record) {
        int number = 0;
        for (int i = 0; i < 6; i++) {
            char digit = (char) record[i];
            if (digit >= '0' && digit <= '9') {
                number = number * 10 + (digit - '0');
            }
        }
        return number;
    }

    private static String readAscii(byte[] record, int offset, int length) {
        StringBuffer text = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            text.append((char) (record[offset + i] & 0xFF));
        }
        return text.toString().trim();
    }
}
