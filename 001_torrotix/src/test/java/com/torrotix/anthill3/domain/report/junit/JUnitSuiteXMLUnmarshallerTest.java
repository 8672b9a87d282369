/*
 * Parses a two-suite report into DOM and checks the suites the unmarshaller builds, then the
 * totals JUnitReport sums from them. In the first suite, the dotted name is split into class and
 * package, the time in seconds becomes milliseconds, and errors and failures are counted per case.
 * The second suite has no tests attribute, but its single case still brings the summary to five
 * tests.
 */
package com.torrotix.anthill3.domain.report.junit;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class JUnitSuiteXMLUnmarshallerTest {

    private static final String REPORT =
        "<testsuites>"
        + "<testsuite name=\"com.example.MathTest\" tests=\"4\" time=\"1.5\">"
        + "<testcase classname=\"com.example.MathTest\" name=\"testAdd\" time=\"0.25\"/>"
        + "<testcase classname=\"com.example.MathTest\" name=\"testSub\" time=\"0.5\">"
        + "<failure message=\"expected 1\" type=\"junit.framework.AssertionFailedError\">trace</failure>"
        + "</testcase>"
        + "<testcase classname=\"com.example.MathTest\" name=\"testDiv\" time=\"0\">"
        + "<error message=\"/ by zero\" type=\"java.lang.ArithmeticException\">stack</error>"
        + "</testcase>"
        + "<testcase classname=\"com.example.MathTest\" name=\"testMul\" time=\"0.75\">"
        + "<error type=\"java.lang.NullPointerException\"/>"
        + "<failure type=\"junit.framework.AssertionFailedError\"/>"
        + "</testcase>"
        + "</testsuite>"
        + "<testsuite name=\"OtherTest\" time=\"0\">"
        + "<testcase classname=\"OtherTest\" name=\"testOk\" time=\"0\"/>"
        + "</testsuite>"
        + "</testsuites>";

    /**
     * Parses the UTF-8 bytes of the string and returns the root element, here testsuites.
     */
    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    @Test
    public void countsTestsFailuresAndErrorsPerSuite() throws Exception {
        JUnitSuiteResult[] suites = JUnitSuiteXMLUnmarshaller.unmarshal(parse(REPORT));

        assertEquals(2, suites.length);
        JUnitSuiteResult suite = suites[0];
        // "com.example.MathTest" splits at the last dot into the name MathTest and the package
        // com.example.
        assertEquals("MathTest", suite.getName());
        assertEquals("com.example", suite.getPackage());
        // The time attribute 1.5 seconds becomes 1500 milliseconds.
        assertEquals(1500L, suite.getTime());
        assertEquals(4, suite.getTests());
        // testMul has an error and a failure and counts only as an error.
        assertEquals(2, suite.getErrors());
        assertEquals(1, suite.getFailures());
        // Passing is 4 tests minus 2 errors minus 1 failure, which is 1.
        assertEquals(1, suite.getPassingTestCount());

        JUnitTestCaseResult[] cases = suite.getTestCaseResults();
        assertEquals("testSub", cases[1].getName());
        assertEquals(1, cases[1].getFailureCount());
        // The message comes from the failure element's message attribute.
        assertEquals("expected 1", cases[1].getFailureArray()[0].getMessage());
        // The content is the text inside the error element.
        assertEquals("stack", cases[2].getErrorArray()[0].getContent());
        assertEquals(1, cases[3].getErrorCount());
        // The case itself keeps both its error and its failure, even though the suite counts it
        // only once.
        assertEquals(1, cases[3].getFailureCount());

        JUnitTestSummary summary = (JUnitTestSummary) new JUnitReport(suites).getTestSummary();
        // 4 tests in the first suite plus the one case of the second make 5.
        assertEquals(5, summary.getTests());
        assertEquals(2, summary.getErrors());
        assertEquals(1, summary.getFailures());
        // 1 passing test in the first suite plus the passing case of the second make 2.
        assertEquals(2, summary.getPassingTests());
    }
}
