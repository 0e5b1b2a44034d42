/*
 * Condition that holds when the store is read only, as reported by the store-creation finder. The
 * static helpers evaluate a shared delegate, and set() here accepts only
 * AbstractDescriptiveCondition values.
 */
package ca.syberia.apollo.core.store.conditions;

import ca.syberia.apollo.core.finders.StoreCreationFinder;
import ca.syberia.util.Log;
import ca.syberia.util.rules.AbstractDescriptiveCondition;
import ca.syberia.util.rules.DescriptiveCondition;

public class StoreReadOnly extends AbstractDescriptiveCondition {

    //---------- constants ----------
    private static final String STORE_IS_READ_ONLY = 
            "Store is read only";
    private static final String WRITABLE = 
        "Store is writable";


    //---------- fields ----------
    protected static DescriptiveCondition m_delegate = new StoreReadOnly();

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

    static public void set(AbstractDescriptiveCondition condition) {
        m_delegate = condition;
    }

    
    public boolean checkCondition() {
        // Delegates to isStoreReadOnly, which turns lookup failures into a read-only answer.
        return isStoreReadOnly(); 
    }
    
    //---------- explanation methods ----------
    public String why() {
        return STORE_IS_READ_ONLY;
    }
    
    public String whyNot() {
        return WRITABLE;
    }

    
    public boolean isStoreReadOnly() {
    	try {
    		// Any exception here logs a warning and returns true. So when the finder cannot be
    		// reached, the store is treated as read only rather than writable, and why() would
    		// report read only.
    		return StoreCreationFinder.get().isStoreReadOnly();
    	} catch (Exception e) {
    		// this can happen if ServiceLocator or ResourceRegistry is not yet initialized
    		Log.warning(this, 1, "ServiceLocator or ResourceRegistry is not yet initialized.  Assuming Store is read only.");
    		return true;
    	}
    }

}
