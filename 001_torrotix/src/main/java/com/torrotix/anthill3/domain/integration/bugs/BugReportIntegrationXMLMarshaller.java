/*
 * Converts a BugReportIntegration to a publisher element and back, using Object in place of
 * generic types. marshal records the concrete class name as an attribute, writes name,
 * description, report name, issue id pattern and change-set property as text children, and writes
 * the dependency flag as a boolean child. unmarshal checks the tag, creates the named class
 * through its metadata, and injects each child into the field that the metadata names. Its tag
 * names differ from the importer-exporter's, for example issue-id-pattern versus issue-pattern, so
 * the two formats cannot read each other.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BugReportIntegrationXMLMarshaller
extends AbstractXMLMarshaller {

    private static final String PUBLISHER = "publisher";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String REPORT_NAME = "report-name";
    private static final String DESCRIPTION = "description";
    private static final String ISSUE_ID_PATTERN = "issue-id-pattern";
    private static final String CHANGE_SET_PROPERTY = "change-set-property";
    private static final String INCLUDE_DEPENDENTY_CHANGELOGS = "include-dependency-changelogs";
    
    public Element marshal(Object obj,
                           Document doc)
    throws MarshallingException {
        Element result = null;
        
        // An argument that is not a BugReportIntegration fails here with ClassCastException,
        // before anything is written.
        BugReportIntegration integration = (BugReportIntegration) obj;
        
        Element rootElement = doc.createElement(PUBLISHER);
        rootElement.setAttribute(CLASS, integration.getClass().getName());
        appendChildTextElement(rootElement, NAME, integration.getName());
        appendChildTextElement(rootElement, DESCRIPTION, integration.getDescription());
        appendChildTextElement(rootElement, REPORT_NAME, integration.getReportName());
        appendChildTextElement(rootElement, ISSUE_ID_PATTERN, integration.getIssueIdPattern());
        appendChildTextElement(rootElement, CHANGE_SET_PROPERTY, integration.getChangeSetPropertyName());
        appendChildBooleanElement(rootElement, INCLUDE_DEPENDENTY_CHANGELOGS, integration.isIncludeDependencyChangeLogs());
        
        result = rootElement;
        
        return result;
    }


    public Object unmarshal(Element element)
    throws MarshallingException {
        BugReportIntegration result = null;

        try {
            // A null element returns null. The tag check cannot tell integration types apart, so
            // the cast below throws ClassCastException when the class attribute names a class that
            // is not a BugReportIntegration.
            if (element != null) {
                if (PUBLISHER.equals(element.getTagName())) {

                    String className = element.getAttribute(CLASS);
    
                    ClassMetaData md = ClassMetaData.get(className);
                    FieldMetaData fmd = null;
    
                    // Empty type and argument arrays select the constructor that takes no
                    // arguments.
                    Class[] types = {};
                    Object[] args = {};
    
                    result = (BugReportIntegration) md.createNewInstance(types, args);
    
                    fmd = md.getFieldMetaData("name");
                    injectChildElementText(element, NAME, result, fmd);
    
                    fmd = md.getFieldMetaData("description");
                    injectChildElementText(element, DESCRIPTION, result, fmd);
    
                    fmd = md.getFieldMetaData("reportName");
                    injectChildElementText(element, REPORT_NAME, result, fmd);
    
                    fmd = md.getFieldMetaData("issueIdPattern");
                    injectChildElementText(element, ISSUE_ID_PATTERN, result, fmd);
    
                    fmd = md.getFieldMetaData("changeSetPropertyName");
                    injectChildElementText(element, CHANGE_SET_PROPERTY, result, fmd);
    
                    // Read with the boolean helper to match appendChildBooleanElement in marshal.
                    // The metadata name must stay equal to the field name.
                    fmd = md.getFieldMetaData("includeDependencyChangeLogs");
                    injectChildElementBoolean(element, INCLUDE_DEPENDENTY_CHANGELOGS, result, fmd);
                }
                else {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " + BugReportIntegration.class.getName());
                }
            }
        }
        catch (PersistenceException e) {
            throw new MarshallingException(e);
        }
        catch (ClassNotFoundException e) {
            throw new MarshallingException(e);
        }
    
        return result;
    }
}
