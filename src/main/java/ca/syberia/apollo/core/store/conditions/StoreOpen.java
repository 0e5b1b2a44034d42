/*
 * Condition that holds when a store exists and the default store is not closed. Like the other
 * store conditions, the static helpers evaluate a replaceable shared delegate.
 */
package ca.syberia.apollo.core.store.conditions;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;

/**
 * The store is open
 *
 */
public class StoreOpen extends AbstractDescriptiveCondition {

    //---------- constants ----------
    private static final String STORE_IS_OPEN = 
            "Store is open";
    private static final String STORE_IS_NOT_OPEN = 
        "Store is not open";


    //---------- fields ----------
    protected static DescriptiveCondition m_delegate 
            = new StoreOpen();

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

    public boolean checkCondition() {
        // StoreExists.is() goes through that class's static delegate, so replacing it changes this
        // result too. The && short-circuits, so the default store is not asked about being closed
        // when no store exists.
        return StoreExists.is() && ! DefaultStoreFinder.get().isClosed();
    }

    
    //---------- explanation methods ----------
    public String why() {
        return STORE_IS_OPEN;
    }
    public String whyNot() {
        return STORE_IS_NOT_OPEN;
    }

}
