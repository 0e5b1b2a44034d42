package ca.syberia.apollo.core.ui.jsptags;

import java.util.Set;

/**
 * ListGetters should be able to return lists when
 * requested for them by their name.  The lists are assumed
 * to be of some known type.
 */
public interface ListGetter {
	/**
	 * Returns the named set, or null if none; element type is implied.
	 */
	public Set getListByName(String listName);
}
