/*
 * Converts a RallyUpdateIssueStatusIntegration to and from the XML import/export format by adding
 * a single "new-status" text child to what ResolveIssueIntegrationXMLImporterExporter handles.
 * doExport lets the superclass build the element, and doImport lets it build the integration. Each
 * method then deals only with newStatus.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

//------------------------------------------------------------------------------
public class RallyUpdateIssueStatusIntegrationXMLImporterExporter
    extends ResolveIssueIntegrationXMLImporterExporter {
    
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String,
     *      com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    // --------------------------------------------------------------------------
    @Override
    public Element doExport(Object obj, String childElementName, XMLExportContext anXMLExportContext) {
        // The cast comes before the superclass call, so a non-matching object fails before any
        // element is built.
        RallyUpdateIssueStatusIntegration rallyUpdateIssueStatusIntegration = (RallyUpdateIssueStatusIntegration) obj;
        
        Element elem = super.doExport(obj, childElementName, anXMLExportContext);
        
        // The child is written only when newStatus is set, so a null status exports as an absent
        // element.
        if (rallyUpdateIssueStatusIntegration.getNewStatus() != null) {
            elem.appendChild(createTextElement(anXMLExportContext, "new-status", String.valueOf(rallyUpdateIssueStatusIntegration.getNewStatus())));
        }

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

        RallyUpdateIssueStatusIntegration rallyUpdateIssueStatusIntegration = (RallyUpdateIssueStatusIntegration) super.doImport(elem, anXMLImportContext);
        
        // Read through the setter under the same name that doExport writes, so the object is
        // marked dirty when the value differs from what super.doImport left.
        rallyUpdateIssueStatusIntegration.setNewStatus(DOMUtils.getFirstChildText(elem, "new-status"));
        
        return rallyUpdateIssueStatusIntegration;
    }
}
