package ca.syberia.util;

/**
 * Conversions between byte counts, with 1024 bytes to the kilobyte and
 * 1024 kilobytes to the megabyte.
 */
public class Bytes
{
    private static final long BYTES_PER_KILOBYTE = 1024L;
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;

    private Bytes()
    {
    }

    public static long kilobytesToBytes(long kilobytes)
    {
        return kilobytes * BYTES_PER_KILOBYTE;
    }

    /**
     * 500 gives 524,288,000.
     */
    public static long megabytesToBytes(long megabytes)
    {
        return megabytes * BYTES_PER_MEGABYTE;
    }

    /**
     * Whole megabytes, rounded down.
     */
    public static long bytesToMegabytes(long bytes)
    {
        return bytes / BYTES_PER_MEGABYTE;
    }
}
