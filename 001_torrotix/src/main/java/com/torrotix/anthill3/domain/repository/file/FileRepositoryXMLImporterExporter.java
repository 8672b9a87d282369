/*
 * Converts a FileRepository to and from an XML element at format version 1. Export writes the base
 * repository fields through doBaseExport, then a root-path text element. Import lets the base
 * importer supply the object and only then reads root-path.
 */
package com.torrotix.anthill3.domain.repository.file;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class FileRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;
    
    
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        FileRepository repo = (FileRepository) obj;
        
        Element result = createPersistentElement(repo, context, elementName, CURRENT_VERSION);

        doBaseExport(result, repo, context);
        
        result.appendChild(createTextElement(context, "root-path", repo.getRootPath()));
        
        return result;
    }

    
    public Object doImport(Element persistentElement, XMLImportContext context) {
        
        getPersistentId(persistentElement);
        getPersistentVersion(persistentElement);
        
        FileRepository result = (FileRepository) super.doImport(persistentElement, context);
        
        // Root-path is copied only when the base import reports a new object. For an existing one
        // the XML value is ignored and the stored path stays.
        if (result.isNew()) {
            result.setRootPath(DOMUtils.getFirstChildText(persistentElement, "root-path"));
        }
        
        return result;
    }
}
