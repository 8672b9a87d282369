/*
 * Converts a ChangeLogPublisher to and from an XML element. Export writes the base publisher
 * fields, then adds report-name and aggregate-deps as text children. Import lets the superclass
 * build the publisher and then reads those two children back through the setters.
 */
package com.torrotix.anthill3.domain.publisher.changelog;

import com.torrotix.anthill3.domain.publisher.PublisherXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ChangeLogPublisherXMLImporterExporter extends PublisherXMLImporterExporter {
    /**
     * Version number passed to createPersistentDependentElement for each exported element.
     */
    private static int CURRENT_VERSION = 1;
    
    public ChangeLogPublisherXMLImporterExporter() {
    }
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        ChangeLogPublisher publisher = (ChangeLogPublisher) obj;
        Element element = createPersistentDependentElement(publisher, context, name, CURRENT_VERSION);
        doBaseExport(element, publisher, context);
        
        element.appendChild(createTextElement(context, "report-name", publisher.getReportName()));

        element.appendChild(createTextElement(context, "aggregate-deps", String.valueOf(publisher.isAggregatingDependents())));
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {       
        getPersistentVersion(element);
        
        // Relies on the superclass import to create the ChangeLogPublisher instance and fill in
        // the base fields before the two extra children are read.
        ChangeLogPublisher publisher = (ChangeLogPublisher) super.doImport(element, context);
        
        publisher.setReportName(DOMUtils.getFirstChildText(element, "report-name"));
        
        // Boolean.valueOf gives true only for the text "true" in any letter case. Any other text,
        // and null, imports as false.
        publisher.setAggregatingDependents(Boolean.valueOf(DOMUtils.getFirstChildText(element, "aggregate-deps")));
        return publisher;
    }
}
