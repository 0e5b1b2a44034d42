package ca.syberia.util;

/**
 * The compressed samples of an NMXP data packet: 17-byte bundles of
 * differences between successive samples, starting from an initial value,
 * the sample before the first one.
 * <p>
 * Each bundle is a descriptor byte followed by four 4-byte groups.  The
 * descriptor holds four 2-bit codes, the first group's in the top bits:
 * 1 for four 1-byte differences, 2 for two 2-byte differences, 3 for one
 * 4-byte difference, 0 for an unused group.  Multi-byte differences are
 * little-endian.  A bundle whose descriptor is 9 marks the end of the data.
 */
public class NMXPDataBundles
{
    /**
     * Bytes in one bundle.
     */
    public static final int BUNDLE_SIZE = 17;
    private static final int GROUPS_PER_BUNDLE = 4;
    private static final int GROUP_SIZE = 4;
    private static final int END_OF_DATA = 9;
    private static final int FOUR_DIFFERENCES = 1;
    private static final int TWO_DIFFERENCES = 2;
    private static final int ONE_DIFFERENCE = 3;

    private int m_initialValue;
    private byte[] m_data = new byte[0];
    /**
     * The decoded samples; null until asked for after the data changed.
     */
    private int[] m_samples;

    public NMXPDataBundles()
    {
    }

    /**
     * Sets the initial value and the bundles, whole bundles of 17 bytes.
     */
    public synchronized void setData(int initialValue, byte[] data)
    {
        m_initialValue = initialValue;
        m_data = data;
        m_samples = null;
    }

    /**
     * The bundles as bytes.
     */
    public synchronized byte[] getData()
    {
        return m_data;
    }

    public synchronized int getInitialValue()
    {
        return m_initialValue;
    }

    public synchronized void setInitialValue(int initialValue)
    {
        m_initialValue = initialValue;
        m_samples = null;
    }

    public synchronized byte getNumBundles()
    {
        return (byte)(m_data.length / BUNDLE_SIZE);
    }

    public synchronized int getNumSamples()
    {
        return decode().length;
    }

    /**
     * The samples: the initial value plus the differences added up in order.
     */
    public synchronized int[] getSamples()
    {
        return (int[])decode().clone();
    }

    private int[] decode()
    {
        if (m_samples != null)
            return m_samples;
        int numBundles = m_data.length / BUNDLE_SIZE;
        int[] samples = new int[numBundles * GROUPS_PER_BUNDLE * GROUP_SIZE];
        int count = 0;
        int sample = m_initialValue;
        for (int b = 0; b < numBundles; b++)
        {
            int offset = b * BUNDLE_SIZE;
            int descriptor = m_data[offset] & 0xff;
            if (descriptor == END_OF_DATA)
                break;
            for (int g = 0; g < GROUPS_PER_BUNDLE; g++)
            {
                int code = (descriptor >> (2 * (GROUPS_PER_BUNDLE - 1 - g))) & 0x3;
                int groupOffset = offset + 1 + g * GROUP_SIZE;
                switch (code)
                {
                    case FOUR_DIFFERENCES:
                        for (int i = 0; i < 4; i++)
                        {
                            sample += m_data[groupOffset + i];
                            samples[count++] = sample;
                        }
                        break;
                    case TWO_DIFFERENCES:
                        for (int i = 0; i < 2; i++)
                        {
                            sample += LittleEndian.readShort(m_data, groupOffset + 2 * i);
                            samples[count++] = sample;
                        }
                        break;
                    case ONE_DIFFERENCE:
                        sample += LittleEndian.readInt(m_data, groupOffset);
                        samples[count++] = sample;
                        break;
                    default:
                        // an unused group
                        break;
                }
            }
        }
        int[] result = new int[count];
        System.arraycopy(samples, 0, result, 0, count);
        m_samples = result;
        return result;
    }
}
