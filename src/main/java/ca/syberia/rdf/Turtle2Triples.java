package ca.syberia.rdf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class handles the conversion of a turtle-format (Terse RDF Triple Language - TTL)
 * RDF document into an array of individual RDF triples (subject, predicate, object).
 * 
 */
public class Turtle2Triples
{
  /**
   * States 0 to 8 drive parse(); each token moves the machine to the state that names what the
   * next token must be.
   */
  private static final int FIND_PREFIX_LABEL_OR_SUBJECT = 0;  // use when expecting start of RDF document (@prefix or subject)
  private static final int FIND_SUBJECT    = 1;  // after previous subject/predicate/object set, expect a new subject
  private static final int FIND_PREFIX_NAME = 2; // use when expecting a prefix name
  private static final int FIND_PREFIX_VALUE = 3; // use when expecting a prefix value
  private static final int FIND_DOT = 4; // when expecting a prefix declaration's . continuation symbol
  private static final int FIND_PREDICATE=5; // after subject has been found, expect predicte
  private static final int FIND_OBJECT=6; // After predicate has been found, expect object
  private static final int FIND_SEMICOLON_DOT_OR_COMMA = 7;
  private static final int PARSE_ERROR = 8;
  
  private String m_object;
  private String m_predicate;

  private HashMap m_prefixes = new HashMap();
  private String m_prefixName;
  private int m_lastGoodState;
  private int m_state = FIND_PREFIX_LABEL_OR_SUBJECT;
  private String m_subject;
  private ArrayList m_triples = new ArrayList();
  private String m_ttlDoc = "";
  private int m_beginTokenIndex = 0;
  private int m_endTokenIndex = 0;
  private int m_documentLength = 0;
  private boolean m_tokenIsIri = false;
  
  /**
   * Constructor
   * 
   * @param _ttlDoc The RDF turtle-format document to parse
   */
  public Turtle2Triples (String _ttlDoc)
  {
    m_ttlDoc = _ttlDoc;
    m_documentLength = _ttlDoc.length();    
  }
  
  /**
   * Get the Triple at the supplied zero-based index.
   * 
   * @param index The Triple's 0-based index
   * @return The Triple or null if index was not found.
   */
  public Triple getTriple(int index)
  {
    // A negative index is passed to ArrayList.get(), which throws instead of returning null.
    if (index < m_triples.size())
    {
      return (Triple)m_triples.get(index);
    }
    else
      return null;
  }
  
  /**
   * Get all the parsed triples.
   * 
   * @return All of the parsed triples in a List.
   */
  public List getTriples()
  {
    // This is the parser's own list, so a later clear() empties it for the caller too.
    return m_triples;
  }
  
  /**
   * Reset this object to an empty state.
   *
   */
  public void clear()
  {
    m_prefixes.clear();
    m_state = FIND_PREFIX_LABEL_OR_SUBJECT;
    m_beginTokenIndex = 0;
    m_endTokenIndex = 0;
    m_triples.clear();
    m_ttlDoc = "";
    m_documentLength = 0;
  }
  
  /**
   * Parse the turtle document into triples.
   * 
   * @throws TurtleException
   */
  public void parse() throws TurtleException
  {
    String lastToken = null;
    for (String token = getNextToken();
          token != null;
          token = getNextToken())
    {
      // An empty token appears when the document starts with whitespace: at index 0 the default
      // branch finds whitespace at once and cuts a zero-length token.
      if (token.startsWith("#")|| token.length() == 0)
        continue;
      lastToken = token;
      switch (m_state)
      {
        case FIND_PREFIX_LABEL_OR_SUBJECT:
        {
          if (token.equals("@prefix"))
          {
            // have prefix, next expecting prefix name (like om:, rdf:, etc)
            m_state = FIND_PREFIX_NAME;
            break;
          }
          // no break, it must be a subject to treat it as such by next case
        }
        case FIND_SUBJECT:
        {
          m_subject = replacePrefix(token);
          m_state = FIND_PREDICATE;
          break;
        }
        case FIND_PREFIX_NAME:
        {
          // looks like : "rdf:" so take substring to colon
          if (token.indexOf(":") < 0)
          {
            m_lastGoodState = m_state;
            m_state = PARSE_ERROR;
            break;
          }
          m_prefixName = token.substring(0,token.indexOf(":"));
          // expecting prefix value next
          m_state = FIND_PREFIX_VALUE;
          break;
        }
        // A value written as <...> arrives without its brackets, so replacePrefix() can append the
        // local name directly.
        case FIND_PREFIX_VALUE:
        {
          // save the prefix value
          m_prefixes.put(m_prefixName, token);
          // next expecting . symbol
          m_state = FIND_DOT;
          break;
        }
        case FIND_DOT:
        {
          if (token.equals("."))
          {
            m_state = FIND_PREFIX_LABEL_OR_SUBJECT;
            break;
          }
          // else error, expected a .
          m_lastGoodState = m_state;
          m_state = PARSE_ERROR;
          break;
        }
        // writeTriples() ends every predicate line with ';', so a '.' can arrive here after a ';'
        // as well as directly after a subject.
        case FIND_PREDICATE:
        {
          // hit a . when expecting a PREDICATE means end of triples set
          if (token.length() == 1 && token.charAt(0) == '.')
          {
            m_state = FIND_PREFIX_LABEL_OR_SUBJECT;
            break;
          }
          m_predicate = replacePrefix(token);
          m_state = FIND_OBJECT;
          break;
        }
        case FIND_OBJECT:
        {
          boolean isLiteral = false;
          if (token.charAt(0) == '"')
          {
            // Tokens reaching here are never empty, because empty ones are skipped at the top of
            // the loop.
            m_object = token.substring(1, token.length() - 1);
            isLiteral = true;
          }
          else
          {
            m_object = replacePrefix(token);
          }
          if (m_subject == "" ||
              m_predicate == "" ||
              m_object == null) // an empty literal is a value
          {
            // missing something, bad juju
            m_lastGoodState = m_state;
            m_state = PARSE_ERROR;
            break;
          }
          Triple triple = new Triple(m_subject, m_predicate, m_object, isLiteral);
          m_triples.add(triple);
          m_state = FIND_SEMICOLON_DOT_OR_COMMA;
          break;
        }
        case FIND_SEMICOLON_DOT_OR_COMMA:
        {
          if (token.charAt(0) == '.')
          {
            m_state = FIND_PREFIX_LABEL_OR_SUBJECT;
            break;
          }
          else if (token.charAt(0) == ';')
          {
            m_state = FIND_PREDICATE;
            break;
          }
          else if (token.charAt(0) == ',')
          {
            m_state = FIND_OBJECT;
            break;
          }
          // else problem
          m_lastGoodState = m_state;
          m_state = PARSE_ERROR;
          break;
        }
        // Within the document this state acts on the token read after the rejected one, and that
        // later token is what the exception reports. m_lastGoodState names the state that rejected
        // the earlier token.
        case PARSE_ERROR:
        {
          throw parseError(token);
        }
      }
      // Checked after the token is handled, so the last token is still processed. -1 means the
      // tokenizer reached the end of the document.
      if (m_beginTokenIndex < 0 ||
          m_endTokenIndex < 0)
      {
        break;
      }
    }
    // An error state left by the last token is acted on here, however the loop ended (end of the
    // document, a final comment, or a last token with no whitespace after it).
    if (m_state == PARSE_ERROR)
    {
      throw parseError(lastToken);
    }
  }
  
  private TurtleException parseError(String token)
  {
    m_subject = "";
    Triple lastTripleParsed = null;
    if (m_triples == null ||
        m_triples.size() == 0)
      ;
    else
      lastTripleParsed = (Triple)m_triples.get(m_triples.size()-1);
    clear();
    return new TurtleException(m_lastGoodState, token, lastTripleParsed);
  }
  
  protected int findNextNonWhiteSpace(int fromIndex)
  {
    int nextNonWhiteSpace;
    // Whitespace here means any char at or below ' ', which includes tabs, carriage returns and
    // newlines.
    for (nextNonWhiteSpace = fromIndex; 
          (nextNonWhiteSpace < m_documentLength && (m_ttlDoc.charAt(nextNonWhiteSpace) <= ' ')); 
          nextNonWhiteSpace++);
    if (nextNonWhiteSpace == m_documentLength)
    {
      return -1;
    }
    return nextNonWhiteSpace;
  }
  
  protected int findNextWhiteSpace(int fromIndex)
  {
    int nextWhiteSpace;
    for (nextWhiteSpace = fromIndex; 
          (nextWhiteSpace < m_documentLength && (m_ttlDoc.charAt(nextWhiteSpace) > ' ')); 
          nextWhiteSpace++);
    // If no whitespace follows before the end of the document this returns -1, and getNextToken()
    // then returns null. A final token is therefore only returned when whitespace comes after it.
    if (nextWhiteSpace == m_documentLength)
    {
      return -1;
    }
    return nextWhiteSpace;
  }

  /**
   * Returns null if there are no tokens left.
   * Also sets m_beginTokenIndex = -1 as signal to quit.
   * 
   * @return the next token, or null
   * @throws TurtleException
   */
  private String getNextToken() throws TurtleException
  {
    // -1 in either index is the end-of-document signal set by the scanning methods.
    if (m_beginTokenIndex >= m_documentLength || 
        m_beginTokenIndex == -1 ||
        m_endTokenIndex == -1)
      return null;
    String answer;
    int startNextToken;
    m_tokenIsIri = false;
    switch (m_ttlDoc.charAt(m_beginTokenIndex))
    {
      case '<' :
      {
        m_tokenIsIri = true;
        m_beginTokenIndex++;
        m_endTokenIndex = m_ttlDoc.indexOf(">", m_beginTokenIndex);
        if (m_endTokenIndex < 0)
        {
          throw new TurtleException("Could not find closing > for < starting at char: "+m_beginTokenIndex);
        }
        startNextToken = m_endTokenIndex+1;
        break;
      }
      case '"' :
      {
        // The token keeps both quote characters; FIND_OBJECT strips them and marks the object as a
        // literal.
        m_endTokenIndex = m_ttlDoc.indexOf("\"", m_beginTokenIndex+1) + 1;
        // a missing closing quote leaves the index at 0
        if (m_endTokenIndex <= 0)
        {
          throw new TurtleException("Could not find closing \" for \" starting at char: "+m_beginTokenIndex);
        }
        startNextToken = m_endTokenIndex;
        break;
      }
      case '#' :
      {
        m_endTokenIndex = m_ttlDoc.indexOf("\n", m_beginTokenIndex);
        if (m_endTokenIndex < 0)
        {
          throw new TurtleException("Expected matching newline for # starting at char: "+m_beginTokenIndex);
        }
        // The post-increment sets startNextToken to the newline's own index, while m_endTokenIndex
        // moves one past it. The token therefore ends with the newline, e.g. "# note\n", and
        // parse() skips it because it starts with '#'. A comment with no newline after it throws.
        startNextToken = m_endTokenIndex++;
        break;
      }
      default:
      {
        m_endTokenIndex = findNextWhiteSpace(m_beginTokenIndex);
        startNextToken = m_endTokenIndex;
      }
    }
    if (m_endTokenIndex == -1)
      return null;
    answer = m_ttlDoc.substring(m_beginTokenIndex, m_endTokenIndex);
    m_beginTokenIndex = findNextNonWhiteSpace(startNextToken);
    
    return answer;
  }

  private String replacePrefix(String element)
  {
    if (m_tokenIsIri || element.indexOf("http:")==0)
    {
      return element;
    }
    int index = element.indexOf(":");
    if (index == -1)
    {
      return element;
    }
    String prefValue = (String)m_prefixes.get(element.substring(0,index));
    if (prefValue != null)
    {
      return prefValue+element.substring(index+1);
    }
    else
    {
      return element.substring(index+1);
    }
  }

}
