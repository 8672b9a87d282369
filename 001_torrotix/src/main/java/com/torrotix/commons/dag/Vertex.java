package com.torrotix.commons.dag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A vertex is a node in a graph.  It can be connected to other vertices.
 */
public class Vertex
    <E>
    implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(Vertex.class.getName());
    
    /**
     * Sentinel for depth, width, height and order. setDepth relies on it being below 1, the depth
     * given to sources.
     */
    public static final int UNKNOWN = -1;
    
    private static final int DEFAULT_HEIGHT = 1;
    
    /**
     * These are lists, not sets. addArcTo skips an arc that already exists, so no duplicates enter
     * that way.
     */
    private List<Vertex<E>> incomingSet = new ArrayList<Vertex<E>>();
    private List<Vertex<E>> outgoingSet = new ArrayList<Vertex<E>>();
    
    private E data = null;
    
    private boolean allowMultipleInheritance = false;
    
    private int depth = UNKNOWN;
    
    /**
     * Set by the graph after depths are calculated. resetSpacing leaves it alone, and the next
     * calculation overwrites it.
     */
    private int maxDepthOfGraph = UNKNOWN;

    private long width = UNKNOWN;
    private int height = UNKNOWN;
    
    private int order = UNKNOWN;
    
    /**
     * Constructor
     * @param data The object to associate with this vertex.
     */
    protected Vertex(E data) {
        this(data, false);
    }
    
    /**
     * Constructor
     * @param data The object to associate with this vertex.
     * @param allowMultipleInheritance Allow multiple inheritance.
     */
    protected Vertex(E data, boolean allowMultipleInheritance) {
        super();
        this.data = data;
        this.allowMultipleInheritance = allowMultipleInheritance;
    }
    
    /**
     * Get the data associated with this vertex.
     * @return the data associated with this vertex.
     */
    public E getData() {
        return data;
    }
    
    /**
     * Sets the data of the vertex.
     * @param data
     */
    void setData(E data) {
        this.data = data;
    }
    
    /**
     * Connect this vertex to the specified child (destination) vertex.
     * @param to
     */
    public void addArcTo(Vertex<E> to) {
        // Adding an arc that already exists is silently ignored.
        if (!isImmediateChild(to)) {
            // Rejects cycles: `to` must not already be above this vertex.
            if (isAncestor(to)) {
                throw new IllegalArgumentException(
                    "Destination Vertex " + to.getData() + " is an ancestor of " + getData() + ".");
            }
            if (this.equals(to)) {
                throw new IllegalArgumentException(
                    "Destination Vertex " + to.getData() + " is this vertex.");
            }
            // Without multiple inheritance, an arc straight to a vertex that is already reachable
            // further down is refused.
            if (!allowMultipleInheritance && isChild(to)) {
                throw new IllegalArgumentException(
                    "Destination Vertex " + to.getData() + " is a child of " + getData() + ".");
            }
            outgoingSet.add(to);
            // Both sides are updated here, so each incoming list mirrors the outgoing lists.
            // addArcFrom is private and only called from here and from copyArcTo.
            to.addArcFrom(this);
        }
    }
    
    /**
     * Connect this vertex to the specified child vertex as addArcTo does, but without its checks,
     * for copying an arc that was checked when it was first added.
     * @param to
     */
    void copyArcTo(Vertex<E> to) {
        outgoingSet.add(to);
        to.addArcFrom(this);
    }
    
    /**
     * Add an arc to this vertex from the specified parent (from) vertex.
     * 
     * This method is used by addArcTo(Vertex to) and copyArcTo(Vertex to) to set up
     * the bidirectional relationships.
     *
     * @param from The source vertex.
     */
    private void addArcFrom(Vertex<E> from) {
        incomingSet.add(from);
    }
    
    /**
     * Disconnect this vertex from the specified child (destination) vertex.
     * @param to
     */
    public void removeArcTo(Vertex<E> to) {
        // Removing an arc that does not exist throws rather than being ignored.
        if (!isImmediateChild(to)) {
            throw new IllegalArgumentException("Destination Vertex is not a child.");
        }
        outgoingSet.remove(to);
        to.removeArcFrom(this);
    }
    
    /**
     * Disconnect this vertex from the specified parent (from) vertex.
     *
     * This method is used by removeArcTo(Vertex to) to remove
     * the bidirectional relationships.
     *
     * @param from The source vertex.
     */
    private void removeArcFrom(Vertex<E> from) {
        incomingSet.remove(from);
    }
   
    /**
     * @return the array of incoming arc vertices.
     */
    public Vertex<E>[] getIncomingArcsVertexArray() {
        // Returns a new array on each call, so changing it does not change the vertex.
        Vertex<E>[] result = new Vertex[incomingSet.size()];
        incomingSet.toArray(result);
        return result;
    }
    
    /**
     * @return the number of incoming arcs.
     */
    public int getIncomingArcCount() {
        return incomingSet.size();
    }
    
    /**
     * If this value is true, this vertex merges more than one other vertex.
     * @return true if this is a fan in vertex.
     */
    public boolean isJoining() {
        return getIncomingArcCount() > 1;
    }
    
    /**
     * @return the array of outgoing arc vertices.
     */
    public Vertex<E>[] getOutgoingArcsVertexArray() {
        Vertex<E>[] result = new Vertex[outgoingSet.size()];
        outgoingSet.toArray(result);
        return result;
    }

    /**
     * @return the number of outgoing arcs.
     */
    public int getOutgoingArcCount() {
        return outgoingSet.size();
    }
    
    /**
     * If this value is true, this vertex splits to more than one other vertex.
     * @return true if this is a fan out vertex.
     */
    public boolean isSplitting() {
        return getOutgoingArcCount() > 1;
    }
    
    /**
     * @return true if this Vertex has an associated parent Vertex, false otherwise.
     */
    public boolean hasAncestor() {
        return !incomingSet.isEmpty();
    }
    
    /**
     * @return true if this Vertex has an associated child Vertex, false otherwise.
     */
    public boolean hasChild() {
        return !outgoingSet.isEmpty();
    }
    
    /**
     * @return the number of ancestors directly above this vertex.
     */
    public int getImmediateAncestorCount() {
        return incomingSet.size();
    }
    
    /**
     * @return the number of children directly associated with this vertex.
     */
    public int getImmediateChildCount() {
        return outgoingSet.size();
    }
    
    /**
     * Is the vertex an ancestor of this vertex.
     * @param ancestor Does this vertex descend from the ancestor? 
     * @return
     */
    public boolean isAncestor(Vertex<E> ancestor) {
        boolean result = false;
        // Walks every upward path. A vertex would be its own ancestor only through a cycle, which
        // addArcTo refuses.
        if (! incomingSet.contains(ancestor)) {
            Vertex<E>[] inputArray = getIncomingArcsVertexArray();
            for (Vertex<E> element : inputArray) {
                if (element.isAncestor(ancestor)) {
                    result = true;
                    break;
                }
            }
        }
        else {
            result = true;
        }
        return result;
    }
    
    /**
     * Is the vertex a child of this vertex.
     * @param child Is this vertex a descendant of the vertex?
     * @return true or false
     */
    public boolean isChild(Vertex<E> child) {
        boolean result = false;
        if (!isImmediateChild(child)) {
            Vertex<E>[] outputArray = getOutgoingArcsVertexArray();
            for (Vertex<E> element : outputArray) {
                if (element.isChild(child)) {
                    result = true;
                    break;
                }
            }
        }
        else {
            result = true;
        }
        return result;
    }
    
    /**
     * Is the vertex an immediate child of this vertex.
     * @param child Is this vertex a direct descendant?
     * @return true or false
     */
    public boolean isImmediateChild(Vertex<E> child) {
        boolean result = false;
        if (outgoingSet.contains(child))  {
            result = true;
        }
        return result;
    }
    
    

    /**
     * The width of this vertex is the larger of its child width and its ancestor
     * width, and at least 1.
     * @return
     */
    public int getVertexWidth() {
        // Derived from the arc structure alone, not from the width field set during spacing.
        int vertexWidth = 1;
                
        // Do the math between descendents that have this as an immediate ancestor.
        if (hasChild()) {
            int childWidth = getChildWidth();
            if (childWidth > vertexWidth) {
                vertexWidth = childWidth;
            }
        }

        // Do the math between ancestors that have this as an immediate child.
        if (hasAncestor()) {
            int ancestorWidth = getAncestorWidth();
            if (ancestorWidth > vertexWidth) {
                vertexWidth = ancestorWidth;
            }
        }
        
        return vertexWidth;
    }

    /**
     * The child width is the sum of the child widths of my children, or 1 if there
     * are no children.
     * @return
     */
    protected int getChildWidth() {
        // With at least one child, this equals the sum of the children's child widths. Example:
        // children with child widths 2 and 1 give 1 + 1 + (2-1) + (1-1) = 3. A leaf gives 1.
        int vertexWidth = 1;

        Vertex<E>[] childArray = getOutgoingArcsVertexArray();
        
        if (childArray.length > 1) {
            vertexWidth += childArray.length - 1;
        }
        for (Vertex<E> element : childArray) {
            vertexWidth += element.getChildWidth() - 1;
        }
        return vertexWidth;
    }

    /**
     * The ancestor width is the sum of the ancestor widths of my parents, or 1 if there
     * are no parents.
     * @return
     */
    protected int getAncestorWidth() {
        // The same form upward: the sum of the parents' ancestor widths, or 1 when there are no
        // parents.
        int vertexWidth = 1;

        Vertex<E>[] ancestorArray = getIncomingArcsVertexArray();
        
        if (ancestorArray.length > 1) {
            vertexWidth += ancestorArray.length - 1;
        }        
        for (Vertex<E> element : ancestorArray) {
            vertexWidth += element.getAncestorWidth() - 1;
        }
        return vertexWidth;
    }

    
    /**
     * The ancestor depth is the length of the longest chain of ancestors (or 0 if there
     * are no parents).
     * @return
     */
    public int getAncestorDepth() {
        int depth = 0;
        
        Vertex<E>[] inputArray = getIncomingArcsVertexArray();

        for (Vertex<E> element : inputArray) {
            int inputDepth = 1 + element.getAncestorDepth();
            if (inputDepth > depth) {
                depth = inputDepth;
            }
        }
        return depth;
    }
    
    /**
     * @return the width of this vertex.
     */
    public long getWidth() {
        return width;
    }

    /**
     * Sets the width of this vertex.
     * @param width
     */
    protected void setWidth(long width) {
        this.width = width;
    }

    /**
     * Returns the order of this vertex among the vertices at its depth.
     * @return
     */
    public int getOrder() {
        return order;
    }
    
    /**
     * Sets the order of this vertex.
     * @param order
     */
    protected void setOrder(int order) {
        this.order = order;
    }
    
    /**
     * The height of this vertex is the number of depth levels between its deepest
     * parent and its children (or the bottom of the graph if there are no children).
     * 
     * Note: This value will not return useful information until the 
     *       calculateVertexSpacing() method is first called on the graph.
     * @return
     */
    public int getHeight() {
        // Cached after the first full calculation; resetSpacing clears it.
        if (height != UNKNOWN) {
            return height;
        }

        if (getDepth() == UNKNOWN) {
            log.warn("The method vertex.getHeight() will not return useful information until the calculateVertexSpacing() method is first called on the graph!");
            // This default is returned without being cached.
            return DEFAULT_HEIGHT;
        }
        
        // Calculate:
        // 1. Child depth.
        // 2. Last child depth.
        // 3. Max parent depth.
        int maxParentDepth = 0;
        for (Vertex<E> parent : incomingSet) {
            maxParentDepth = Math.max(maxParentDepth, parent.getDepth());
        }

        int childDepth = maxParentDepth+2;
        
        int lastChildDepth = UNKNOWN;
        if (outgoingSet.size() > 0) {
            for (Vertex<E> child: outgoingSet) {
                childDepth = child.getDepth();
                // Children at different depths only log a warning; the last child's depth is used.
                if ((lastChildDepth != UNKNOWN) && (lastChildDepth != childDepth)) {
                    log.warn("All of the direct children of a vertex should have the same depth.");
                }
                lastChildDepth = childDepth;
            }
        }
        else {
            // There were no children, just use the maxDepth of the graph + 1
            childDepth = maxDepthOfGraph + 1;
        }

        // Example: a deepest parent at depth 2 and children at depth 5 give 5 - 2 - 1 = 2. A
        // source (maxParentDepth 0) with children at depth 2 gets 1.
        setHeight(childDepth - maxParentDepth - 1);
        return height;
    }

    protected void setHeight(int height) {
        this.height = height;
    }
    
    /**
     * The depth of a vertex is one more than the number of ancestors in the longest
     * chain of parents.  A depth of 1 means there are no parents.
     * @return
     */
    public int getDepth() {
        return depth;
    }
    
    /**
     * Raises the depth to the given value if it is larger, and pushes the children
     * one level below it.
     */
    protected void setDepth(int depth) {
        // Only raises the depth, so a vertex reached by several paths ends one below its deepest
        // parent. The descent stops at a child that is already deep enough, and it ends because
        // addArcTo rejects cycles.
        if (this.depth < depth) {
            this.depth = depth;
            /*
             * Recalculate all of the children.
             */
            for (Vertex<E> child: outgoingSet) {
                // Check the depth of this node v. the possible depth of the children
                child.setDepth(this.depth+1);
            }
        }
    }

    /**
     * A parent's width is known if all of the parents have a defined width.
     * @return boolean
     */
    protected boolean isParentWidthKnown() {
        // True when there are no parents.
        for (Vertex<E> v: incomingSet) {
            if (v.getWidth() == UNKNOWN) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * A parent's order is known if all of the parents have a defined order.
     * @return boolean
     */
    protected boolean isParentOrderKnown() {
        for (Vertex<E> v: incomingSet) {
            if (v.getOrder() == UNKNOWN) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * @return the minimum order of the parent vertices.
     */
    protected int getMinimumParentOrder() {
        // Returns UNKNOWN when there are no parents.
        int minParentOrder = UNKNOWN;
        for (Vertex<E> v: incomingSet) {
            if (minParentOrder == UNKNOWN) {
                minParentOrder = v.getOrder();
            }
            else if (v.getOrder() < minParentOrder) {
                minParentOrder = v.getOrder();
            }
        }
        return minParentOrder;
    }
    
    /**
     * @return the total width of the parent vertices.
     */
    protected int getSumOfParentWidth() {
        int result = 0;
        for (Vertex<E> v: incomingSet) {
            result += v.getWidth();
        }
        return result;
    }
    
    protected void setMaxDepthOfGraph(int maxDepthOfGraph) {
        this.maxDepthOfGraph = maxDepthOfGraph;
    }
    
    /**
     * Resets the calculated spacing fields of this vertex.
     */
    public void resetSpacing() {
        // Arcs, data and maxDepthOfGraph are kept.
        depth = UNKNOWN;
        height = UNKNOWN;
        width = UNKNOWN;
        order = UNKNOWN;
    }
}
