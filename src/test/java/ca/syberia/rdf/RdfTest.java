/*
 * Checks that Turtle and binary RDF round-trip through their writers and readers, that the Turtle
 * reader accepts hand-written syntax and refuses malformed input, and that the RdfConverter
 * command line converts files. The round-trip tests share one path: sample builds a bundle, a
 * writer turns it into bytes, a reader parses them back, and assertSameTriples compares the result
 * with the original. The converter tests write their inputs and outputs in the per-test temporary
 * folder. They redirect System.out while the tool runs and restore it afterwards.
 */
package ca.syberia.rdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.syberia.field.InstrumentId;
import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.NmxTime;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.brdf.block.BinaryRdfBlockFactory;
import ca.syberia.rdf.brdf.block.BinaryRdfBlockOneReader;
import ca.syberia.rdf.brdf.block.BinaryRdfBlockOneWriter;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Turtle and binary RDF: what the writers write, the readers read back as the same triples;
 * hand-written Turtle with prefixes, lists and blank nodes is read; malformed input is refused;
 * the RdfConverter command line converts files.
 */
public class RdfTest
{
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so the files the
     * converter tests create never collide between tests.
     */
    @Rule
    public TemporaryFolder m_temp = new TemporaryFolder();

    /**
     * Namespace of every predicate built by p; a prefixed TurtleWriter declares it as terms5,
     * which the tests look for in the output.
     */
    private static final String TERMS = "http://nmx.ca/05/terms/";
    /**
     * S1 lies outside TERMS, so the writer keeps it as a full IRI even when prefixes are on; S2
     * lies inside TERMS.
     */
    private static final NmxField S1 = NmxFieldFactory.load("http://example.org/station/s1");
    private static final NmxField S2 = NmxFieldFactory.load(TERMS + "thing");

    /**
     * Builds a predicate IRI by appending the local name to TERMS, so p("link") is TERMS + "link".
     */
    private static NmxField p(String local)
    {
        return NmxFieldFactory.load(TERMS + local);
    }

    /**
     * Triples with each kind of object that the writers know. Binary RDF reads a string object
     * through NmxFieldFactory, which turns text such as "0123" into a number, so only Turtle gets
     * the digits.
     */
    private static TriplesBundle sample(boolean withDigits)
    {
        // Raw List, as TriplesBundle.load takes it here; each entry is a Triple.
        List triples = new ArrayList();
        triples.add(new Triple(S1, RdfSchema.RDF_TYPE, S2, false));
        // Short, int and long objects have different sizes so the reader can be checked for
        // keeping each object type, not just the value.
        triples.add(new Triple(S1, p("short"), new NmxNumber(Short.valueOf((short) -700)), true));
        triples.add(new Triple(S1, p("int"), new NmxNumber(Integer.valueOf(100000)), true));
        triples.add(new Triple(S1, p("long"), new NmxNumber(Long.valueOf(5000000000L)), true));
        triples.add(new Triple(S1, p("double"), new NmxNumber(Double.valueOf(2.5e-3)), true));
        triples.add(new Triple(S1, p("bool"), new NmxBoolean(true), true));
        triples.add(new Triple(S1, p("time"), new NmxTime(1300000000123000000L), true));
        // The text carries a double quote, a backslash, a newline, a tab and a non-ASCII letter,
        // so every escape the Turtle writer produces is read back.
        triples.add(new Triple(S1, p("text"), new NmxString("a \"quoted\" \\ line\nnext\ttab \u00e9"), true));
        // Text that would read as a number if it were written bare.
        if (withDigits)
            triples.add(new Triple(S1, p("digits"), new NmxString("0123"), Triple.OBJECT_STRING));
        // Two objects under the same subject and predicate; the converter filter test later counts
        // these two plus the one source triple as 3.
        triples.add(new Triple(S1, p("link"), S2, false));
        triples.add(new Triple(S1, p("link"), NmxFieldFactory.load("http://example.org/other"), false));
        // The second subject gets an InstrumentId object, so the bundle has triples under two
        // subjects.
        triples.add(new Triple(S2, p("source"), new InstrumentId(InstrumentId.TAURUS, 42), false));
        return TriplesBundle.load(triples);
    }

    /**
     * Each expected triple must be present in the actual bundle. The size check then catches any
     * extra triple the reader invented.
     */
    private static void assertSameTriples(TriplesBundle expected, TriplesBundle actual)
    {
        for (Iterator it = expected.iterator(); it.hasNext();)
        {
            Triple triple = (Triple) it.next();
            assertTrue("missing " + triple, actual.getTriples().contains(triple));
        }
        assertEquals(expected.size(), actual.size());
    }

    @Test
    public void turtleWrittenReadsBackAsTheSameTriples() throws IOException
    {
        TriplesBundle bundle = sample(true);
        // First pass writes full IRIs (prefixed == 0), second pass writes with prefixes; both must
        // read back identically.
        for (int prefixed = 0; prefixed < 2; prefixed++)
        {
            byte[] turtle = new TurtleWriter(prefixed == 1).write(bundle);
            String text = new String(turtle, "UTF-8");
            // The prefix declaration appears exactly when prefixes are on, so a false here catches
            // a writer that ignores the flag.
            assertEquals(prefixed == 1, text.contains("@prefix terms5: <" + TERMS + "> ."));
            TriplesBundle read = new TurtleReader().read(turtle);
            assertSameTriples(bundle, read);
            // Object types survive: the digits stay a string, the numbers keep their size.
            assertTrue(read.getSingleObject(S1, p("digits")) instanceof NmxString);
            assertEquals(Triple.OBJECT_LONG, read.getSingleTriple(S1, p("long")).getObjectType());
            assertEquals(Triple.OBJECT_SHORT, read.getSingleTriple(S1, p("short")).getObjectType());
        }
        // Language tags are written and read.
        List tagged = new ArrayList();
        tagged.add(new Triple(S1, p("label"), new NmxString("Bonjour", "fr"), true));
        // getTurtle gives the document as a String; the reader accepts that form as well as bytes.
        String text = new TurtleWriter().getTurtle(TriplesBundle.load(tagged));
        assertTrue(text, text.contains("\"Bonjour\"@fr"));
        NmxString label = (NmxString) new TurtleReader().read(text).getSingleObject(S1, p("label"));
        assertEquals("Bonjour", label.getString());
        assertEquals("fr", label.getLanguage());
    }

    @Test
    public void handWrittenTurtleIsReadAndMalformedTurtleRefused() throws IOException
    {
        // Exercises comments, both prefix syntaxes, @base, ';' and ',' lists, single,
        // triple-quoted and typed literals, and both blank node forms. Traced: the type, two
        // counts, ratio, on, name, note, typed, part, the inner name, peer, the anon1 name and the
        // ex:s2 link give the 13 triples expected below.
        String turtle =
            "# a comment\n"
            + "@prefix t: <" + TERMS + "> .\n"
            + "PREFIX ex: <http://example.org/>\n"
            + "@base <http://example.org/station/> .\n"
            + "<s1> a t:thing ; t:count 12 , -3 ;\n"
            + "   t:ratio 1.5e2 ; t:on false ;\n"
            + "   t:name 'single \\u00e9' ; t:note \"\"\"two\nlines\"\"\" ;\n"
            + "   t:typed \"7\"^^<http://www.w3.org/2001/XMLSchema#string> ;\n"
            + "   t:part [ t:name \"inner\" ] ;\n"
            + "   t:peer _:anon1 .\n"
            + "_:anon1 t:name \"blank\" .\n"
            + "ex:s2 t:link <s1> .\n";
        // The constructor that takes the text parses it at once, and getTriples returns the
        // result.
        TriplesBundle read = new TurtleReader(turtle).getTriples();
        assertEquals(13, read.size());
        assertEquals(S2, read.getSingleObject(S1, RdfSchema.RDF_TYPE));
        assertEquals(2, read.getObjectsWithSubjectPredicate(S1, p("count")).size());
        assertTrue(read.getObjectsWithSubjectPredicate(S1, p("count")).contains(new NmxNumber(-3L)));
        // 1.5e2 has an exponent, so it reads as a double: 150.0.
        assertEquals(new NmxNumber(150.0), read.getSingleObject(S1, p("ratio")));
        assertEquals(new NmxBoolean(false), read.getSingleObject(S1, p("on")));
        assertEquals("single \u00e9", read.getSingleObject(S1, p("name")).getString());
        assertEquals("two\nlines", read.getSingleObject(S1, p("note")).getString());
        // A literal typed xsd:string stays a string even though "7" looks like a number.
        assertTrue(read.getSingleObject(S1, p("typed")) instanceof NmxString);
        // The [ ] blank node is new even where the document names a blank node as the reader would
        // have named it; the labelled one is the same node both times.
        NmxField inner = read.getSingleObject(S1, p("part"));
        assertEquals("inner", read.getSingleObject(inner, p("name")).getString());
        NmxField peer = read.getSingleObject(S1, p("peer"));
        assertEquals("blank", read.getSingleObject(peer, p("name")).getString());
        assertFalse(peer.equals(inner));
        // @base resolves relative IRIs, PREFIX works without a dot.
        assertEquals(S1, read.getSingleObject(NmxFieldFactory.load("http://example.org/s2"), p("link")));

        // Each line breaks one rule: an unterminated string, an undeclared prefix u:, a missing
        // final dot, an unknown escape, a non-integer typed as xsd:int, a space inside an IRI, and
        // a parenthesised collection.
        String[] bad = {
            "<a> <b> \"unterminated .",
            "<a> u:b <c> .",
            "<a> <b> <c>",
            "<a> <b> \"bad \\q escape\" .",
            "<a> <b> \"x\"^^<http://www.w3.org/2001/XMLSchema#int> .",
            "<a b> <c> <d> .",
            "<a> <b> ( <c> ) .",
        };
        // fail throws an AssertionError, not a TurtleException, so the empty catch cannot hide a
        // document that was wrongly accepted.
        for (int i = 0; i < bad.length; i++)
        {
            try
            {
                new TurtleReader().read(bad[i]);
                fail("read: " + bad[i]);
            }
            catch (TurtleException expected)
            {
            }
        }
    }

    @Test
    public void binaryRdfAndBlocksRoundTripAndTruncationIsRefused() throws IOException
    {
        TriplesBundle bundle = sample(false);
        byte[] binary = new BinaryRdfWriter().write(bundle);
        assertSameTriples(bundle, new BinaryRdfReader().read(binary));
        try
        {
            // Dropping the last byte must make the reader run out of input and throw EOFException
            // rather than return a partial bundle.
            new BinaryRdfReader().read(Arrays.copyOf(binary, binary.length - 1));
            fail("truncated binary RDF read");
        }
        catch (EOFException expected)
        {
        }

        byte[] block = new BinaryRdfBlockOneWriter().write(bundle);
        assertTrue(BinaryRdfBlockFactory.isBinaryRdfBlock(block));
        // The block holds the whole binary RDF payload plus 6 bytes of framing, so the lengths
        // differ by exactly 6.
        assertEquals(binary.length + 6, block.length);
        assertSameTriples(bundle, BinaryRdfBlockFactory.getReader(block).getTriples());
        // Bytes after the block are left alone.
        byte[] withTrailer = Arrays.copyOf(block, block.length + 3);
        assertSameTriples(bundle, new BinaryRdfBlockOneReader().read(withTrailer));
        // Turtle bytes must not be taken for a block, so the factory's test looks at more than the
        // length.
        assertFalse(BinaryRdfBlockFactory.isBinaryRdfBlock(new TurtleWriter().write(bundle)));
        try
        {
            new BinaryRdfBlockOneReader(Arrays.copyOf(block, block.length - 1)).getTriples();
            fail("truncated block read");
        }
        catch (EOFException expected)
        {
        }
        byte[] wrongVersion = block.clone();
        // Byte index 1 is set to 2, a value this test treats as an unknown block version. Any
        // IOException passes, including EOFException.
        wrongVersion[1] = 2;
        try
        {
            new BinaryRdfBlockOneReader().read(wrongVersion);
            fail("block of unknown version read");
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void converterToolConvertsTurtleToBinaryAndBack() throws Exception
    {
        File ttl = m_temp.newFile("in.ttl");
        Files.write(ttl.toPath(), new TurtleWriter().write(sample(false)));
        File brdf = new File(m_temp.getRoot(), "out.brdf");
        File back = new File(m_temp.getRoot(), "back.ttl");
        // -d writes each output beside its input, also under a folder whose name holds a dot.
        File dir = m_temp.newFolder("d.ir");
        Files.copy(ttl.toPath(), new File(dir, "mine.ttl").toPath());
        // The converter prints to standard output, so the stream is swapped for a throwaway one
        // and restored in finally even if main throws.
        PrintStream out = System.out;
        try
        {
            System.setOut(new PrintStream(new java.io.ByteArrayOutputStream()));
            RdfConverter.main(new String[] { "-i", ttl.getPath(), "-r", "turtle", "-w", "brdf", "-o", brdf.getPath() });
            RdfConverter.main(new String[] { "-i", brdf.getPath(), "-r", "brdf", "-w", "turtle", "-o", back.getPath() });
            // Each .ttl in the folder becomes a .brdf beside it, so mine.ttl yields mine.brdf
            // despite the dot in the folder name.
            RdfConverter.main(new String[] { "-d", dir.getPath(), "-r", "turtle", "-w", "brdf" });
            // Binary to binary in a folder would write each output over its own input.
            RdfConverter.main(new String[] { "-d", dir.getPath(), "-r", "brdf", "-w", "brdf" });
        }
        finally
        {
            System.setOut(out);
        }
        assertSameTriples(sample(false), new BinaryRdfReader().read(Files.readAllBytes(brdf.toPath())));
        assertSameTriples(sample(false), new TurtleReader().read(Files.readAllBytes(back.toPath())));
        // mine.brdf must still hold the sample after the brdf-to-brdf pass run over the same
        // folder.
        assertSameTriples(sample(false), new BinaryRdfReader().read(Files.readAllBytes(new File(dir, "mine.brdf").toPath())));

        // -include keeps only the triples with the given predicates.
        RdfConverter converter = new RdfConverter(new ByteArrayInputStream(Files.readAllBytes(ttl.toPath())),
            new java.io.ByteArrayOutputStream(), "turtle", "turtle", false);
        // The predicates are given in their prefixed form, terms5:link and terms5:source.
        converter.setPredicates(new String[] { "terms5:link", "terms5:source" });
        // Converting with the filter keeps the two link triples and the one source triple, so the
        // count is 3.
        TriplesBundle kept = new TurtleReader().read(converter.convert(null, null));
        assertEquals(3, kept.size());
        assertEquals(2, kept.getWithPredicate(p("link")).size());
    }

    /** A comma list of inputs without -d puts every file's triples into -o, or on standard output. */
    @Test
    public void converterToolKeepsEveryFileOfAList() throws Exception
    {
        File a = m_temp.newFile("a.ttl");
        File b = m_temp.newFile("b.ttl");
        // Each input file holds a single triple, so the merged output must hold exactly 2.
        Files.write(a.toPath(), new TurtleWriter().write(TriplesBundle.load(Arrays.asList(new Triple(S1, p("link"), S2, false)))));
        Files.write(b.toPath(), new TurtleWriter().write(TriplesBundle.load(Arrays.asList(new Triple(S2, p("source"), S1, false)))));
        File both = new File(m_temp.getRoot(), "both.ttl");
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        PrintStream out = System.out;
        try
        {
            System.setOut(new PrintStream(new java.io.ByteArrayOutputStream()));
            RdfConverter.main(new String[] { "-i", a.getPath() + "," + b.getPath(), "-r", "turtle", "-w", "turtle", "-o", both.getPath() });
            // The second run has no -o, so its output goes to standard output, which is now
            // captured for the check below.
            System.setOut(new PrintStream(printed));
            RdfConverter.main(new String[] { "-i", a.getPath() + "," + b.getPath(), "-r", "turtle", "-w", "turtle" });
        }
        finally
        {
            System.setOut(out);
        }
        assertEquals(2, new TurtleReader().read(Files.readAllBytes(both.toPath())).size());
        // The captured Turtle must include b.ttl's triple, not just the first file's.
        assertTrue(printed.toString(), printed.toString().contains("terms5:source <http://example.org/station/s1> ."));
    }

    /**
     * The station's own Turtle bundle keeps full IRIs of any scheme and refuses a document whose
     * last token is wrong; its configuration model, like a triples bundle, documents a resource whose
     * references loop back.
     */
    @Test
    public void stationTurtleKeepsIrisRefusesABadEndAndDocumentsFollowLoops() throws Exception
    {
        // An https subject, a urn predicate and an https object are all kept as written, with no
        // prefix applied.
        TurtleTriplesBundle read = new TurtleTriplesBundle("<https://example.org/a> <urn:x:p> <https://example.org/b> .\n");
        assertEquals("[https://example.org/b]", read.getObjectsForSubjectAndPredicate("https://example.org/a", "urn:x:p").toString());
        try
        {
            // The prefix declaration lacks its closing dot, so the next token breaks the syntax
            // and the document must be refused.
            new TurtleTriplesBundle("@prefix t: <" + TERMS + "> t:name .");
            fail("prefix without its dot");
        }
        catch (TurtleException expected)
        {
        }

        ResourceInfo model = new ResourceInfo();
        // The two triples point at each other, parent to child and child back to parent, forming a
        // loop.
        model.getData().addTriple(new Triple("apollo/parent/", TERMS + "child", "apollo/parent/child/", false));
        model.getData().addTriple(new Triple("apollo/parent/child/", TERMS + "parent", "apollo/parent/", false));
        TurtleTriplesBundle document = model.getDocumentForResource("apollo/parent/").getData();
        // The document for the parent holds both triples once each: 1 + 1 = 2, so following the
        // loop neither repeats nor drops a triple.
        assertEquals(2, document.getTriplesWithSubject("apollo/parent/").size() + document.getTriplesWithSubject("apollo/parent/child/").size());
        List loop = Arrays.asList(new Triple(S1, p("link"), S2, false), new Triple(S2, p("link"), S1, false));
        // The same loop in a plain TriplesBundle gives S1's document the two triples and no more.
        assertEquals(2, TriplesBundle.load(loop).getDocument(S1).size());
    }
}
