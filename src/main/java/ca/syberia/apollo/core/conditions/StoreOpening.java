package ca.syberia.apollo.core.conditions;

import ca.syberia.apollo.core.store.StoreControlLocator;
import ca.syberia.util.GlobalServiceLocator;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;

public class StoreOpening extends AbstractDescriptiveCondition {

   private static final String STORE_IS_OPENING
                  = "Store is opening";
   private static final String STORE_IS_NOT_OPENING
                  = "Store is not opening";
   
   /**
    * is() and not() go through get(), so set() swaps what they report; reset() restores a fresh
    * default.
    */
   private static DescriptiveCondition s_delegate = new StoreOpening();

    /**
     * checks if not() returns false
     * @return
     */
    public static boolean is() {
        return get().conditionMet();
    }
    
    /**
     * is=>false
     * not=>true
     * @return
     */
    public static boolean not() {
        return !is();
    }
    
    /**
     * get the DescriptiveCondition
     * @return
     */
    public static DescriptiveCondition get() {
        return s_delegate;
    }

    /**
     * set the delegate
     * @param condition
     */
    public static void set(DescriptiveCondition condition) {
        s_delegate = condition;
    }
   
   /**
    * condition indicating the store is being opened.
    */
   public boolean checkCondition() {
      // Needs the global service locator to be a StoreControlLocator, else ClassCastException; the
      // store control is queried on each call.
      return ((StoreControlLocator)GlobalServiceLocator.getServiceLocator()).getStoreControl().isOpeningStore();
   }
   
   /**
    * why its true
    */
   public String why() {
       return STORE_IS_OPENING;
   }
   
   /**
    * why it isn't true
    */
   public String whyNot() {
       return STORE_IS_NOT_OPENING;
   }

   public static void reset() {
      set(new StoreOpening());
   }
}
