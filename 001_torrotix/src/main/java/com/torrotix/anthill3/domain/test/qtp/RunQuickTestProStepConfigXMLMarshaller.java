/*
 * Writes a QuickTest Pro step config to its stored XML form and reads it back. marshal appends
 * children after the superclass element: one for each non-null string setting, and always one for
 * each of the two flags. unmarshal lets the superclass build the object, then finds each child by
 * name and injects its value directly into the named private field through ClassMetaData,
 * bypassing the setters. A setting with no element keeps whatever value super.unmarshal left in
 * it.
 */
package com.torrotix.anthill3.domain.test.qtp;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * T may be a subclass, but field metadata comes from RunQuickTestProStepConfig, where the six
 * fields are declared.
 */
public class RunQuickTestProStepConfigXMLMarshaller<T extends RunQuickTestProStepConfig>
        extends StepConfigXMLMarshaller<T> {
    //********************************************************************************
    // INSTANCE
    //********************************************************************************

    //********************************************************************************
    // Attributes
    //********************************************************************************

    private static final long serialVersionUID = 1L;

    // Element Names
    private static final String BASE_TEST_PATH = "base-test-path";
    /**
     * These names belong to the stored form only; the export importer-exporter uses test-path and
     * test-url for the first two settings.
     */
    private static final String WEB_APP_URL = "web-app-url";
    private static final String RESULT_PATH = "result-path";
    private static final String BROWSER = "browser";
    private static final String FAIL_ON_ERROR = "fail-on-error";
    private static final String FAIL_ON_WARNING = "fail-on-warning";
    
    //********************************************************************************
    // Methods
    //********************************************************************************
    
    /**
     * @param stepConfig the Object to Marshal to XML
     * @param doc a Document to create the Elements with
     * @return an Element that holds the serialized Object
     * 
     * @throws MarshallingException if an error occurs
     * 
     * Create an Element that represents the targeted stepConfig for storage.
     */
    @Override
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        // childElement is used only for the base test path; each later setting uses its own local
        // element.
        Element childElement = null;
        Element result = super.marshal(stepConfig, doc);
        
        // Base Test Path
        childElement = doc.createElement(BASE_TEST_PATH);
        String baseTestPath = stepConfig.getBaseTestPath();
        // A null path leaves the created element unattached, so nothing is written for it.
        if (baseTestPath != null) {
            childElement.appendChild(doc.createTextNode(baseTestPath));
            result.appendChild(childElement);
        }

        // Web App Url
        Element webAppUrlElement = doc.createElement(WEB_APP_URL);
        String webAppUrl = stepConfig.getWebAppUrl();
        if (webAppUrl != null) {
            webAppUrlElement.appendChild(doc.createTextNode(webAppUrl));
            result.appendChild(webAppUrlElement);
        }
        
        // Result Path
        Element resultPathElement = doc.createElement(RESULT_PATH);
        String resultPath = stepConfig.getResultPath();
        if (resultPath != null) {
            // The result path and the browser are written as CDATA sections, so characters such as
            // < and & stay unescaped in the serialized text; the other values are written as text
            // nodes.
            resultPathElement.appendChild(doc.createCDATASection(resultPath));
            result.appendChild(resultPathElement);
        }
        
        // Browser
        Element browserElement = doc.createElement(BROWSER);
        String browser = stepConfig.getBrowser();
        if (browser != null) {
            browserElement.appendChild(doc.createCDATASection(browser));
            result.appendChild(browserElement);
        }
        
        // fail on error
        Element failOrErrorElement = doc.createElement(FAIL_ON_ERROR);
        // The flags are primitives, so they are written unconditionally as "true" or "false".
        failOrErrorElement.appendChild(doc.createTextNode(String.valueOf(stepConfig.isFailOnError())));
        result.appendChild(failOrErrorElement);
        
        // fail on warning
        Element failOrWarningElement = doc.createElement(FAIL_ON_WARNING);
        failOrWarningElement.appendChild(doc.createTextNode(String.valueOf(stepConfig.isFailOnWarning())));
        result.appendChild(failOrWarningElement);
        return result;
    }

    /**
     * @param element an Element to Unmarshal from
     * @return a deserialized Object
     * 
     * @throws MarshallingException if an error occurs
     * 
     * Create a deserialized Object from the targeted Element by using Reflection.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        Element childElement = null;
        
        // Looked up once and reused; fmd is reassigned for each field that is found.
        ClassMetaData md = ClassMetaData.get(RunQuickTestProStepConfig.class);
        FieldMetaData fmd = null;
        if (element != null) {
            // Only reached for a non-null element; a null element returns null without calling the
            // superclass.
            result = super.unmarshal(element);
            
            // Base Test Path
            childElement = DOMUtils.getFirstChild(element, BASE_TEST_PATH);
            // When the child is absent the field is left as super.unmarshal produced it.
            if (childElement != null) {
                String baseTestPath = DOMUtils.getChildText(childElement);
                // The string must equal the field name declared in RunQuickTestProStepConfig for
                // the lookup to find it.
                fmd = md.getFieldMetaData("baseTestPath");
                fmd.injectValue(result, baseTestPath);
            }
            
            // Web App Url
            childElement = DOMUtils.getFirstChild(element, WEB_APP_URL);
            if (childElement != null) {
                String webAppUrl = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("webAppUrl");
                fmd.injectValue(result, webAppUrl);
            }
            
            // Result Path
            childElement = DOMUtils.getFirstChild(element, RESULT_PATH);
            if (childElement != null) {
                String resultPath = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("resultPath");
                fmd.injectValue(result, resultPath);
            }
            
            // Browser
            childElement = DOMUtils.getFirstChild(element, BROWSER);
            if (childElement != null) {
                String browser = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("browser");
                fmd.injectValue(result, browser);
            }
            
            // fail on error
            childElement = DOMUtils.getFirstChild(element, FAIL_ON_ERROR);
            if (childElement != null) {
                // Boolean.valueOf yields TRUE only for "true" in any letter case, so "false",
                // "yes" or empty text all give FALSE; injectValue receives the boxed value.
                Boolean failOnError = Boolean.valueOf(DOMUtils.getChildText(childElement));
                fmd = md.getFieldMetaData("failOnError");
                fmd.injectValue(result, failOnError);
            }
            
            // fail on warning
            childElement = DOMUtils.getFirstChild(element, FAIL_ON_WARNING);
            if (childElement != null) {
                Boolean failOnWarning = Boolean.valueOf(DOMUtils.getChildText(childElement));
                fmd = md.getFieldMetaData("failOnWarning");
                fmd.injectValue(result, failOnWarning);
            }
        }
        
        // Returns the object built by the superclass, plus any of the six settings that were
        // found.
        return result;
    }
}
