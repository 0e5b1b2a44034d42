package ca.syberia.rdf;

import ca.syberia.field.NmxField;

/**
 * Creates triples. A subject left out means no subject, and an object given without a flag is
 * taken as a literal.
 */
public final class TripleFactory
{
  private TripleFactory()
  {
  }

  public static Triple triple(NmxField subject, NmxField predicate, NmxField object)
  {
    return new Triple(subject, predicate, object);
  }

  public static Triple triple(NmxField subject, NmxField predicate, NmxField object, boolean isLiteral)
  {
    return new Triple(subject, predicate, object, isLiteral);
  }

  public static Triple triple(NmxField predicate, NmxField object, boolean isLiteral)
  {
    return new Triple(predicate, object, isLiteral);
  }

  public static Triple triple(NmxField subject, NmxField predicate, NmxField object, Triple.ObjectType objectType)
  {
    return new Triple(subject, predicate, object, objectType);
  }
}
