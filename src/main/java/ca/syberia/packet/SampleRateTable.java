package ca.syberia.packet;

/**
 * The sample rates an NMXP data packet can tell, by the 5-bit index it carries in its channel
 * byte.
 */
public class SampleRateTable
{
    /**
     * Samples per second by index; index 0 is no rate.
     */
    private static final int[] RATES = { 0, 1, 2, 5, 10, 20, 40, 50, 80, 100, 125, 200, 250, 500, 1000, 25, 120 };

    private SampleRateTable()
    {
    }

    /**
     * The index of the sample rate, or -1 if the table has no such rate.
     */
    public static int getIndex(int sampleRate)
    {
        for (int index = 1; index < RATES.length; index++)
        {
            if (RATES[index] == sampleRate)
            {
                return index;
            }
        }
        return -1;
    }

    /**
     * The sample rate of the index, or 0 if the index names none.
     */
    public static int getRate(int index)
    {
        if (index < 0 || index >= RATES.length)
        {
            return 0;
        }
        return RATES[index];
    }
}
