/*
 * Node of a recursive step tree: each step holds its object, details and time text, optional
 * NodeArgs, and ordered lists of child steps, HTML steps and documents. The add methods append in
 * call order, and the getters copy those lists into fresh arrays.
 */
package com.torrotix.anthill3.domain.report.qtp;

import java.util.ArrayList;
import java.util.List;

public class Step {
    
    private String obj = null;
    private String details = null;
    private String time = null;
    private List stepList = new ArrayList();
    private List htmlStepList = new ArrayList();
    private List docList = new ArrayList();
    private NodeArgs nodeArgs = null;
    
    public Step() {
        
    }
    
    public String getObj() {
        return this.obj;
    }
    public void setObj(String obj) {
        this.obj = obj;
    }
    
    public String getDetails() {
        return this.details;
    }    
    public void setDetails(String details) {
        this.details = details;
    }
    
    public String getTime() {
        return this.time;
    }
    public void setTime(String time) {
        this.time = time;
    }
    
    public NodeArgs getNodeArgs() {
        return this.nodeArgs;
    }
    public void setNodeArgs(NodeArgs nodeArgs) {
        this.nodeArgs = nodeArgs;
    }
    
    /**
     * Each call copies into a new array sized to the list; a step with no children yields an empty
     * array, not null.
     */
    public Step [] getSteps() {
        Step [] result = new Step[stepList.size()];
        stepList.toArray(result);
        return result;
    }
    /**
     * Appends without checks, so duplicates and nulls are kept as given.
     */
    public void addStep(Step step) {
        stepList.add(step);
    }
    
    public HtmlStep [] getHtmlSteps() {
        HtmlStep [] result = new HtmlStep[htmlStepList.size()];
        htmlStepList.toArray(result);
        return result;
    }
    public void addHtmlStep(HtmlStep htmlStep) {
        htmlStepList.add(htmlStep);
    }
    
    public Doc [] getDocs() {
        Doc [] result = new Doc[docList.size()];
        docList.toArray(result);
        return result;
    }
    public void addDoc(Doc doc) {
        docList.add(doc);
    }
}
