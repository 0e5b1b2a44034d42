package ca.syberia.apollo.core.discovery;

import java.util.Collection;

/**
 * Tree with single root. 
 * <p>
 * Description shall clarify what are the children and parent.
 * </p>
 * getRoot()                return the root node or null if the root has not been set.
 * getAllTreeNodes()       get all tree nodes.
 */
public interface RootedTree 
{
    public RootedTreeNode getRoot();
    
    /**
     * Includes the root. It is empty once the root is removed.
     */
    public Collection getAllTreeNodes ();    
}
