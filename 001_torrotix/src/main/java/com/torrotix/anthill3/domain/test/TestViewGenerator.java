package com.torrotix.anthill3.domain.test;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.report.HtmlViewGenerator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Renders a stored TestReport as an HTML page: the report totals, one row per suite, then each
 * suite's test cases with their result, time and message. Suites and cases are read from the
 * current unit of work.
 */
public class TestViewGenerator extends HtmlViewGenerator {

    /**
     * Writes the page into the publish directory.
     *
     * @param dir the report's publish directory
     * @param report a stored test report
     * @return the page written
     */
    public File generateView(File dir, TestReport report) throws IOException, PersistenceException {
        StringBuilder html = new StringBuilder();
        TestSuite[] suites = TestSuiteFactory.getInstance().restoreAllForTestReport(report);
        Arrays.sort(suites, new TestSuiteComparator());

        html.append("<h2>Summary</h2>\n<table>\n");
        headerRow(html, "Type", "Suites", "Tests", "Passed", "Failed", "Success rate");
        row(html, report.getTestType(), report.getNumberOfSuites(), report.getNumberOfTests(),
                report.getNumberOfSuccesses(), report.getNumberOfFailures(),
                percent(report.getSuccessPercentage()));
        html.append("</table>\n");

        html.append("<h2>Suites</h2>\n<table>\n");
        headerRow(html, "Suite", "Tests", "Passed", "Failed", "Success rate");
        for (int i = 0; i < suites.length; i++) {
            TestSuite suite = suites[i];
            rawRow(html, "<a href=\"#suite" + i + "\">" + esc(suite.getName()) + "</a>",
                    esc(suite.getNumberOfTests()), esc(suite.getNumberOfSuccesses()),
                    esc(suite.getNumberOfFailures()), esc(percent(suite.getSuccessPercentage())));
        }
        html.append("</table>\n");

        for (int i = 0; i < suites.length; i++) {
            TestSuite suite = suites[i];
            TestCase[] cases = TestCaseFactory.getInstance().restoreAllForTestSuite(suite);
            Arrays.sort(cases, new TestCaseComparator());

            html.append("<h3 id=\"suite").append(i).append("\">").append(esc(suite.getName()))
                .append("</h3>\n<table>\n");
            headerRow(html, "Test", "Class", "Result", "Time", "Message");
            for (TestCase test : cases) {
                rawRow(html, esc(test.getName()), esc(test.getClassName()),
                        status(test.isSuccess() ? "success" : "failure", test.getResult()),
                        esc(test.getFormattedDuration()), "<pre>" + esc(test.getMessage()) + "</pre>");
            }
            html.append("</table>\n");
        }

        return writeView(dir, report.getName(), html);
    }
}
