/*
 * Acts as a do-nothing importer/exporter: export yields an empty element with the requested name,
 * made in the export context's document, and import yields null without reading the element or
 * touching the import context.
 */
package com.torrotix.anthill3.domain.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NullXMLImporterExporter extends XMLImporterExporter {

    /**
     * Null object
     * 
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object,
     *      java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object object, String elementName,
            XMLExportContext xmlContext) {
        
        Document document = xmlContext.getDocument();
        
        // Created by the context's own document so addToExport can append it under that document's
        // root element.
        Element result = document.createElement(elementName);
        
        return result;
    }

    /**
     * Null object
     * 
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element,
     *      com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext xmlImportContext) {
        return null;
    }

}
