/*
 * Renders a triples bundle as Graphviz DOT text. write() walks the subjects, gives each one a node
 * id, and passes every triple to addTriple(), which writes one edge and declares the object node
 * the first time it is seen, through a shared map from field to id. Node and edge labels are
 * shortened by makePrefixedString() and then quoted safely by escapeDot(). The node counter and
 * the root prefix are fields, so they carry over between calls on one writer. An IOException is
 * printed and yields an empty byte array.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

public class DotRdfWriter extends AbstractRdfWriter {
    
    
    /**
     * This counter is never reset, so node ids keep increasing across write() calls on the same
     * writer.
     */
    int numResources = 1;
    /**
     * Set from the first matching subject and then kept for every later write() call.
     */
    private String m_rootPrefix;

    public byte[] write(TriplesBundle triples)
    {
        try {

            // Maps each field to its node id for this call only. A field that first appears as an
            // object and later as a subject reuses its id instead of being declared twice.
            HashMap nodes = new HashMap();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // OutputStreamWriter without a charset uses the platform default, so the bytes of
            // non-ASCII labels depend on the platform.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));

            writer.write("digraph G {\n");
            for (Iterator it = triples.getSubjects().iterator(); it.hasNext();)
            {
                NmxField subject = (NmxField)it.next();
                //set the prefix to site root
                if (m_rootPrefix == null
                        && subject.getString().startsWith("http://example.org/"))
                {
                    // The search for the next '/' starts at index 19, so the prefix runs up to and
                    // including that slash. If none is found, m_rootPrefix stays null and a later
                    // matching subject gets another try.
                    int indexAfterInstrumentId =
                        subject.getString().indexOf("/", 19);
                    if (indexAfterInstrumentId > 0)
                    {
                        m_rootPrefix = subject.getString().substring(0, indexAfterInstrumentId) + "/";
                    }
                }
                // The counter only advances when a subject gets a new node.
                String subjectNode = "A_" + numResources;
                if (nodes.containsKey(subject))
                {
                    subjectNode = (String)nodes.get(subject);
                }
                else
                {
                    writer.write("  ");
                    writer.write(subjectNode);
                    writer.write(" [label=\"" + escapeDot(makePrefixedString(subject.getString())) + "\",shape=circle];\n");
                    nodes.put(subject, subjectNode);
                    numResources++;
                }
                // Both branches below send every triple of the subject to addTriple().
                TriplesBundle list = triples.getWithSubject(subject);
                // A subject with no triples writes only its node.
                if (list.size() == 1)
                {
                    Triple triple = (Triple)list.iterator().next();
                    addTriple(writer, triple, subjectNode, nodes);
                }
                else if (list.size() > 1)
                {
                    for (Iterator tripleIt = list.iterator(); tripleIt.hasNext(); )
                    {
                        Triple triple = (Triple)tripleIt.next();
                        addTriple(writer, triple, subjectNode, nodes);
                    }
                }
            }
            writer.write("}\n");
            // Flushing pushes the buffered text into out before toByteArray(). Without it the tail
            // of the graph, or all of it, would be missing.
            writer.flush();
            return out.toByteArray();
        } catch (IOException e)
        {
            e.printStackTrace();
            return new byte[0];
        }
    }

    private void addTriple(BufferedWriter writer, Triple triple,
            String subjectNode, HashMap nodes)
    throws IOException
    {
        writer.write("  ");
        writer.write(subjectNode);
        writer.write(" -> ");
        boolean makeObjectNode = false;
        // Objects are keyed by their field, so an object already used as a subject or as an
        // earlier object gets the same id.
        String objectNode = (String)nodes.get(triple.getObjectField());
        // Literals are written inline as quoted labels. They never get a node or a counter value.
        if (triple.isLiteral())
        {
            writer.write("\"'" + escapeDot(makePrefixedString(triple.getObject())) + "'\"");
        }
        else
        {
            if (objectNode == null)
            {
                // For example, with numResources at 3, a new object becomes A_3 and the counter
                // moves to 4.
                objectNode = "A_" + numResources;
                numResources++;
                makeObjectNode = true;
                nodes.put(triple.getObjectField(), objectNode);
            }
            writer.write(objectNode);
        }
        writer.write(" [label=\"");
        String pred = makePrefixedString(triple.getPredicate());
        writer.write(escapeDot(pred));
        writer.write("\"];\n");
        // The node is declared after the edge that first refers to it, and it is declared only
        // once.
        if (makeObjectNode)
        {
            writer.write(" \"" + objectNode + "\" [label=\"" + escapeDot(makePrefixedString(triple.getObjectField().getString())) + "\",shape=circle];\n");
        }
        
    }

    private static String escapeDot(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Only quotes and backslashes are escaped, so a"b is written as a\"b.
            if (c == '"' || c == '\\')
            {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public void write(TriplesBundle triples, DataOutput stream)
    throws IOException
    {
        // If encoding fails, write() returns an empty array, so nothing is written.
        stream.write(write(triples));
    }
    
    protected String makePrefixedString(String string)
    {
        // The root prefix is tried before the known prefixes. For example, with root prefix p/ the
        // string p/a/b becomes root:a:b, because every '/' after the prefix turns into ':'.
        if (m_rootPrefix != null && string.startsWith(m_rootPrefix))
        {
            String result = "root:" + string.substring(m_rootPrefix.length());
            return result.replaceAll("/", ":");
        }
        // Rows are checked in table order and the first match wins. Column 0 holds the leading
        // text to match and column 1 the short name put before the colon.
        for (int i = 0; i < RdfConverter.KNOWN_PREFIXES.length; i++)
        {
            if (string.startsWith(RdfConverter.KNOWN_PREFIXES[i][0]))
            {
                String result = RdfConverter.KNOWN_PREFIXES[i][1] + ":" +
                        string.substring(RdfConverter.KNOWN_PREFIXES[i][0].length());
                result = result.replaceAll("/", ":");
                return result;
            }
        }
        // A string that matches no prefix is returned unchanged, slashes included.
        return string;
    }
}
