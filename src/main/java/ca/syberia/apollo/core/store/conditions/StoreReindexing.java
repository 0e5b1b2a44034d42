/*
 * Condition that holds while the default store is reindexing with work left. Existence is checked
 * through a private StoreExists instance, and the static helpers evaluate a replaceable shared
 * delegate.
 */
package ca.syberia.apollo.core.store.conditions;

import ca.syberia.apollo.core.finders.DefaultStoreFinder;
import ca.syberia.field.NmxField;
import ca.syberia.field.PredefinedTokens;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;

/**
 * The store is in the middle of indexing 
 *
 */
public class StoreReindexing extends AbstractDescriptiveCondition {

    //---------- constants ----------
    private static final NmxField STORE_REINDEXING 
            = PredefinedTokens.LABEL_STORE_STATUS_REINDEXING;
    private static final String STORE_NOT_REINDEXING 
            = "Store is not reindexing";


    //---------- fields ----------
    private StoreExists m_storeExists = new StoreExists();

    protected static DescriptiveCondition m_delegate 
            = new StoreReindexing();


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
        // The reindexing reason comes from a predefined token and is turned into text here.
        return STORE_REINDEXING.toString();
    }

    public String whyNot() {
        return STORE_NOT_REINDEXING;
    }

    
    //---------- processing ----------
    public boolean checkCondition() {
        // All three parts must hold, and evaluation stops at the first false. For example, a
        // reindex still flagged in progress with a percent left of 0 reports not reindexing, and
        // so does one with 40 percent left when no store exists.
        return m_storeExists.conditionMet()
                && DefaultStoreFinder.get().isReindexInProgress()
                && DefaultStoreFinder.get().getReindexPercentLeft() > 0;
    }
   
}
