package ca.syberia.apollo.core.discovery;

import java.util.Collection;

/**
 * Depth of the root node is zero.
 */
public interface RootedTreeNode 
{
    // the value is opaque to this package.
    public Object getValue ();
    
    public RootedTreeNode getParent ();
   
    public Collection getChildren ();
    
    public int getDepth ();
    
    /**
     * Redeclared because trees keep nodes in hash sets. Equal nodes count as one.
     */
    public boolean equals (Object obj);
    
    public int hashCode ();
}
