/*
 * Tests the licence code on its failure paths. BasicLicence is built from a missing file, from a
 * file without a signature block and from one whose signature block no key made; each must throw.
 * NullLicence must keep Store off even after it is set. The nested Instrument stubs out an
 * instrument's startup hooks so that the initLicence step can be run alone by reflection. It
 * reports serial 7, so a loaded licence made out to serial 5 is turned down and the instrument
 * falls back to NullLicence.
 */
package ca.syberia.licence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.apollo.core.ApolloSecurityService;
import ca.syberia.apollo.core.ApolloServiceLocator;
import ca.syberia.apollo.core.MissionControlApollo;
import ca.syberia.apollo.core.configuration.ConfigServiceApollo;
import ca.syberia.apollo.core.configuration.ResourceOwnerFactoryApollo;
import ca.syberia.apollo.core.log.LogService;
import ca.syberia.apollo.core.store.StoreControl;
import ca.syberia.apollo.discovery.Discovery;
import ca.syberia.field.InstrumentId;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.SignatureException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence check stays in force: a missing, unsigned or wrongly signed licence file is refused,
 * the null licence enables nothing, and the instrument falls back to it when the licence file
 * can't be used or is made out to another serial number. No key and no valid licence is made.
 */
public class LicenceTest
{
    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so both tests can
     * create a file named forged.lic without a clash.
     */
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    /**
     * Turtle statements for a licence with serial number 5 and no signature block. Written alone
     * they make the unsigned file; forgedLicence appends a signature section to them.
     */
    private static final String LICENCE_TURTLE =
        "<http://example.org/licence> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://nmx.ca/05/types/licence> ;\n"
        + "  <http://nmx.ca/05/terms/productName> \"Apollo\" ;\n"
        + "  <http://nmx.ca/05/terms/serialNumber> \"5\" ;\n"
        + "  <http://purl.org/dc/elements/1.1/date> \"2010/01/01\" ;\n"
        + "  <http://purl.org/dc/elements/1.1/expirationDate> \"2099/01/01\" ;\n"
        + "  <http://nmx.ca/05/terms/enable> \"Feature:Store\" .\n";

    /** A licence file whose signature block holds 128 bytes that no key signed. */
    private File forgedLicence() throws IOException
    {
        // The file is the unsigned licence text followed by a signature section between begin and
        // end marker lines.
        StringBuffer text = new StringBuffer(LICENCE_TURTLE);
        text.append("--Begin-Signature--\n");
        // Four lines of 64 hex digits give 256 digits, which is 128 bytes. Because line * 64 is a
        // multiple of 16, every line holds the same digits, (i * 7) % 16.
        for (int line = 0; line < 4; line++)
        {
            for (int i = 0; i < 64; i++)
            {
                text.append(Integer.toHexString((line * 64 + i * 7) % 16));
            }
            text.append('\n');
        }
        text.append("--End-Signature--\n");
        File file = m_temp.newFile("forged.lic");
        // ISO-8859-1 maps each of these chars to one byte, so the file's bytes match the text char
        // for char.
        Files.write(file.toPath(), text.toString().getBytes("ISO-8859-1"));
        return file;
    }

    @Test
    public void missingUnsignedAndForgedLicenceFilesAreRefused() throws Exception
    {
        try
        {
            // The file is never created in the temporary folder, so the constructor must fail with
            // FileNotFoundException.
            new BasicLicence(new File(m_temp.getRoot(), "none.lic"));
            fail("read a missing licence");
        }
        catch (FileNotFoundException expected)
        {
        }
        // The same licence text without any signature section must raise SignatureException, not
        // be accepted as a licence.
        File unsigned = m_temp.newFile("unsigned.lic");
        Files.write(unsigned.toPath(), LICENCE_TURTLE.getBytes("ISO-8859-1"));
        try
        {
            new BasicLicence(unsigned);
            fail("read an unsigned licence");
        }
        catch (SignatureException expected)
        {
        }
        try
        {
            new BasicLicence(forgedLicence());
            fail("read a licence with a forged signature");
        }
        catch (SignatureException expected)
        {
        }

        // setFeature must not take effect on the null licence: the feature just set still reads as
        // disabled.
        NullLicence none = new NullLicence();
        none.setFeature("Store", true);
        assertFalse(none.isFeatureEnabled("Store"));
    }

    /** An instrument whose startup steps are left out; only its licence step is run. */
    private static class Instrument extends MissionControlApollo
    {
        /**
         * Returned by getLicenceFileName as the path the licence step reads.
         */
        private final File m_licenceFile;
        /**
         * When non-null, loadLicence returns this licence instead of reading any file.
         */
        private final Licence m_loaded;

        Instrument(File licenceFile, Licence loaded)
        {
            m_licenceFile = licenceFile;
            m_loaded = loaded;
        }

        /**
         * initLicence is called by reflection, with setAccessible lifting the access check. Any
         * exception it throws comes back wrapped in InvocationTargetException. getLicence then
         * returns the licence the step settled on.
         */
        Licence initLicenceAndGet() throws Exception
        {
            Method init = MissionControlApollo.class.getDeclaredMethod("initLicence");
            init.setAccessible(true);
            init.invoke(this);
            return getLicence();
        }

        protected String getLicenceFileName()
        {
            return m_licenceFile.getPath();
        }

        protected Licence loadLicence(File licenceFile) throws SignatureException, IOException, java.text.ParseException
        {
            // With no preset licence, the parent's loading reads the file. That is how the missing
            // and forged files reach the parent's handling of their errors.
            return m_loaded == null ? super.loadLicence(licenceFile) : m_loaded;
        }

        public int getSerialNumber()
        {
            // Serial 7 differs from the 5 in the fallback test's licence, which is what makes that
            // licence unusable here.
            return 7;
        }

        protected int getModel()
        {
            return InstrumentId.APOLLO;
        }

        protected StoreControl createStoreControl()
        {
            // initLicenceAndGet runs only the licence step, so these stubs give the parent no
            // store, services, discovery, security or logs.
            return null;
        }

        protected ApolloServiceLocator createServiceLocator()
        {
            return null;
        }

        protected boolean shouldOpenStore()
        {
            return false;
        }

        protected File getInitLogDirectory()
        {
            return null;
        }

        protected String getLoginPage()
        {
            return null;
        }

        protected Discovery createApolloDiscovery()
        {
            return null;
        }

        protected ConfigServiceApollo<? extends ResourceOwnerFactoryApollo> createConfigService(InstrumentId instrumentId)
        {
            return null;
        }

        protected void run()
        {
        }

        protected ApolloSecurityService createSecurityService()
        {
            return null;
        }

        protected LogService createLogService()
        {
            return null;
        }
    }

    @Test
    public void instrumentFallsBackToTheNullLicence() throws Exception
    {
        // No licence file.
        assertTrue(new Instrument(new File(m_temp.getRoot(), "apollo.lic"), null).initLicenceAndGet() instanceof NullLicence);
        // A licence file whose signature does not verify.
        assertTrue(new Instrument(forgedLicence(), null).initLicenceAndGet() instanceof NullLicence);
        // A licence made out to serial number 5 on instrument 7.
        ActualLicence otherSerial = new ActualLicence();
        // The licence arrives through loadLicence, so the folder root passed as the file is never
        // read. Only the serial mismatch decides the outcome.
        otherSerial.setSerialNumber(5);
        otherSerial.setFeature("Store", true);
        Licence used = new Instrument(m_temp.getRoot(), otherSerial).initLicenceAndGet();
        // The returned licence's class is the assertion message, so a failure shows which licence
        // came back.
        assertTrue(used.getClass().toString(), used instanceof NullLicence);
        // Store was enabled on the rejected licence, so this confirms that the fallback's features
        // are in force and not those of the injected licence.
        assertFalse(used.isFeatureEnabled("Store"));
    }
}
