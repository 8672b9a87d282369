/*
 * Writes a ClearCase repository to XML and reads it back. On top of the base exporter's fields, it
 * adds only the command path, under the name cmd-path.
 */
package com.torrotix.anthill3.domain.repository.clearcase;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ClearCaseRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {

    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        
        ClearCaseRepository repository = (ClearCaseRepository) obj;
        
        // The element is stamped with CURRENT_VERSION, which is 1.
        Element element = createPersistentElement(repository, context, name, CURRENT_VERSION);

        doBaseExport(element, repository, context);
        
        element.appendChild(createTextElement(context, "cmd-path", repository.getCommandPath()));
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        
        getPersistentId(element);
        getPersistentVersion(element);
        
        ClearCaseRepository repository = (ClearCaseRepository) super.doImport(element, context);
        
        // The command path is applied only to a newly created repository; importing onto an
        // existing one leaves its path unchanged.
        if (repository.isNew()) {
            repository.setCommandPath(DOMUtils.getFirstChildText(element, "cmd-path"));
        }
        
        return repository;
    }

}
