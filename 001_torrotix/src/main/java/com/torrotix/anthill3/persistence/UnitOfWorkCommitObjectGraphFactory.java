/*
 * Builds a directed graph of persistent objects for a commit and turns it into a list ordered by
 * vertex depth. createGraph feeds each object to addPersistentToGraph, which recurses into the new
 * objects it names as pre- or post-commit companions and links them with arcs. addToList then
 * sorts the vertices of the finished graph.
 */
package com.torrotix.anthill3.persistence;

import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.commons.dag.Graph;
import com.torrotix.commons.dag.Vertex;
import com.torrotix.commons.dag.VertexDepthComparator;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

class UnitOfWorkCommitObjectGraphFactory  {  
    /**
     * Each object reachable through new companions gets exactly one vertex, because
     * addPersistentToGraph skips objects already in the graph.
     */
    Graph<Persistent> createGraph(Set<Persistent> persistentSet, Set<Persistent> newSet) {
        Graph<Persistent> graph = new Graph<Persistent>(true);
        
        for (Persistent persistent : persistentSet) {
            addPersistentToGraph(newSet, graph, persistent);
        }
        
        return graph;
    }



    void addPersistentToGraph(Set<Persistent> newSet, Graph<Persistent> graph, Persistent persistent) {
        // This check also ends the recursion when companions refer back to each other, so a cycle
        // cannot loop forever.
        if (!graph.contains(persistent)) {
            graph.createVertex(persistent);
            
            Persistent[] preCommitPersistentArray = persistent.getPreCommitPersistentArray();
            if (preCommitPersistentArray != null) {
                for (Persistent preCommitPersistent : preCommitPersistentArray) {
                    // Only non-null objects whose isNew is true are followed, so existing objects
                    // add no vertex or arc.
                    if ((preCommitPersistent != null) && (preCommitPersistent.isNew())) {
                        // With a non-null newSet, new companions are only collected into it: no
                        // vertex or arc is made for them.
                        if (newSet != null) {
                            newSet.add(preCommitPersistent);
                        }
                        else {
                            addPersistentToGraph(newSet, graph, preCommitPersistent);
                            // add an arc from the preCommit node to the persistent
                            // e.g. vertex is placed in the graph
                            // before the persistent
                            graph.addArc(preCommitPersistent, persistent);
                        }
                    }
                }
            }
            
            Persistent[] postCommitPersistentArray = persistent.getPostCommitPersistentArray();
            if (postCommitPersistentArray != null) {
                for (Persistent postCommitPersistent : postCommitPersistentArray) {
                    if ((postCommitPersistent != null) && postCommitPersistent.isNew()) {
                        if (newSet != null) {
                            newSet.add(postCommitPersistent);
                        }
                        else {
                            addPersistentToGraph(newSet, graph, postCommitPersistent);
                            // The arc runs from the persistent to its post-commit companion, the
                            // reverse of the pre-commit arc above.
                            graph.addArc(persistent, postCommitPersistent);
                        }
                    }
                }
            }
        }
    }


    void addToList(Graph<Persistent> graph, List<Persistent> list) { 
        // turn the graph into an array of the lowest dependencies being first.
        graph.updateAllVerticesDepth();
        Vertex[] vertexArray = graph.getVertexArray();
        Arrays.sort(vertexArray, new VertexDepthComparator());
        
        // go through the graph and add the dependencies first!
        for (Vertex<Persistent> vertex : vertexArray) {
            // Vertices are appended after whatever the list already holds, in the sorted depth
            // order.
            list.add(vertex.getData());
        }
    }
}
