/*
 * Writes and reads the XML form of an AssignStatusStepConfig on top of the common step-config
 * fields that the base class handles. A status can be chosen by a script, stored as a selection
 * script plus its language, or fixed, stored as a handle to a Status, and both may appear in one
 * element. On import the stored handle is remapped through the import context. Data older than
 * persistent version 3 is read from the base class's object-with-step-config slot.
 */
package com.torrotix.anthill3.domain.status;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.exception.Severity;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * AssignStatusStepConfig Xml importer/exporter
 * 
 */
public class AssignStatusStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {


    /**
     * Exports the AssignStepConfig to XML.
     * @see com.torrotix.anthill3.domain.persistent.XMLImporterExporter#doExport
     */
    public Element doExport(Object obj,
            String tagName, XMLExportContext exportContext) {
        AssignStatusStepConfig stepConfig = (AssignStatusStepConfig) obj;
        Element result = super.doExport(stepConfig, tagName, exportContext);
        
        // The script pair is written only when both parts are set. A script without a language, or
        // a language without a script, is left out of the export.
        if (stepConfig.getStatusSelectionScript() != null
                && stepConfig.getStatusScriptLanguage() != null) {
            //set by script
            result.appendChild(createTextElement(exportContext, 
                    "status-selection-script",
                    stepConfig.getStatusSelectionScript()));
            result.appendChild(createTextElement(exportContext, 
                    "status-script-language",
                    stepConfig.getStatusScriptLanguage()));
        }
        // getStatus may dereference the handle to load the Status, but what is written is the
        // handle itself, not the status contents.
        if (stepConfig.getStatus() != null) {
            //statically set
            result.appendChild(createHandleElement(exportContext, 
                    "status", stepConfig.getStatusHandle()));
        }
        return result;
    }


    /**
     * Imports the AssignStepConfig from XML.
     * @see com.torrotix.anthill3.domain.persistent.XMLImporterExporter#doImport
     */
    public AssignStatusStepConfig doImport(Element element,
            XMLImportContext importContext) {
        int version = getPersistentVersion(element);
        AssignStatusStepConfig stepConfig = (AssignStatusStepConfig) super.doImport(element, importContext);
        
        try {
            Element statusScriptElement = DOMUtils.getFirstChild(element, "status-selection-script");
            Element statusScriptLanguageElement = DOMUtils.getFirstChild(element, "status-script-language");
            
            // Mirrors the export: both children must be present, otherwise neither value is set
            // and the config keeps what the base import gave it.
            if (statusScriptElement != null && statusScriptLanguageElement != null) {
                stepConfig.setStatusSelectionScript(DOMUtils.getChildText(statusScriptElement));
                stepConfig.setStatusScriptLanguage(DOMUtils.getChildText(statusScriptLanguageElement));
            }
            
            Handle statusHandle;
            
            // Below version 3 the status handle sits in the object-with-step-config slot, so it is
            // taken from there and the slot is cleared. From version 3 on it is read from the
            // status child.
            if (version < 3) {
                // previous persistent version, get from the object with step config
                statusHandle = (Handle) stepConfig.getObjectWithStepConfig();
                stepConfig.setObjectWithStepConfig(null);
            }
            else {
                statusHandle = readChildHandle(element, "status");
            }
            
            if (statusHandle != null) {
                // Maps the handle from the exported data to the matching object in this import. A
                // null result records a warning and leaves the step with no fixed status, and the
                // import goes on.
                Handle newHandle = importContext.lookupHandle(statusHandle);
                
                if (newHandle == null) {
                    importContext.addProcessResult("Assign status step could not find the status to be assigned.", Severity.WARN);
                }
                
                // Set on the field directly rather than through setStatus, so no Status is loaded
                // and the config is not marked dirty.
                stepConfig.statusHandle = newHandle;
            }
        }
        catch (Exception e) {
            // Any exception from reading children or looking up handles is wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
        
        return stepConfig;
    }

}
