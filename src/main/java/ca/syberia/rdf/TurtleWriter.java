package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.NmxTime;
import ca.syberia.field.RdfSchema;
import ca.syberia.field.Token;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes triples as a Turtle document in UTF-8. Triples are grouped by subject, in the order in
 * which the subjects first appear; the predicates of a subject are separated by ';' and the objects
 * of a predicate by ','. rdf:type is written as 'a'.
 * <p>
 * Literals are written so that TurtleReader gives back the same fields: numbers carry their XML
 * Schema datatype, booleans are bare, times are xsd:dateTime in UTC, and strings are plain unless
 * their text would read back as something else (a number, say), in which case they are
 * xsd:string. A triple without a subject is written with the empty IRI &lt;&gt; as its subject.
 */
public class TurtleWriter extends AbstractRdfWriter
{
  private static final String ENCODING = "UTF-8";

  private static final String RDF_TYPE = RdfSchema.RDF + "type";

  private static final String XSD_PREFIX = "xsd";

  private static final String BLANK_NODE_START = "_:";

  private static final String INDENT = "    ";

  private static final long NANOS_PER_SECOND = 1000000000L;

  /**
   * When true, IRIs in a known namespace are abbreviated with a prefix, and the prefixes used are
   * declared at the top of the document.
   */
  private final boolean m_usePrefixes;

  /**
   * Writes with prefixes.
   */
  public TurtleWriter()
  {
    this(true);
  }

  /**
   * @param usePrefixes false to write every IRI in full, with no @prefix declarations, so that
   *   documents can be concatenated or appended to one another.
   */
  public TurtleWriter(boolean usePrefixes)
  {
    m_usePrefixes = usePrefixes;
  }

  public byte[] write(TriplesBundle triples)
  {
    try
    {
      return getTurtle(triples).getBytes(ENCODING);
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is always supported.
      throw new IllegalStateException(e.toString());
    }
  }

  public void write(TriplesBundle triples, DataOutput output) throws IOException
  {
    output.write(write(triples));
  }

  /**
   * Gets the Turtle document for the triples.
   */
  public String getTurtle(RdfModelReadOnly triples)
  {
    // Grouped by subject, then predicate, keeping first-appearance order.
    Map subjects = new LinkedHashMap();
    for (Iterator it = triples.iterator(); it.hasNext();)
    {
      Triple triple = (Triple) it.next();
      Map predicates = (Map) subjects.get(triple.getSubjectField());
      if (predicates == null)
      {
        predicates = new LinkedHashMap();
        subjects.put(triple.getSubjectField(), predicates);
      }
      List objects = (List) predicates.get(triple.getPredicateField());
      if (objects == null)
      {
        objects = new ArrayList();
        predicates.put(triple.getPredicateField(), objects);
      }
      objects.add(triple);
    }

    // The body is written first so that only the prefixes it uses are declared.
    Map usedPrefixes = new TreeMap();
    StringBuffer body = new StringBuffer();
    for (Iterator it = subjects.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry subjectEntry = (Map.Entry) it.next();
      body.append(formatResource((NmxField) subjectEntry.getKey(), usedPrefixes));
      Map predicates = (Map) subjectEntry.getValue();
      for (Iterator predicateIt = predicates.entrySet().iterator(); predicateIt.hasNext();)
      {
        Map.Entry predicateEntry = (Map.Entry) predicateIt.next();
        body.append('\n').append(INDENT);
        body.append(formatPredicate((NmxField) predicateEntry.getKey(), usedPrefixes));
        List objects = (List) predicateEntry.getValue();
        for (int i = 0; i < objects.size(); i++)
        {
          body.append(i == 0 ? " " : " ,\n" + INDENT + INDENT);
          body.append(formatObject((Triple) objects.get(i), usedPrefixes));
        }
        body.append(predicateIt.hasNext() ? " ;" : " .");
      }
      body.append("\n\n");
    }

    StringBuffer document = new StringBuffer();
    for (Iterator it = usedPrefixes.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry prefix = (Map.Entry) it.next();
      document.append("@prefix ").append(prefix.getKey()).append(": <")
        .append(escapeIri((String) prefix.getValue())).append("> .\n");
    }
    if (!usedPrefixes.isEmpty())
    {
      document.append('\n');
    }
    document.append(body);
    return document.toString();
  }

  private String formatPredicate(NmxField predicate, Map usedPrefixes)
  {
    if (RDF_TYPE.equals(predicate.getString()))
    {
      return "a";
    }
    return formatResource(predicate, usedPrefixes);
  }

  /**
   * A subject or a non-literal object: the empty IRI for a missing subject, a blank node label, a
   * prefixed name or a full IRI.
   */
  private String formatResource(NmxField resource, Map usedPrefixes)
  {
    if (Token.BLANK_TOKEN.equals(resource))
    {
      return "<>";
    }
    String iri = resource.getString();
    if (iri.startsWith(BLANK_NODE_START) && isLocalName(iri.substring(BLANK_NODE_START.length()))
        && iri.length() > BLANK_NODE_START.length())
    {
      return iri;
    }
    return formatIri(iri, usedPrefixes);
  }

  private String formatIri(String iri, Map usedPrefixes)
  {
    if (m_usePrefixes)
    {
      // The longest matching namespace wins, so "http://nmx.ca/05/terms/x" is terms5:x rather
      // than nmx5:terms/x.
      String[] best = null;
      for (int i = 0; i < RdfConverter.KNOWN_PREFIXES.length; i++)
      {
        String[] known = RdfConverter.KNOWN_PREFIXES[i];
        if (iri.startsWith(known[0]) && (best == null || known[0].length() > best[0].length()))
        {
          best = known;
        }
      }
      if (best == null && iri.startsWith(RdfSchema.XSD))
      {
        best = new String[] { RdfSchema.XSD, XSD_PREFIX };
      }
      if (best != null && isLocalName(iri.substring(best[0].length())))
      {
        usedPrefixes.put(best[1], best[0]);
        return best[1] + ':' + iri.substring(best[0].length());
      }
    }
    return '<' + escapeIri(iri) + '>';
  }

  /**
   * Only plain local names are abbreviated: letters, digits, '_', '-' and inner '.'s, not
   * starting with '-' or '.'.
   */
  private static boolean isLocalName(String local)
  {
    for (int i = 0; i < local.length(); i++)
    {
      char c = local.charAt(i);
      boolean letterOrDigit = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
        || c == '_';
      if (!letterOrDigit && (i == 0 || (c != '-' && c != '.')))
      {
        return false;
      }
    }
    return local.length() == 0 || local.charAt(local.length() - 1) != '.';
  }

  private String formatObject(Triple triple, Map usedPrefixes)
  {
    NmxField object = triple.getObjectField();
    if (!triple.isLiteral())
    {
      return formatResource(object, usedPrefixes);
    }
    String text = object.getString();
    switch (triple.getObjectType())
    {
      case Triple.OBJECT_BOOLEAN:
        return text.toLowerCase();
      case Triple.OBJECT_BYTE:
        return typed(text, "byte", usedPrefixes);
      case Triple.OBJECT_SHORT:
        return typed(text, "short", usedPrefixes);
      case Triple.OBJECT_INTEGER:
        return typed(text, "int", usedPrefixes);
      case Triple.OBJECT_LONG:
        return typed(text, "long", usedPrefixes);
      case Triple.OBJECT_FLOAT:
        return typed(text, "float", usedPrefixes);
      case Triple.OBJECT_DOUBLE:
        return typed(text, "double", usedPrefixes);
      case Triple.OBJECT_NANOSECONDS:
        return typed(toDateTime(((NmxTime) object).getNanoseconds()), "dateTime", usedPrefixes);
      default:
        return formatString(object, usedPrefixes);
    }
  }

  /**
   * Nanoseconds since 1970 in the XML Schema form, in UTC, e.g. 2011-03-04T12:00:00.123Z.
   */
  private static String toDateTime(long nanoseconds)
  {
    long seconds = Math.floorDiv(nanoseconds, NANOS_PER_SECOND);
    long nanos = Math.floorMod(nanoseconds, NANOS_PER_SECOND);
    return Instant.ofEpochSecond(seconds, nanos).toString();
  }

  private String formatString(NmxField object, Map usedPrefixes)
  {
    String text = object.getString();
    if (object instanceof NmxString)
    {
      String language = ((NmxString) object).getLanguage();
      if (language != null && language.matches("[a-zA-Z]+(-[a-zA-Z0-9]+)*"))
      {
        return quote(text) + '@' + language;
      }
    }
    // Plain text is read back through NmxFieldFactory, which turns "12" into a number; such
    // strings keep their type with xsd:string.
    if (object.equals(NmxFieldFactory.load(text)))
    {
      return quote(text);
    }
    return typed(text, "string", usedPrefixes);
  }

  private String typed(String text, String xsdType, Map usedPrefixes)
  {
    return quote(text) + "^^" + formatIri(RdfSchema.XSD + xsdType, usedPrefixes);
  }

  private static String quote(String text)
  {
    StringBuffer buffer = new StringBuffer(text.length() + 2);
    buffer.append('"');
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '"':
          buffer.append("\\\"");
          break;
        case '\\':
          buffer.append("\\\\");
          break;
        case '\n':
          buffer.append("\\n");
          break;
        case '\r':
          buffer.append("\\r");
          break;
        case '\t':
          buffer.append("\\t");
          break;
        default:
          if (c < ' ')
          {
            appendUnicodeEscape(buffer, c);
          }
          else
          {
            buffer.append(c);
          }
      }
    }
    buffer.append('"');
    return buffer.toString();
  }

  /**
   * Characters that may not stand in an IRI reference are written as \\u escapes.
   */
  private static String escapeIri(String iri)
  {
    StringBuffer buffer = new StringBuffer(iri.length());
    for (int i = 0; i < iri.length(); i++)
    {
      char c = iri.charAt(i);
      if (c <= ' ' || "<>\"{}|^`\\".indexOf(c) >= 0)
      {
        appendUnicodeEscape(buffer, c);
      }
      else
      {
        buffer.append(c);
      }
    }
    return buffer.toString();
  }

  private static void appendUnicodeEscape(StringBuffer buffer, char c)
  {
    String hex = Integer.toHexString(c).toUpperCase();
    buffer.append("\\u");
    for (int i = hex.length(); i < 4; i++)
    {
      buffer.append('0');
    }
    buffer.append(hex);
  }
}
