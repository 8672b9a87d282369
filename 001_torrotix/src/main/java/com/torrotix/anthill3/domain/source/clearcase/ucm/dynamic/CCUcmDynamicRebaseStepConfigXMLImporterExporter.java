/*
 * Exports and imports the rebase step config. It adds a baseline text element holding the rebase
 * baseline string to the generic step config XML.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class CCUcmDynamicRebaseStepConfigXMLImporterExporter
        extends StepConfigXMLImporterExporter {
    
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // The object must be a CCUcmDynamicRebaseStepConfig, or this cast throws
        // ClassCastException.
        CCUcmDynamicRebaseStepConfig stepConfig = (CCUcmDynamicRebaseStepConfig) obj;
        
        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createTextElement(context, "baseline", 
            stepConfig.getRebaseBaselineStr()));

        return element;
    }

    
    public Object doImport(Element element, XMLImportContext context) {

        getPersistentClass(element);
        getPersistentVersion(element);
        
        CCUcmDynamicRebaseStepConfig stepConfig = 
            (CCUcmDynamicRebaseStepConfig) super.doImport(element, context);

        // Reads the same baseline element name that doExport writes, so the string round-trips
        // through export and import.
        stepConfig.setRebaseBaselineStr(
            DOMUtils.getFirstChildText(element, "baseline"));

        return stepConfig;
    }
}
