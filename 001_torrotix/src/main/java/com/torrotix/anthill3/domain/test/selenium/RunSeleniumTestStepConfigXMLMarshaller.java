/*
 * Converts a RunSeleniumTestStepConfig to and from an XML element, adding the suite path, browser,
 * port, results path and web-app URL after the common step-config data that the superclass writes.
 * Each value becomes a child element holding one text node, and null values are left out entirely.
 * unmarshal finds each child by its tag name, so the order of the children does not matter. It
 * injects the text straight into the matching field through class metadata instead of calling the
 * setters.
 */
package com.torrotix.anthill3.domain.test.selenium;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshalls a RunSeleniumTestStepConfig to/from an XML element.
 */
public class RunSeleniumTestStepConfigXMLMarshaller<T extends RunSeleniumTestStepConfig> extends StepConfigXMLMarshaller<T> {
    private static final long serialVersionUID = 1L;
    
    
    /**
     * marshal and unmarshal both use these tag names; they are not the same as the names used by
     * RunSeleniumTestStepConfigXMLImporterExporter.
     */
    private static final String TEST_SUITE_PATH = "test-suite-path";
    private static final String WEB_APP_URL = "web-app-url";
    private static final String BROWSER = "browser";
    private static final String RESULTS = "results";
    private static final String PORT = "port";
    
    /**
     * Marshal a RunSeleniumTestStepConfig.
     * @param stepConfig The RunSeleniumTestStepConfig to marshal.
     * @param doc The xml document.
     * @return An xml elemement containing the data.
     */
    public Element marshal(T stepConfig, Document doc) 
        throws MarshallingException {
        // call super to get basic StepConfig contents (created)
        Element childElement = null;
        // The superclass creates the element and writes the common attributes, and the Selenium
        // children are appended after them.
        Element result = super.marshal(stepConfig, doc);
        
        // test suite path
        childElement = doc.createElement(TEST_SUITE_PATH);
        String testPath = stepConfig.getTestSuitePath();
        // A child element is created for every value but attached only when the value is non-null,
        // so a null field produces no tag at all and is absent on reading back; the same pattern
        // repeats for each field below.
        if (testPath != null) {
            childElement.appendChild(doc.createTextNode(testPath));
            result.appendChild(childElement);
        }
        
        // browser
        childElement = doc.createElement(BROWSER);
        String browser = stepConfig.getBrowser();
        if (browser != null) {
            childElement.appendChild(doc.createTextNode(browser));
            result.appendChild(childElement);
        }
        
        // port
        childElement = doc.createElement(PORT);
        String port = stepConfig.getPort();
        if (port != null) {
            childElement.appendChild(doc.createTextNode(port));
            result.appendChild(childElement);
        }
        
        // results
        childElement = doc.createElement(RESULTS);
        String results = stepConfig.getResults();
        if (results != null) {
            childElement.appendChild(doc.createTextNode(results));
            result.appendChild(childElement);
        }
        
        // web app url
        Element webAppUrlElement = doc.createElement(WEB_APP_URL);
        String webAppUrl = stepConfig.getWebAppUrl();
        if (webAppUrl != null) {
            webAppUrlElement.appendChild(doc.createTextNode(webAppUrl));
            result.appendChild(webAppUrlElement);
        }
        
        return result;
    }
    
    /**
     * Unmarshal a RunSeleniumTestStepConfig.
     * @param  element The xml representation of a StepConfig.
     * @return The populated RunSeleniumTestStepConfig.
     */
    public T unmarshal(Element element) 
        throws MarshallingException {
        T result = null;
        Element childElement = null;
        
        // make the class data for building the step config
        ClassMetaData md = ClassMetaData.get(RunSeleniumTestStepConfig.class);
                
        // For a null element nothing is injected and the method returns null.
        if (element != null) {
            // call super to get basic RunSeleniumTestStepConfig contents
            result = super.unmarshal(element);
                    
            // test suite path
            childElement = DOMUtils.getFirstChild(element, TEST_SUITE_PATH);
            // Only the first child with this tag is read; when the tag is missing, no value is
            // injected into the field.
            if (childElement != null) {
                String baseTestPath = DOMUtils.getChildText(childElement);
                // This string must equal the field name in RunSeleniumTestStepConfig, and the same
                // holds for each getFieldMetaData lookup below.
                FieldMetaData fmd = md.getFieldMetaData("testSuitePath");
                fmd.injectValue(result, baseTestPath);
            }
            
            // web app url
            childElement = DOMUtils.getFirstChild(element, WEB_APP_URL);
            if (childElement != null) {
                String webAppUrl = DOMUtils.getChildText(childElement);
                FieldMetaData fmd = md.getFieldMetaData("webAppUrl");
                fmd.injectValue(result, webAppUrl);
            }
            
            // browser
            childElement = DOMUtils.getFirstChild(element, BROWSER);
            if (childElement != null) {
                String browser = DOMUtils.getChildText(childElement);
                FieldMetaData fmd = md.getFieldMetaData("browser");
                fmd.injectValue(result, browser);
            }
            
            // results
            childElement = DOMUtils.getFirstChild(element, RESULTS);
            if (childElement != null) {
                String results = DOMUtils.getChildText(childElement);
                FieldMetaData fmd = md.getFieldMetaData("results");
                fmd.injectValue(result, results);
            }
            
            // port
            childElement = DOMUtils.getFirstChild(element, PORT);
            if (childElement != null) {
                String port = DOMUtils.getChildText(childElement);
                FieldMetaData fmd = md.getFieldMetaData("port");
                fmd.injectValue(result, port);
            }
        }
        
        // For a null input this is still null.
        return result;
    }
}
