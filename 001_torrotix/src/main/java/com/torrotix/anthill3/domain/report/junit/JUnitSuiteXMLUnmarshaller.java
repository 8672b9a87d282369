/*
 * Turns a JUnit XML result element into JUnitSuiteResult objects. A testsuites root yields one
 * result per testsuite child, and any other root is read as a single suite. For each suite it
 * walks the testcase descendants and builds a JUnitTestCaseResult with that case's error and
 * failure details. It derives the suite's counts from those cases instead of reading them from
 * attributes. Times go through a shared decimal format and are stored as milliseconds.
 */
package com.torrotix.anthill3.domain.report.junit;

import com.torrotix.commons.util.SynchronizedDecimalFormat;
import com.torrotix.commons.xml.DOMUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JUnitSuiteXMLUnmarshaller {
    
    //**************************************************************************
    // Class Variables
    //**************************************************************************
    private static final SynchronizedDecimalFormat timeFormat = 
        SynchronizedDecimalFormat.getInstance("#,##0.###");
    
    /**
     * @param element     either a suite or a suites element
     */
    public static JUnitSuiteResult[] unmarshal(Element element) {
        List suiteList = new ArrayList();

        // The tag match ignores case.
        if ("testsuites".equalsIgnoreCase(element.getTagName())) {
            List elements = DOMUtils.getChildElementList(element, "testsuite");

            for (int i = 0; i < elements.size(); i++) {
                suiteList.add(unmarshalSuite((Element) elements.get(i)));
            }
        }
        else {
            // Any root other than testsuites, whatever its tag, is read as a suite.
            suiteList.add(unmarshalSuite(element));
        }

        return ((JUnitSuiteResult[]) suiteList.toArray(new JUnitSuiteResult[suiteList.size()]));
    }
    
    //**************************************************************************
    // Private Methods
    //**************************************************************************
    
    private static JUnitSuiteResult unmarshalSuite(Element element) {
        JUnitSuiteResult suite = new JUnitSuiteResult();
        
        // Split a package-qualified suite name into package and simple name
        String testName = element.getAttribute("name");
        String testPackage = testName;
        // Requiring indexOf > 0 means a leading dot is not a split point. For example,
        // com.foo.MyTest splits into package com.foo and name MyTest. MyTest alone keeps MyTest as
        // both package and name.
        if (testName.indexOf(".") > 0) {
            testPackage = testName.substring(0, testName.lastIndexOf("."));
            testName = testName.substring(testName.lastIndexOf(".") + 1);
        }

        // getElementsByTagName searches all descendants, not just direct children, so testcase
        // elements at any depth are counted. Their number becomes the suite's test count.
        NodeList tests = element.getElementsByTagName("testcase");
        // Why are we calculating this instead of decoding it from the attributes on the element?
        // Is there a case where the report doesn't accurately report the total number of tests?

        suite.setName(testName);
        suite.setPackage(testPackage);
        suite.setTests(tests.getLength());
        suite.setTime(parseTime(element.getAttribute("time")));

        int errorCount = 0;
        int failureCount = 0;

        for (int i = 0; i < tests.getLength(); i++) {
            Element testElement = (Element) tests.item(i);
            JUnitTestCaseResult testCase = new JUnitTestCaseResult();

            testCase.setName(testElement.getAttribute("name"));
            testCase.setClassName(testElement.getAttribute("classname"));
            testCase.setTime(parseTime(testElement.getAttribute("time")));

            NodeList errors = testElement.getElementsByTagName("error");

            // A case adds one to the error count however many error elements it holds.
            if (errors.getLength() > 0) {
                errorCount++;
            }

            for (int e = 0; e < errors.getLength(); e++) {
                Element errorElement = (Element) errors.item(e);
                JUnitErrorDetail testError = new JUnitErrorDetail();

                testError.setMessage(errorElement.getAttribute("message"));
                testError.setType(errorElement.getAttribute("type"));
                NodeList errorNodes = errorElement.getChildNodes();

                StringBuffer errorContent = new StringBuffer();
                
                for (int k = 0; k < errorNodes.getLength(); k++) {
                    Node tmpNode = errorNodes.item(k);
                    // Text and CDATA nodes give their text. Any other child, such as a nested
                    // element, gives null, which the buffer appends as the word null.
                    errorContent.append(tmpNode.getNodeValue());
                }
                
                testError.setContent(errorContent.toString());
                testCase.addError(testError);
            }

            NodeList failureElements = testElement.getElementsByTagName("failure");

            // A case with any error is never also counted as a failure, so each case adds to at
            // most one count. For example, a case with one error and two failures adds 1 error and
            // 0 failures, though both failure details are still recorded below.
            if (errors.getLength() == 0 && failureElements.getLength() > 0) {
                failureCount++;
            }
            
            for (int j = 0; j < failureElements.getLength(); j++) {
                Element failureElement = (Element) failureElements.item(j);
                JUnitFailureDetail testFailure = new JUnitFailureDetail();

                testFailure.setMessage(failureElement.getAttribute("message"));
                testFailure.setType(failureElement.getAttribute("type"));
                NodeList failureNodes = failureElement.getChildNodes();
                
                StringBuffer errorContent = new StringBuffer();
                
                for (int k = 0; k < failureNodes.getLength(); k++) {
                    Node tmpNode = failureNodes.item(k);
                    errorContent.append(tmpNode.getNodeValue());
                }
                
                testFailure.setContent(errorContent.toString());
                testCase.addFailure(testFailure);
            }

            suite.addTestCaseResult(testCase);
        }

        // The suite element's own errors and failures attributes are never read; these counts come
        // only from the cases.
        suite.setErrors(errorCount);
        suite.setFailures(failureCount);
        
        return suite;
    }

    private static long parseTime(String s) {
        long result;
        try {
            // The parsed seconds are scaled by 1000 and truncated toward zero, so 1.5 seconds
            // becomes 1500.
            result = (long) (timeFormat.parse(s).doubleValue() * 1000d);
        }
        catch (ParseException e) {
            // The exception is unchecked, so one bad time aborts the whole unmarshal call rather
            // than only this value.
            throw new RuntimeException("Error parsing time in JUnit report: " + s, e);
        }
        return result;
    }

}
