package ca.syberia.miniSeed;

/**
 * Sizes, blockette types and codes of the SEED data record format (SEED reference manual,
 * chapter 8 and blockettes 100 and 1000).
 */
public interface SeedConstants {
    /**
     * The fixed section of a data header: sequence number, codes, start time, sample count and
     * rate, flags, blockette count, time correction and the two offsets.
     */
    public static final int SEED_FIXED_HEADER_LENGTH = 48;

    /**
     * Data of a record starts on a multiple of this, the smallest being right after a 48-byte
     * fixed header and one 8-byte blockette 1000.
     */
    public static final int SEED_DATA_ALIGNMENT = 64;

    /** Sample rate blockette: the actual rate as a 4-byte float. */
    public static final int SEED_BLOCKETTE_100 = 100;
    public static final int SEED_BLOCKETTE_100_LENGTH = 12;

    /** Data only SEED blockette: encoding format, word order and record length exponent. */
    public static final int SEED_BLOCKETTE_1000 = 1000;
    public static final int SEED_BLOCKETTE_1000_LENGTH = 8;

    /** Encoding format codes of blockette 1000. */
    public static final int SEED_ENCODING_INT16 = 1;
    public static final int SEED_ENCODING_INT24 = 2;
    public static final int SEED_ENCODING_INT32 = 3;
    public static final int SEED_ENCODING_STEIM1 = 10;
    public static final int SEED_ENCODING_STEIM2 = 11;

    /** Word order codes of blockette 1000. */
    public static final int SEED_WORD_ORDER_LITTLE_ENDIAN = 0;
    public static final int SEED_WORD_ORDER_BIG_ENDIAN = 1;

    /** Record lengths are powers of two from 2^8 to 2^16 bytes. */
    public static final int SEED_MINIMUM_RECORD_LENGTH = 256;
    public static final int SEED_MAXIMUM_RECORD_LENGTH = 65536;

    /**
     * Bit of the activity flags (byte 36) that tells that the time correction of bytes 40-43 has
     * already been applied to the start time.
     */
    public static final int SEED_TIME_CORRECTION_APPLIED = 0x02;
}
