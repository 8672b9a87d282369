/*
 * Holds one HtmlStep node: an HTML string plus ordered children of three kinds, steps, nested HTML
 * steps and Docs, and node arguments. Since it holds both HtmlSteps and Docs, one HtmlStep can
 * carry further HTML steps and whole documents beneath it.
 */
package com.torrotix.anthill3.domain.report.qtp;

import java.util.ArrayList;
import java.util.List;

/**
 * HtmlStep data.
 */
public class HtmlStep {
    
	/**
	 * Stored as given; nothing here escapes or validates the markup.
	 */
	private String html = null;
	private List stepList = new ArrayList();
	private List htmlStepList = new ArrayList();
	private List docList = new ArrayList();
    private NodeArgs nodeArgs = null;
    
    public String getHtml() {
        return html;
    }
    
    public void setHtml(String html) {
        this.html = html;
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

    public HtmlStep[] getHtmlSteps() {
        HtmlStep[] result = new HtmlStep[htmlStepList.size()];
        htmlStepList.toArray(result);
        return result;
    }

    public void addHtmlStep(HtmlStep htmlStep) {
        htmlStepList.add(htmlStep);
    }

    public Doc[] getDocs() {
        Doc[] result = new Doc[docList.size()];
        docList.toArray(result);
        return result;
    }

    public void addDoc(Doc doc) {
        docList.add(doc);
    }

}
