/*
 * Store resource owner variant that overrides two sizing hooks and is registered through its own
 * single-instance factory.
 */
package ca.syberia.apollo.configuration;

import ca.syberia.util.Log;

public class DebugTaurusStoreResourceOwner extends TaurusStoreResourceOwner
{
   /**
    * 1024 * 1024 * 1024 = 1,073,741,824 bytes; the long cast keeps the product from overflowing
    * int.
    */
   private static final long EXTRA_SPACE_NEEDED  = (long) 1024 * 1024 * 1024;

   private static final String DEFAULT_SIZE = "1000";

   /**
    * Throws IllegalStateException if any store resource owner instance already exists.
    */
   public static void createInstance()
   {
      if (instance() == null)
         setInstance(new DebugTaurusStoreResourceOwner());
      else
      {
         Log.error("StoreResourceOwner", 1, "Can not create a second instance of StoreResourceOwner");

         throw new IllegalStateException("Can not create a second instance of StoreResourceOwner");

      }

      return;
   }

   protected long getExtraSpaceToLeaveWithFull()
   {
      return EXTRA_SPACE_NEEDED;
   }

   protected String getDefaultStoreSize()
   {
      return DEFAULT_SIZE;
   }
   
}
