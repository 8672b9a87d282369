/*
 * Exports and imports a ClearQuest log-defect integration as XML, extending the resolve-issue
 * importer/exporter with optional priority and severity child elements. On export, the parent
 * builds the element and the two text children are appended after it. On import, the parent
 * creates and fills the integration, and both values are then applied through the setters.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ClearQuestLogDefectIntegrationXMLImporterExporter1 
extends ResolveIssueIntegrationXMLImporterExporter {
    
    @Override
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        ClearQuestLogDefectIntegration integration = (ClearQuestLogDefectIntegration) obj;
    
        Element result = super.doExport(obj, elementName, context);
        
        // An unset value is left out of the export, so that on import it is read back as null.
        if (integration.getPriority() != null) {
            result.appendChild(createTextElement(context, "priority", String.valueOf(integration.getPriority())));
        }
        if (integration.getSeverity() != null) {
            result.appendChild(createTextElement(context, "severity", String.valueOf(integration.getSeverity())));
        }
    
        return result;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        
        // The cast assumes the parent import returns a ClearQuestLogDefectIntegration for this
        // element; any other result throws ClassCastException.
        ClearQuestLogDefectIntegration integration = (ClearQuestLogDefectIntegration) super.doImport(element, context);
        
        // The value is stored as read; a missing element leaves it null.
        integration.setPriority(DOMUtils.getFirstChildText(element, "priority"));
        integration.setSeverity(DOMUtils.getFirstChildText(element, "severity"));
        
        return integration;
    }
}
