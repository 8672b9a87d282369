package com.torrotix.commons.dag;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GraphTest {

    @Test
    public void cascadeRemovesDescendantReachedThroughTwoParents() {
        Graph<String> graph = new Graph<String>();
        graph.createVertex("a");
        graph.createVertex("b");
        graph.createVertex("c");
        graph.addArc("a", "b");
        graph.addArc("a", "c");
        graph.addArc("b", "c");

        graph.removeVertex("a", true);

        assertEquals(0, graph.getVertexCount());
    }
}
