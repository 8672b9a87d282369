/*
 * Exports and imports a FileSourceConfig as XML. Export creates a persistent element tagged with
 * the current version and fills it with the base source config fields. Import hands the work to
 * the superclass and casts what it returns, so a result of any other type raises
 * ClassCastException.
 */
package com.torrotix.anthill3.domain.source.file;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class FileSourceConfigXMLImporterExporter
    extends SourceConfigXMLImporterExporter {
    
    /**
     * Version number written into each exported element.
     */
    private static int CURRENT_VERSION = 1;
    

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        FileSourceConfig sourceConfig = (FileSourceConfig) obj;
       
        Element element = createPersistentElement(sourceConfig, context, name, CURRENT_VERSION);

        doBaseExport(element, sourceConfig, context);
        
        return element;
    }
    

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        FileSourceConfig sourceConfig = (FileSourceConfig) super.doImport(element, context);

        return sourceConfig;
    }
}
