package com.torrotix.anthill3.domain.xml;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class that records the data needed for an export of persistents to an XML file.
 * It provides both a container to collect up all the things to export via addToExport()
 * and a mapping utility to identify objects already exported.
 */
public class XMLExportContext {
    /** The document and top-level element to fill */
    
    private Document document;
    
    /** The set of already exported objects */

    private Set<Object> exportSet = new HashSet<Object>();

    
    /**
     * Constructor
     * 
     * @param document the document to put exported XML nodes into
     */
    public XMLExportContext(Document document) {
        this.document = document;
    }
    

    /**
     * Method addToExport.
     * 
     * @param object to be processed
     */
    public void addToExport(Object object, String elementName) {
        if (object == null) {
            return;
        }

        // An object already in the set, judged by its equals and hashCode, is skipped, so each
        // object is exported at most once.
        if (exportSet.contains(object)) {
            return;
        }
        
        // Added before exportXML runs, so if exporting this object adds it again through this
        // context, the check above returns early.
        exportSet.add(object);

        Element newElement = XMLImporterExporter.exportXML(object, elementName, this);
        Element docElement = document.getDocumentElement();
        // The document must already have a root element. Exported elements are appended to it in
        // the order they are added.
        docElement.appendChild(newElement);
    }


    /**
     * Method addToExport.
     * 
     * @param objectArray to be processed.
     */
    public void addToExport(Object[] objectArray, String elementName) {
        if (objectArray == null) {
            return;
        }
        
        for (Object o : objectArray) {
            addToExport(o, elementName);
        }
    }
    

    /**
     * Method markAsExported make sure not to export object again.
     * 
     * @param object
     */
    public void markAsExported(Object object) {
        if (!exportSet.contains(object)) {
            exportSet.add(object);
        }
    }

    /**
     * Return the final document
     * 
     * @return the document
     */
    public Document getDocument() {
        return document;
    }
}
