/*
 * Holds one AIter node of the parsed report tree: ordered child lists of steps, HTML steps and
 * nested actions, plus an optional summary and node arguments. Children are appended with the add
 * methods and read back as typed arrays.
 */
package com.torrotix.anthill3.domain.report.qtp;

import java.util.ArrayList;
import java.util.List;

/**
 * AIter data
 */
public class AIter {
    
    private List stepList = new ArrayList();
    private List htmlStepList = new ArrayList();
    private List actionList = new ArrayList();
    private Summary summary = null;
    private NodeArgs nodeArgs = null;
    
    /**
     * Copies the list into a new array sized to fit, so callers can change the array without
     * touching the list, though the Step objects are shared; an empty list gives a zero-length
     * array.
     */
    public Step[] getSteps() {
        Step[] result = new Step[stepList.size()];
        stepList.toArray(result);
        return result;
    }
    
    public void addStep(Step step) {
        stepList.add(step);
    }
    
    public HtmlStep[] getHtmlSteps() {
        HtmlStep[] result = new HtmlStep[htmlStepList.size()];
        htmlStepList.toArray(result);
        return result;
    }
    
    public void addHtmlStep(HtmlStep htmlStep) {
        htmlStepList.add(htmlStep);
    }
    
    public Action[] getActions() {
        Action[] result = new Action[actionList.size()];
        actionList.toArray(result);
        return result;
    }
    
    public void addAction(Action action) {
        actionList.add(action);
    }
    
    public NodeArgs getNodeArgs() {
        return nodeArgs;
    }

    public void setNodeArgs(NodeArgs nodeArgs) {
        this.nodeArgs = nodeArgs;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

}
