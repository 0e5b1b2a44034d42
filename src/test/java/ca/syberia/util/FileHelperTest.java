package ca.syberia.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileHelperTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Only a single '*' at the beginning or end is allowed: a '*' at both ends is rejected and
     * deletes nothing.
     */
    @Test
    public void starAtBothEndsIsRejected() throws Exception
    {
        File kept = m_folder.newFile("kept.txt");
        try
        {
            FileHelper.deleteFiles(m_folder.getRoot(), "*log*");
            fail("wildcard accepted");
        }
        catch (IOException expected)
        {
        }
        assertTrue(kept.exists());
    }
}
