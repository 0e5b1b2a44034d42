/*
 * Condition that holds when the store registry reports a default store. The static is() and not()
 * helpers go through a shared delegate that set() can replace, so callers of is() get whatever
 * check was last installed.
 */
package ca.syberia.apollo.core.store.conditions;

import ca.syberia.apollo.core.store.registry.StoreRegistryFinder;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;

/**
 * The store exists
 *
 */
public class StoreExists extends AbstractDescriptiveCondition {

    //---------- constants ----------
    private static final String STORE_EXISTS 
            = "Store is valid";
    private static final NmxField STORE_DOES_NOT_EXIST 
            = PredefinedTokens.LABEL_STORE_STATUS_NO_STORE;


    //---------- fields ----------
    protected static DescriptiveCondition m_delegate 
            = new StoreExists();


    //---------- static methods ----------
    static public boolean is() {
        // Evaluates through the current delegate, so after set() this may no longer run this
        // class's checkCondition.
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
        return STORE_EXISTS;
    }

    public String whyNot() {
        // The not-exists reason comes from a predefined token and is turned into text here.
        return STORE_DOES_NOT_EXIST.toString();
    }

    
    //---------- processing ----------
    public boolean checkCondition() {
        try {
            // Any exception from the registry lookup falls through to false, so a failed lookup
            // counts as no store rather than propagating to the caller.
            return StoreRegistryFinder.get().getDefaultStore() != null;
        } catch (Exception e) {
            // assume the store does not exist
        }
        return false;
    }
   
}
