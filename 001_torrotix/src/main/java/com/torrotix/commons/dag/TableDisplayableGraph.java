/*
 * Lays out a directed acyclic graph as a table: each vertex gets a depth (its row), a width (the
 * columns it spans, as whole numbers) and an order (its position within its row). The layout lives
 * on the Vertex objects and is cached behind one flag. Every override that changes vertices or
 * arcs clears it, and the getters rebuild it on demand through calculateVertexSpacing. That
 * rebuild runs depth, then maximum depth, then width, then order; the width and order steps repeat
 * passes over vertices whose parents are already resolved, from the sources downward, and ordering
 * places siblings next to those they share descendants with.
 */
package com.torrotix.commons.dag;

import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.commons.math.EuclideanAlgorithm;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * A directed acyclical graph that calculates the depth, width and order of its
 * vertices so that it can be displayed as a table.
 */
public class TableDisplayableGraph
    <E>
    extends Graph<E>
    implements Serializable, Cloneable {
     
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(TableDisplayableGraph.class.getName());
      
    /**
     * True once calculateVertexSpacing has filled in depth, width and order on the current
     * vertices; clearVertexSpacing is the only place that sets it back to false, and it resets the
     * vertices' fields at the same time.
     */
    private boolean spacingHasBeenCalculated = false;
    
    /**
     * Constructor
     */
    public TableDisplayableGraph() {
        super();
    }
    
    /**
     * Constructor
     * @param pAllowMultipleInheritance Allow multiple inheritance.
     */
    public TableDisplayableGraph(boolean pAllowMultipleInheritance) {
        super(pAllowMultipleInheritance);
    }

    @Override
    public TableDisplayableGraph<E> duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        
        TableDisplayableGraph<E> result = null;
        try {
            // The cast requires Graph.duplicate to return an instance of this class; otherwise a
            // ClassCastException escapes after the trace in the finally block.
            result = (TableDisplayableGraph<E>) super.duplicate();
            // The copy's vertices are new and hold no spacing, so the copy recalculates on first
            // use.
            result.spacingHasBeenCalculated = false;
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }
        
        return result;
    }

    /**
     * Add this data to the graph as a Vertex
     * @param data The data to add to the graph.
     * @return the added vertex.
     */
    @Override
    public Vertex<E> createVertex(E data) {
        // Each change to vertices or arcs in the overrides below first drops the cached layout, so
        // the next getter recomputes it for the new shape instead of reading stale depths or
        // widths.
        clearVertexSpacing();
        return super.createVertex(data);
    }

    @Override
    public boolean removeVertex(E data, boolean cascade) {
        clearVertexSpacing();
        return super.removeVertex(data, cascade);
    }
    
    @Override
    public boolean removeVertex(Vertex<E> vertex, boolean cascade) {
        clearVertexSpacing();
        return super.removeVertex(vertex, cascade);
    }
    
    @Override
    public void addArc(E from, E to) {
        clearVertexSpacing();
        super.addArc(from, to);
    }

    @Override
    public void addArc(Vertex<E> from, Vertex<E> to) {
        clearVertexSpacing();
        super.addArc(from, to);
    }

    @Override
    public void removeArc(E from, E to) {
        clearVertexSpacing();
        super.removeArc(from, to);
    }

    @Override
    public void removeArc(Vertex<E> from, Vertex<E> to) {
        clearVertexSpacing();
        super.removeArc(from, to);
    }

    /**
     * Recomputes the layout if stale, then sums the widths of the sources, which form the top row
     * and together span the whole table; for example two sources scaled to 6 each give 12.
     */
    public int getWidth() {
        if (!spacingHasBeenCalculated) {
            calculateVertexSpacing();
        }
        
        int width = 0;
        for (Vertex<E> v : sourceList) {
            width += v.getWidth();
        }
        return width;
    }

    /**
     * Scans every vertex rather than only the leaves; an empty graph gives 0.
     */
    public int getMaxDepth() {
        if (!spacingHasBeenCalculated) {
            calculateVertexSpacing();
        }

        int maxDepth = 0;
        for (Vertex<E> v : vertexSet) {
            maxDepth = Math.max(maxDepth, v.getDepth());
        }
        return maxDepth;
    }

    /**
     * Lists the vertices of each depth, from depth 1 to the maximum depth.
     * @return a list of a list of vertices.
     */
    public List<List<Vertex<E>>> getVerticesByDepth() {
        // Returns at once when the layout is cached; element d-1 of the result holds the vertices
        // of depth d.
        calculateVertexSpacing();
        int depth = this.getMaxDepth();
        List<List<Vertex<E>>> list = new ArrayList<List<Vertex<E>>>(depth);
        for (int d = 1; d <= depth; d++) {
            List<Vertex<E>> vertices = getVerticesAtDepth(d);
            list.add(vertices);
        }
        return list;
    }

    /**
     * 
     * @param depth
     * @return the list of vertices - sorted first by their order
     */
    public List<Vertex<E>> getVerticesAtDepth(int depth) {
        // Walks down from each source, collecting vertices at exactly the target depth and
        // descending only through shallower ones, so deeper subtrees are never visited; the
        // LinkedHashSet keeps a vertex reached through several parents only once.
        calculateVertexSpacing();
        LinkedHashSet<Vertex<E>> localVertexSet = new LinkedHashSet<Vertex<E>>();
        for (Vertex<E> v : sourceList) {
            if (v.getDepth() == depth) {
                localVertexSet.add(v);
            }
            else if (v.getDepth() < depth) {
                getVerticesAtDepth(depth, localVertexSet, v);
            }
        }

        // Keying by order sorts the row left to right; if two vertices share an order, the later
        // one replaces the earlier in the result and only an error is logged.
        SortedMap<Integer, Vertex<E>>vertexMap = new TreeMap<Integer, Vertex<E>>();
        for (Vertex<E> v : localVertexSet) {
            Integer order = v.getOrder();
            Vertex<E> oldValue = vertexMap.put(order, v);
            if (oldValue != null) {
                log.error("Two vertices at the same depth='" + depth + "', have the same order!");
            }
        }
        
        return new ArrayList<Vertex<E>>(vertexMap.values());
    }

    /**
     * Recursive step of the walk: adds children at the target depth and recurses into children
     * above it, while a child already below the target depth ends that branch.
     */
    private void getVerticesAtDepth(int depth, LinkedHashSet<Vertex<E>> vertexSet, Vertex<E> vertex) {
        for (Vertex<E> childVertex : vertex.getOutgoingArcsVertexArray()) {
            if (childVertex.getDepth() == depth) {
                vertexSet.add(childVertex);
            }
            else if (childVertex.getDepth() < depth) {
                getVerticesAtDepth(depth, vertexSet, childVertex);
            }
        }
    }

    /**
     * Depths come first because the maximum depth and the order pass both read them; the maximum
     * depth is then copied to every vertex so Vertex.getHeight can stretch a leaf down to the
     * bottom row; widths follow, and orders come last since each order group is read from parents
     * placed earlier.
     */
    public void calculateVertexSpacing() {
        if (!spacingHasBeenCalculated) {
            clearVertexSpacing();
            calculateVertexHeight();
            // Set before getMaxDepth, because that getter calls back into this method while the
            // flag is false.
            spacingHasBeenCalculated = true;
            int maxDepth = getMaxDepth();
            for (Vertex<E> v : vertexSet) {
                v.setMaxDepthOfGraph(maxDepth);
            }
            calculateVertexWidth();
            calculateVertexOrder();
        }
    }

    /**
     * Does nothing while the flag is false, so vertices are reset only when a computed layout
     * exists; resetSpacing returns depth, height, width and order to Vertex.UNKNOWN, which
     * calculateVertexHeight relies on because setDepth only ever raises a depth.
     */
    private void clearVertexSpacing() {
        if (spacingHasBeenCalculated) {
            if (vertexSet != null) {
                for (Vertex<E> v: vertexSet) {
                    v.resetSpacing();
                }
            }
            spacingHasBeenCalculated = false;
        }
    }

    /**
     * Returns every descendant of parent but not parent itself; a descendant reached by several
     * paths is visited again on each path but stored once by the set.
     */
    private Set<Vertex<E>> getChildSet(Vertex<E> parent) {
        Set<Vertex<E>> result = new HashSet<Vertex<E>>();
        for (Vertex<E> v : parent.getOutgoingArcsVertexArray()) {
            result.add(v);
            result.addAll(getChildSet(v));
        }
        return result;
    }
    
    /**
     * Depth-first search below v for the nearest vertex in descendentSet; distance counts arcs
     * from the starting vertex, so a direct child in the set returns the starting value 1 and a
     * grandchild returns 2. Direct children are checked before recursing, so a hit at this level
     * wins over anything deeper, and Integer.MAX_VALUE means nothing below v is in the set.
     */
    private int computeShortestDistanceToSharedDescendent(Set<Vertex<E>> descendentSet, Vertex<E> v, final int distance) {
        if (v.getOutgoingArcCount() == 0) {
            return Integer.MAX_VALUE;
        }
        else {
            Vertex<E>[] children = v.getOutgoingArcsVertexArray();
            for (Vertex<E> child: children) {
                if (descendentSet.contains(child)) {
                    return distance;
                }
            }
            
            int minDistance = Integer.MAX_VALUE;
            for (Vertex<E> child: children) {
                int d = computeShortestDistanceToSharedDescendent(descendentSet, child, distance+1);
                if (d < minDistance) {
                    minDistance = d;
                }
            }
            return minDistance;
        }
    }
    
    /**
     * Returns how many arcs below to lies the nearest vertex that is also below from; the result
     * is not symmetric, which is why the caller tries both directions, and a leaf from has no
     * descendants to share.
     */
    private int computeShortestDistanceToSharedDescendent(Vertex<E> from, Vertex<E> to) {
        if (from.getOutgoingArcCount() == 0) {
            return Integer.MAX_VALUE;
        }
        else {
            Set<Vertex<E>> childSet = getChildSet(from);
            return computeShortestDistanceToSharedDescendent(childSet, to, 1);
        }
    }
    
    /**
     * Assigns consecutive orders starting at the given value without reordering vertexList itself;
     * order is a local copy, so callers advance their own counter by the list size.
     */
    private void orderByNearsetDescendent(List<Vertex<E>> vertexList, int order) {
        Vertex<E>[] vList = vertexList.toArray(new Vertex[]{});
        
        // Sorts first by the data (Comparable values, else Persistent ids, else a tie) so the
        // greedy pass below starts from a repeatable order.
        Arrays.sort(vList, new Comparator<Vertex<E>>() {
            public int compare(Vertex<E> o1, Vertex<E> o2) {
                Object aData = o1.getData();
                Object bData = o2.getData();
                if (Comparable.class.isInstance(aData) && Comparable.class.isInstance(bData)) {
                    return ObjectUtil.compare((Comparable)aData, (Comparable)bData);
                }
                else if (aData instanceof Persistent && bData instanceof Persistent) {
                    Long aId = ((Persistent)aData).getId();
                    Long bId = ((Persistent)bData).getId();
                    return ObjectUtil.compare(aId, bId);
                }
                
                return 0;
            }
            
        });
        
        // Greedy chaining: for each position after the first, the remaining vertex nearest to the
        // one just placed is swapped into that slot. Distance is the larger of both directions, so
        // a pair counts as close only when each reaches a common descendant within that many arcs.
        // The strict less-than keeps the earliest candidate on ties, and when nothing shares a
        // descendant the index stays -1 and the sorted order stands.
        for (int i = 0; i < vList.length; i++) {
            if (i != 0) {
                int closestSibling = -1;
                int shortestDistance = Integer.MAX_VALUE;
                for (int j = i; j < vList.length; j++) {
                    int distance = Math.max(
                            computeShortestDistanceToSharedDescendent(vList[i-1], vList[j]),
                            computeShortestDistanceToSharedDescendent(vList[j], vList[i-1]));
                    if (distance < shortestDistance) {
                        closestSibling = j;
                        shortestDistance = distance;
                    }
                }
        
                if (closestSibling >= 0) {
                    Vertex<E> temp = vList[i];
                    vList[i] = vList[closestSibling];
                    vList[closestSibling] = temp;
                }
            }
            vList[i].setOrder(order++);
        }
    }
    
    /**
     * Sources are ordered first, from 0 upward. Each later pass takes the vertices whose parents
     * all have orders, which getVerticesWhoseOrderIsCalculable requires to lie at one depth, and
     * numbers them from 0 again, so orders count positions within a row. The loop ends when no
     * unordered vertex has all its parents ordered.
     */
    private void calculateVertexOrder() {
        orderByNearsetDescendent(sourceList, 0);
        
        List<Vertex<E>> calculableVertexList = getVerticesWhoseOrderIsCalculable();
        
        while (calculableVertexList.size() > 0) {
            // Group the vertices whose order can be calculated based on their parents.
            // The group key is the minimum order of their parents.
            SortedMap<Integer, Set<Vertex<E>>> vertexGroupMap = new TreeMap<Integer, Set<Vertex<E>>>();
            // Groups by the leftmost parent, and the TreeMap iterates keys in ascending order, so
            // children of further-left parents get lower orders; for example sources A at 0 and B
            // at 1, with C and D under A and E under B, give groups {0: C, D} and {1: E}.
            for (Vertex<E> vertex: calculableVertexList) {
                Integer minParent = vertex.getMinimumParentOrder();
                Set<Vertex<E>> vertexGroup = vertexGroupMap.get(minParent);
                if (vertexGroup == null) {
                    vertexGroup = new HashSet<Vertex<E>>();
                    vertexGroupMap.put(minParent, vertexGroup);
                }
                vertexGroup.add(vertex);
            }

            // Figure out where to start ordering the vertices
            int order = 0;
            Set<Entry<Integer, Set<Vertex<E>>>> vertexGroupEntrySet = vertexGroupMap.entrySet();
            for (Entry<Integer, Set<Vertex<E>>> vertexGroupEntry: vertexGroupEntrySet) {
                Integer key = vertexGroupEntry.getKey();
                Set<Vertex<E>> vertexGroup = vertexGroupEntry.getValue();

                // Every vertex of an earlier group is a left sibling of this group and every
                // vertex of a later group a right sibling.
                Set<Vertex<E>> leftSiblings = new HashSet<Vertex<E>>();
                Set<Vertex<E>> rightSiblings = new HashSet<Vertex<E>>();
                Set<Entry<Integer, Set<Vertex<E>>>> entrySet = vertexGroupMap.entrySet();
                for (Entry<Integer, Set<Vertex<E>>> entry: entrySet) {
                    Integer aKey = entry.getKey();
                    if (aKey.intValue() < key.intValue()) {
                        leftSiblings.addAll(entry.getValue());
                    }
                    else if (aKey.intValue() > key.intValue()) {
                        rightSiblings.addAll(entry.getValue());
                    }
                }

                List<Vertex<E>> leftSideSubGroup = new ArrayList<Vertex<E>>();
                List<Vertex<E>> rightSideSubGroup = new ArrayList<Vertex<E>>();
                // A vertex goes left only when it shares a descendant more closely with a left
                // sibling than with any right sibling; ties, including no shared descendant on
                // either side, go right. In the example, group 0 has no left siblings, so C and D
                // go right and get orders 0 and 1, while E gets order 2 whichever side it lands
                // on.
                for (Vertex<E> vertex: vertexGroup) {
                    int leftDistance = Integer.MAX_VALUE;
                    for (Vertex<E> leftSibling: leftSiblings) {
                        int d = computeShortestDistanceToSharedDescendent(vertex, leftSibling);
                        if (d < leftDistance) {
                            leftDistance = d;
                        }
                    }
                    
                    int rightDistance = Integer.MAX_VALUE;
                    for (Vertex<E> rightSibling: rightSiblings) {
                        int d = computeShortestDistanceToSharedDescendent(vertex, rightSibling);
                        if (d < rightDistance) {
                            rightDistance = d;
                        }
                    }
                    
                    if (leftDistance < rightDistance) {
                        leftSideSubGroup.add(vertex);
                    }
                    else {
                        rightSideSubGroup.add(vertex);
                    }
                }
                
                // The left subgroup is numbered before the right one, so vertices pulled toward
                // earlier groups sit at the left edge of their group.
                orderByNearsetDescendent(leftSideSubGroup, order);
                order += leftSideSubGroup.size();

                orderByNearsetDescendent(rightSideSubGroup, order);
                order += rightSideSubGroup.size();
            }
            // Recomputed after each pass because the vertices just ordered make their children
            // calculable.
            calculableVertexList = getVerticesWhoseOrderIsCalculable();
        }
    }

    /**
     * Sources have a depth of one.  Every other vertex gets a depth of one more
     * than its deepest parent.
     */
    private void calculateVertexHeight() {
        // Seeding only the sources is enough: setDepth raises a depth only when the new value is
        // larger and then pushes every child to one more, so each vertex ends at one plus its
        // longest path from a source; a stale deeper value would stay unless depths were reset to
        // Vertex.UNKNOWN first.
        for (Vertex<E> vertex: sourceList) {
            vertex.setDepth(1);
        }
    }

    /**
     * A vertex with more than one parent gets the sum of the widths of its parents.
     * The vertices that have a single parent share the width of that parent equally.
     * 
     * The calculateVertexHeight() should be executed before this method.
     * 
     * The width(s) are calculated sources first.
     */
    protected void calculateVertexWidth() {
        // Holds every vertex whose width has been set, so later rescaling and the final reduction
        // reach all of them.
        List<Vertex<E>> assignedVertexList = new ArrayList<Vertex<E>>(vertexSet.size());
        
        // The width of the sources should be one.
        for (Vertex<E> vertex: sourceList) {
            vertex.setWidth(1);
            assignedVertexList.add(vertex);
        }

        List<Vertex<E>> calculableVertexList = getVerticesWhoseWidthIsCalculable();
        
        while (calculableVertexList.size() > 0) {
            for (Vertex<E> vertex: calculableVertexList) {
                // Vertices with several parents are settled first in each pass; of those left,
                // only single-parent ones are grouped below.
                if (vertex.getIncomingArcCount() > 1) {
                    // if there is more than one parent, then the width is just 
                    // the sum of the parents
                    int width = 0;
                    Vertex<E>[] incomingVertices = vertex.getIncomingArcsVertexArray();
                    for (int i = 0; i < incomingVertices.length; i++) {
                        width += incomingVertices[i].getWidth();
                    }
                    vertex.setWidth(width);
                    assignedVertexList.add(vertex);
                }
            }

            // All of the widths calculated so far should be removed from the calculable list.
            calculableVertexList.removeAll(assignedVertexList);
            
            if (calculableVertexList.size() > 0) {
                // group children by parents
                Map<Vertex<E>, Set<Vertex<E>>> vertexGroupMap = new HashMap<Vertex<E>, Set<Vertex<E>>>();
                for (Vertex<E> vertex: calculableVertexList) {
                    Vertex<E>[] incomingArray = vertex.getIncomingArcsVertexArray();
                    if (incomingArray.length == 1) {
                        Vertex<E> parent = incomingArray[0];
                        Set<Vertex<E>> childSet = vertexGroupMap.get(parent);
                        if (childSet == null) {
                            childSet = new HashSet<Vertex<E>>();
                            vertexGroupMap.put(parent, childSet);
                        }
                        childSet.add(vertex);
                    }
                }
                
                // Single-parent siblings must split their parent's width evenly, so the least
                // common multiple of all group sizes is used as the scale.
                long[] groupSizeArray = new long[vertexGroupMap.size()];
                int i = 0;
                for (Entry<Vertex<E>, Set<Vertex<E>>> entry: vertexGroupMap.entrySet()) {
                    Set<Vertex<E>> childSet = entry.getValue();
                    groupSizeArray[i++] = childSet.size();
                }
                
                long lcm = groupSizeArray[0];
                for (int k = 1; k < groupSizeArray.length; k++) {
                    lcm = EuclideanAlgorithm.lcm(lcm, groupSizeArray[k]);
                }
                
                for (Entry<Vertex<E>, Set<Vertex<E>>> entry: vertexGroupMap.entrySet()) {
                    Vertex<E> parent = entry.getKey();
                    Set<Vertex<E>> childSet = entry.getValue();
                    
                    // If a parent's width is not a multiple of lcm, every width assigned so far,
                    // earlier children included, is multiplied by lcm so proportions hold and the
                    // division below is exact. Example: sources A and B of width 1, A with 2
                    // children and B with 3: lcm is 6, A and B become 6, A's children get 3 each
                    // and B's get 2 each, in either map order.
                    if (parent.getWidth() % lcm != 0) {
                        for (Vertex<E> vertex: assignedVertexList) {
                            vertex.setWidth(vertex.getWidth()*lcm);
                        }
                    }

                    long childWidth = parent.getWidth()/childSet.size();
                    for (Vertex<E> child: childSet) {
                        child.setWidth(childWidth);
                        assignedVertexList.add(child);
                    }
                }
            }

            // Children assigned in this pass can now make their own children calculable.
            calculableVertexList = getVerticesWhoseWidthIsCalculable();
        }

        // Divides every assigned width by the greatest common divisor of the distinct widths,
        // keeping the smallest whole numbers with the same proportions; widths {4, 2} become {2,
        // 1}, while the 6, 6, 3, 2 example above has divisor 1 and stays as it is.
        Set<Long> widthSet = new HashSet<Long>();
        if (assignedVertexList.size() > 0) {
            for (Vertex<E> vertex: assignedVertexList) {
                widthSet.add(vertex.getWidth());
            }

            Long[] widthArray = new Long[widthSet.size()];
            widthSet.toArray(widthArray);
  
            long gcd = widthArray[0];
            for (int i = 1; i < widthArray.length; i++) {
                gcd = EuclideanAlgorithm.gcd(gcd, widthArray[i].longValue());
            }

            if (gcd > 1) {
                for (Vertex<E> vertex: assignedVertexList) {
                    vertex.setWidth(vertex.getWidth()/gcd);
                }
            }
        }
    }

    /**
     * Picks vertices still at Vertex.UNKNOWN whose parents all have widths; a vertex with no
     * parents passes the parent test trivially.
     */
    private List<Vertex<E>> getVerticesWhoseWidthIsCalculable() {
        List<Vertex<E>> result = new ArrayList<Vertex<E>>();
        
        for (Vertex<E> vertex: vertexSet) {
            if ((vertex.getWidth() == Vertex.UNKNOWN) &&
                vertex.isParentWidthKnown()) {
                
                // The width of this vertex is unknown, but the width of its parent(s) is known.  This
                // vertex's width can be calculated.
                result.add(vertex);
            }
        }
        
        return result;
    }

    /**
     * Same rule for order, but it also requires one pass to return vertices of a single depth and
     * throws a RuntimeException otherwise; calculateVertexOrder relies on this so that restarting
     * at 0 numbers one row at a time.
     */
    private List<Vertex<E>> getVerticesWhoseOrderIsCalculable() {
        // Vertex.UNKNOWN means no depth has been seen yet.
        int depth = Vertex.UNKNOWN;
        List<Vertex<E>> result = new ArrayList<Vertex<E>>();
        
        for (Vertex<E> vertex: vertexSet) {
            if ((vertex.getOrder() == Vertex.UNKNOWN) &&
                vertex.isParentOrderKnown()) {
                
                // The order of this vertex is unknown, but the order of its parent(s) is known.  This
                // vertex's order can be calculated.
                if (vertex.getDepth() == Vertex.UNKNOWN) {
                    // A vertex without a depth was never reached by the cascade in
                    // calculateVertexHeight.
                    RuntimeException e = new RuntimeException("The depth of a vertex must be known in order to calculate its order.");
                    log.error(e.getMessage(), e);
                    throw e;
                }
                if (depth == Vertex.UNKNOWN) {
                    depth = vertex.getDepth();
                }
                else {
                    if (depth != vertex.getDepth()) {
                        RuntimeException e = new RuntimeException("This method should only return vertices at the same depth!");
                        log.error(e.getMessage(), e);
                        throw e;
                    }
                }
                result.add(vertex);
            }
        }
        
        return result;
    }
    
}
