/*
 * Passes TFS add-comments integrations to and from XML entirely through the superclass
 * importer/exporter, adding no elements of its own.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class TfsAddCommentsIntegrationXMLImporterExporter extends AddCommentsIntegrationXMLImporterExporter {

    /**
     * Exports an object to a DOM.
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        TfsAddCommentsIntegration integration = (TfsAddCommentsIntegration) obj;

        Element elem = super.doExport(obj, name, context);

        return elem;
    }

    /**
     * Imports the data to the object the importer is handling. 
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object doImport(Element elem, XMLImportContext context) {
        getPersistentVersion(elem);

        // The superclass result is cast, so super.doImport must create a TfsAddCommentsIntegration
        // for this element or a ClassCastException is thrown.
        TfsAddCommentsIntegration integration = (TfsAddCommentsIntegration) super.doImport(elem, context);

        return integration;
    }
}
