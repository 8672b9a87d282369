/*
 * Adds two child elements, language and script, to the generic step-config XML conversion. The
 * superclass builds the element on export and creates the config on import, and this class only
 * writes or reads those two fields.
 */
package com.torrotix.anthill3.domain.script;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class RunScriptStepConfigXMLImporterExporter 
    extends StepConfigXMLImporterExporter {
    
    private static final String SCRIPT = "script";
    private static final String LANGUAGE = "language";
    
    public Element doExport(Object obj, String name, XMLExportContext context) {
        RunScriptStepConfig stepConfig = (RunScriptStepConfig) obj;
        
        Element element = super.doExport(stepConfig, name, context);
        
        // Appended after the superclass's children; doImport finds them by name, so their order
        // does not matter when reading.
        element.appendChild(createTextElement(context, LANGUAGE, stepConfig.getLanguage()));
        element.appendChild(createTextElement(context, SCRIPT, stepConfig.getScript()));
        
        return(element);
    }

    
    public Object doImport(Element element, XMLImportContext context) {
        // get our version
        @SuppressWarnings("unused")
        int version = getPersistentVersion(element);
        
        RunScriptStepConfig stepConfig = (RunScriptStepConfig) super.doImport(element, context);
        
        // Values go through the setters, so the config is marked dirty only where the element's
        // text differs from what the superclass produced.
        stepConfig.setLanguage(DOMUtils.getFirstChildText(element, LANGUAGE));
        stepConfig.setScript(DOMUtils.getFirstChildText(element, SCRIPT));
        
        return(stepConfig);
    }


}
