/*
 * Wraps a Triple so that its subject, predicate and type-0 object read back as full identifiers,
 * formed by joining a shared prefix onto the stored, possibly relative, fields. Each getter builds
 * its prefixed field on first use and caches it until setPrefix clears the caches. Sizing and
 * writing still use the unprefixed fields held by Triple, so the prefix changes what callers read
 * but not the bytes written. Two PrefixedTriples are equal when their prefixes, object types and
 * prefixed parts match.
 */
package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxString;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.field.Token;
import ca.syberia.field.TokenDictionary;
import ca.syberia.field.TokenException;
import ca.syberia.util.EqualsHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PrefixedTriple extends Triple
{
  private static final char SLASH = '/';
  /**
   * May be null, in which case makePrefixedField returns every field unchanged.
   */
  private NmxField m_prefix;
  /**
   * Cache of the prefixed subject; null means not yet built.
   */
  private NmxField m_prefixedSubject;
  private NmxField m_prefixedPredicate;
  private NmxField m_prefixedObject;

  public PrefixedTriple(NmxField prefix, DataInput stream, TokenDictionary tokens) throws IOException
  {
    super(stream, tokens);
    setPrefix(prefix);
  }

  public PrefixedTriple(NmxField prefix, DataInput stream) throws IOException
  {
    super(stream);
    setPrefix(prefix);
  }

  public PrefixedTriple(NmxField prefix, Triple triple)
  {
    super(triple);
    setPrefix(prefix);
  }

  public PrefixedTriple(NmxField prefix, String aSubject, String aPredicate, String anObject, boolean isLiteral)
  {
    super(aSubject, aPredicate, anObject, isLiteral);
    setPrefix(prefix);
  }

  public PrefixedTriple(NmxField prefix, String aSubject, String aPredicate, NmxField anObject, boolean isLiteral)
  {
    super(aSubject, aPredicate, anObject, isLiteral);
    setPrefix(prefix);
  }

  public PrefixedTriple(NmxField prefix, NmxField aSubject, NmxField aPredicate, NmxField anObject, boolean isLiteral)
  {
    super(aSubject, aPredicate, anObject, isLiteral);
    setPrefix(prefix);
  }

  public PrefixedTriple(NmxField prefix, NmxField aSubject, NmxField aPredicate, NmxField anObject, byte objectType)
  {
    super(aSubject, aPredicate, anObject, objectType);
    setPrefix(prefix);
  }

  /**
   * Clearing the three caches is what keeps the getters consistent after a prefix change; without
   * it they would keep returning fields joined onto the old prefix.
   */
  public void setPrefix(NmxField prefix)
  {
    m_prefix = prefix;
    m_prefixedSubject = null;
    m_prefixedPredicate = null;
    m_prefixedObject = null;
  }

  public NmxField getPrefix()
  {
    return m_prefix;
  }

  public NmxField getSubjectField()
  {
    if (m_prefixedSubject == null)
    {
      NmxField subject = super.getSubjectField();
      // A missing stored subject stands for the prefix itself, so such a triple reads back with
      // the prefix as its subject, or null when there is no prefix.
      if (subject == null)
      {
        m_prefixedSubject = m_prefix;
      }
      else
      {
        m_prefixedSubject = makePrefixedField(subject);
      }
    }
    return m_prefixedSubject;
  }

  public NmxField getPredicateField()
  {
    if (m_prefixedPredicate == null)
    {
      NmxField predicate = super.getPredicateField();
      // A null predicate is returned without caching, so each call checks the stored field again.
      if (predicate == null)
      {
        return null;
      }
      m_prefixedPredicate = makePrefixedField(predicate);
    }
    return m_prefixedPredicate;
  }

  public NmxField getObjectField()
  {
    // only objects of type 0 get the prefix
    if (getObjectType() == 0)
    {
      if (m_prefixedObject == null)
      {
        NmxField object = super.getObjectField();
        if (object == null)
        {
          return null;
        }
        m_prefixedObject = makePrefixedField(object);
      }
      return m_prefixedObject;
    }
    else
    {
      return super.getObjectField();
    }
  }

  /**
   * Returns the field unchanged when there is no prefix or the field reports itself complete, and
   * the prefix alone for a blank token or a string starting with '/'. Otherwise it tries a
   * token-level join and falls back to joining strings when either side is not token-ready.
   */
  private NmxField makePrefixedField(NmxField field)
  {
    if (m_prefix == null || field.isComplete())
    {
      return field;
    }

    if (Token.BLANK_TOKEN.equals(field) 
        || (field instanceof NmxString && field.getString().charAt(0) == SLASH))
    {
      return m_prefix;
    }

    if (m_prefix.isTokenReady() && field.isTokenReady())
    {
      try
      {
        // A TokenException from the factory is caught so that the string join below still gives a
        // result.
        return NmxFieldFactory.addSuffixToUri(m_prefix, field);
      }
      catch (TokenException e)
      {}
    }
    return makePrefixedField(field.getString());
  }

  private NmxField makePrefixedField(String field)
  {
    String result = null;
    if (m_prefix != null)
    {
      // A slash is added only when neither side supplies one: prefix "a/b" with field "c" gives
      // "a/b/c", and prefix "a/b/" with field "c" also gives "a/b/c".
      if (m_prefix.toString().charAt(m_prefix.length() - 1) != SLASH && field.charAt(0) != SLASH)
      {
        result = new StringBuffer().append(m_prefix.getString()).append(SLASH).append(field).toString();
      }
      else
      {
        result = new StringBuffer().append(m_prefix).append(field).toString();
      }
    }
    else
    {
      result = field;
    }
    return NmxFieldFactory.load(result);
  }

  /**
   * Counts the stored subject only when it exists and isSubjectPresent holds, the same condition
   * write uses.
   */
  protected int calculateSubjectSize()
  {
    if (super.getSubjectField() != null && isSubjectPresent())
    {
      return super.getSubjectField().getByteSize();
    }
    return 0;
  }

  protected int calculatePredicateSize()
  {
    // An rdf:value predicate counts as zero bytes because write leaves it out.
    if (super.getPredicateField() != null && !isRdfValuePredicate())
    {
      return super.getPredicateField().getByteSize();
    }
    return 0;
  }

  protected int calculateObjectSize()
  {
    Object object = super.getObjectField();

    if (object == null)
    {
      return 0;
    }

    // Types 0 and 1 are written as the field itself, so their size is the field's byte size; other
    // types use Triple's own sizing, matching writeObject.
    if (getObjectType() != 0 && getObjectType() != 1)
    {
      return super.calculateObjectSize();
    }

    return  super.getObjectField().getByteSize();
  }

  protected boolean isRdfValuePredicate()
  {
    return PredefinedTokens.RDF_VALUE.equals(super.getPredicateField());
  }

  /**
   * Writes the stored, unprefixed fields after the first byte in subject, predicate, object order,
   * with the same subject and predicate conditions the size methods use.
   */
  @Override
    public void write(DataOutput stream)
    throws IOException
  {
    writeFirstByte(stream);
    if (isSubjectPresent())
    {
      super.getSubjectField().write(stream);
    }
    if (!isRdfValuePredicate())
    {
      super.getPredicateField().write(stream);
    }
    writeObject(stream);
  }

  private void writeObject(DataOutput stream)
    throws IOException
  {
    if (getObjectType() != 0 && getObjectType() != 1)
    {
      super.writeObject(super.getObjectField(), stream);
    }
    else
    {
      super.getObjectField().write(stream);
    }
  }

  @Override
    public boolean equals(Object obj)
  {
    // Anything that is not a PrefixedTriple, including a plain Triple, is compared by Triple's
    // equals.
    if (!(obj instanceof PrefixedTriple))
    {
      return super.equals(obj);
    }
    PrefixedTriple that = (PrefixedTriple) obj;
    // The getters are used, so prefixed values are compared, and each side's caches are filled as
    // a side effect.
    return EqualsHelper.equalsCheckingNull(getPrefix(), that.getPrefix())
      && getObjectType() == that.getObjectType()
      && EqualsHelper.equalsCheckingNull(getSubjectField(), that.getSubjectField())
      && EqualsHelper.equalsCheckingNull(getPredicateField(), that.getPredicateField())
      && EqualsHelper.equalsCheckingNull(getObjectField(), that.getObjectField());
  }
}
