package com.torrotix.anthill3.domain.integration.bugs.bugzilla;

import com.torrotix.anthill3.domain.integration.IntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Reads and writes the bug pattern and the dependency-changelog flag on top of the common
 * integration XML.
 */
public class BugzillaBugReportIntegrationXMLImporterExporter
    extends IntegrationXMLImporterExporter {
//----------------------------------------------------------------------------------------------
//  Constants:
//----------------------------------------------------------------------------------------------
    static private int CURRENT_VERSION = 1;
    
//----------------------------------------------------------------------------------------------
//  Instance methods:
//----------------------------------------------------------------------------------------------
    /**
     * Export the data object to an XML element.
     * 
     * @param obj the data object to export
     * 
     * @param name the tag name to use in the XML output (i.e. what to call what is exported? is it an 'item' or an 'object')
     * 
     * @param context the export context
     * 
     * @return Element the created element
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        BugzillaBugReportIntegration integration = (BugzillaBugReportIntegration) obj;

        // Call super type.
        Element element = super.doExport(integration, name, context);
        
        // This export uses "bug-pattern", while the XML marshaller uses "bug-id-pattern", so the
        // two formats are not interchangeable.
        element.appendChild(createTextElement(context,
                "bug-pattern",
                integration.getBugIdPattern()));
        
        // The flag is written as the text "true" or "false".
        element.appendChild(createTextElement(context,
                "include-dependency-changelogs",
                String.valueOf(integration.isIncludeDependencyChangeLogs())));
        
        return element;
    }

    /**
     * Import a data object from an XML element.
     * 
     * @param element the XML element describing the data object
     * 
     * @return Object the loaded/imported data object
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
    
        // The superclass creates the instance and reads the common fields.
        BugzillaBugReportIntegration integration = (BugzillaBugReportIntegration) super.doImport(element, context);
        
        integration.setBugIdPattern(DOMUtils.getFirstChildText(element,
                "bug-pattern"));
        
        // Boolean.valueOf(String) is true only for "true" in any case. A missing element or any
        // other text gives false.
        integration.setIncludeDependencyChangeLogs(Boolean.valueOf(
                DOMUtils.getFirstChildText(element, 
                        "include-dependency-changelogs")));
        
        return integration;
    }
}
