/*
 * Exports and imports a ClearQuest resolve-defect integration as XML, letting the resolve-issue
 * base class handle the shared fields and adding only a resolution child element.
 */
package com.torrotix.anthill3.domain.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.ResolveIssueIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ClearQuestResolveDefectIntegrationXMLImporterExporter
    extends ResolveIssueIntegrationXMLImporterExporter {
    
    public ClearQuestResolveDefectIntegrationXMLImporterExporter() {
    }

    public Element doExport(Object obj, String name, XMLExportContext context) {
        final ClearQuestResolveDefectIntegration defectIntegration =
            (ClearQuestResolveDefectIntegration) obj;
        
        Element rootElement = super.doExport(obj, name, context);
        
        // The resolution element is written only when a resolution is set, so the import side has
        // to cope with the element being absent.
        if (defectIntegration.getResolution() != null) {
            rootElement.appendChild(
                createTextElement(context, "resolution", 
                                  String.valueOf(defectIntegration.getResolution())));
        }
        
        return rootElement;
    }
    
    public Object doImport(Element rootElement, XMLImportContext context) {
        getPersistentVersion(rootElement);
        
        // The base class builds the integration from the shared fields; the cast assumes it
        // produced a ClearQuest resolve-defect instance.
        final ClearQuestResolveDefectIntegration defectIntegration =
            (ClearQuestResolveDefectIntegration) super.doImport(rootElement, context);

        defectIntegration.setResolution(
            DOMUtils.getFirstChildText(rootElement, "resolution"));

        return defectIntegration;
    }

}
