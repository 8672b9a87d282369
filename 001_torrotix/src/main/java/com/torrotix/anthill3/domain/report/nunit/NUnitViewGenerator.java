/*
 * Builds one HTML page from a parsed NUnit report in three parts: a totals table from the report's
 * summary, a table with one linked row per suite, and then for each suite a heading followed by
 * its test cases. Rows go through the inherited helpers, and the finished buffer is written by
 * writeView under the page title.
 */
package com.torrotix.anthill3.domain.report.nunit;

import com.torrotix.anthill3.domain.report.HtmlViewGenerator;

import java.io.File;
import java.io.IOException;

/**
 * Renders an NUnitReport as an HTML page: the totals, one row per suite, then each suite's
 * executed test cases with the message and stack trace of their failures.
 */
public class NUnitViewGenerator extends HtmlViewGenerator {

    /**
     * Writes the page into the publish directory.
     *
     * @param dir the report's publish directory
     * @param report the parsed report
     * @return the page written
     */
    public File generateView(File dir, NUnitReport report) throws IOException {
        StringBuilder html = new StringBuilder();
        NUnitTestSummary summary = (NUnitTestSummary) report.getTestSummary();
        NUnitSuiteResult[] suites = report.getSuiteResultArray();

        html.append("<h2>Summary</h2>\n<table>\n");
        headerRow(html, "Tests", "Passed", "Failures", "Success rate", "Time (s)");
        row(html, summary.getTests(), summary.getPassingTests(), summary.getFailures(),
                percent(summary.getSuccessPercentage()), seconds(summary.getTime()));
        html.append("</table>\n");

        html.append("<h2>Suites</h2>\n<table>\n");
        headerRow(html, "Suite", "Tests", "Passed", "Failures", "Time (s)");
        // The index i becomes the anchor "suiteN". The detail loop below walks the same array in
        // the same order, so row 0 links to the heading with id "suite0", row 1 to "suite1", and
        // so on.
        for (int i = 0; i < suites.length; i++) {
            NUnitSuiteResult suite = suites[i];
            rawRow(html, "<a href=\"#suite" + i + "\">" + esc(suite.getName()) + "</a>",
                    esc(suite.getTests()), esc(suite.getPassingTestCount()),
                    esc(suite.getFailures()), esc(seconds(suite.getTime())));
        }
        html.append("</table>\n");

        for (int i = 0; i < suites.length; i++) {
            NUnitSuiteResult suite = suites[i];
            html.append("<h3 id=\"suite").append(i).append("\">").append(esc(suite.getName()))
                .append("</h3>\n<table>\n");
            headerRow(html, "Test", "Result", "Time (s)", "Details");
            // Passed cases keep empty details. For a failure, the escaped message comes first, and
            // the trimmed trace follows in a pre block only when it holds more than whitespace.
            // The details are already escaped, which is why they go to rawRow as they are.
            for (NUnitTestCaseResult test : suite.getTestCaseResults()) {
                String details = "";
                if (!test.isSuccess()) {
                    details = esc(test.getFailureMessage());
                    if (test.getFailureTrace() != null && test.getFailureTrace().trim().length() > 0) {
                        details += "<pre>" + esc(test.getFailureTrace().trim()) + "</pre>";
                    }
                }
                rawRow(html, esc(test.getName()),
                        test.isSuccess() ? status("success", "Success") : status("failure", "Failure"),
                        esc(seconds(test.getTime())), details);
            }
            html.append("</table>\n");
        }

        return writeView(dir, "NUnit Report", html);
    }
}
