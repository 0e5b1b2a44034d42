/*
 * Condition that holds when a store exists and the default store reports itself ready. The static
 * helpers evaluate a replaceable shared delegate.
 */
package ca.syberia.apollo.core.store.conditions;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;

/**
 * The store is ready
 *
 */
public class StoreReady extends AbstractDescriptiveCondition {

    //---------- constants ----------
    private static final String STORE_NOT_READY = 
            "Store not ready";
    private static final String STORE_IS_READY = 
        "Store is ready";


    //---------- fields ----------
    private StoreExists m_storeExists = new StoreExists();

    /**
     * Built during class initialisation, so its own StoreExists instance is created along with it.
     */
    protected static DescriptiveCondition m_delegate 
            = new StoreReady();


    //---------- static methods ----------
    static public boolean is() {
        return get().conditionMet();
    }

    static public boolean not() {
        return !is();
    }

    static public DescriptiveCondition get() {
        return m_delegate;
    }
    
    static public void set(DescriptiveCondition condition) {
        m_delegate = condition;
    }

    
    //---------- explanation methods ----------
    public String why() {
        return STORE_IS_READY;
    }

    public String whyNot() {
        return STORE_NOT_READY;
    }

    
    //---------- processing ----------
    public boolean checkCondition() {
        // Uses this class's own StoreExists instance directly, not StoreExists.is(), so a delegate
        // installed with StoreExists.set() does not affect this check. Readiness is only asked for
        // once existence holds.
        return m_storeExists.conditionMet() && DefaultStoreFinder.get().isReady();
    }
   
}
