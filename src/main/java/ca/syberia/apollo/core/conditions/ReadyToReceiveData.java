package ca.syberia.apollo.core.conditions;

import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;

public class ReadyToReceiveData extends AbstractDescriptiveCondition {
    private static DescriptiveCondition s_delegate = new ReadyToReceiveData();
    
    /**
     * ready to process data
     * @return
     */
    public static boolean is() {
        return get().conditionMet();
    }
    
    /**
     * not ready to process data
     * @return
     */
    public static boolean not() {
        return !is();
    }
    
    /**
     * get the delgated {@link DescriptiveCondition}
     * @return
     */
    public static DescriptiveCondition get() {
        return s_delegate;
    }
    
    /**
     * AcquisitionManagerReady && StoreReady
     * @return 
     */
    protected boolean checkCondition() {
        // The default AcquisitionManagerReady already rests on StoreReady alone, so the second
        // term adds nothing until that condition changes; && stops at the first false.
        return AcquisitionManagerReady.is() && StoreReady.is();
    }

    /**
     * why is its ready to process data.
     * @return
     */
    public String why() {
        return "Is ready to process data";
    }

    /**
     * why is it not ready to process data.
     * @return
     */
    public String whyNot() {
        return "Is not ready to process data";
    }
}
