package com.torrotix.anthill3.domain.report.nunit;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.SynchronizedDecimalFormat;
import com.torrotix.commons.xml.DOMUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Takes XML data and creates NUnit suite results objects for it. 
 * The user must provide the XML already parsed as an xml element.
 */
public class NUnitSuiteXMLUnmarshaller {

    private static final String TEST_RESULTS = "test-results";
    private static final String TEST_SUITE = "test-suite";
    private static final String RESULTS = "results";
    private static final String TEST_CASE = "test-case";
    private static final String NAME = "name";
    private static final String SUCCESS = "success";
    private static final String EXECUTED = "executed";
    private static final String TIME = "time";
    private static final String FAILURE = "failure";
    private static final String MESSAGE = "message";
    private static final String STACK_TRACE = "stack-trace";
    
    /**
     * Times are seconds, written with optional grouping commas and a fractional part, e.g.
     * "1,234.5".
     */
    private static final SynchronizedDecimalFormat timeFormat = SynchronizedDecimalFormat.getInstance("#,##0.###");


    /**
     * Create NUnitSuiteResult objects from XML data.
     *
     * @param   element        The parent XML element to use in the unmarshalling
     * @return the suite results found under the element
     */
    public NUnitSuiteResult[] unmarshal(Element element) {
       
        List suiteList = new ArrayList();

        // The root tag is compared ignoring case. Any other root is rejected instead of yielding
        // an empty result.
        if (TEST_RESULTS.equalsIgnoreCase(element.getTagName())) {
            // Only direct test-suite children of the root are taken here. Deeper suites are
            // reached by recursion through each suite's results element.
            Element[] elements = DOMUtils.getChildElementArray(element, TEST_SUITE);

            for (Element element2 : elements) {
                // Top-level suites get no parent prefix on their names.
                unmarshalSuite(suiteList, null, element2);
            }
            return (NUnitSuiteResult[]) suiteList.toArray(new NUnitSuiteResult[suiteList.size()]);
        }
        
        throw new IllegalArgumentException("No test results found in NUnit file. "
                + "Did not find root element '" + TEST_RESULTS + "'");
    }

    /**
     * Adds an NUnitSuiteResult object to the supplied list based on the data found on the element.
     *
     *@param   suiteList  The list that suite results are added to
     *@param   parentName  The name of the parent suite if applicable
     *@param   element  The element containing the suite data.
     */
    private void unmarshalSuite(List suiteList, String parentName, Element element) {
        String name = DOMUtils.getAttribute(element, NAME);
        String time = DOMUtils.getAttribute(element, TIME);
        // A suite missing a name or time is skipped along with every suite nested under it.
        if (!StringUtil.isEmpty(time) && !StringUtil.isEmpty(name)) {
            // Only the text after the last backslash is kept, so a path-style name such as
            // "C:\build\Foo.dll" becomes "Foo.dll".
            int nameIndex = name.lastIndexOf("\\");
            if (nameIndex >= 0) {
                name = name.substring(nameIndex + 1);
            }
            if (parentName != null) {
                // Nested names chain their ancestors with dots, e.g. "Foo.dll.NS.Fixture".
                name = parentName + "." + name;
            }
            Element resultsElement = DOMUtils.getFirstChild(element, RESULTS);
            if (resultsElement != null) {
                Element[] testCaseElements = DOMUtils.getChildElementArray(resultsElement, TEST_CASE);
                // A suite result is recorded only when the suite directly holds test cases.
                // Container suites just pass their name down. Parents are added before their
                // children.
                if (testCaseElements != null && testCaseElements.length > 0) {
                    NUnitSuiteResult suite = new NUnitSuiteResult();
                    suite.setName(name);
                    // The suite time is taken from the suite's own attribute, not summed from its
                    // cases.
                    suite.setTime(parseTime(time));
                    suiteList.add(suite);
                    int testCount = 0;
                    int successCount = 0;
                    int failureCount = 0;
                    NUnitTestCaseResult testCase;
                    for (Element testCaseElement : testCaseElements) {
                        testCase = unmarshalTest(testCaseElement);
                        // Cases that were not executed are left out of the counts and the case
                        // list entirely.
                        if (testCase != null) {
                            testCount++;
                            if (testCase.isSuccess()) {
                                successCount++;
                            }
                            else {
                                failureCount++;
                            }
                            suite.addTestCaseResult(testCase);
                        }
                    }
                    suite.setTests(testCount);
                    suite.setFailures(failureCount);
                }
                Element[] testSuiteElements = DOMUtils.getChildElementArray(resultsElement, TEST_SUITE);
                if (testSuiteElements != null && testSuiteElements.length > 0) {
                    for (Element testSuiteElement : testSuiteElements) {
                        unmarshalSuite(suiteList, name, testSuiteElement);
                    }
                }
            }
        }
    }

    /**
     * Returns an NUnitTestCaseResult object from the data found on the supplied element.
     *
     * @param   element  The element containing the test case data.
     * 
     * @return an NUnitTestCaseResult based on the supplied element, or null if the test was not executed
     */
    private NUnitTestCaseResult unmarshalTest(Element element) {
        
        String name = DOMUtils.getAttribute(element, NAME);
        String success = DOMUtils.getAttribute(element, SUCCESS);
        String executed = DOMUtils.getAttribute(element, EXECUTED);
        String time = DOMUtils.getAttribute(element, TIME);

        NUnitTestCaseResult testCase = null;

        // The comparison ignores case. A missing or other executed value means the case is not
        // executed, and null is returned.
        if ("True".equalsIgnoreCase(executed)) {
            testCase = new NUnitTestCaseResult();
            testCase.setName(name);
            testCase.setTime(parseTime(time));
            
            // Any success value other than true, including a missing one, counts as a failure.
            if ("True".equalsIgnoreCase(success)) {
                testCase.setSuccess(true);
            }
            else {
                testCase.setSuccess(false);
                Element failureElement = DOMUtils.getFirstChild(element, FAILURE);
                // Failure details are optional. Without a failure element the message and trace
                // stay unset.
                if (failureElement != null) {
                    testCase.setFailureMessage(DOMUtils.getFirstChildText(failureElement, MESSAGE));
                    testCase.setFailureTrace(DOMUtils.getFirstChildText(failureElement, STACK_TRACE));
                }
            }
        }
        
        return testCase;
    }
    
    // converts a time in seconds to milliseconds
    private long parseTime(String s) {
        try {
            // Converts seconds to milliseconds, dropping any fraction, e.g. "0.1234" gives 123 and
            // "1,234.5" gives 1234500.
            return (long) (timeFormat.parse(s).doubleValue() * 1000);
        }
        catch (ParseException e) {
            // This is wrapped in an unchecked exception, so a bad time aborts the whole unmarshal
            // call.
            throw new RuntimeException("Error parsing time in NUnit report: " + s, e);
        }
    }
}
