package ca.syberia.cfg;

import java.util.Observer;

/**
 * Lets observers register for changes to one resource or to all of them.
 */
public interface ResourceChangeObservable {
	/**
	 * 
	 * @param resourceUri The Uri of the resource and its children to observe.
     * @param o
	 */
	public void addResourceObserver(Observer o, String resourceUri);
	
	 /**
     * Add an observer that is notified when any of the children of this subject changes.
     * @param o
     */
    public void addAllResourceObserver(Observer o);
}
