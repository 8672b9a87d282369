/*
 * Converts a populate-workspace step config to and from an XML element by extending the common
 * step importer/exporter. The superclass writes or rebuilds the fields shared by all steps, and
 * this class then appends or reads three extra children: the workspace date script, its script
 * language and the release-prior-locks flag. Export and import use the same three tag names, so an
 * exported step can be read back.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Exports a step into a step doc
 */
public class PopulateWorkspaceStepConfigXMLImporterExporter
extends StepConfigXMLImporterExporter {
    
    /**
     * The tag is "date-string", but it holds the workspace date script text, the same tag the
     * marshaller uses.
     */
    private static final String WORKSPACE_DATE_SCRIPT = "date-string";
    private static final String WORKSPACE_DATE_SCRIPT_LANGUAGE = "date-script-language";
    private static final String RELEASE_PRIOR_LOCKS = "release-prior-locks";
    
    
    @Override
    public Element doExport(Object object, String elementName, XMLExportContext context) {
        PopulateWorkspaceStepConfig stepConfig = (PopulateWorkspaceStepConfig) object;
        
        // The superclass builds the element with the common step fields, so the three children
        // below come after that content.
        Element element = super.doExport(stepConfig, elementName, context);
        
        Element workspaceDateScriptElement = createTextElement(context, WORKSPACE_DATE_SCRIPT, stepConfig.getWorkspaceDateScript());
        element.appendChild(workspaceDateScriptElement);
        
        Element workspaceDateScriptLanguageElement = createTextElement(context, WORKSPACE_DATE_SCRIPT_LANGUAGE, stepConfig.getWorkspaceDateScriptLanguage());
        element.appendChild(workspaceDateScriptLanguageElement);
        
        // The boolean flag goes through the same text-element helper as the strings, and import
        // reads it back with getFirstChildTextAsBoolean.
        Element releasePriorLocksElement = createTextElement(context, RELEASE_PRIOR_LOCKS, stepConfig.isReleasingPriorLocks());
        element.appendChild(releasePriorLocksElement);
        
        return element;
    }
    
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);
        
        // The superclass creates and fills the base config; the cast assumes the element describes
        // a PopulateWorkspaceStepConfig and throws ClassCastException otherwise.
        PopulateWorkspaceStepConfig stepConfig =
        (PopulateWorkspaceStepConfig) super.doImport(element, context);
        
        // Children are found by tag name, so their order in the element does not matter.
        stepConfig.setWorkspaceDateScript(
                DOMUtils.getFirstChildText(element, WORKSPACE_DATE_SCRIPT));
        
        stepConfig.setWorkspaceDateScriptLanguage(
                DOMUtils.getFirstChildText(element, WORKSPACE_DATE_SCRIPT_LANGUAGE));
        
        stepConfig.setReleasingPriorLocks(
                DOMUtils.getFirstChildTextAsBoolean(element, RELEASE_PRIOR_LOCKS));
        
        return stepConfig;
    }
    
}
