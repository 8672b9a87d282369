/*
 * Converts Quality Center test-set report publishers to and from XML. Marshalling lets the parent
 * build the root element for the inherited report fields, then appends test-set, folder,
 * project-name and domain-name children. Unmarshalling lets the parent create the publisher and
 * then fills each of the four fields when its child element is present.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.mqc;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.publisher.artifact.report.ReportPublisherXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QualityCenterTestSetReportPublisherXMLMarshaller extends ReportPublisherXMLMarshaller {
	
	private static final String TEST_SET = "test-set";
	private static final String FOLDER = "folder";
	private static final String PROJECT_NAME = "project-name";
	private static final String DOMAIN_NAME = "domain-name";

    /**
     * Constructor for QualityCenterTestSetReportPublisherXMLMarshaller
     */
    public QualityCenterTestSetReportPublisherXMLMarshaller() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#marshal(Object, org.w3c.dom.Document)
     */
    public Element marshal(Object o, Document doc)
    throws MarshallingException {
        Element result = null;
        
        // Objects of any other type produce null rather than an exception.
        if (o instanceof QualityCenterTestSetReportPublisher) {
            QualityCenterTestSetReportPublisher publisher = (QualityCenterTestSetReportPublisher)o;
            
            // The four child elements are appended to the element the parent returns, after
            // whatever the parent wrote.
            Element rootElement = super.marshal(publisher,doc);
            
            Element testSetElement = doc.createElement(TEST_SET);
            String testSet = publisher.getTestSet();
            // A null value still yields the element with no text node, because createTextNode is
            // called only for non-null strings.
            if (testSet != null) {
            	testSetElement.appendChild(doc.createTextNode(testSet));
            }
            // Output order is test-set, folder, project-name, domain-name; unmarshal looks up each
            // child by its name.
            rootElement.appendChild(testSetElement);
            
            Element folderElement = doc.createElement(FOLDER);
            String folder = publisher.getFolder();
            if (folder != null) {
            	folderElement.appendChild(doc.createTextNode(folder));
            }
            rootElement.appendChild(folderElement);
            
            Element projectNameElement = doc.createElement(PROJECT_NAME);
            String projectName = publisher.getProjectName();
            if (projectName != null) {
            	projectNameElement.appendChild(doc.createTextNode(projectName));
            }
            rootElement.appendChild(projectNameElement);
            
            Element domainNameElement = doc.createElement(DOMAIN_NAME);
            String domainName = publisher.getDomainName();
            if (domainName != null) {
            	domainNameElement.appendChild(doc.createTextNode(domainName));
            }
            rootElement.appendChild(domainNameElement);
            
            result = rootElement;
        }
        
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element)
    throws MarshallingException {
    	
    	// The cast expects the parent's unmarshal to have created a
    	// QualityCenterTestSetReportPublisher for this element.
    	QualityCenterTestSetReportPublisher result = (QualityCenterTestSetReportPublisher) super.unmarshal(element);

        // The null check guards only the four child reads; the parent's unmarshal has already
        // received the same element.
        if (element != null) {
        	
        	Element testSetElement = DOMUtils.getFirstChild(element,TEST_SET);
        	// An absent child leaves the field as the parent created it. A present child goes
        	// through the setter, which calls setDirty.
        	if (testSetElement != null) {
        		String testSet = DOMUtils.getChildText(testSetElement);
        		result.setTestSet(testSet);
        	}
        	
        	Element folderElement = DOMUtils.getFirstChild(element,FOLDER);
        	if (folderElement != null) {
        		String folder = DOMUtils.getChildText(folderElement);
        		result.setFolder(folder);
        	}
        	
        	Element projectNameElement = DOMUtils.getFirstChild(element,PROJECT_NAME);
        	if (projectNameElement != null) {
        		String projectName = DOMUtils.getChildText(projectNameElement);
        		result.setProjectName(projectName);
        	}
        	
        	Element domainNameElement = DOMUtils.getFirstChild(element,DOMAIN_NAME);
        	if (domainNameElement != null) {
        		String domainName = DOMUtils.getChildText(domainNameElement);
        		result.setDomainName(domainName);
        	}
        	
        }
        return result;
    }

}
