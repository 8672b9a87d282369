/*
 * Converts a RallyBuildStatusIntegration to and from an XML element in the import/export format.
 * doExport writes the class element and the base integration data, then one child element for each
 * build-status field. doImport lets the base importer create and fill the integration. It then
 * reads the same child names back through DOMUtils and applies them with the setters.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.IntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class RallyBuildStatusIntegrationXMLImporterExporter
        extends IntegrationXMLImporterExporter {
    private static int CURRENT_VERSION = 1;


    //**********************************************************************************************
    // PUBLIC METHODS
    //**********************************************************************************************

    public Element doExport(Object obj, String name, XMLExportContext context) {
        RallyBuildStatusIntegration integration = (RallyBuildStatusIntegration) obj;

        // create the class element
        Element element = createClassElement(integration, context, name, CURRENT_VERSION);

        doBaseExport(element, integration, context);

        // Element names here must match those read back in doImport. An unset id, message or
        // label writes no element, so doImport reads it back as null.
        if (integration.getBuildDefinitionId() != null) {
            element.appendChild(createTextElement(context, "build-definition-id",
                    integration.getBuildDefinitionId()));
        }
        element.appendChild(createTextElement(context, "duration",
                integration.getDuration()));
        // is-success is always written, as "true" or "false" from String.valueOf.
        element.appendChild(createTextElement(context, "is-success",
                String.valueOf(integration.isSuccess())));
        if (integration.getMessage() != null) {
            element.appendChild(createTextElement(context, "message", 
                    integration.getMessage()));
        }
        if (integration.getLabel() != null) {
            element.appendChild(createTextElement(context, "label", 
                    integration.getLabel()));
        }

        return element;
    }// end doExport()


    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        RallyBuildStatusIntegration integration = null;

        try {
            // The base importer supplies the object to fill; if it is not a
            // RallyBuildStatusIntegration, the resulting ClassCastException is wrapped below.
            integration = (RallyBuildStatusIntegration) super.doImport(element, context);

            integration.setBuildDefinitionId(DOMUtils.getFirstChildText(element, "build-definition-id"));
            integration.setDuration(DOMUtils.getFirstChildText(element, "duration"));
            // Boolean.valueOf(String) yields true only for "true" in any letter case; "false",
            // "yes" or null all give false.
            integration.setSuccess(Boolean.valueOf(DOMUtils.getFirstChildText(element, "is-success")));
            integration.setMessage(DOMUtils.getFirstChildText(element, "message"));
            integration.setLabel(DOMUtils.getFirstChildText(element, "label"));
        } catch (Exception e) {
            // Any exception from the base import or the reads, checked or not, is rethrown wrapped
            // in a RuntimeException, so no partly filled integration is returned.
            throw new RuntimeException(e);
        }


        return integration;
    }// end doImport()

} // end class RallyBuildStatusIntegrationXMLImporterExporter
