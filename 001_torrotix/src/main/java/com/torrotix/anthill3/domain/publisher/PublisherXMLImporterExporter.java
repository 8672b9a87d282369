/*
 * Exports a Publisher as a persistent-dependent element stamped with CURRENT_VERSION and holding
 * name and description text children. It imports one by loading the element's class, checking that
 * it is a Publisher, creating it with its no-argument constructor and setting name and description
 * through the setters.
 */
package com.torrotix.anthill3.domain.publisher;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * XML import/exporter for Publishers.
 */
public class PublisherXMLImporterExporter
        extends XMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Publisher publisher = (Publisher) obj;
        
        Element element = createPersistentDependentElement(publisher, context, 
            name, CURRENT_VERSION);
        
        doBaseExport(element, publisher, context);
        
        return element;
    }
    
    /**
     * Appends name before description; the values go to createTextElement as they are, null
     * included.
     */
    protected void doBaseExport(Element element, Publisher publisher,
                                XMLExportContext context) {
        element.appendChild(createTextElement(context, "name",
            publisher.getName()));
        element.appendChild(createTextElement(context, "description",
            publisher.getDescription()));
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        String className = getPersistentClass(element);
        getPersistentVersion(element);
        
        Publisher publisher = null;
        try {
            // The class is loaded without initialising it and checked before newInstance, so a
            // non-Publisher class is never constructed.
            Class publisherClass = Class.forName(className, false,
                PublisherXMLImporterExporter.class.getClassLoader());
            if (!Publisher.class.isAssignableFrom(publisherClass)) {
                throw new IllegalArgumentException(
                    "XML element cannot be imported as an instance of "
                        + Publisher.class.getName());
            }
            publisher = (Publisher) publisherClass.newInstance();
            publisher.setName(DOMUtils.getFirstChildText(element, "name"));
            publisher.setDescription(DOMUtils.getFirstChildText(element, "description"));
            
            return publisher;
            
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
}
