/*
 * Exports and imports the project name shared by tracker integrations, on top of the base
 * integration XML. Export creates a versioned element, writes the base fields, then appends a
 * "projectName" child. The subclasses shown call this first and then add their own children.
 * Import lets the parent build the object, then sets the project name.
 */
package com.torrotix.anthill3.domain.integration.tracker;

import com.torrotix.anthill3.domain.integration.IntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class TrackerIntegrationXMLImporterExporter
        extends IntegrationXMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name, XMLExportContext context) {
        TrackerIntegration integration = (TrackerIntegration) obj;

        Element element;

        element = createPersistentDependentElement(integration, context, name, CURRENT_VERSION);

        doBaseExport(element, integration, context);
        element.appendChild(createTextElement(context,"projectName", integration.getProjectName()));

        return element;
    }


    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element); //throw away result here

        TrackerIntegration integration = null;
        // Any exception from the parent import, the cast or the setter is rethrown wrapped in a
        // RuntimeException.
        try {
            integration = (TrackerIntegration) super.doImport(element, context);
            integration.setProjectName(DOMUtils.getFirstChildText(element, "projectName"));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return integration;
    }
}
