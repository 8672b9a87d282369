/*
 * Exports and imports a TFS defect report integration as XML, handing both directions to the bug
 * report superclass and adding no elements of its own.
 */
package com.torrotix.anthill3.domain.integration.bugs.tfs;

import com.torrotix.anthill3.domain.integration.bugs.BugReportIntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

/**
 * The importer exporter for the TFS Defect Report Integration.
 */
public class TfsDefectReportIntegrationXMLImporterExporter extends BugReportIntegrationXMLImporterExporter {
    
    @Override
    public Element doExport(Object obj, String objectName, XMLExportContext exportContext) {
        // The cast runs before super.doExport, so an object of another type fails with a
        // ClassCastException before any element is built.
        TfsDefectReportIntegration publisher = (TfsDefectReportIntegration) obj;

        Element topElem = super.doExport(obj, objectName, exportContext);
        
        return topElem;
    }


    @Override
    public Object doImport(Element element, XMLImportContext importContext) {
        getPersistentVersion(element);
        
        TfsDefectReportIntegration publisher = (TfsDefectReportIntegration) super.doImport(element, importContext);
        
        return publisher;
    }


}
