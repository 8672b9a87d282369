/*
 * Writes a create-issue integration into a versioned XML element and rebuilds one from such an
 * element. Export first lets the inherited base export add the shared integration data, then
 * appends four text children: assignee, issue, project and summary. Import lets the inherited
 * import build the object, then fills the same four values through the setters by tag name. The
 * tag names used in doExport must therefore match those read in doImport.
 */
package com.torrotix.anthill3.domain.integration.bugs;

import com.torrotix.anthill3.domain.integration.IntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class CreateIssueIntegrationXMLImporterExporter
extends IntegrationXMLImporterExporter {

    /**
     * Format version 1 is written into each exported element through createClassElement.
     */
    private static int CURRENT_VERSION = 1;

    /**
     * CTOR
     */
    public CreateIssueIntegrationXMLImporterExporter() {
        super();
    }

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        CreateIssueIntegration integration = (CreateIssueIntegration) obj;
        
        Element issueRoot = createClassElement(integration, context, name, CURRENT_VERSION);
        
        doBaseExport(issueRoot, integration, context);
        
        issueRoot.appendChild(createTextElement(context, "assignee", integration.getAssignee()));
        issueRoot.appendChild(createTextElement(context, "issue", integration.getIssueDescription()));
        issueRoot.appendChild(createTextElement(context, "project", integration.getProjectKey()));
        issueRoot.appendChild(createTextElement(context, "summary", integration.getSummary()));
        
        return issueRoot;
    }

    @Override
    public Object doImport(Element rootElement, XMLImportContext context) {
        getPersistentVersion(rootElement);
        CreateIssueIntegration integration = null;
        
        try {
            // Any failure in this block is rethrown unchecked as a RuntimeException, including a
            // ClassCastException when the base import yields an object of another type.
            integration = (CreateIssueIntegration) super.doImport(rootElement, context);
            integration.setAssignee(DOMUtils.getFirstChildText(rootElement, "assignee"));
            integration.setIssueDescription(DOMUtils.getFirstChildText(rootElement, "issue"));
            integration.setProjectKey(DOMUtils.getFirstChildText(rootElement, "project"));
            integration.setSummary(DOMUtils.getFirstChildText(rootElement, "summary"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return integration;
    }

}
