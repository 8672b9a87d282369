/*
 * Converts an issue-report integration to and from a DOM element named "publisher", with the
 * concrete class name in a "class" attribute. marshal writes name, description, report name, issue
 * id pattern and project name, in that order. unmarshal checks the tag and class and reads each
 * child's text. It then creates an instance through ClassMetaData and injects the values into the
 * named fields.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TrackerIssueReportIntegrationXMLMarshaller extends AbstractXMLMarshaller {
    
    /**
     * The root tag here is "publisher", not "integration" as in the comments-adding marshaller, so
     * each marshaller accepts only its own elements.
     */
    private static final String PUBLISHER = "publisher";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String REPORT_NAME = "report-name";
    private static final String ISSUE_ID_PATTERN = "issue-id-pattern";
    private static final String PROJECT_NAME = "project-name";
    
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        Element result = null;
        TrackerIssueReportIntegration publisher = (TrackerIssueReportIntegration)obj;
        
        Element rootElement = doc.createElement(PUBLISHER);
        // The runtime class name is recorded. unmarshal accepts only the exact
        // TrackerIssueReportIntegration name, so an element written for a subclass instance is
        // refused when read back.
        rootElement.setAttribute(CLASS, publisher.getClass().getName());
        
        // The name, description, issue id pattern and project name elements are always appended,
        // empty when the value is null, and hold their text as CDATA.
        Element nameElement = doc.createElement(NAME);
        if (publisher.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(publisher.getName()));
        }
        rootElement.appendChild(nameElement);
        
        Element descriptionElement = doc.createElement(DESCRIPTION);
        if (publisher.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(publisher.getDescription()));
        }
        rootElement.appendChild(descriptionElement);
        
        // The report name element is handled differently from the other fields. It is written only
        // for a non-null value and holds a plain text node, so a null report name leaves no
        // report-name child; unmarshal then finds none and injects null.
        if (publisher.getReportName() != null) {
            Element reportNameElement = doc.createElement(REPORT_NAME);
            reportNameElement.appendChild(doc.createTextNode(publisher.getReportName()));
            rootElement.appendChild(reportNameElement);
        }
        
        Element issueIdPatternElement = doc.createElement(ISSUE_ID_PATTERN);
        if (publisher.getIssueIdPattern() != null) {
            issueIdPatternElement.appendChild(doc.createCDATASection(publisher.getIssueIdPattern()));
        }
        rootElement.appendChild(issueIdPatternElement);
        
        Element projectNameElement = doc.createElement(PROJECT_NAME);
        if (publisher.getProjectName() != null) {
            projectNameElement.appendChild(doc.createCDATASection(publisher.getProjectName()));
        }
        rootElement.appendChild(projectNameElement);
        
        result = rootElement;
        return result;
    }
    
    public Object unmarshal(Element element)
            throws MarshallingException {
        
        TrackerIssueReportIntegration result = null;

        // A null element returns null without any checks.
        if (element != null) {
            try {
                // A wrong tag or class throws IllegalArgumentException outside the
                // PersistenceException catch, so it reaches the caller unwrapped.
                if (!PUBLISHER.equals(element.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of "
                            + TrackerIssueReportIntegration.class.getName());
                }
                
                String className = element.getAttribute(CLASS);
                if (!TrackerIssueReportIntegration.class.getName().equals(className)) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of "
                            + TrackerIssueReportIntegration.class.getName());
                }
                
                // A missing child leaves its value null; a present child is read through
                // getChildText.
                Element nameElement = DOMUtils.getFirstChild(element, NAME);
                String name = null;
                if (nameElement != null) {
                    name = DOMUtils.getChildText(nameElement);
                }
                
                Element descriptionElement = DOMUtils.getFirstChild(element, DESCRIPTION);
                String description = null;
                if (descriptionElement != null) {
                    description = DOMUtils.getChildText(descriptionElement);
                }
                
                Element reportNameElement = DOMUtils.getFirstChild(element, REPORT_NAME);
                String reportName = null;
                if (reportNameElement != null) {
                    reportName = DOMUtils.getChildText(reportNameElement);
                }
                
                String issueIdPattern = null;
                Element issueIdPatternElement = DOMUtils.getFirstChild(element, ISSUE_ID_PATTERN);
                if (issueIdPatternElement != null) {
                    issueIdPattern = DOMUtils.getChildText(issueIdPatternElement);
                }
                
                String projectName = null;
                Element projectNameElement = DOMUtils.getFirstChild(element, PROJECT_NAME);
                if (projectNameElement != null) {
                    projectName = DOMUtils.getChildText(projectNameElement);
                }
                
                // A no-argument instance is created, and each value is placed by field name
                // through metadata rather than the class setters, so those setters' change checks
                // and setDirty calls do not run. For example, "reportName" resolves to the field
                // declared in TrackerIssueReportIntegration, and renaming that field breaks the
                // lookup.
                ClassMetaData md = ClassMetaData.get(TrackerIssueReportIntegration.class);
                FieldMetaData fmd = null;
                
                Class[] types = new Class[0];
                Object[] args = new Object[0];
                result = (TrackerIssueReportIntegration) md.createNewInstance(types, args);
                
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                fmd = md.getFieldMetaData("reportName");
                fmd.injectValue(result, reportName);
                
                fmd = md.getFieldMetaData("issueIdPattern");
                fmd.injectValue(result, issueIdPattern);
                
                fmd = md.getFieldMetaData("projectName");
                fmd.injectValue(result, projectName);
            }
            catch (PersistenceException e) {
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
    
}
