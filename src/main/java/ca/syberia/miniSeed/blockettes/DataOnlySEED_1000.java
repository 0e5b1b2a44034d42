package ca.syberia.miniSeed.blockettes;

import ca.syberia.miniSeed.SeedConstants;
import ca.syberia.util.BigEndian;

/**
 * Blockette 1000, Data Only SEED: it tells how the data of a record are encoded, in which word
 * order, and how long the record is. Its 8 bytes are: type (1000), offset of the next blockette,
 * encoding format, word order, record length as a power of two, and a reserved byte.
 */
public class DataOnlySEED_1000 implements SeedConstants {
    private int m_encodingFormat;
    private int m_wordOrder = SEED_WORD_ORDER_BIG_ENDIAN;
    /**
     * Record length in bytes. The blockette itself stores only the exponent, so on writing a
     * length that is not a power of two is rounded up to the next one.
     */
    private int m_dataRecordLength = SEED_MINIMUM_RECORD_LENGTH * 2;

    /**
     * @param encodingFormat SEED encoding code, for example 10 for Steim1 or 11 for Steim2
     */
    public DataOnlySEED_1000(int encodingFormat) {
        m_encodingFormat = encodingFormat;
    }

    public int getEncodingFormat() {
        return m_encodingFormat;
    }

    public int getWordOrder() {
        return m_wordOrder;
    }

    public void setWordOrder(int wordOrder) {
        m_wordOrder = wordOrder;
    }

    public int getDataRecordLength() {
        return m_dataRecordLength;
    }

    public void setDataRecordLength(int length) {
        m_dataRecordLength = length;
    }

    /**
     * The smallest exponent whose power of two holds the record length: 512 gives 9, 448 gives 9
     * as well.
     */
    public int getDataRecordLengthExponent() {
        int exponent = 0;
        while ((1 << exponent) < m_dataRecordLength) {
            exponent++;
        }
        return exponent;
    }

    /**
     * Writes the 8 bytes of this blockette at offset.
     *
     * @param nextBlocketteOffset offset of the following blockette from the start of the record,
     * or 0 when this is the last one
     */
    public void write(byte[] record, int offset, int nextBlocketteOffset) {
        BigEndian.writeShort(record, offset, (short) SEED_BLOCKETTE_1000);
        BigEndian.writeShort(record, offset + 2, (short) nextBlocketteOffset);
        record[offset + 4] = (byte) m_encodingFormat;
        record[offset + 5] = (byte) m_wordOrder;
        record[offset + 6] = (byte) getDataRecordLengthExponent();
        record[offset + 7] = 0;
    }

    /**
     * Reads a blockette 1000 whose type field starts at offset.
     */
    public static DataOnlySEED_1000 read(byte[] record, int offset) {
        DataOnlySEED_1000 blockette = new DataOnlySEED_1000(record[offset + 4] & 0xFF);
        blockette.setWordOrder(record[offset + 5] & 0xFF);
        blockette.setDataRecordLength(1 << (record[offset + 6] & 0xFF));
        return blockette;
    }
}
