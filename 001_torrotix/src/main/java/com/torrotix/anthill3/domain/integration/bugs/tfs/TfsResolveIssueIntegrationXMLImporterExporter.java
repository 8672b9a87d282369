/*
 * Writes a TFS resolve-issue integration to XML and rebuilds it from XML. doExport lets the
 * superclass build the top element, then appends state and reason text children. doImport lets the
 * superclass create the integration, then sets the work item state and reason from those same
 * children. The element names in both methods must match for a round trip to keep these two
 * values.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * The TFS Resolve Issue Integration Importer/Exporter class.
 */
public class TfsResolveIssueIntegrationXMLImporterExporter extends ResolveIssueIntegrationXMLImporterExporter {
    /**
     * Constructor.
     */
    public TfsResolveIssueIntegrationXMLImporterExporter() {
        super();
    }
    
    
    public Element doExport(Object obj, String objectName, XMLExportContext exportContext) {
        TfsResolveIssueIntegration integration = (TfsResolveIssueIntegration) obj;
        
        Element topElem = super.doExport(obj, objectName, exportContext);
        
        // The state and reason children, when set, are appended after the parent's elements.
        // doImport reads them back under these same names.
        if (integration.getWorkItemState() != null) {
            topElem.appendChild(createTextElement(exportContext, "state",
                    String.valueOf(integration.getWorkItemState())));
        }

        if (integration.getReason() != null) {
            topElem.appendChild(createTextElement(exportContext, "reason",
                    String.valueOf(integration.getReason())));
        }

        return topElem;
    }
    
    
    public Object doImport(Element element, XMLImportContext importContext) {
        getPersistentVersion(element);
        
        TfsResolveIssueIntegration integration =
                (TfsResolveIssueIntegration) super.doImport(element, importContext);
        
        // The setters mark the integration dirty only when the value read differs from the current
        // one, as judged by ObjectUtil.isEqual.
        integration.setWorkItemState(DOMUtils.getFirstChildText(element, "state"));
        integration.setReason(DOMUtils.getFirstChildText(element, "reason"));
        
        return integration;
    }
}
