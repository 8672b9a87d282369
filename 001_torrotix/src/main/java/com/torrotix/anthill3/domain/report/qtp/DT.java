/*
 * Holds only the node arguments of a DT node, null until setNodeArgs is called.
 */
package com.torrotix.anthill3.domain.report.qtp;

/**
 * DT (Data Table) data.
 */
public class DT {
    
    private NodeArgs nodeArgs = null;

    public NodeArgs getNodeArgs() {
        return nodeArgs;
    }

    public void setNodeArgs(NodeArgs nodeArgs) {
        this.nodeArgs = nodeArgs;
    }
}
