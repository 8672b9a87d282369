/*
 * Exercises Graph with a three-vertex shape where c has two parents, a and b. The cascading tests
 * check removeVertex on that shape. The duplicate test checks that changes to a copy leave the
 * original's arcs untouched.
 */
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

        // Cascading from a removes b and c, and c is reached through both a and b. All three must
        // go, leaving 0 vertices, without a failure on the second path to c.
        graph.removeVertex("a", true);

        assertEquals(0, graph.getVertexCount());
    }

    @Test
    public void cascadeLeavesParentOfRemovedDescendantOnceASink() {
        Graph<String> graph = new Graph<String>();
        graph.createVertex("a");
        graph.createVertex("b");
        graph.createVertex("c");
        graph.addArc("a", "b");
        graph.addArc("a", "c");
        graph.addArc("b", "c");

        // Removing b cascades to its child c, so a loses both outgoing arcs and becomes the one
        // sink.
        graph.removeVertex("b", true);

        assertEquals(1, graph.getSinkVertexCount());
    }

    @Test
    public void arcAddedToDuplicateLeavesOriginalAsItWas() {
        Graph<String> graph = new Graph<String>();
        graph.createVertex("a");
        graph.createVertex("b");
        graph.addArc("a", "b");

        Graph<String> copy = graph.duplicate();
        copy.createVertex("c");
        copy.addArc("b", "c");
        copy.removeArc("a", "b");

        // The original still has only its arc a->b, even though the copy gained b->c and lost
        // a->b.
        assertEquals(1, graph.getVertex("a").getOutgoingArcCount());
        assertEquals(0, graph.getVertex("b").getOutgoingArcCount());
        assertEquals(1, copy.getArcSet().size());
        // The copy's only arc is b->c, so a and b both have no incoming arcs: two sources.
        assertEquals(2, copy.getSourceVertexCount());
    }
}
