/*
 * Converts a RallyCreateIssueIntegration to and from an XML element for the import/export format,
 * adding seven hyphen-named text children to what CreateIssueIntegrationXMLImporterExporter writes
 * and reads. doExport lets the superclass build the element and then appends the Rally children.
 * doImport lets the superclass create and fill the integration and then sets the Rally fields from
 * children of the same names. These child names are separate from those in
 * RallyCreateIssueIntegrationXMLMarshaller, so doExport and doImport here must be kept matching
 * each other.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

//------------------------------------------------------------------------------
public class RallyCreateIssueIntegrationXMLImporterExporter
    extends CreateIssueIntegrationXMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String,
     *      com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    // --------------------------------------------------------------------------
    @Override
    public Element doExport(Object obj, String childElementName, XMLExportContext anXMLExportContext) {
        // The cast comes before the superclass call, so a non-Rally object fails before any
        // element is built.
        RallyCreateIssueIntegration rallyCreateIssueIntegration = (RallyCreateIssueIntegration) obj;
        
        Element elem = super.doExport(obj, childElementName, anXMLExportContext);
        
        // Every field gets a child element whether or not it is set; what a null value produces is
        // decided by createTextElement.
        elem.appendChild(createTextElement(anXMLExportContext, "environment", rallyCreateIssueIntegration.getEnvironment()));
        elem.appendChild(createTextElement(anXMLExportContext, "requirement-key", rallyCreateIssueIntegration.getRequirementKey()));
        elem.appendChild(createTextElement(anXMLExportContext, "severity-id", rallyCreateIssueIntegration.getSeverityId()));
        elem.appendChild(createTextElement(anXMLExportContext, "priority-id", rallyCreateIssueIntegration.getPriorityId()));
        elem.appendChild(createTextElement(anXMLExportContext, "submitted-by", rallyCreateIssueIntegration.getSubmittedBy()));
        elem.appendChild(createTextElement(anXMLExportContext, "state", rallyCreateIssueIntegration.getDefectState()));
        elem.appendChild(createTextElement(anXMLExportContext, "found-in-build", rallyCreateIssueIntegration.getFoundInBuild()));

        return elem;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element,
     *      com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    // --------------------------------------------------------------------------
    @Override
    public Object doImport(Element elem, XMLImportContext anXMLImportContext) {
        getPersistentVersion(elem);

        RallyCreateIssueIntegration rallyCreateIssueIntegration = (RallyCreateIssueIntegration) super.doImport(elem, anXMLImportContext);
        
        // Values go through the setters, so the imported object is marked dirty for each value
        // that differs from what super.doImport left. Each name read here must match the one
        // written by doExport.
        rallyCreateIssueIntegration.setEnvironment(DOMUtils.getFirstChildText(elem, "environment"));
        rallyCreateIssueIntegration.setRequirementKey(DOMUtils.getFirstChildText(elem, "requirement-key"));
        rallyCreateIssueIntegration.setSeverityId(DOMUtils.getFirstChildText(elem, "severity-id"));
        rallyCreateIssueIntegration.setPriorityId(DOMUtils.getFirstChildText(elem, "priority-id"));
        rallyCreateIssueIntegration.setSubmittedBy(DOMUtils.getFirstChildText(elem, "submitted-by"));
        rallyCreateIssueIntegration.setDefectState(DOMUtils.getFirstChildText(elem, "state"));
        rallyCreateIssueIntegration.setFoundInBuild(DOMUtils.getFirstChildText(elem, "found-in-build"));
        
        return rallyCreateIssueIntegration;
    }
}
