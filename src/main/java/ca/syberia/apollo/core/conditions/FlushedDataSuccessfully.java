/*
 * Condition that is met when the store acquisition reports its last flush succeeded. is() and
 * not() go through the replaceable static delegate, so after set they report the new condition
 * instead.
 */
package ca.syberia.apollo.core.conditions;

import ca.syberia.apollo.core.acq.store.StoreAcquisitionFinder;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;

public class FlushedDataSuccessfully extends AbstractDescriptiveCondition {

    private static DescriptiveCondition s_delegate = new FlushedDataSuccessfully();
    
    /**
     * is flushed successfully
     * @return
     */
    public static boolean is() {
        // Evaluates through the delegate, which need not be this class.
        return get().conditionMet();
    }
    
    /**
     * is NOT flushed successfully.
     * @return
     */
    public static boolean not() {
        return !is();
    }
    
    /**
     * get the delegate condition 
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
        // Replaces the delegate for every later is(), not() and get() call.
        s_delegate = condition;
    }
    
    public String why() {
        return "Successfully flushed data";
    }

    public String whyNot() {
        return "Did not successfully flush data";
    }

    /**
     * check condition
     */
    public boolean checkCondition() {
        // Asks the store acquisition found by StoreAcquisitionFinder each time, so no state is
        // kept here.
        return StoreAcquisitionFinder.get().isFlushSucceeded();
    }
}
