/*
 * Builds the JUnit HTML page from a JUnitReport in one StringBuilder: a summary table, a linked
 * suite index, then one table per suite listing each test case, and passes the text to writeView.
 * The summary is always written, cast to JUnitTestSummary. Index links and section ids both use
 * the array position, so they line up only while both loops walk the same array. Each test's
 * Details cell joins all its error details and then all its failure details through appendDetail.
 */
package com.torrotix.anthill3.domain.report.junit;

import com.torrotix.anthill3.domain.report.HtmlViewGenerator;

import java.io.File;
import java.io.IOException;

/**
 * Renders a JUnitReport as an HTML page: the totals, one row per suite, then each suite's test
 * cases with the details of their errors and failures.
 */
public class JUnitViewGenerator extends HtmlViewGenerator {

    /**
     * Writes the page into the publish directory.
     *
     * @param dir the report's publish directory
     * @param report the parsed report
     * @return the page written
     */
    public File generateView(File dir, JUnitReport report) throws IOException {
        StringBuilder html = new StringBuilder();
        JUnitTestSummary summary = (JUnitTestSummary) report.getTestSummary();
        JUnitSuiteResult[] suites = report.getSuiteResultArray();

        html.append("<h2>Summary</h2>\n<table>\n");
        headerRow(html, "Tests", "Failures", "Errors", "Success rate", "Time (s)");
        row(html, summary.getTests(), summary.getFailures(), summary.getErrors(),
                percent(summary.getSuccessPercentage()), seconds(summary.getTime()));
        html.append("</table>\n");

        html.append("<h2>Suites</h2>\n<table>\n");
        headerRow(html, "Suite", "Package", "Tests", "Failures", "Errors", "Time (s)");
        for (int i = 0; i < suites.length; i++) {
            JUnitSuiteResult suite = suites[i];
            // The link targets #suite plus the index, e.g. #suite0 for the first suite, which
            // matches the heading id written below.
            rawRow(html, "<a href=\"#suite" + i + "\">" + esc(suite.getName()) + "</a>",
                    esc(suite.getPackage()), esc(suite.getTests()), esc(suite.getFailures()),
                    esc(suite.getErrors()), esc(seconds(suite.getTime())));
        }
        html.append("</table>\n");

        for (int i = 0; i < suites.length; i++) {
            JUnitSuiteResult suite = suites[i];
            // The heading shows the package and then the name, e.g. "util - MathTest".
            html.append("<h3 id=\"suite").append(i).append("\">").append(esc(suite.getPackage()))
                .append(" - ").append(esc(suite.getName())).append("</h3>\n<table>\n");
            headerRow(html, "Test", "Class", "Result", "Time (s)", "Details");
            for (JUnitTestCaseResult test : suite.getTestCaseResults()) {
                // As in the suite counts, a case with both errors and failures shows as an error.
                String result;
                if (test.getErrorCount() > 0) {
                    result = status("error", "Error");
                }
                else if (test.getFailureCount() > 0) {
                    result = status("failure", "Failure");
                }
                else {
                    result = status("success", "Success");
                }
                // Errors come before failures, so a case that has both lists its error details
                // first.
                StringBuilder details = new StringBuilder();
                for (JUnitErrorDetail error : test.getErrorArray()) {
                    appendDetail(details, error.getType(), error.getMessage(), error.getContent());
                }
                for (JUnitFailureDetail failure : test.getFailureArray()) {
                    appendDetail(details, failure.getType(), failure.getMessage(), failure.getContent());
                }
                // Details already holds markup from appendDetail and is passed as built, while the
                // text cells are escaped here.
                rawRow(html, esc(test.getName()), esc(test.getClassName()), result,
                        esc(seconds(test.getTime())), details.toString());
            }
            html.append("</table>\n");
        }

        return writeView(dir, "JUnit Report", html);
    }

    /**
     * Writes one detail as the bold type, then ": message" if the message is non-empty, then the
     * trimmed content in pre; e.g. type AssertionError with an empty message and blank content
     * gives only the bold type.
     */
    private void appendDetail(StringBuilder details, String type, String message, String content) {
        details.append("<b>").append(esc(type)).append("</b>");
        if (message != null && message.length() > 0) {
            details.append(": ").append(esc(message));
        }
        // Content that is only whitespace is skipped, so no empty pre box is drawn.
        if (content != null && content.trim().length() > 0) {
            details.append("<pre>").append(esc(content.trim())).append("</pre>");
        }
    }
}
