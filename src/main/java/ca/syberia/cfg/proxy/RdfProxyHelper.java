package ca.syberia.cfg.proxy;

import ca.syberia.cfg.ConfigSchema;
import ca.syberia.field.NmxField;
import ca.syberia.field.NmxFieldFactory;
import ca.syberia.field.NmxSchema;
import ca.syberia.rdf.MetaBundle;
import ca.syberia.rdf.SchemaException;
import ca.syberia.rdf.Triple;
import ca.syberia.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Completes the RDF that an external configuration owner sends. The entries of its template
 * owners may be given in its data only; their metadata is then made from the metadata of their
 * template, the way the entries of a local template owner get theirs: entry number n of a
 * template is the template's resources indexed by n.
 */
public final class RdfProxyHelper
{
   private RdfProxyHelper()
   {
   }

   /**
    * For every entry of a template owner that the data holds values for and the metadata does
    * not describe, copies the metadata of the template's resources to the entry's resources and
    * makes the entry a part of its owner.
    *
    * @param data the owner's data; nothing is done if it is null
    * @param metadata the owner's metadata, completed in place
    */
   public static void generateTemplatedMetadataIfNecessary(MetaBundle data, MetaBundle metadata)
   {
      if (data == null || metadata == null)
      {
         return;
      }
      Set dataSubjects = new HashSet(data.getSubjects());
      Set entryNumbers = getIndexes(dataSubjects);
      if (entryNumbers.isEmpty())
      {
         return;
      }
      List templateTriples = new ArrayList(metadata.getWithPredicate(ConfigSchema.TERMS_TEMPLATE).getTriples());
      for (Iterator it = templateTriples.iterator(); it.hasNext();)
      {
         Triple triple = (Triple) it.next();
         NmxField owner = triple.getSubjectField();
         NmxField template = triple.getObjectField();
         Set templateResources = new LinkedHashSet();
         addTree(metadata, template, templateResources);
         for (Iterator numbers = entryNumbers.iterator(); numbers.hasNext();)
         {
            int number = ((Integer) numbers.next()).intValue();
            NmxField entry = NmxFieldFactory.makeIndexed(template, number);
            if (metadata.getType(entry) == null && hasEntryData(dataSubjects, templateResources, number))
            {
               addEntryMetadata(metadata, templateResources, number);
               metadata.addPart(owner, entry);
               if (Log.isDebug())
               {
                  Log.debug(RdfProxyHelper.class, 1, "Made the metadata of " + entry + " from " + template);
               }
            }
         }
      }
   }

   /**
    * @return the indexes of the indexed resources among the subjects, in ascending order.
    */
   private static Set getIndexes(Collection subjects)
   {
      Set result = new TreeSet();
      for (Iterator it = subjects.iterator(); it.hasNext();)
      {
         int index = NmxFieldFactory.getIndex((NmxField) it.next());
         if (index >= 0)
         {
            result.add(Integer.valueOf(index));
         }
      }
      return result;
   }

   /**
    * Adds the resource and its parts at any depth to the tree.
    */
   private static void addTree(MetaBundle metadata, NmxField resource, Set tree)
   {
      if (!tree.add(resource))
      {
         return;
      }
      for (Iterator it = getParts(metadata, resource).iterator(); it.hasNext();)
      {
         addTree(metadata, (NmxField) it.next(), tree);
      }
   }

   private static List getParts(MetaBundle metadata, NmxField resource)
   {
      try
      {
         return metadata.getParts(resource);
      }
      catch (SchemaException e)
      {
         Log.warning(RdfProxyHelper.class, 2, "Cannot read the parts of " + resource, e);
         return new ArrayList();
      }
   }

   /**
    * @return true if the data holds a resource of entry number of the template.
    */
   private static boolean hasEntryData(Set dataSubjects, Set templateResources, int number)
   {
      for (Iterator it = templateResources.iterator(); it.hasNext();)
      {
         if (dataSubjects.contains(NmxFieldFactory.makeIndexed((NmxField) it.next(), number)))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Copies the triples of each template resource to the resource indexed by the entry number,
    * with the template resources they refer to indexed too, and links the copies as the template
    * resources are linked, in the same order.
    */
   private static void addEntryMetadata(MetaBundle metadata, Set templateResources, int number)
   {
      for (Iterator it = templateResources.iterator(); it.hasNext();)
      {
         NmxField resource = (NmxField) it.next();
         NmxField entryResource = NmxFieldFactory.makeIndexed(resource, number);
         List triples = new ArrayList(metadata.getWithSubject(resource).getTriples());
         for (Iterator tripleIt = triples.iterator(); tripleIt.hasNext();)
         {
            Triple triple = (Triple) tripleIt.next();
            if (NmxSchema.DC_HASPART.equals(triple.getPredicateField()))
            {
               continue;
            }
            NmxField object = triple.getObjectField();
            if (templateResources.contains(object))
            {
               object = NmxFieldFactory.makeIndexed(object, number);
            }
            metadata.addTriple(new Triple(entryResource, triple.getPredicateField(), object, triple.getObjectType()));
         }
         for (Iterator parts = getParts(metadata, resource).iterator(); parts.hasNext();)
         {
            NmxField part = (NmxField) parts.next();
            NmxField entryPart = NmxFieldFactory.makeIndexed(part, number);
            try
            {
               int order = metadata.getOrderForPart(resource, part);
               if (order < 0)
               {
                  metadata.addPart(entryResource, entryPart);
               }
               else
               {
                  metadata.addOrderedPart(entryResource, entryPart, order);
               }
            }
            catch (SchemaException e)
            {
               Log.warning(RdfProxyHelper.class, 3, "Cannot add " + entryPart + " to " + entryResource, e);
            }
         }
      }
   }
}
