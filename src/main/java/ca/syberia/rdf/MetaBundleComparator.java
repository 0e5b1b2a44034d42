package ca.syberia.rdf;

import ca.syberia.field.NmxField;
import ca.syberia.field.RdfSchema;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Compares two versions of NMX metadata, or of the data that it describes, within the tree of
 * parts below one resource. The tree holds the resource, its parts, their parts and so on; parts
 * in an rdf:Seq are followed as MetaBundle.getParts follows them.
 */
public final class MetaBundleComparator
{
  private MetaBundleComparator()
  {
  }

  /**
   * Whether two versions of metadata are the same below a resource: the same resources in the
   * tree, each with the same triples and the same parts in the same order.
   * @param first one version of the metadata
   * @param second the other version
   * @param resource the root of the tree to compare
   * @throws SchemaException if a resource holds several sequences of parts
   */
  public static boolean areEqualBelowResource(RdfModelReadOnly first, RdfModelReadOnly second, NmxField resource)
    throws SchemaException
  {
    MetaBundle firstMeta = toMetaBundle(first);
    MetaBundle secondMeta = toMetaBundle(second);
    Set firstTree = getResourcesBelow(firstMeta, resource);
    if (!firstTree.equals(getResourcesBelow(secondMeta, resource)))
    {
      return false;
    }
    for (Iterator it = firstTree.iterator(); it.hasNext();)
    {
      NmxField subject = (NmxField) it.next();
      Set firstTriples = new HashSet(firstMeta.getWithSubject(subject).getTriples());
      Set secondTriples = new HashSet(secondMeta.getWithSubject(subject).getTriples());
      if (!firstTriples.equals(secondTriples)
          || !firstMeta.getParts(subject).equals(secondMeta.getParts(subject)))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Whether two versions of data hold the same rdf:value for every resource in the tree below a
   * resource, the tree being taken from the metadata.
   * @param meta the metadata that gives the tree
   * @param first one version of the data
   * @param second the other version
   * @param resource the root of the tree to compare
   * @throws SchemaException if a resource holds several sequences of parts
   */
  public static boolean areEqualValuesBelowResource(RdfModelReadOnly meta, RdfModelReadOnly first,
                                                    RdfModelReadOnly second, NmxField resource)
    throws SchemaException
  {
    for (Iterator it = getResourcesBelow(toMetaBundle(meta), resource).iterator(); it.hasNext();)
    {
      NmxField subject = (NmxField) it.next();
      Set firstValues = new HashSet(first.getObjectsWithSubjectPredicate(subject, RdfSchema.RDF_VALUE));
      Set secondValues = new HashSet(second.getObjectsWithSubjectPredicate(subject, RdfSchema.RDF_VALUE));
      if (!firstValues.equals(secondValues))
      {
        return false;
      }
    }
    return true;
  }

  private static MetaBundle toMetaBundle(RdfModelReadOnly model)
  {
    if (model instanceof MetaBundle)
    {
      return (MetaBundle) model;
    }
    return new MetaBundle(model.getTriples());
  }

  private static Set getResourcesBelow(MetaBundle meta, NmxField resource) throws SchemaException
  {
    Set result = new LinkedHashSet();
    addResourcesBelow(meta, resource, result);
    return result;
  }

  /**
   * A resource already in the tree is not followed again, so a loop of parts ends.
   */
  private static void addResourcesBelow(MetaBundle meta, NmxField resource, Set result) throws SchemaException
  {
    if (!result.add(resource))
    {
      return;
    }
    List parts = meta.getParts(resource);
    for (Iterator it = parts.iterator(); it.hasNext();)
    {
      addResourcesBelow(meta, (NmxField) it.next(), result);
    }
  }
}
