/*
 * Orders store specifications by date, oldest first, so that equal dates compare as 0.
 */
package ca.syberia.apollo.core.store.registry;

import java.util.Comparator;

public class StoreSpecificationDateComparator implements
      Comparator<StoreSpecification>
{
   public int compare(StoreSpecification storeSpec1, StoreSpecification storeSpec2)
   {
      // Both dates must be non-null; for example, 1000 ms against 2000 ms gives -1.
      if (storeSpec1.getDate().before(storeSpec2.getDate()))
         return -1;
      else
         if (storeSpec1.getDate().after(storeSpec2.getDate()))
            return 1;
         else
            return 0;
   }
}
