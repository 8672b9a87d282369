/*
 * Converts the DOM of one CppUnit XML result file into suite results and run totals, acting only
 * when the root tag is TestRun, compared without regard to case. Failed and successful test
 * entries each become a CppUnitTestCaseResult whose name is split at the first "::" into a scope
 * and a short name. The scope is the key that groups tests into CppUnitSuiteResult objects, which
 * count tests, errors and failures as cases are added. Totals are read separately from the
 * Statistics child. All methods are static and keep no state between calls.
 */
package com.torrotix.anthill3.domain.report.cppunit;

import com.torrotix.commons.xml.DOMUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CppUnitReportXmlUnmarshaller {

    private static final Logger log = Logger.getLogger(CppUnitReportXmlUnmarshaller.class.getName()); 
    
    
    /**
     * The fields are package-private and read directly by the generator, which subtracts
     * failuresTotal from tests to get passing tests.
     */
    public static class CppUnitStatistics { 
        int tests = 0;
        int failures = 0;
        int errors = 0;
        int failuresTotal = 0;
    }
    
    /**
     * Unmarshall the statistics from an XML doc
     * @param element can be an XML document or an element from one 
     * @return CppUnitStatistics with the gathered statistics
     */
    public static CppUnitStatistics unmarshallStatistics(Element element) {
        // A null result tells the caller the root was not a TestRun element.
        CppUnitStatistics result = null; 
        if ("TestRun".equalsIgnoreCase(element.getTagName())) { 
            Element statsElement = DOMUtils.getFirstChild(element, "Statistics"); 
            result = new CppUnitStatistics(); 
            
            // Blank text becomes null, and Integer.parseInt then throws an unchecked
            // NumberFormatException that generate does not catch, so the whole report fails.
            String testsStr = StringUtils.trimToNull(DOMUtils.getFirstChildText(statsElement, "Tests"));
            result.tests = Integer.parseInt(testsStr);
            String errorsStr = StringUtils.trimToNull(DOMUtils.getFirstChildText(statsElement, "Errors"));
            result.errors = Integer.parseInt(errorsStr);
            String failuresStr = StringUtils.trimToNull(DOMUtils.getFirstChildText(statsElement, "Failures"));
            result.failures = Integer.parseInt(failuresStr); 
            String failuresTotalStr = StringUtils.trimToNull(DOMUtils.getFirstChildText(statsElement, "FailuresTotal"));
            result.failuresTotal = Integer.parseInt(failuresTotalStr);
        }
        return result; 
    }

    /**
     * Unmarshall all of the suite results from an XML document
     * 
     * @param element can be an XML document or an element from one 
     * @return CppUnitSuiteResult[] suite results from the xml doc
     */
    public static CppUnitSuiteResult[] unmarshalSuiteResults(Element element) {
        // Keyed by scope; HashMap accepts a null key, so tests whose name is missing are grouped
        // together under a suite named null.
        Map suiteNameToSuite = new HashMap();
        
        // TestRun element 
        //       |- FailedTests
        //       |- SuccessfulTests
        if ("TestRun".equalsIgnoreCase(element.getTagName())) { 
            // looks like we own this one. 
            
            Element failedTestsElement = DOMUtils.getFirstChild(element, "FailedTests");
            // Failed tests are added before successful ones, and both go into the same suite when
            // their scopes match.
            List elements = DOMUtils.getChildElementList(failedTestsElement, "FailedTest"); 
            
            log.debug("Found " + elements.size() + " FailedTest elements");
            for (int i = 0; i < elements.size(); i++) {
                CppUnitTestCaseResult test = unmarshalFailedTest((Element)elements.get(i));
                addTestCaseToAppropriateSuite(test, suiteNameToSuite);
            }
            Element successfulTestsElement = DOMUtils.getFirstChild(element, "SuccessfulTests");
            elements = DOMUtils.getChildElementList(successfulTestsElement, "Test"); 
            
            log.debug("Found " + elements.size() + " Test elements");
            for (int i = 0; i < elements.size(); i++) {
                CppUnitTestCaseResult test = unmarshalSuccessfulTest((Element)elements.get(i));
                addTestCaseToAppropriateSuite(test, suiteNameToSuite);
            }
        }
        
        log.debug("Found " + suiteNameToSuite.size() + " test suites");
        // The array order follows HashMap iteration, not document order; a root that is not
        // TestRun gives an empty array.
        return (CppUnitSuiteResult[]) suiteNameToSuite.values().toArray(new CppUnitSuiteResult[suiteNameToSuite.size()]); 
    }

    private static void addTestCaseToAppropriateSuite(CppUnitTestCaseResult test, Map suiteNameToSuite) {
        // has the form scope::name
        // but there won't always be a format we recognize
        String suiteName = test.getScope();
        log.debug("suitename:" + suiteName);
        // The first test of a scope creates its suite and later tests are appended;
        // addTestCaseResult updates that suite's counters each time.
        if (suiteNameToSuite.containsKey(suiteName)) {
            CppUnitSuiteResult suite = (CppUnitSuiteResult) suiteNameToSuite.get(suiteName);
            suite.addTestCaseResult(test);
        } else {
            CppUnitSuiteResult suite = new CppUnitSuiteResult();
            suite.setName(suiteName);
            suite.addTestCaseResult(test);
            suiteNameToSuite.put(suiteName, suite);
        }
    }

    /**
     * A successful entry carries only an id and a name, so the failure type, message and location
     * stay unset.
     */
    private static CppUnitTestCaseResult unmarshalSuccessfulTest(Element element) {
        CppUnitTestCaseResult result = null;
        
        // <Test id="0">
        //      <Name>
//            </Name>
//      </Test>
        result = new CppUnitTestCaseResult();
        // DOM getAttribute returns an empty string when the attribute is absent, and trimToNull
        // turns that into null.
        String id = StringUtils.trimToNull(element.getAttribute("id"));
        log.debug("id:" + id);
        result.setId(id);
        String name = StringUtils.trimToNull(DOMUtils.getFirstChildText(element, "Name"));
        log.debug("name:" + name);
        
        // "MathTest::testAdd" splits at index 8 into scope "MathTest" and name "testAdd". A name
        // starting with "::" or without it becomes both name and scope.
        if ((name != null) && name.indexOf("::") > 0) {
            result.setName(name.substring(name.indexOf("::") + "::".length(), name.length()));
            result.setScope(name.substring(0, name.indexOf("::")));
        } else {
            result.setName(name);
            result.setScope(name);
        }
        
        return result;
    }

    private static CppUnitTestCaseResult unmarshalFailedTest(Element element) {
        CppUnitTestCaseResult result = null;
        
        // <FailedTest id="0">
//        <Name>
//        </Name>
//        <FailureType>
//        </FailureType>
//        <Message>
//        </Message>
//        <Location>
//            <File>
//            </File>
//            <Line>
//            </Line>
//        </Location>
//    </FailedTest>
        result = new CppUnitTestCaseResult();
        String id = StringUtils.trimToNull(element.getAttribute("id"));
        log.debug("id:" + id);
        result.setId(id);
        String name = StringUtils.trimToNull(DOMUtils.getFirstChildText(element, "Name"));
        log.debug("name:" + name);
        
        // Same split as for successful tests; "A::B::c" gives scope "A" and name "B::c", since
        // only the first "::" counts.
        if ((name != null) && name.indexOf("::") > 0) {
            result.setName(name.substring(name.indexOf("::") + "::".length(), name.length()));
            result.setScope(name.substring(0, name.indexOf("::")));
        } else {
            result.setName(name);
            result.setScope(name);
        }
        
        String failureType = StringUtils.trimToNull(DOMUtils.getFirstChildText(element, "FailureType"));
        log.debug("failureType:" + failureType);
        result.setFailureType(failureType);
        String message = StringUtils.trimToNull(DOMUtils.getFirstChildText(element, "Message"));
        log.debug("message:" + message);
        result.setMessage(message);
        
        // Location is optional; without it, file and line stay unset, and the line is kept as text
        // rather than parsed as a number.
        Element locationElement = DOMUtils.getFirstChild(element, "Location");
        if (locationElement != null) {
            String file = StringUtils.trimToNull(DOMUtils.getFirstChildText(locationElement, "File"));
            log.debug("file:" + file);
            result.setFile(file); 
            String line = StringUtils.trimToNull(DOMUtils.getFirstChildText(locationElement, "Line"));
            log.debug("line:" + line);
            result.setLine(line); 
        } else {
            log.debug("Found no location element");
        }
        return result;
    }
    
}
