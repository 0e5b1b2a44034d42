/*
 * Tree node holding a value, a parent link, a depth and a lazily created child set. addChild and
 * removeChild keep both ends of the parent-child link in step. Equality and hashing rest on the
 * value alone.
 */
package ca.syberia.apollo.core.discovery;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RootedTreeNodeImpl implements RootedTreeNode
{
    private RootedTreeNode m_parent;
    private Set m_children;
    private Object m_value;
    private int m_depth;
    
    protected RootedTreeNodeImpl (Object value)
    {
        this (value, 0);
    } // end RootedTreeNodeImpl
    
    
    protected RootedTreeNodeImpl (Object value, int depth)
    {
        // A null value leaves the node with value null and depth 0, whatever depth was passed.
        if (value != null)
        {
            m_value = value;
            m_depth = depth;
        } // end if
    } // end RootedTreeNodeImpl
    
    
    protected void addChild (RootedTreeNode child)
    {
        if (child ==  null)
    
            return;
        if (m_children ==  null)
    
            m_children = new HashSet ();
        // Only the direct child gets depth plus one; its descendants are renumbered when
        // RootedTreeImpl re-adds them.
        m_children.add(child);
        ((RootedTreeNodeImpl) child).setDepth(m_depth + 1);
        ((RootedTreeNodeImpl) child).setParent(this);
    } // end addChild


    public Collection getChildren()
    {
        // Null until the first child is added, so callers check for null.
        return m_children;
    } // end getChildren


    public RootedTreeNode getParent()
    {
        return m_parent;
    } // end getParent
   
    
    protected boolean removeChild (RootedTreeNode child)
    {
        if (child ==  null)
    
            return false;
        ((RootedTreeNodeImpl) child).setParent (null);
        // Expects addChild to have run before, since the child set is created only there.
        return m_children.remove (child);
    } // end removeChild
   
    
    protected void setParent (RootedTreeNode parent)
    {
        m_parent = parent;
    } // end setParent

    
    public int getDepth ()
    {
        return m_depth;
    } // end getDepth
   
    
    protected void setDepth (int depth)
    {
        m_depth = depth;
    } // end setDepth
    
    
    public Object getValue ()
    {
        return m_value;
    } // end getValue

    
    protected void setValue (Object value)
    {
        // Since hashCode derives from the value, changing it while the node is in a hash set, such
        // as the tree's node set or a parent's child set, leaves it filed under the old hash.
        m_value = value;
    } // end setValue

    
    public boolean equals (Object obj)
    {
        if (obj == this)
    
            return true;
        // Only RootedTreeNodeImpl instances compare equal; parent, children and depth play no
        // part.
        if (!(obj instanceof RootedTreeNodeImpl))
    
            return false;
        else
    
            return m_value.equals(((RootedTreeNodeImpl) obj).getValue());
    } // end equals
    
    
    public int hashCode ()
    {
        return m_value.hashCode ();
    } // end hashCode
}
