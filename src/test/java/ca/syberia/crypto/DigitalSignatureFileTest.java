package ca.syberia.crypto;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A signed file whose signature block is missing or malformed does not verify (no key is made
 * here; a well-formed signature that no key made is refused in LicenceTest).
 */
public class DigitalSignatureFileTest
{
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    @Test
    public void missingOrMalformedSignatureBlocksDoNotVerify() throws Exception
    {
        String body = "some signed text\n";
        String[] files = {
            body,
            body + DigitalSignatureFile.BEGIN_SIGNATURE + "\nabcdef\n",
            body + DigitalSignatureFile.BEGIN_SIGNATURE + "\nnot hex digits\n" + DigitalSignatureFile.END_SIGNATURE + "\n",
            body + DigitalSignatureFile.BEGIN_SIGNATURE + "\nabcde\n" + DigitalSignatureFile.END_SIGNATURE + "\n",
            body + DigitalSignatureFile.BEGIN_SIGNATURE + "\n" + DigitalSignatureFile.END_SIGNATURE + "\n",
        };
        for (int i = 0; i < files.length; i++)
        {
            File file = new File(m_temp.getRoot(), "f" + i);
            Files.write(file.toPath(), files[i].getBytes("ISO-8859-1"));
            assertFalse("file " + i, new DigitalSignatureFile(file.getPath()).verifySignature(null));
        }
    }
}
