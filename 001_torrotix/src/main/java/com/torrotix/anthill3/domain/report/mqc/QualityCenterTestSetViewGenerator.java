package com.torrotix.anthill3.domain.report.mqc;

import com.torrotix.anthill3.domain.report.HtmlViewGenerator;
import com.torrotix.command.test.mqc.Run;
import com.torrotix.command.test.mqc.Test;
import com.torrotix.command.test.mqc.TestSet;

import java.io.File;
import java.io.IOException;

/**
 * Renders a QualityCenterTestSetReport as an HTML page: the totals by status, then each test of
 * the set with the status and duration of its last run.
 */
public class QualityCenterTestSetViewGenerator extends HtmlViewGenerator {

    /**
     * Writes the page into the publish directory.
     *
     * @param dir the report's publish directory
     * @param report the report on the test set
     * @return the page written
     */
    public File generateView(File dir, QualityCenterTestSetReport report) throws IOException {
        StringBuilder html = new StringBuilder();
        TestSet testSet = report.getTestSet();
        QualityCenterTestSetSummary summary = (QualityCenterTestSetSummary) report.getTestSummary();

        html.append("<h2>").append(esc(testSet.getName())).append("</h2>\n<table>\n");
        headerRow(html, "Tests", "Passed", "Failed", "No run", "Not completed", "N/A",
                "Success rate", "Time (s)");
        row(html, summary.getTests(), summary.getPassingTests(), summary.getFailures(),
                summary.getNotRun(), summary.getNotCompleted(), summary.getNotAvailable(),
                percent(summary.getSuccessPercentage()), summary.getTime());
        html.append("</table>\n<table>\n");

        headerRow(html, "Test", "Status", "Duration (s)");
        for (Test test : testSet.getTestList()) {
            Run run = test.getLastRun();
            String cssClass = "other";
            if (run.isPassed()) {
                cssClass = "success";
            }
            else if (run.isFailed()) {
                cssClass = "failure";
            }
            rawRow(html, esc(test.getName()), status(cssClass, run.getStatus()), esc(run.getDuration()));
        }
        html.append("</table>\n");

        return writeView(dir, "Quality Center Test Set Report", html);
    }
}
