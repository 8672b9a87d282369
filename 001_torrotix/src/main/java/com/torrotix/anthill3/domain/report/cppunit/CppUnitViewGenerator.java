/*
 * Builds the CppUnit HTML page in one StringBuilder: an optional summary table, a suite index,
 * then one table per suite, and passes the text to writeView to save under the given directory.
 * Index rows link by position to the per-suite headings, so both loops must walk the same array in
 * the same order. Each test's label comes from CppUnitTestCaseResult.isError and isFailure.
 */
package com.torrotix.anthill3.domain.report.cppunit;

import com.torrotix.anthill3.domain.report.HtmlViewGenerator;

import java.io.File;
import java.io.IOException;

/**
 * Renders a CppUnitReport as an HTML page: the totals from the reports' Statistics, one row per
 * suite, then each suite's tests with the type, message and location of their failures.
 */
public class CppUnitViewGenerator extends HtmlViewGenerator {

    /**
     * Writes the page into the publish directory.
     *
     * @param dir the report's publish directory
     * @param report the parsed report
     * @return the page written
     */
    public File generateView(File dir, CppUnitReport report) throws IOException {
        StringBuilder html = new StringBuilder();
        CppUnitSuiteResult[] suites = report.getSuiteResultArray();

        // The summary is cast to CppUnitTestSummary; when it is null, the Summary section is left
        // out but the suites still render.
        CppUnitTestSummary summary = (CppUnitTestSummary) report.getTestSummary();
        if (summary != null) {
            html.append("<h2>Summary</h2>\n<table>\n");
            headerRow(html, "Tests", "Passed", "Failures", "Errors", "Success rate");
            row(html, summary.getTests(), summary.getPassingTests(), summary.getFailures(),
                    summary.getErrors(), percent(summary.getSuccessPercentage()));
            html.append("</table>\n");
        }

        html.append("<h2>Suites</h2>\n<table>\n");
        headerRow(html, "Suite", "Tests", "Passed", "Failures", "Errors");
        for (int i = 0; i < suites.length; i++) {
            CppUnitSuiteResult suite = suites[i];
            // The anchor number is the suite's index in this array and matches the id written in
            // the second loop, e.g. the third suite links to #suite2.
            rawRow(html, "<a href=\"#suite" + i + "\">" + esc(suite.getName()) + "</a>",
                    esc(suite.getTests()), esc(suite.getPassingTestCount()),
                    esc(suite.getFailures()), esc(suite.getErrors()));
        }
        html.append("</table>\n");

        for (int i = 0; i < suites.length; i++) {
            CppUnitSuiteResult suite = suites[i];
            html.append("<h3 id=\"suite").append(i).append("\">").append(esc(suite.getName()))
                .append("</h3>\n<table>\n");
            headerRow(html, "Test", "Result", "Failure type", "Message", "Location");
            for (CppUnitTestCaseResult test : suite.getTestCaseResults()) {
                String result;
                // Error is tested first, but isFailure already excludes errors, so the order only
                // picks the label; a null FailureType ends in Success.
                if (test.isError()) {
                    result = status("error", "Error");
                }
                else if (test.isFailure()) {
                    result = status("failure", "Failure");
                }
                else {
                    result = status("success", "Success");
                }
                // Location is empty without a file; with one it reads like "MathTest.cpp:42", or
                // just the file name when no line is given, and a line without a file is dropped.
                String location = "";
                if (test.getFile() != null) {
                    location = test.getFile() + (test.getLine() == null ? "" : ":" + test.getLine());
                }
                rawRow(html, esc(test.getName()), result, esc(test.getFailureType()),
                        "<pre>" + esc(test.getMessage()) + "</pre>", esc(location));
            }
            html.append("</table>\n");
        }

        return writeView(dir, "CppUnit Report", html);
    }
}
