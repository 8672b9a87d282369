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
        context.getDocument();
    
        Element result = super.doExport(obj, elementName, context);
        
        // String.valueOf turns a null value into the text "null". On import that text is read back
        // as the string "null", not as null.
        result.appendChild(createTextElement(context, "priority", String.valueOf(integration.getPriority())));
        result.appendChild(createTextElement(context, "severity", String.valueOf(integration.getSeverity())));
    
        return result;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        
        ClearQuestLogDefectIntegration integration = (ClearQuestLogDefectIntegration) super.doImport(element, context);
        
        // The value is stored as whatever string String.valueOf gives, so an exported "null" comes
        // back as the text "null".
        integration.setPriority(String.valueOf(DOMUtils.getFirstChildText(element, "priority")));
        integration.setSeverity(String.valueOf(DOMUtils.getFirstChildText(element, "severity")));
        
        return integration;
    }
}
