package ca.syberia.cfg;

import ca.syberia.field.NmxField;

import java.util.Observer;

/**
 * Lets observers register for changes to one resource or to all of them.
 */
public interface ResourceChangeObservable {
	/**
	 * @param o the observer
	 * @param resourceUri The Uri of the resource to observe.
	 */
	public void addResourceObserver(Observer o, NmxField resourceUri);

	/**
	 * Add an observer that is notified when any of the children of this subject changes.
	 * @param o
	 */
	public void addAllResourceObserver(Observer o);

	/**
	 * Removes an observer added with addAllResourceObserver.
	 * @param o
	 */
	public void removeAllResourceObserver(Observer o);
}
