package ca.syberia.apollo.core.acq.store;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The temporary packet file of one source.
 */
public class FileStorageOfPacketsTest
{
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    /** A file made for a source is found again by its name when it is reopened. */
    @Test
    public void reopenedFileKeepsItsSource() throws Exception
    {
        assertReopenedFileKeeps(InetAddress.getByName("10.1.2.3"));
    }

    /** A file made for an IPv6 source names that source again when it is reopened. */
    @Test
    public void reopenedFileKeepsAnIpv6Source() throws Exception
    {
        assertReopenedFileKeeps(InetAddress.getByName("fd00::1:2"));
    }

    private void assertReopenedFileKeeps(InetAddress source) throws Exception
    {
        FileStorageOfPackets made = new FileStorageOfPackets(m_temp.getRoot(), 1024 * 1024, "tempStorageOfPackets1", source);
        made.close();

        FileStorageOfPackets reopened = new FileStorageOfPackets(new File(m_temp.getRoot(), made.getRealFileName()));
        assertEquals(source, reopened.getIpAddress());
        reopened.close();
    }
}
