/*
 * Exports a VersionOne add-comments integration to XML and imports it back. The superclass handles
 * the common content, and each method then handles one extra title child element, which doExport
 * writes and doImport reads.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * VersionOneAddCommentsIntegrationXMLImporterExporter The class that will import and export version one comments to
 * the xml.
 */
public class VersionOneAddCommentsIntegrationXMLImporterExporter extends
        AddCommentsIntegrationXMLImporterExporter {

    public VersionOneAddCommentsIntegrationXMLImporterExporter() {
        super();
    }


    public Element doExport(Object obj, String objectName, XMLExportContext exportContext) {

        VersionOneAddCommentsIntegration integration = (VersionOneAddCommentsIntegration) obj;

        Element topElem = super.doExport(obj, objectName, exportContext);

        // The child name title must stay the same as the one doImport reads, or the title is lost
        // on a round trip.
        topElem.appendChild(createTextElement(exportContext, "title", integration.getTitle()));
                
        return topElem;
    }


    public Object doImport(Element element, XMLImportContext importContext) {
        getPersistentVersion(element);

        VersionOneAddCommentsIntegration integration = 
                (VersionOneAddCommentsIntegration) super.doImport(element, importContext);
                
        // setTitle marks the integration dirty only if the text read differs from its current
        // title.
        integration.setTitle(DOMUtils.getFirstChildText(element, "title"));

        return integration;
    }
}
