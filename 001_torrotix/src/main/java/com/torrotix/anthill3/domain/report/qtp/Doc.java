/*
 * Holds one Doc node, the test document level of the report tree: its descriptive strings, run
 * type and DT, ordered lists of steps, DIter iterations and actions, a Summary and node arguments.
 * Children are appended with the add methods, and each list getter copies its list into a new
 * array in insertion order, so changing the returned array leaves the Doc unchanged. A Doc can sit
 * under a BatchTest or an HtmlStep, both of which keep their own Doc lists.
 */
package com.torrotix.anthill3.domain.report.qtp;

import java.util.ArrayList;
import java.util.List;

/**
 * Doc data.
 */
public class Doc {
    
    private String dName;
    private String res;
    private String dVer;
    private String tSet;
    private String tInst;
    private RunType runType;
    private DT dt;
    private List stepList = new ArrayList();
    private List dIterList = new ArrayList();
    private List actionList = new ArrayList();
    /**
     * Null until setSummary is called, as is every other single-valued field here; only the three
     * lists start non-null, empty.
     */
    private Summary summary = null;
    private NodeArgs nodeArgs;
    
    public String getDName() {
        return dName;
    }
    
    public void setDName(String name) {
        this.dName = name;
    }
    
    public String getRes() {
        return res;
    }
    
    public void setRes(String res) {
        this.res = res;
    }
    
    public String getDVer() {
        return dVer;
    }
    
    public void setDVer(String ver) {
        this.dVer = ver;
    }
    
    public String getTSet() {
        return tSet;
    }
    
    public void setTSet(String set) {
        this.tSet = set;
    }
    
    public String getTInst() {
        return tInst;
    }
    
    public void setTInst(String inst) {
        tInst = inst;
    }
    
    public RunType getRunType() {
        return runType;
    }
    
    public void setRunType(RunType runType) {
        this.runType = runType;
    }
    
    public DT getDt() {
        return dt;
    }
    
    public void setDt(DT dt) {
        this.dt = dt;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public NodeArgs getNodeArgs() {
        return nodeArgs;
    }

    public void setNodeArgs(NodeArgs nodeArgs) {
        this.nodeArgs = nodeArgs;
    }

    public Step[] getSteps() {
        Step[] result = new Step[stepList.size()];
        stepList.toArray(result);
        return result;
    }

    public void addStep(Step step) {
        stepList.add(step);
    }

    /**
     * Named getDIterations, yet it reads the same dIterList that addDIter fills.
     */
    public DIter[] getDIterations() {
        DIter[] result = new DIter[dIterList.size()];
        dIterList.toArray(result);
        return result;
    }

    public void addDIter(DIter dIter) {
        dIterList.add(dIter);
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
