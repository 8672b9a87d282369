/*
 * Writes a Quality Center test-set step config into its stored XML form and reads it back. marshal
 * appends a child element after the superclass element for each non-null setting. unmarshal lets
 * the superclass build the object, then looks each child up by name and injects its text into the
 * matching private field through ClassMetaData, not through the setters. A setting that was null
 * is therefore written as no element at all. On reading, such a setting keeps whatever value the
 * superclass gave it.
 */
package com.torrotix.anthill3.domain.test.mqc;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * T may be a subclass of the config; field metadata is still taken from
 * RunQualityCenterTestSetStepConfig itself, where the five fields are declared.
 */
public class RunQualityCenterTestSetStepConfigXMLMarshaller<T extends RunQualityCenterTestSetStepConfig>
        extends StepConfigXMLMarshaller<T>
        implements QualityCenterConstants {
    //********************************************************************************
    // INSTANCE
    //********************************************************************************

    // Constants
    private static final long serialVersionUID = 1L;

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
        Element result = super.marshal(stepConfig, doc);
        
        // Test Set
        Element testSetElement = doc.createElement(TEST_SET);
        // The element is created before the check but attached only when the value is non-null, so
        // an unset setting leaves nothing in the output.
        String testSet = stepConfig.getTestSet();
        if (testSet != null) {
            testSetElement.appendChild(doc.createTextNode(testSet));
            result.appendChild(testSetElement);
        }
        
        // Folder
        Element folderElement = doc.createElement(FOLDER);
        String folder = stepConfig.getFolder();
        if (folder != null) {
            folderElement.appendChild(doc.createTextNode(folder));
            result.appendChild(folderElement);
        }
        
        // Remote Agent
        Element remoteAgentElement = doc.createElement(REMOTE_AGENT);
        String remoteAgent = stepConfig.getRemoteAgent();
        if (remoteAgent != null) {
            remoteAgentElement.appendChild(doc.createTextNode(remoteAgent));
            result.appendChild(remoteAgentElement);
        }
        
        // Domain Name
        Element domainNameElement = doc.createElement(DOMAIN_NAME);
        String domainName = stepConfig.getDomainName();
        if (domainName != null) {
            domainNameElement.appendChild(doc.createTextNode(domainName));
            result.appendChild(domainNameElement);
        }
        
        // Project Name
        Element projectNameElement = doc.createElement(PROJECT_NAME);
        String projectName = stepConfig.getProjectName();
        if (projectName != null) {
            projectNameElement.appendChild(doc.createTextNode(projectName));
            result.appendChild(projectNameElement);
        }
        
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
        // Stays null when element is null, so a null element returns null without calling the
        // superclass.
        T result = null;
        Element childElement = null;
        
        // Metadata comes from RunQualityCenterTestSetStepConfig.class because that class declares
        // the injected fields.
        ClassMetaData md = ClassMetaData.get(RunQualityCenterTestSetStepConfig.class);
        if (element != null) {
            result = super.unmarshal(element);
            
            // Test Set
            childElement = DOMUtils.getFirstChild(element, TEST_SET);
            // An absent child skips the injection, leaving the field as super.unmarshal left it.
            if (childElement != null) {
                String testSet = DOMUtils.getChildText(childElement);
                // The string must stay equal to the field name declared in
                // RunQualityCenterTestSetStepConfig for the lookup to find it.
                FieldMetaData fmd = md.getFieldMetaData("testSet");
                // The value is injected into the field directly and does not go through
                // setTestSet.
                fmd.injectValue(result, testSet);
            }
            
            // Folder
            childElement = DOMUtils.getFirstChild(element, FOLDER);
            if (childElement != null) {
                String folder = DOMUtils.getChildText(childElement);
                FieldMetaData fmd = md.getFieldMetaData("folder");
                fmd.injectValue(result, folder);
            }
            
            // Remote Agent
            childElement = DOMUtils.getFirstChild(element, REMOTE_AGENT);
            if (childElement != null) {
                String remoteAgent = DOMUtils.getChildText(childElement);
                FieldMetaData fmd = md.getFieldMetaData("remoteAgent");
                fmd.injectValue(result, remoteAgent);
            }
            
            // Domain Name
            childElement = DOMUtils.getFirstChild(element, DOMAIN_NAME);
            if (childElement != null) {
                String domainName = DOMUtils.getChildText(childElement);
                FieldMetaData fmd = md.getFieldMetaData("domainName");
                fmd.injectValue(result, domainName);
            }
            
            // Project Name
            childElement = DOMUtils.getFirstChild(element, PROJECT_NAME);
            if (childElement != null) {
                String projectName = DOMUtils.getChildText(childElement);
                FieldMetaData fmd = md.getFieldMetaData("projectName");
                fmd.injectValue(result, projectName);
            }
        }
        
        // Returns the object built by the superclass, plus any of the five settings that were
        // found.
        return result;
    }
}
