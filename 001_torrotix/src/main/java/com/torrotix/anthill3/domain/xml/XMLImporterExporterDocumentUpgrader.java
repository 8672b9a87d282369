package com.torrotix.anthill3.domain.xml;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * This interface provides convenience methods for upgrading an existing Document using a best effort approach.
 */
public interface XMLImporterExporterDocumentUpgrader {
    
    /**
     * Upgrade the document to the current latest format.
     * 
     * @param doc Document to be upgraded.
     * @throws DOMException
     */
    void upgradeDocument(Document doc) throws DOMException;
}
