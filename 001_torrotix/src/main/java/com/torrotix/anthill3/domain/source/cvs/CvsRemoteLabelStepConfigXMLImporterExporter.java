/*
 * Converts a CVS remote label step configuration to and from an XML element for import and export.
 * It adds five child text elements on top of what the base label step importer/exporter writes.
 * Export and import must use the same child names. Import relies on the base class to create and
 * fill the shared fields before the CVS-specific setters run.
 */
package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.source.LabelStepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class CvsRemoteLabelStepConfigXMLImporterExporter extends LabelStepConfigXMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        CvsRemoteLabelStepConfig stepConfig = (CvsRemoteLabelStepConfig) obj;
        
        Element element = super.doExport(stepConfig, name, context);
        
        element.appendChild(createTextElement(context, "date-script", stepConfig.getReplaceDateScript()));
        element.appendChild(createTextElement(context, "label-script", stepConfig.getReplaceLabelScript()));
        // Booleans are written as "true" or "false". On import, Boolean.valueOf turns any text
        // other than "true" (ignoring case) into false.
        element.appendChild(createTextElement(context, "create-branch", String.valueOf(stepConfig.isCreateBranch())));
        element.appendChild(createTextElement(context, "use-head-if-no-match", String.valueOf(stepConfig.isUseHeadIfNoMatch())));
        // String.valueOf turns a null options string into the four-letter text "null".
        element.appendChild(createTextElement(context, "command-opts", String.valueOf(stepConfig.getCommandOptions())));
        
        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);
        
        // The base import builds the object, so the cast assumes the element describes a
        // CvsRemoteLabelStepConfig.
        CvsRemoteLabelStepConfig stepConfig = (CvsRemoteLabelStepConfig) super.doImport(element, context);
        
        stepConfig.setReplaceDateScript(DOMUtils.getFirstChildText(element, "date-script"));
        stepConfig.setReplaceLabelScript(DOMUtils.getFirstChildText(element, "label-script"));
        stepConfig.setCreateBranch(Boolean.valueOf(DOMUtils.getFirstChildText(element, "create-branch")));
        stepConfig.setUseHeadIfNoMatch(Boolean.valueOf(DOMUtils.getFirstChildText(element, "use-head-if-no-match")));
        // export writes "null" for missing options
        String commandOptsText = DOMUtils.getFirstChildText(element, "command-opts");
        // An options string that really is "null" also comes back as null, the same as unset
        // options.
        stepConfig.setCommandOptions("null".equals(commandOptsText) ? null : commandOptsText);
        
        return stepConfig; 
    }
}
