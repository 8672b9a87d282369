/*
 * Turns each parsed QuickTest Pro results file into a section of one HTML page. generateView
 * writes a heading from the document name and an optional product table, then hands the document
 * to appendDoc. appendDoc, appendAction and appendStep call each other recursively, so the nested
 * lists on the page follow the depth of the results tree, including documents embedded in steps.
 * appendSummary and nodeStatus add the counts and the colored status shown at each level, and all
 * output collects in one buffer that is written once at the end.
 */
package com.torrotix.anthill3.domain.report.qtp;

import com.torrotix.anthill3.domain.report.HtmlViewGenerator;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Renders a QuickTestProReport as an HTML page. For each results file it shows the run's general
 * information and summary, then the tree of steps, actions and data iterations with the status
 * and details of each step.
 */
public class QuickTestProViewGenerator extends HtmlViewGenerator {

    /**
     * Writes the page into the publish directory.
     *
     * @param dir the report's publish directory
     * @param report the parsed report
     * @return the page written
     */
    public File generateView(File dir, QuickTestProReport report) throws IOException {
        StringBuilder html = new StringBuilder();

        for (QuickTestProResult result : report.getQuickTestProResultArray()) {
            Report qtpReport = result.getReport();
            Doc doc = qtpReport.getDoc();
            // A result without a document still gets a heading, built from a null name, and then a
            // notice in place of the step tree.
            html.append("<h2>").append(esc(doc == null ? null : doc.getDName())).append("</h2>\n");

            General general = qtpReport.getGeneral();
            if (general != null) {
                html.append("<table>\n");
                headerRow(html, "Product", "Version", "Host", "OS");
                row(html, general.getProductName(), general.getProductVer(), general.getHost(),
                        general.getOs());
                html.append("</table>\n");
            }

            if (doc == null) {
                html.append("<p>The results file holds no test document.</p>\n");
            }
            else {
                appendDoc(html, doc);
            }
        }

        return writeView(dir, "QuickTest Pro Report", html);
    }

    /**
     * Contents appear in a fixed order: the document's summary, its top-level steps, its data
     * iterations, then its actions. Each iteration is a list item that holds its own summary, its
     * optional step and its actions.
     */
    private void appendDoc(StringBuilder html, Doc doc) {
        appendSummary(html, doc.getSummary());
        html.append("<ul>\n");
        for (Step step : doc.getSteps()) {
            appendStep(html, step);
        }
        for (DIter iter : doc.getDIterations()) {
            html.append("<li>Iteration ").append(iter.getIterID());
            appendSummary(html, iter.getSummary());
            html.append("<ul>\n");
            if (iter.getStep() != null) {
                appendStep(html, iter.getStep());
            }
            for (Action action : iter.getActions()) {
                appendAction(html, action);
            }
            html.append("</ul></li>\n");
        }
        for (Action action : doc.getActions()) {
            appendAction(html, action);
        }
        html.append("</ul>\n");
    }

    private void appendAction(StringBuilder html, Action action) {
        html.append("<li>Action <b>").append(esc(action.getAName())).append("</b> ")
            .append(nodeStatus(action.getNodeArgs()));
        appendSummary(html, action.getSummary());
        html.append("<ul>\n");
        for (Step step : action.getSteps()) {
            appendStep(html, step);
        }
        for (Action child : action.getActions()) {
            appendAction(html, child);
        }
        html.append("</ul></li>\n");
    }

    /**
     * The nested list opens only when the step has child steps or embedded documents, so a leaf
     * step stays a single list item. Embedded documents are rendered after the child list closes,
     * each under its bold name through appendDoc, which may reach appendStep again.
     */
    private void appendStep(StringBuilder html, Step step) {
        html.append("<li>").append(esc(step.getObj())).append(" ").append(nodeStatus(step.getNodeArgs()));
        if (step.getTime() != null && step.getTime().length() > 0) {
            html.append(" <span class=\"other\">").append(esc(step.getTime())).append("</span>");
        }
        if (step.getDetails() != null && step.getDetails().length() > 0) {
            html.append("<pre>").append(esc(step.getDetails())).append("</pre>");
        }
        Step[] children = step.getSteps();
        Doc[] docs = step.getDocs();
        if (children.length > 0 || docs.length > 0) {
            html.append("<ul>\n");
            for (Step child : children) {
                appendStep(html, child);
            }
            html.append("</ul>\n");
            for (Doc doc : docs) {
                html.append("<b>").append(esc(doc.getDName())).append("</b>\n");
                appendDoc(html, doc);
            }
        }
        html.append("</li>\n");
    }

    /**
     * A missing summary adds nothing. Otherwise the method adds a one-row table of counts with the
     * start and end times, and each time is blank when it is absent.
     */
    private void appendSummary(StringBuilder html, Summary summary) {
        if (summary != null) {
            html.append("<table>\n");
            headerRow(html, "Passed", "Failed", "Warnings", "Start", "End");
            row(html, summary.getPassed(), summary.getFailed(), summary.getWarnings(),
                    formatDate(summary.getSTime()), formatDate(summary.getETime()));
            html.append("</table>\n");
        }
    }

    /**
     * "Passed" and "Done" count as success, "Failed" as failure, anything else (such as
     * "Warning") is shown plainly.
     */
    private String nodeStatus(NodeArgs nodeArgs) {
        String result = "";
        // An absent node, a null status or an empty status gives an empty string, so no brackets
        // appear. For example, "Warning" gets the other class and "Done" gets the success class.
        if (nodeArgs != null && nodeArgs.getStatus() != null && nodeArgs.getStatus().length() > 0) {
            String value = nodeArgs.getStatus();
            String cssClass = "other";
            if ("Passed".equals(value) || "Done".equals(value)) {
                cssClass = "success";
            }
            else if ("Failed".equals(value)) {
                cssClass = "failure";
            }
            result = "[" + status(cssClass, value) + "]";
        }
        return result;
    }

    /**
     * A new formatter is made on each call; its pattern puts the month before the day and uses a
     * 24-hour clock.
     */
    private String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("MM/dd/yyyy - HH:mm:ss").format(date);
    }
}
