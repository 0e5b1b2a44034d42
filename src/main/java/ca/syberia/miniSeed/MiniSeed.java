package ca.syberia.miniSeed;

import ca.syberia.miniSeed.blockettes.DataOnlySEED_1000;
import ca.syberia.util.BigEndian;

/**
 * Reads miniSEED: SEED data records, each with a blockette 1000 that gives its length. Headers
 * are read in big-endian byte order.
 */
public class MiniSeed implements SeedConstants {

    private MiniSeed() {
        // static methods only
    }

    /**
     * The length of the record at the start of the buffer, from its blockette 1000.
     *
     * @throws IllegalArgumentException when the buffer does not start with a data record that has
     * a blockette 1000
     */
    public static int getRecordSize(byte[] buffer) {
        return getRecordSize(buffer, 0);
    }

    /**
     * The length of the record that starts at offset, from its blockette 1000.
     *
     * @throws IllegalArgumentException when no data record with a blockette 1000 starts there
     */
    public static int getRecordSize(byte[] buffer, int offset) {
        if (!isDataRecord(buffer, offset)) {
            throw new IllegalArgumentException("No SEED data record at offset " + offset);
        }
        int count = buffer[offset + 39] & 0xFF;
        int blockette = BigEndian.readUShort(buffer, offset + 46);
        for (int i = 0; i < count && blockette >= SEED_FIXED_HEADER_LENGTH
                && offset + blockette + SEED_BLOCKETTE_1000_LENGTH <= buffer.length; i++) {
            if (BigEndian.readUShort(buffer, offset + blockette) == SEED_BLOCKETTE_1000) {
                int exponent = buffer[offset + blockette + 6] & 0xFF;
                if (exponent < 8 || exponent > 16) {
                    throw new IllegalArgumentException("Record length exponent out of range: " + exponent);
                }
                return 1 << exponent;
            }
            int next = BigEndian.readUShort(buffer, offset + blockette + 2);
            if (next <= blockette) {
                break;
            }
            blockette = next;
        }
        throw new IllegalArgumentException("Data record at offset " + offset + " has no blockette 1000");
    }

    /**
     * Tells whether a fixed data header starts at offset: six digits or spaces for the sequence
     * number, then a data header/quality indicator (D, R, Q or M).
     */
    public static boolean isDataRecord(byte[] buffer, int offset) {
        if (buffer == null || offset < 0 || offset + SEED_FIXED_HEADER_LENGTH > buffer.length) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            byte b = buffer[offset + i];
            if (!((b >= '0' && b <= '9') || b == ' ')) {
                return false;
            }
        }
        byte indicator = buffer[offset + 6];
        return indicator == 'D' || indicator == 'R' || indicator == 'Q' || indicator == 'M';
    }

    /**
     * Decodes the header and blockettes of one record. The record keeps a view of these bytes as
     * its data; samples are decoded only by DataRecord.decodeToInt.
     *
     * @param record the bytes of one record, starting with its fixed header
     * @throws IllegalArgumentException when the bytes do not start with a data record
     */
    public static DataRecord decodeHeader(byte[] record) {
        if (!isDataRecord(record, 0)) {
            throw new IllegalArgumentException("Not a SEED data record");
        }
        DataRecord dataRecord = new DataRecord();
        dataRecord.readHeader(record);
        if (dataRecord.getBlockette1000() == null) {
            // without blockette 1000 the data are taken as big-endian Steim1 filling the bytes
            DataOnlySEED_1000 blockette = new DataOnlySEED_1000(SEED_ENCODING_STEIM1);
            blockette.setDataRecordLength(record.length);
            dataRecord.addBlockette(blockette);
        }
        return dataRecord;
    }
}
