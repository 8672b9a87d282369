/*
 * Writes and reads a VersionOne resolve-issue integration as XML, on top of the parent
 * importer-exporter. Export appends status, resolution-reason and resolution-details children only
 * when each value is non-null. It always appends closing-defect as true or false. Import creates
 * the integration through the parent and sets all four values from the children with the same
 * names.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class VersionOneResolveIssueIntegrationXMLImporterExporter
    extends ResolveIssueIntegrationXMLImporterExporter
{
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        VersionOneResolveIssueIntegration integration =
            (VersionOneResolveIssueIntegration) obj;

        Element element = super.doExport(obj, name, context);
        
        // A null value writes no child element, so String.valueOf here only receives a non-null
        // string.
        if (integration.getStatus() != null) {
            element.appendChild(createTextElement(context, "status", String.valueOf(integration
                    .getStatus())));
        }

        if (integration.getResolutionReason() != null) {
            element.appendChild(createTextElement(context, "resolution-reason", String.valueOf(integration
                    .getResolutionReason())));
        }

        if (integration.getResolutionDetails() != null) {
            element.appendChild(createTextElement(context, "resolution-details", String.valueOf(integration
                    .getResolutionDetails())));
        }
        
        // The flag is written even when it is false, as the text false.
        element.appendChild(createTextElement(context, "closing-defect", String.valueOf(integration
                .isClosingDefect())));
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        VersionOneResolveIssueIntegration integration =
            (VersionOneResolveIssueIntegration) super.doImport(element, context);
                
        integration.setStatus(DOMUtils.getFirstChildText(element, "status"));
        
        integration.setResolutionReason(DOMUtils.getFirstChildText(element, "resolution-reason"));
        
        integration.setResolutionDetails(DOMUtils.getFirstChildText(element, "resolution-details"));
        
        String closingDefectStr = DOMUtils.getFirstChildText(element, "closing-defect");
        // Boolean.valueOf yields true only for the text true in any letter case. For example, TRUE
        // sets the flag, while yes, 1 or a missing closing-defect element all give false.
        Boolean closingDefectBool = Boolean.valueOf(closingDefectStr);
        if (closingDefectBool != null) {
            integration.setClosingDefect(closingDefectBool);
        }
        
        return integration;
    }
}
