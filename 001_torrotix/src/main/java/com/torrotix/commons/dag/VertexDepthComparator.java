/*
 * Orders vertices by ascending depth by subtracting the second depth from the first.
 */
package com.torrotix.commons.dag;

import java.util.Comparator;

public class VertexDepthComparator
    implements Comparator<Vertex> {

    public int compare(Vertex v1, Vertex v2) {
        int result = v1.getDepth() - v2.getDepth();
        return result;
    }
}
