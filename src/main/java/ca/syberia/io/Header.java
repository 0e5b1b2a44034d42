package ca.syberia.io;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Recognizes the IDs that start stored records: each record type begins with its own
 * fixed ID bytes.
 */
public class Header
{
    private static final Charset ID_CHARSET = Charset.forName(VolumeFile.ID_CHARSET);

    /**
     * The ID bytes as text.
     */
    public static String makeString(byte[] bytes)
    {
        return new String(bytes, ID_CHARSET);
    }

    /**
     * The index of the ID that the bytes start with, or -1 if none.
     */
    public static int whichID(byte[] bytes, byte[][] ids)
    {
        for (int i = 0; i < ids.length; i++)
        {
            byte[] id = ids[i];
            if (bytes.length >= id.length && Arrays.equals(Arrays.copyOf(bytes, id.length), id))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads as many bytes as the longest ID and returns the index of the ID they start with,
     * or -1 if none.
     */
    public static int whichID(RandomAccessIF file, byte[][] ids) throws IOException
    {
        int length = 0;
        for (int i = 0; i < ids.length; i++)
        {
            length = Math.max(length, ids[i].length);
        }
        byte[] bytes = new byte[length];
        file.readFully(bytes);
        return whichID(bytes, ids);
    }

    /**
     * Reads as many bytes as the ID has and returns whether they are the ID.
     */
    public static boolean verifyID(RandomAccessIF file, byte[] id) throws IOException
    {
        byte[] bytes = new byte[id.length];
        file.readFully(bytes);
        return Arrays.equals(bytes, id);
    }
}
