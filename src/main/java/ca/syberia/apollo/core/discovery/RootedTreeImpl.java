/*
 * Rooted tree that keeps every registered node in a hash set and the root separately. addNode
 * registers a child under an existing parent, linking the two through RootedTreeNodeImpl, then
 * walks the child's existing children so a whole subtree is registered in one call. removeNode
 * undoes this bottom-up. Nodes must be RootedTreeNodeImpl instances, and since node equality is by
 * value, two nodes with equal values count as one.
 */
package ca.syberia.apollo.core.discovery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RootedTreeImpl implements RootedTree
{
    private RootedTreeNode m_root;
    private final Set m_nodes = new HashSet ();


    protected RootedTreeImpl ()
    {
        // With no root value the tree starts empty and the first addNode call sets the root.
        this (null);
    } // end constructor
    
    
    protected RootedTreeImpl (Object rootValue)
    {
        if (rootValue != null)
        {
            RootedTreeNode root = new RootedTreeNodeImpl (rootValue);
            addNode (null, root);
        }
    } // end constructor

    
    public RootedTreeNode getRoot()
    {
        return m_root;
    } // end getRoot

    
    protected void removeNode (RootedTreeNode node)
    {
        if (node == null || m_nodes == null)
    
            return;
        if (!m_nodes.contains (node))
    
            return;
        // Removing the root drops every node at once instead of walking the tree.
        if (node.equals (m_root))
        {
            m_root = null;
            m_nodes.clear ();
        }
        else
        {
            // Children are removed first, recursively, so each descendant leaves the set before
            // its parent is detached.
            Collection nodes = node.getChildren ();
            if (nodes != null && nodes.size () != 0)
    
                removeNodes (nodes);
            RootedTreeNode parent = node.getParent ();
            if (parent != null)
    
                ((RootedTreeNodeImpl) parent).removeChild (node);
            m_nodes.remove(node);
        } // end if .. else
    } // end removeNode

    
    private void removeNodes (Collection nodes)
    {
        // iterate over a copy, removing a node detaches it from its parent's children
        Iterator iter = new ArrayList (nodes).iterator ();
        while (iter.hasNext ())
        {
            RootedTreeNode node = (RootedTreeNode) iter.next ();
            removeNode (node);
        } // end while
    } // end removeNodes

 
    public Collection getAllTreeNodes ()
    {
        // This is the live node set, so later additions and removals show through it.
        return m_nodes;
    } // end getAllTreeNodes

    
    protected void addNode (RootedTreeNode parent, RootedTreeNode child)
    {
        if (child ==  null)
    
            return;
        // The first node added must have a null parent and becomes the root.
        if (m_nodes.size () == 0)
        {
            if (parent != null)
    
                throw new RuntimeException
                    ("Cannot perform this action. The parent of the first node should be null");
            m_root = child;
        }
        if (parent != null)
            if (!m_nodes.contains (parent))
    
                throw new RuntimeException ("The given parent is not a tree node");
        m_nodes.add (child);
        if (parent != null)
    
            ((RootedTreeNodeImpl) parent).addChild (child);
        addChildreanOf (child);
    } // end addNode

    
    private void addChildreanOf (RootedTreeNode node)
    {
        Collection nodes = node.getChildren ();
        if (nodes ==  null)
    
            return;
        Iterator iter = nodes.iterator ();
        while (iter.hasNext ())
        {
            RootedTreeNode instrumentTreeNode = (RootedTreeNode) iter.next ();
            // The child is already in this node's child set, so adding it again leaves that set
            // unchanged but resets its depth to this node's depth plus one, giving a moved subtree
            // fresh depths.
            addNode (node, instrumentTreeNode);
        } // end while
    } // end addChildreanOf

    
}
