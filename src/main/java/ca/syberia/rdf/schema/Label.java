package ca.syberia.rdf.schema;

import ca.syberia.field.NmxField;
import ca.syberia.field.NmxSchema;
import ca.syberia.field.NmxString;
import ca.syberia.field.RdfSchema;
import ca.syberia.rdf.PrefixedTriple;
import ca.syberia.rdf.Triple;

/**
 * The label of a resource: either the label text itself, written as a literal rdfs:label, or a
 * reference to the resource whose value is the label, written under the label reference
 * predicate. This is how MetaBundle.setLabel stores the two kinds.
 */
public class Label
{
  private final NmxField m_label;
  private final boolean m_isReference;

  /**
   * A label with the given text.
   */
  public Label(String label)
  {
    this(NmxString.getLiteral(label), false);
  }

  /**
   * A label with the given field as its text.
   */
  public Label(NmxField label)
  {
    this(label, false);
  }

  /**
   * @param label the label text, or the resource that holds it if isReference is true
   * @param isReference true if label is a reference to the resource whose value is the label
   */
  public Label(NmxField label, boolean isReference)
  {
    m_label = label;
    m_isReference = isReference;
  }

  /**
   * @return the label text, or the referenced resource for a reference.
   */
  public NmxField get()
  {
    return m_label;
  }

  public boolean isReference()
  {
    return m_isReference;
  }

  /**
   * The predicate under which this label is stored.
   */
  public NmxField getPredicate()
  {
    return m_isReference ? NmxSchema.TERMS_LABEL_REFERENCE : RdfSchema.RDF_LABEL;
  }

  /**
   * Gets the triple that gives this label to a resource.
   * @param prefix the prefix of the bundle the triple is for, or null if it has none; with a
   *   prefix the triple is a PrefixedTriple, as MetaBundle creates them
   * @param resource the labelled resource
   */
  public Triple getTriple(NmxField prefix, NmxField resource)
  {
    if (prefix == null)
    {
      return new Triple(resource, getPredicate(), m_label, !m_isReference);
    }
    return new PrefixedTriple(prefix, resource, getPredicate(), m_label, !m_isReference);
  }

  /**
   * The label text, or the referenced resource for a reference.
   */
  public String toString()
  {
    return m_label == null ? "" : m_label.getString();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof Label))
    {
      return false;
    }
    Label that = (Label) obj;
    return m_isReference == that.m_isReference
      && (m_label == null ? that.m_label == null : m_label.equals(that.m_label));
  }

  public int hashCode()
  {
    return (m_label == null ? 0 : m_label.hashCode()) * 2 + (m_isReference ? 1 : 0);
  }
}
