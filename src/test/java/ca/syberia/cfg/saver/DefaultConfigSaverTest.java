/*
 * Checks a configuration saver by giving it resource owners built as dynamic proxies, each
 * returning a value bundle and a structure bundle. It then checks the triples the saver keeps, the
 * Turtle file it writes and what a fresh saver reads back. One test takes a single directory
 * through the whole life cycle in order: a failed load with nothing saved, a first commit and
 * save, a reload and second commit that overwrite the values, and a removal that empties the
 * configuration.
 */
package ca.syberia.cfg.saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.cfg.ResourceOwner;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.Triple;
import ca.syberia.rdf.TriplesBundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration an instrument keeps across restarts: the owners' values and structure go
 * into a Turtle file and come back from it the same; a newer commit replaces the old values; a
 * removed resource takes its parts and the links to it along.
 */
public class DefaultConfigSaverTest
{
    /**
     * Each test run gets its own empty directory, so the first load cannot find a file left by an
     * earlier run.
     */
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    /**
     * The owner resource; the two fields below are its parts and carry its values.
     */
    private static final NmxField OWNER = NmxFieldFactory.load("http://example.org/config/Network");
    private static final NmxField PORT = NmxFieldFactory.load("http://example.org/config/Network/port");
    private static final NmxField NAME = NmxFieldFactory.load("http://example.org/config/Network/name");
    /**
     * The type that the structure gives the owner; it is not a part, so it carries no value of its
     * own.
     */
    private static final NmxField TYPE = NmxFieldFactory.load("http://nmx.ca/05/types/network");

    /** An owner seen only through the two calls the saver makes. */
    private static ResourceOwner owner(final MetaBundle data, final MetaBundle metadata)
    {
        // Any call other than the two handled ones throws, so the test fails if the saver relies
        // on more of the owner's interface.
        return (ResourceOwner) Proxy.newProxyInstance(ResourceOwner.class.getClassLoader(),
            new Class[] { ResourceOwner.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("getData"))
                    {
                        return data;
                    }
                    if (method.getName().equals("getMetadata"))
                    {
                        return metadata;
                    }
                    throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    /**
     * One value triple per part; changing port and name between commits shows that values are
     * replaced rather than added.
     */
    private static MetaBundle values(long port, String name)
    {
        MetaBundle data = new MetaBundle();
        data.addTriple(new Triple(PORT, RdfSchema.RDF_VALUE, new NmxNumber(port), true));
        data.addTriple(new Triple(NAME, RdfSchema.RDF_VALUE, new NmxString(name), true));
        return data;
    }

    /**
     * Four structure triples plus a label; only the four count toward the saved size.
     */
    private static MetaBundle structure()
    {
        MetaBundle meta = new MetaBundle();
        meta.addTriple(new Triple(OWNER, RdfSchema.RDF_TYPE, TYPE, false));
        meta.addTriple(new Triple(OWNER, NmxSchema.TERMS_TYPEINDEX, new NmxNumber(2L), true));
        meta.addTriple(new Triple(OWNER, NmxSchema.DC_HASPART, PORT, false));
        meta.addTriple(new Triple(OWNER, NmxSchema.DC_HASPART, NAME, false));
        // Not structure: left out of the saved configuration.
        meta.addTriple(new Triple(PORT, RdfSchema.RDF_LABEL, new NmxString("Port"), true));
        return meta;
    }

    @Test
    public void configurationIsSavedToTurtleAndReadBack() throws Exception
    {
        File dir = new File(m_temp.getRoot(), "config");
        DefaultConfigSaver saver = new DefaultConfigSaver(dir, "instrument");
        try
        {
            // The fresh directory holds no file yet, so loading has to throw FileNotFoundException
            // rather than yield an empty configuration.
            saver.load();
            fail("loaded a configuration never saved");
        }
        catch (FileNotFoundException expected)
        {
        }

        // Starts from an empty configuration after the failed load.
        saver.reset();
        saver.addConfig(owner(values(8080, "station one"), structure()));
        // Six triples: the two values plus type, type index and the two part links; the label on
        // PORT is not kept.
        assertEquals(6, saver.getConfig().size());
        saver.save();
        assertTrue(new File(dir, "instrument.ttl").isFile());
        // No file with the .tmp suffix is left beside the saved one.
        assertFalse(new File(dir, "instrument.ttl.tmp").exists());

        // Named with the .ttl suffix here and without it below; both names reach the same
        // instrument.ttl file.
        DefaultConfigSaver reader = new DefaultConfigSaver(dir, "instrument.ttl");
        reader.load();
        TriplesBundle read = reader.getConfig();
        // The whole bundle read back equals the one saved, not only the values checked after it.
        assertEquals(saver.getConfig(), read);
        assertEquals(new NmxNumber(8080L), read.getSingleObject(PORT, RdfSchema.RDF_VALUE));
        assertEquals("station one", read.getSingleObject(NAME, RdfSchema.RDF_VALUE).getString());
        assertNull(read.getSingleTriple(PORT, RdfSchema.RDF_LABEL));

        // A later commit replaces the values, not adds to them, and is saved over the old file.
        reader.addConfig(owner(values(9090, "station two"), structure()));
        // The second commit replaces 8080 with 9090, which leaves one value triple for the port
        // rather than two.
        assertEquals(1, reader.getConfig().getObjectsWithSubjectPredicate(PORT, RdfSchema.RDF_VALUE).size());
        reader.save();
        DefaultConfigSaver again = new DefaultConfigSaver(dir, "instrument");
        again.load();
        assertEquals(new NmxNumber(9090L), again.getConfig().getSingleObject(PORT, RdfSchema.RDF_VALUE));
        // Still six after the overwrite, so the second commit wrote no duplicate structure triples
        // either.
        assertEquals(6, again.getConfig().size());

        // Removing the owner removes its parts' values too.
        again.removeConfig(OWNER);
        // Removing OWNER also drops the value triples of PORT and NAME, which OWNER links to as
        // parts.
        assertTrue(again.getConfig().isEmpty());
    }
}
