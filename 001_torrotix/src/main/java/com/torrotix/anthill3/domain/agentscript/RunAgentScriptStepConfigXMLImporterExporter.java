/*
 * Extends the shared step-config XML format with "language" and "script" text children. The parent
 * class handles the common attributes, and these methods add or read the two extra fields.
 */
package com.torrotix.anthill3.domain.agentscript;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class RunAgentScriptStepConfigXMLImporterExporter 
extends StepConfigXMLImporterExporter {

    public Element doExport(Object obj, String name, XMLExportContext ctx) {
        RunAgentScriptStepConfig stepConfig = (RunAgentScriptStepConfig) obj;
        
        // The parent builds the element and writes the common step fields first.
        Element element = super.doExport(stepConfig, name, ctx);
        element.appendChild(createTextElement(ctx, "language", stepConfig.getLanguage()));
        element.appendChild(createTextElement(ctx, "script", stepConfig.getScript()));
        return element;
    }

    public Object doImport(Element element, XMLImportContext ctx) {
        getPersistentVersion(element);
        
        // The cast relies on the parent's doImport creating a RunAgentScriptStepConfig. The
        // setters below then mark the object dirty.
        RunAgentScriptStepConfig stepConfig = (RunAgentScriptStepConfig) super.doImport(element, ctx);
        stepConfig.setLanguage(DOMUtils.getFirstChildText(element, "language"));
        stepConfig.setScript(DOMUtils.getFirstChildText(element, "script"));
        return stepConfig;
    }
}
