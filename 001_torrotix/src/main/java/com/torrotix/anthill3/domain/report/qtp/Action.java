/*
 * Holds one Action node of the report tree, named by aName, with ordered child lists of AIter
 * iterations, steps, HTML steps and nested actions, so actions can nest through themselves and
 * through AIter. Each list getter returns a new array in insertion order; the name, summary and
 * node arguments stay null until set.
 */
package com.torrotix.anthill3.domain.report.qtp;

import java.util.ArrayList;
import java.util.List;

/**
 * Action data.
 */
public class Action {
    
    private String aName = null;
    /**
     * Raw list that only addAIter writes, which keeps every element an AIter so the typed toArray
     * in getAIter cannot fail on a wrong element type.
     */
    private List aIterList = new ArrayList();
    private List stepList = new ArrayList();
    private List htmlStepList = new ArrayList();
    private List actionList = new ArrayList();
    private Summary summary = null;
    private NodeArgs nodeArgs = null;
    
    public String getAName() {
        return aName;
    }
    
    public void setAName(String name) {
        this.aName = name;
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

    public AIter[] getAIter() {
        AIter[] result = new AIter[aIterList.size()];
        aIterList.toArray(result);
        return result;
    }

    public void addAIter(AIter aIter) {
        aIterList.add(aIter);
    }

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
}
