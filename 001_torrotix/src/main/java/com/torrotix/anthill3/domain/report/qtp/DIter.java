/*
 * Holds one DIter node: its iteration number, one Step, an ordered list of Actions run in it, and
 * an optional summary and node arguments.
 */
package com.torrotix.anthill3.domain.report.qtp;

import java.util.ArrayList;
import java.util.List;

/**
 * DIter data.
 */
public class DIter {
    
    /**
     * Primitive int, so it reads 0 until setIterID is called; nothing here checks that numbers are
     * unique or ordered.
     */
    private int iterID; // the iteration number for this DIteration
    private Step step = null; // the Step associated with this DIteration
    private List actionList = new ArrayList();
    private Summary summary = null;
    private NodeArgs nodeArgs = null;

    public NodeArgs getNodeArgs() {
        return nodeArgs;
    }

    public void setNodeArgs(NodeArgs nodeArgs) {
        this.nodeArgs = nodeArgs;
    }

    public Step getStep() {
        return step;
    }
    
    public void setStep(Step step) {
        this.step = step;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    /**
     * Returns the Actions in the order addAction received them, copied into a new array.
     */
    public Action[] getActions() {
        Action[] result = new Action[actionList.size()];
        actionList.toArray(result);
        return result;
    }

    public void addAction(Action action) {
        actionList.add(action);
    }

    public int getIterID() {
        return iterID;
    }

    public void setIterID(int iterID) {
        this.iterID = iterID;
    }

}
