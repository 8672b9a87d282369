/*
 * Converts a RunSCTMStepConfig to and from an XML element, adding the project name, test names,
 * missing-test flag and execution server host and port to the common step-config data that the
 * superclass handles. marshal builds the element with the superclass helper methods. unmarshal
 * reads the same child tags back and injects each value straight into the named field through
 * class metadata instead of calling the setters.
 */
package com.torrotix.anthill3.domain.test.sctm;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshalls a RunSCTMStepConfig to/from an XML element.
 * 
 */
public class RunSCTMStepConfigXMLMarshaller<T extends RunSCTMStepConfig> 
    extends StepConfigXMLMarshaller<T> {

    private static final long serialVersionUID = 1L;
    
    /**
     * marshal and unmarshal both use these tag names, so changing only one side leaves saved
     * configs loading without that value.
     */
    private static final String PROJECT_NAME = "project-name";
    private static final String TESTS = "test-names";
    private static final String TEST = "test-name";
    private static final String IGNORE_MISSING_TESTS = "ignore-missing-tests";
    private static final String EXEC_SERVER_HOST = "execution-server-host";
    private static final String EXEC_SERVER_PORT = "execution-server-port";
    
    public Element marshal(T stepConfig, Document doc)
        throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);

        appendChildTextElement(
            result, PROJECT_NAME, stepConfig.getProjectName());
        
        // The test names go under one test-names wrapper with a test-name child for each entry;
        // the getter hands back a copy of the array, not the config's own.
        appendChildTextArrayElement(
            result, TESTS, TEST, stepConfig.getTestNameArray());
        
        appendChildBooleanElement(
            result, IGNORE_MISSING_TESTS, stepConfig.isIgnoreMissingTests());
        
        appendChildTextElement(
            result, EXEC_SERVER_HOST, stepConfig.getExecutionServerName());
        
        appendChildIntegerElement(
            result, EXEC_SERVER_PORT, stepConfig.getExecutionServerPort());

        return result;
    }
    
    public T unmarshal(Element element)
        throws MarshallingException {
        T result = null;
        
        // The field names passed to getFieldMetaData below must match the private field names of
        // RunSCTMStepConfig exactly, so renaming a field there means updating the string here.
        ClassMetaData md = ClassMetaData.get(RunSCTMStepConfig.class);
        
        // For a null element the method returns null rather than throwing.
        if (element != null) {
            result = super.unmarshal(element);
            
            injectChildElementText(
                element, PROJECT_NAME, result, 
                md.getFieldMetaData("projectName"));
            
            injectChildElementTextArray(
                element, TESTS, TEST, result, 
                md.getFieldMetaData("testNameArray"));
            
            injectChildElementBoolean(
                element, IGNORE_MISSING_TESTS, result, 
                md.getFieldMetaData("ignoreMissingTests"));
            
            injectChildElementText(
                element, EXEC_SERVER_HOST, result, 
                md.getFieldMetaData("executionServerName"));
            
            injectChildElementInteger(
                element, EXEC_SERVER_PORT, result, 
                md.getFieldMetaData("executionServerPort"));
        }

        return result;
    }
}
