package ca.syberia.apollo.core.conditions;

import ca.syberia.apollo.core.store.conditions.StoreReady;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;

/**
 * Condition broadly indicates the AcquisitionManager is ready to handle data packets.
 */
public class AcquisitionManagerReady extends AbstractDescriptiveCondition {

    private static final String ACQMANAGER_READY = "Acquisition Manager is ready";
    private static final String ACQMANAGER_DOES_NOT_READY = "Acquisition manager is not ready";
    
    /**
     * Shared instance behind is() and not(); there is no set(), so it cannot be replaced.
     */
    private static DescriptiveCondition s_delegate = new AcquisitionManagerReady();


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
     * condition inidcating we are ready to accept data from the
     * AcquisitionManager.
     */
    protected boolean checkCondition() {
        // Readiness comes only from StoreReady; nothing about the acquisition manager itself is
        // read here.
        return StoreReady.is();
    }
    
    /**
     * why its true
     */
    public String why() {
        return ACQMANAGER_READY;
    }
    
    /**
     * why it isn't true
     */
    public String whyNot() {
        return ACQMANAGER_DOES_NOT_READY;
    }
 
}
