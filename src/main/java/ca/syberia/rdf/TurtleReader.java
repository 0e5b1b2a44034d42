package ca.syberia.rdf;

import ca.syberia.field.NmxBoolean;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxNumber;
import ca.syberia.field.NmxString;
import ca.syberia.field.NmxTime;
import ca.syberia.field.RdfSchema;
import ca.syberia.field.Token;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a Turtle document into a TriplesBundle. Bytes are read as UTF-8.
 * <p>
 * The document may use @prefix and @base (or PREFIX and BASE), 'a', predicate lists with ';',
 * object lists with ',', IRIs, prefixed names, labelled blank nodes, [ ] blank nodes, and
 * literals: quoted strings in all four forms with language tags or datatypes, numbers and
 * booleans. Collections are not read.
 * <p>
 * Fields are made by NmxFieldFactory, so a plain literal such as "12" is read as a number, while
 * "12"^^xsd:string stays a string. The empty IRI &lt;&gt; with no base stands for a missing
 * subject. When a base URI is given to read(InputStream, String), relative IRIs are resolved
 * against it as PrefixedTriple does.
 */
public class TurtleReader implements RdfReader
{
  private static final String ENCODING = "UTF-8";

  private final String m_turtle;

  /**
   * A reader for the read methods.
   */
  public TurtleReader()
  {
    this(null);
  }

  /**
   * A reader of the given document, parsed by getTriples().
   */
  public TurtleReader(String turtle)
  {
    m_turtle = turtle;
  }

  /**
   * Parses the document given to the constructor.
   * @throws TurtleException if the document is not valid Turtle or none was given
   */
  public TriplesBundle getTriples() throws IOException
  {
    if (m_turtle == null)
    {
      throw new TurtleException("No Turtle document to read");
    }
    return read(m_turtle);
  }

  public TriplesBundle read(byte[] input) throws IOException
  {
    return read(new String(input, ENCODING));
  }

  public TriplesBundle read(InputStream input) throws IOException
  {
    return read(input, null);
  }

  /**
   * The stream is read to its end but not closed.
   */
  public TriplesBundle read(InputStream input, String baseUri) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int count = input.read(buffer); count >= 0; count = input.read(buffer))
    {
      bytes.write(buffer, 0, count);
    }
    return new Parser(bytes.toString(ENCODING), baseUri).parse();
  }

  /**
   * The reader is read to its end but not closed.
   */
  public TriplesBundle read(Reader input) throws IOException
  {
    StringBuffer turtle = new StringBuffer();
    char[] buffer = new char[4096];
    for (int count = input.read(buffer); count >= 0; count = input.read(buffer))
    {
      turtle.append(buffer, 0, count);
    }
    return read(turtle.toString());
  }

  /**
   * Parses a whole document.
   */
  public TriplesBundle read(String turtle) throws IOException
  {
    return new Parser(turtle, null).parse();
  }


  /**
   * A node of the document: a resource, or a literal with the object type it is written as.
   */
  private static final class Node
  {
    final NmxField m_field;
    final boolean m_literal;

    Node(NmxField field, boolean literal)
    {
      m_field = field;
      m_literal = literal;
    }
  }


  /**
   * Recursive descent parser over the text of one document.
   */
  private static final class Parser
  {
    private static final String BLANK_NODE_START = "_:";
    private static final String XSD_INTEGER = RdfSchema.XSD + "integer";
    private static final String XSD_DECIMAL = RdfSchema.XSD + "decimal";
    private static final String XSD_DATE_TIME = RdfSchema.XSD + "dateTime";
    private static final String XSD_BOOLEAN = RdfSchema.XSD + "boolean";
    private static final String LOCAL_ESCAPES = "_~.-!$&'()*+,;=/?#@%";
    private static final long NANOS_PER_SECOND = 1000000000L;

    private final String m_text;
    private final NmxField m_prefixField;
    private final Map m_prefixes = new HashMap();
    private final List m_triples = new ArrayList();
    private final Set m_blankLabels = new HashSet();
    private String m_base;
    private int m_position;
    private int m_line = 1;
    private int m_anonymousCount;

    Parser(String text, String prefix)
    {
      m_text = text;
      m_prefixField = prefix == null || prefix.length() == 0 ? null : NmxFieldFactory.load(prefix);
    }

    TriplesBundle parse() throws TurtleException
    {
      // A [ ] node must not take a label that the document uses further on, either.
      for (int i = m_text.indexOf(BLANK_NODE_START); i >= 0; i = m_text.indexOf(BLANK_NODE_START, i + 2))
      {
        int end = i + BLANK_NODE_START.length();
        while (end < m_text.length() && isNameChar(m_text.charAt(end)))
        {
          end++;
        }
        m_blankLabels.add(m_text.substring(i + BLANK_NODE_START.length(), end));
      }
      skipWhitespace();
      while (m_position < m_text.length())
      {
        parseStatement();
        skipWhitespace();
      }
      return TriplesBundle.load(m_triples);
    }

    private void parseStatement() throws TurtleException
    {
      if (lookingAtKeyword("@prefix", true))
      {
        parsePrefix();
        expect('.');
      }
      else if (lookingAtKeyword("@base", true))
      {
        m_base = resolve(readIriRef());
        expect('.');
      }
      else if (lookingAtKeyword("PREFIX", false))
      {
        parsePrefix();
      }
      else if (lookingAtKeyword("BASE", false))
      {
        m_base = resolve(readIriRef());
      }
      else
      {
        parseTriples();
        expect('.');
      }
    }

    private void parsePrefix() throws TurtleException
    {
      skipWhitespace();
      int start = m_position;
      while (m_position < m_text.length() && m_text.charAt(m_position) != ':')
      {
        if (!isNameChar(m_text.charAt(m_position)))
        {
          throw error("Invalid prefix name");
        }
        m_position++;
      }
      String name = m_text.substring(start, m_position);
      expect(':');
      m_prefixes.put(name, resolve(readIriRef()));
    }

    private void parseTriples() throws TurtleException
    {
      skipWhitespace();
      if (peek() == '[')
      {
        // A blank node property list may stand alone or be followed by more predicates.
        NmxField subject = parseBlankNodePropertyList();
        skipWhitespace();
        if (peek() != '.')
        {
          parsePredicateObjectList(subject);
        }
      }
      else
      {
        parsePredicateObjectList(parseSubject());
      }
    }

    private NmxField parseSubject() throws TurtleException
    {
      char c = peek();
      if (c == '<')
      {
        return toResource(resolve(readIriRef()));
      }
      if (c == '(')
      {
        throw error("Collections are not supported");
      }
      if (m_text.startsWith(BLANK_NODE_START, m_position))
      {
        return readBlankNode();
      }
      return toResource(readPrefixedName());
    }

    /**
     * At least one predicate and object; ';' may repeat and may end the list.
     */
    private void parsePredicateObjectList(NmxField subject) throws TurtleException
    {
      parseVerbObjectList(subject);
      skipWhitespace();
      while (peek() == ';')
      {
        while (peek() == ';')
        {
          m_position++;
          skipWhitespace();
        }
        char c = peek();
        if (c == '.' || c == ']' || c == 0)
        {
          return;
        }
        parseVerbObjectList(subject);
        skipWhitespace();
      }
    }

    private void parseVerbObjectList(NmxField subject) throws TurtleException
    {
      NmxField predicate = parseVerb();
      parseObject(subject, predicate);
      skipWhitespace();
      while (peek() == ',')
      {
        m_position++;
        parseObject(subject, predicate);
        skipWhitespace();
      }
    }

    private NmxField parseVerb() throws TurtleException
    {
      skipWhitespace();
      if (peek() == 'a' && m_position + 1 < m_text.length()
          && isDelimiter(m_text.charAt(m_position + 1)))
      {
        m_position++;
        return RdfSchema.RDF_TYPE;
      }
      if (peek() == '<')
      {
        return toResource(resolve(readIriRef()));
      }
      return toResource(readPrefixedName());
    }

    private void parseObject(NmxField subject, NmxField predicate) throws TurtleException
    {
      Node object = readObject();
      Triple triple;
      if (!object.m_literal)
      {
        triple = new Triple(subject, predicate, object.m_field, false);
      }
      else if (object.m_field instanceof NmxString || object.m_field instanceof Token)
      {
        // The type is given so that text such as "http://..." stays a literal.
        triple = new Triple(subject, predicate, object.m_field, Triple.OBJECT_STRING);
      }
      else
      {
        triple = new Triple(subject, predicate, object.m_field, true);
      }
      if (m_prefixField != null)
      {
        triple = new PrefixedTriple(m_prefixField, triple);
      }
      m_triples.add(triple);
    }

    private Node readObject() throws TurtleException
    {
      skipWhitespace();
      char c = peek();
      switch (c)
      {
        case '<':
          return new Node(toResource(resolve(readIriRef())), false);
        case '[':
          return new Node(parseBlankNodePropertyList(), false);
        case '(':
          throw error("Collections are not supported");
        case '"':
        case '\'':
          return new Node(readRdfLiteral(), true);
        default:
          if (c == '+' || c == '-' || c == '.' || (c >= '0' && c <= '9'))
          {
            return new Node(readNumber(), true);
          }
          if (m_text.startsWith(BLANK_NODE_START, m_position))
          {
            return new Node(readBlankNode(), false);
          }
          if (lookingAtKeyword("true", true))
          {
            return new Node(new NmxBoolean(true), true);
          }
          if (lookingAtKeyword("false", true))
          {
            return new Node(new NmxBoolean(false), true);
          }
          return new Node(toResource(readPrefixedName()), false);
      }
    }

    /**
     * Reads '[' predicateObjectList? ']' and returns the new blank node.
     */
    private NmxField parseBlankNodePropertyList() throws TurtleException
    {
      expect('[');
      NmxField node = newBlankNode();
      skipWhitespace();
      if (peek() != ']')
      {
        parsePredicateObjectList(node);
      }
      expect(']');
      return node;
    }

    private NmxField readBlankNode() throws TurtleException
    {
      m_position += BLANK_NODE_START.length();
      String label = readName();
      if (label.length() == 0)
      {
        throw error("Empty blank node label");
      }
      m_blankLabels.add(label);
      return NmxFieldFactory.load(BLANK_NODE_START + label);
    }

    /**
     * Labels are not reused: a label already written in the document is skipped.
     */
    private NmxField newBlankNode()
    {
      String label;
      do
      {
        label = "anon" + (++m_anonymousCount);
      }
      while (m_blankLabels.contains(label));
      m_blankLabels.add(label);
      return NmxFieldFactory.load(BLANK_NODE_START + label);
    }

    private NmxField readRdfLiteral() throws TurtleException
    {
      String text = readString();
      if (peek() == '@')
      {
        m_position++;
        int start = m_position;
        while (m_position < m_text.length()
               && (Character.isLetterOrDigit(m_text.charAt(m_position)) || m_text.charAt(m_position) == '-'))
        {
          m_position++;
        }
        if (start == m_position)
        {
          throw error("Empty language tag");
        }
        return new NmxString(text, m_text.substring(start, m_position));
      }
      if (m_text.startsWith("^^", m_position))
      {
        m_position += 2;
        String datatype = peek() == '<' ? resolve(readIriRef()) : readPrefixedName();
        return toTypedLiteral(text, datatype);
      }
      return NmxFieldFactory.load(text);
    }

    private NmxField toTypedLiteral(String text, String datatype) throws TurtleException
    {
      try
      {
        if (XSD_INTEGER.equals(datatype) || XSD_DECIMAL.equals(datatype))
        {
          // The unsized XML Schema numbers are sized like bare numbers.
          return toNumber(text.trim());
        }
        if (XSD_DATE_TIME.equals(datatype))
        {
          return toTime(text);
        }
        NmxField field = NmxFieldFactory.load(text, datatype, null);
        if (field == null)
        {
          throw error("Invalid " + datatype + " literal: " + text);
        }
        if (XSD_BOOLEAN.equals(datatype) && !(field instanceof NmxBoolean))
        {
          throw error("Invalid " + datatype + " literal: " + text);
        }
        return field;
      }
      catch (ParseException e)
      {
        throw error("Invalid " + datatype + " literal: " + text);
      }
      catch (IllegalArgumentException e)
      {
        // Also a NumberFormatException for numbers that do not parse.
        throw error("Invalid " + datatype + " literal: " + text + " (" + e.getMessage() + ")");
      }
    }

    /**
     * An xsd:dateTime in its XML Schema form; a time without a zone is taken as UTC. The form
     * that NmxTime writes is also accepted.
     */
    private static NmxTime toTime(String text) throws ParseException
    {
      Instant instant;
      try
      {
        instant = OffsetDateTime.parse(text).toInstant();
      }
      catch (DateTimeParseException e)
      {
        try
        {
          instant = LocalDateTime.parse(text).toInstant(ZoneOffset.UTC);
        }
        catch (DateTimeParseException e2)
        {
          return new NmxTime(text);
        }
      }
      return new NmxTime(instant.getEpochSecond() * NANOS_PER_SECOND + instant.getNano());
    }

    private NmxField readNumber() throws TurtleException
    {
      int start = m_position;
      if (peek() == '+' || peek() == '-')
      {
        m_position++;
      }
      skipDigits();
      // A '.' belongs to the number only when a digit follows; otherwise it ends the statement.
      if (peek() == '.' && m_position + 1 < m_text.length() && isDigit(m_text.charAt(m_position + 1)))
      {
        m_position++;
        skipDigits();
      }
      if (peek() == 'e' || peek() == 'E')
      {
        m_position++;
        if (peek() == '+' || peek() == '-')
        {
          m_position++;
        }
        skipDigits();
      }
      String number = m_text.substring(start, m_position);
      try
      {
        return toNumber(number);
      }
      catch (NumberFormatException e)
      {
        throw error("Invalid number: " + number);
      }
    }

    /**
     * An integer is sized as NmxFieldFactory sizes numbers (short, int or long); a decimal, a
     * number with an exponent or an integer too long for a long is a double.
     */
    private static NmxField toNumber(String number)
    {
      if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0)
      {
        try
        {
          // The canonical text, so that "+5" and "007" load as numbers.
          return NmxFieldFactory.load(Long.toString(Long.parseLong(number.startsWith("+") ? number.substring(1) : number)));
        }
        catch (NumberFormatException e)
        {
          // Too long for a long; read below as a double.
        }
      }
      return new NmxNumber(Double.parseDouble(number));
    }

    private void skipDigits()
    {
      while (m_position < m_text.length() && isDigit(m_text.charAt(m_position)))
      {
        m_position++;
      }
    }

    /**
     * Reads a string in any of its four quoted forms, escapes decoded.
     */
    private String readString() throws TurtleException
    {
      char quote = m_text.charAt(m_position);
      String triple = "" + quote + quote + quote;
      boolean isLong = m_text.startsWith(triple, m_position);
      m_position += isLong ? 3 : 1;
      StringBuffer buffer = new StringBuffer();
      while (true)
      {
        if (m_position >= m_text.length())
        {
          throw error("Unterminated string");
        }
        char c = m_text.charAt(m_position);
        if (isLong ? m_text.startsWith(triple, m_position) : c == quote)
        {
          m_position += isLong ? 3 : 1;
          return buffer.toString();
        }
        if (!isLong && (c == '\n' || c == '\r'))
        {
          throw error("Line end in string");
        }
        if (c == '\n')
        {
          m_line++;
        }
        if (c == '\\')
        {
          m_position++;
          buffer.append(readEscape());
        }
        else
        {
          buffer.append(c);
          m_position++;
        }
      }
    }

    private String readEscape() throws TurtleException
    {
      if (m_position >= m_text.length())
      {
        throw error("Unterminated escape");
      }
      char c = m_text.charAt(m_position++);
      switch (c)
      {
        case 't': return "\t";
        case 'b': return "\b";
        case 'n': return "\n";
        case 'r': return "\r";
        case 'f': return "\f";
        case '"': return "\"";
        case '\'': return "'";
        case '\\': return "\\";
        case 'u': return readHex(4);
        case 'U': return readHex(8);
        default:
          throw error("Invalid escape \\" + c);
      }
    }

    private String readHex(int digits) throws TurtleException
    {
      if (m_position + digits > m_text.length())
      {
        throw error("Incomplete unicode escape");
      }
      try
      {
        int codePoint = Integer.parseInt(m_text.substring(m_position, m_position + digits), 16);
        m_position += digits;
        return new String(Character.toChars(codePoint));
      }
      catch (IllegalArgumentException e)
      {
        throw error("Invalid unicode escape");
      }
    }

    /**
     * Reads &lt;...&gt; and returns the IRI text, escapes decoded but not yet resolved.
     */
    private String readIriRef() throws TurtleException
    {
      skipWhitespace();
      expect('<');
      StringBuffer buffer = new StringBuffer();
      while (true)
      {
        if (m_position >= m_text.length())
        {
          throw error("Unterminated IRI");
        }
        char c = m_text.charAt(m_position++);
        if (c == '>')
        {
          return buffer.toString();
        }
        if (c == '\\')
        {
          char kind = m_position < m_text.length() ? m_text.charAt(m_position++) : 0;
          if (kind == 'u')
          {
            buffer.append(readHex(4));
          }
          else if (kind == 'U')
          {
            buffer.append(readHex(8));
          }
          else
          {
            throw error("Invalid escape in IRI");
          }
        }
        else if (c <= ' ' || c == '<' || c == '"' || c == '{' || c == '}' || c == '|' || c == '^' || c == '`')
        {
          throw error("Invalid character in IRI");
        }
        else
        {
          buffer.append(c);
        }
      }
    }

    /**
     * Reads prefix:local and returns the expanded IRI.
     */
    private String readPrefixedName() throws TurtleException
    {
      int start = m_position;
      while (m_position < m_text.length() && m_text.charAt(m_position) != ':'
             && isNameChar(m_text.charAt(m_position)))
      {
        m_position++;
      }
      if (peek() != ':')
      {
        m_position = start;
        throw error("Expected an IRI, a prefixed name or a literal");
      }
      String prefix = m_text.substring(start, m_position);
      m_position++;
      String namespace = (String) m_prefixes.get(prefix);
      if (namespace == null)
      {
        throw error("Undeclared prefix: " + prefix);
      }
      return namespace + readName();
    }

    /**
     * Reads a local name or blank node label, with \ escapes decoded. A final '.' is left for the
     * statement.
     */
    private String readName() throws TurtleException
    {
      StringBuffer buffer = new StringBuffer();
      while (m_position < m_text.length())
      {
        char c = m_text.charAt(m_position);
        if (c == '\\')
        {
          if (m_position + 1 >= m_text.length() || LOCAL_ESCAPES.indexOf(m_text.charAt(m_position + 1)) < 0)
          {
            throw error("Invalid escape in name");
          }
          buffer.append(m_text.charAt(m_position + 1));
          m_position += 2;
        }
        else if (c == '.')
        {
          // Part of the name only when more name follows.
          if (m_position + 1 < m_text.length()
              && (isNameChar(m_text.charAt(m_position + 1)) || m_text.charAt(m_position + 1) == ':'))
          {
            buffer.append(c);
            m_position++;
          }
          else
          {
            break;
          }
        }
        else if (isNameChar(c) || c == ':' || c == '%')
        {
          buffer.append(c);
          m_position++;
        }
        else
        {
          break;
        }
      }
      return buffer.toString();
    }

    /**
     * Relative IRIs are resolved against the document's @base, if any.
     */
    private String resolve(String iri)
    {
      if (m_base == null || isAbsolute(iri))
      {
        return iri;
      }
      try
      {
        return new URI(m_base).resolve(new URI(iri)).toString();
      }
      catch (URISyntaxException e)
      {
        return m_base + iri;
      }
    }

    private static boolean isAbsolute(String iri)
    {
      int colon = iri.indexOf(':');
      if (colon <= 0)
      {
        return false;
      }
      for (int i = 0; i < colon; i++)
      {
        char c = iri.charAt(i);
        boolean valid = Character.isLetter(c) || (i > 0 && (isDigit(c) || c == '+' || c == '-' || c == '.'));
        if (!valid)
        {
          return false;
        }
      }
      return true;
    }

    /**
     * The empty IRI is a missing subject.
     */
    private static NmxField toResource(String iri)
    {
      if (iri.length() == 0)
      {
        return Token.BLANK_TOKEN;
      }
      return NmxFieldFactory.load(iri);
    }

    private boolean lookingAtKeyword(String keyword, boolean caseSensitive)
    {
      if (!m_text.regionMatches(!caseSensitive, m_position, keyword, 0, keyword.length()))
      {
        return false;
      }
      int end = m_position + keyword.length();
      if (end < m_text.length() && !isDelimiter(m_text.charAt(end)))
      {
        return false;
      }
      m_position = end;
      return true;
    }

    private static boolean isDelimiter(char c)
    {
      return c <= ' ' || c == '<' || c == '"' || c == '\'' || c == '[' || c == '(' || c == '#'
        || c == ';' || c == ',' || c == '.' || c == ']' || c == ')';
    }

    private static boolean isNameChar(char c)
    {
      return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '\u00B7' || c > '\u00BF';
    }

    private static boolean isDigit(char c)
    {
      return c >= '0' && c <= '9';
    }

    /**
     * Skips whitespace and comments.
     */
    private void skipWhitespace()
    {
      while (m_position < m_text.length())
      {
        char c = m_text.charAt(m_position);
        if (c == '\n')
        {
          m_line++;
          m_position++;
        }
        else if (c <= ' ')
        {
          m_position++;
        }
        else if (c == '#')
        {
          while (m_position < m_text.length() && m_text.charAt(m_position) != '\n')
          {
            m_position++;
          }
        }
        else
        {
          return;
        }
      }
    }

    /**
     * @return the next character, or 0 at the end of the text.
     */
    private char peek()
    {
      return m_position < m_text.length() ? m_text.charAt(m_position) : 0;
    }

    private void expect(char c) throws TurtleException
    {
      skipWhitespace();
      if (peek() != c)
      {
        throw error("Expected '" + c + "'");
      }
      m_position++;
    }

    private TurtleException error(String message)
    {
      int end = Math.min(m_text.length(), m_position + 20);
      String context = m_text.substring(Math.min(m_position, end), end);
      int newLine = context.indexOf('\n');
      if (newLine >= 0)
      {
        context = context.substring(0, newLine);
      }
      return new TurtleException("Line " + m_line + ": " + message + " at '" + context + "'");
    }
  }
}
