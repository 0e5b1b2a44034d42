/*
 * Callback with one no-argument method, treeChanged, for tree-change notification.
 */
package ca.syberia.apollo.core.discovery;

/**
 *  Observer pattern.
 */
public interface RootedTreeObserver 
{

    public void treeChanged();
}
