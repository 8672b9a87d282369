package com.torrotix.commons.dag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The Graph class represents a directed acyclic graph of Vertices.
 */
@SuppressWarnings("unchecked")
public class Graph<E> implements Serializable, Cloneable {
    private final static Logger log = Logger.getLogger(Graph.class);
    
    /**
     * A serialVersionUID.
     */
    private static final long serialVersionUID = -53535995287236706L;
    /**
     * An Arc has a from and a destination Vertex.
     */
    public static class Arc<E> 
    implements Serializable {
        private static final long serialVersionUID = -1770027537718830019L;
        private Vertex<E> from;
        private Vertex<E> to;
        private int hashCode;

        /**
         * Both ends are required; a null vertex throws IllegalArgumentException.
         */
        public Arc(Vertex<E> from, Vertex<E> to) {
            super();
            setFrom(from);
            setTo(to);

            // The hash is computed once here; from and to can only be set by the constructor, so
            // it never goes stale.
            calculateHashCode();
        }

        public Vertex<E> getFrom() {
            return this.from;
        }

        private void setFrom(Vertex<E> from) {
            if (from == null) {
                throw new IllegalArgumentException("The parameter 'from' must be non-null.");
            }
            this.from = from;
        }

        public Vertex<E> getTo() {
            return this.to;
        }

        private void setTo(Vertex<E> to) {
            if (to == null) {
                throw new IllegalArgumentException("The parameter 'to' must be non-null.");
            }
            this.to = to;
        }

        @Override
        public boolean equals(Object that) {
            if (that == null) {
                return false;
            }
            // Comparing exact classes means an Arc is never equal to an instance of a subclass.
            if (!this.getClass().equals(that.getClass())) {
                return false;
            }
            Arc thatArc = (Arc) that;
            return this.getTo().equals(thatArc.getTo()) && this.getFrom().equals(thatArc.getFrom());
        }

        private void calculateHashCode() {
            hashCode = 11;
            // The different multipliers keep reversed arcs apart: with to hashing to 1 and from to
            // 2 this gives 11 ^ 7 ^ 10 = 6, while the reverse gives 11 ^ 14 ^ 5 = 0.
            hashCode = hashCode ^ (7 * this.getTo().hashCode());
            hashCode = hashCode ^ (5 * this.getFrom().hashCode());
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    protected Set<Vertex<E>> vertexSet;
    protected Map<E, Vertex<E>> data2vertex;
    protected List<Vertex<E>> sourceList;
    protected List<Vertex<E>> sinkList;
    /**
     * This flag is handed to each Vertex when it is created, so it governs every vertex in this
     * graph.
     */
    protected boolean allowMultipleInheritance = false;

    /**
     * Constructor
     */
    public Graph() {
        this(false);
    }

    /**
     * Constructor
     */
    public Graph(boolean allowMultipleInheritance) {
        vertexSet = new HashSet<Vertex<E>>();
        data2vertex = new HashMap<E, Vertex<E>>();
        sourceList = new ArrayList<Vertex<E>>();
        sinkList = new ArrayList<Vertex<E>>();
        this.allowMultipleInheritance = allowMultipleInheritance;
    }

    /**
     * Returns a copy of this {@link Graph}. 
     * @return A non-null, clone of this object.
     */
    public Graph<E> duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        Graph result;
        try {
            // The copy gets its own sets, map, lists and Vertex objects, with the same data
            // objects and arcs, so adding or removing an arc in either graph leaves the other as
            // it was.
            result = (Graph) super.clone();
            Map<Vertex<E>, Vertex<E>> copies = new HashMap<Vertex<E>, Vertex<E>>();
            result.data2vertex = new HashMap<E, Vertex<E>>();
            for (Map.Entry<E, Vertex<E>> entry : this.data2vertex.entrySet()) {
                Vertex<E> copy = new Vertex<E>(entry.getValue().getData(), this.allowMultipleInheritance);
                copies.put(entry.getValue(), copy);
                result.data2vertex.put(entry.getKey(), copy);
            }
            for (Vertex<E> vertex : this.vertexSet) {
                for (Vertex<E> child : vertex.getOutgoingArcsVertexArray()) {
                    copies.get(vertex).copyArcTo(copies.get(child));
                }
            }
            result.vertexSet = new HashSet<Vertex<E>>(copies.values());
            result.sourceList = new ArrayList<Vertex<E>>();
            for (Vertex<E> vertex : this.sourceList) {
                result.sourceList.add(copies.get(vertex));
            }
            result.sinkList = new ArrayList<Vertex<E>>();
            for (Vertex<E> vertex : this.sinkList) {
                result.sinkList.add(copies.get(vertex));
            }
            result.allowMultipleInheritance = this.allowMultipleInheritance;
        }

        catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so super.clone() is not expected to throw.
            throw new AssertionError(e);
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }
        return result;
    }

    /**
     * Returns an array of the data objects contained within the Vertices in the Graph.
     * 
     * @return a non-null array of data objects stored in the graph. 
     */
    public Object[] getDataArray() {
        // The array is a snapshot and does not follow later changes to the graph.
        return data2vertex.keySet().<Object>toArray();
    }

    /**
     * Provides access to the objects contained within the {@link Graph}.
     */
    public Set<E> getDataSet() {
        // The set is a read-only view of the map's keys, so it reflects vertices added or removed
        // later.
        return Collections.unmodifiableSet(data2vertex.keySet());
    }

    /**
     * Creates a Vertex within the graph and returns a reference to that Vertex.
     *
     * @return a non-null Vertex.
     */
    public Vertex<E> createVertex(E data) {
        if (data == null) {
            throw new IllegalArgumentException("Data object is null");
        }

        Vertex result = getVertex(data);
        if (result == null) {
            result = new Vertex<E>(data, allowMultipleInheritance);
            data2vertex.put(data, result);
            vertexSet.add(result);
            // A new vertex has no arcs, so it starts out as both a source and a sink.
            sourceList.add(result);
            sinkList.add(result);
        }
        else {
            // Each data object maps to exactly one vertex, so a second create for equal data
            // fails.
            throw new IllegalStateException("Vertex already exists: " + data);
        }

        return result;
    }

    /**
     * Removes a Vertex from this Graph.
     *
     * @return true if the vertex was removed.
     * @throws IllegalStateException if no Vertex exists for the data object.
     */
    public boolean removeVertex(E data, boolean cascade) {
        boolean result = false;
        if (data == null) {
            throw new IllegalArgumentException("Data object is null");
        }

        Vertex vertex = getVertex(data);
        if (vertex != null) {
            result = removeVertex(vertex, cascade);
        }
        else {
            throw new IllegalStateException("Vertex does not exists: " + data);
        }

        return result;
    }

    /**
     * Removes the provided Vertex from this Graph.
     *
     * @return true if the vertex was removed.
     * @throws IllegalStateException if the Vertex is not in this Graph.
     */
    public boolean removeVertex(Vertex<E> vertex, boolean cascade) {
        boolean result = false;
        if (vertex == null) {
            throw new IllegalArgumentException("Vertex object is null");
        }

        if (vertexSet.contains(vertex)) {
            Vertex[] incomingArray = vertex.getIncomingArcsVertexArray();
            Vertex[] outgoingArray = vertex.getOutgoingArcsVertexArray();

            if (!(!(incomingArray.length > 1) || cascade)) {
            }

            // remove all incoming arcs
            for (Vertex element : incomingArray) {
                // Parents are detached first so that the sink checks below see the parent without
                // this vertex as a child.
                element.removeArcTo(vertex);
            }

            if (cascade) {
                // recursively remove descendants.
                for (Vertex element : outgoingArray) {
                    // Cascade removes every descendant through this method, including descendants
                    // that also have other parents; each recursive call detaches that child from
                    // all of its parents. A child already removed through a sibling is skipped.
                    if (vertexSet.contains(element)) {
                        removeVertex(element, cascade);
                    }
                }

                // update all nodes to be sinks if they are now childless. A parent that also had
                // a removed descendant as child was already made a sink by the recursive call.
                for (int i = 0; i < incomingArray.length; i++) {
                    if (!incomingArray[i].hasChild() && !sinkList.contains(incomingArray[i])) {
                        sinkList.add(incomingArray[i]);
                    }
                }
            }
            else {
                // remove all outgoing arcs
                for (Vertex element : outgoingArray) {
                    // The vertex is cut off from its children as well before parents are linked to
                    // children, so it is no longer part of any path when the ancestor check runs.
                    vertex.removeArcTo(element);
                }

                // link each parent of the removed vertex directly to each of its children.
                for (int i = 0; i < incomingArray.length; i++) {
                    for (int j = 0; j < outgoingArray.length; j++) {
                        // no circular relationships desired
                        if (!outgoingArray[j].isAncestor(incomingArray[i])) {
                            incomingArray[i].addArcTo(outgoingArray[j]);
                        }
                    }
                }

                // update incoming arcs to be sinks if they are now childless.
                for (int i = 0; i < incomingArray.length; i++) {
                    if (!incomingArray[i].hasChild()) {
                        sinkList.add(incomingArray[i]);
                    }
                }
                // update outgoing arcs to be sources if they are now parentless.
                for (int i = 0; i < outgoingArray.length; i++) {
                    if (!outgoingArray[i].hasAncestor()) {
                        sourceList.add(outgoingArray[i]);
                    }
                }
            }
            // The vertex leaves all four structures only after its arcs are rewired, so the
            // lookups above still find it.
            data2vertex.remove(vertex.getData());
            vertexSet.remove(vertex);
            sourceList.remove(vertex);
            sinkList.remove(vertex);

            result = true;
        }
        else {
            throw new IllegalStateException("Vertex does not exists: " + vertex.getData());
        }

        return result;
    }

    /**
     * Get this {@link Graph}'s {@link Vertex}'s.
     * @return a non-null array containing this {@link Graph}'s {@link Vertex}'s.
     */
    public Vertex<E>[] getVertexArray() {
        return vertexSet.toArray(new Vertex[0]);
    }

    /**
     * Gets the number of Vertices in the graph.
     *
     * @return The number of Vertices in the graph.
     */
    public int getVertexCount() {
        return vertexSet.size();
    }

    /**
     * Get this Graph's vertex data objects.
     * @return a non-null array containing this Graph's vertex data objects.
     */
    public Object[] getVertexDataArray() {
        return data2vertex.keySet().<Object>toArray();
    }

    /**
     * Returns an array of Vertices which represent the sources in this Graph.
     *
     * @return a non-null array of Vertices representing the Graph's sources.
     */
    public Vertex<E>[] getSourceVertexArray() {
        return sourceList.toArray(new Vertex[0]);
    }

    /**
     * Gets the number of source Vertices in the graph.
     *
     * @return The number of source Vertices in the graph.
     */
    public int getSourceVertexCount() {
        return sourceList.size();
    }

    /**
     * Returns an array of Vertices which represent the sinks in this Graph.
     *
     * @return a non-null array of Vertices representing the Graph's sinks.
     */
    public Vertex<E>[] getSinkVertexArray() {
        return sinkList.toArray(new Vertex[0]);
    }

    /**
     * Gets the number of sink Vertices in the graph.
     *
     * @return The number of sink Vertices in the graph.
     */
    public int getSinkVertexCount() {
        return sinkList.size();
    }

    /**
     * Conveniently updates all {@link Vertex}'s to the correct depths.
     */
    public void updateAllVerticesDepth() {
        // Only the source vertices are set directly here, each starting at depth 1.
        for (Vertex v : this.getSourceVertexArray()) {
            v.setDepth(1);
        }
    }

    /**
     * Returns all of the {@link Arc}'s in the {@link Graph}.
     * @return The {@link Set} of {@link Arc}'s that exist in this {@link Graph}.
     */
    public Set<Arc<E>> getArcSet() {
        Set<Arc<E>> arcSet = new HashSet<Arc<E>>();
        for (Vertex fromVertex : vertexSet) {
            for (Vertex toVertex : fromVertex.getOutgoingArcsVertexArray()) {
                // Only outgoing arcs are walked, so each arc is produced once; Arc equality on
                // both endpoints would merge any repeats.
                arcSet.add(new Arc<E>(fromVertex, toVertex));
            }
        }
        return arcSet;
    }

    /**
     * Adds an arc to the Graph.
     *
     * @param fromData the data object for the Vertex which is an ancestor to toVertex.
     * @param toData the data object for the Vertex which is a descendant to fromVertex.
     *
     * @throws IllegalArgumentException if the fromData or toData does not exist in the Graph
     */
    public void addArc(E fromData, E toData) {
        // Null data finds no vertex, because createVertex never stores a null key, so it is
        // reported as missing here.
        Vertex from = getVertex(fromData);
        if (from == null) {
            throw new IllegalArgumentException("No Vertex found for source data: " + fromData);
        }
        Vertex to = getVertex(toData);
        if (to == null) {
            throw new IllegalArgumentException("No Vertex found for destination data: " + toData);
        }

        addArc(from, to);
    }

    /**
     * Adds an arc to the Graph.
     *
     * @param from a Vertex which is an ancestor to to.
     * @param to a Vertex which is a descendant to from.
     */
    public void addArc(Vertex<E> from, Vertex<E> to) {
        if (!vertexSet.contains(from)) {
            throw new IllegalArgumentException("From Vertex is not in this Graph.");
        }

        if (!vertexSet.contains(to)) {
            throw new IllegalArgumentException("To Vertex is not in this Graph.");
        }

        from.addArcTo(to);
        // Having a child means from is no longer a sink; having a parent means to is no longer a
        // source.
        sinkList.remove(from);
        sourceList.remove(to);
    }

    /**
     * Removes an arc from the Graph.
     *
     * @param fromData the data object for the Vertex which is an ancestor to toVertex.
     * @param toData the data object for the Vertex which is a descendant to fromVertex.
     *
     * @throws IllegalArgumentException if the fromData or toData does not exist in the Graph
     */
    public void removeArc(E fromData, E toData) {
        Vertex from = getVertex(fromData);
        if (from == null) {
            throw new IllegalArgumentException("No Vertex found for source data: " + fromData);
        }
        Vertex to = getVertex(toData);
        if (to == null) {
            throw new IllegalArgumentException("No Vertex found for destination data: " + toData);
        }

        removeArc(from, to);
    }

    /**
     * Removes an arc from the Graph.
     *
     * @param from a Vertex which is an ancestor to to.
     * @param to a Vertex which is a descendant to from.
     */
    public void removeArc(Vertex<E> from, Vertex<E> to) {
        if (!vertexSet.contains(from)) {
            throw new IllegalArgumentException("From Vertex is not in this Graph.");
        }

        if (!vertexSet.contains(to)) {
            throw new IllegalArgumentException("To Vertex is not in this Graph.");
        }

        from.removeArcTo(to);
        // These lists only regain a vertex when its last parent or last child is gone.
        if (!to.hasAncestor()) {
            sourceList.add(to);
        }
        if (!from.hasChild()) {
            sinkList.add(from);
        }
    }

    /**
     * Retrieves the Vertex associated with the parameter object
     *
     * @param data an Object used to identify a Vertex in this Graph.
     * @return The Vertex associated with the parameter data object.
     */
    public Vertex<E> getVertex(E data) {
        // Returns null when no vertex exists for the data.
        Vertex result = data2vertex.get(data);
        return result;
    }

    /**
     * Reports if the Graph contains a Vertex for the parameter data object.
     * 
     * @param data The data object to check for in the Graph.
     * @return true if the 'data' object is contained in a Vertex in the graph.
     */
    public boolean contains(Object data) {
        return data2vertex.containsKey(data);
    }

    /**
     * Returns true if this {@link Graph} contains the provided {@link Vertex}.
     * @param vertex The {@link Vertex} that we want to know about.
     * @return <b>true</b> if the vertex is in this graph or <b>false</b> otherwise.
     */
    public boolean containsVertex(Vertex<E> vertex) {
        return vertexSet.contains(vertex);
    }

    /**
     * Function to return the maximum height of this {@link Graph}.
     * 
     * @return the height, or 0 if the graph has no sinks.
     * @deprecated Do not use.
     */
    @Deprecated
    public int getGraphHeight() {
        int graphHeight = 0;

        Vertex[] sinkArray = getSinkVertexArray();
        for (Vertex element : sinkArray) {
            // A sink whose ancestor depth is 2 gives a height of 3; the largest value over all
            // sinks wins.
            int sinkHeight = 1 + element.getAncestorDepth();
            if (sinkHeight > graphHeight) {
                graphHeight = sinkHeight;
            }
        }

        return graphHeight;
    }

    /**
     * Function to get the maximum width of a graph at the top (source) level, calculated from
     * the child widths of the source {@link Vertex}'s.
     *
     * @return width of the graph.
     * @deprecated Do not use.
     */
    @Deprecated
    public int getGraphWidth() {
        Vertex[] sourceArray = getSourceVertexArray();
        int vertexWidth = sourceArray.length;
        for (Vertex element : sourceArray) {
            // Each source counts once and is then replaced by its child width: sources with child
            // widths 3 and 1 give 2 + 2 + 0 = 4.
            vertexWidth = vertexWidth + element.getChildWidth() - 1;
        }
        return vertexWidth;
    }
}
