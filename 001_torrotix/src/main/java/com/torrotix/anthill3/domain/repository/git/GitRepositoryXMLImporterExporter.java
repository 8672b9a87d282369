/*
 * Converts a GitRepository to and from an XML element at format version 1, adding a cmd-path text
 * element after the base repository fields. On import the base importer supplies the object, and
 * the command path is read only for a new one.
 */
package com.torrotix.anthill3.domain.repository.git;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class GitRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;

    /**
     * Tag shared by export and import, so renaming it here changes both directions.
     */
    private static final String COMMAND_PATH = "cmd-path";
    
    
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        GitRepository repo = (GitRepository) obj;
        
        Element result = createPersistentElement(repo, context, elementName, CURRENT_VERSION);

        doBaseExport(result, repo, context);
        
        result.appendChild(createTextElement(context, COMMAND_PATH, repo.getCommandPath()));
        
        return result;
    }

    
    public Object doImport(Element persistentElement, XMLImportContext context) {
        
        getPersistentId(persistentElement);
        getPersistentVersion(persistentElement);
        
        GitRepository result = 
            (GitRepository) super.doImport(persistentElement, context);
        
        if (result.isNew()) {
            // Goes through setCommandPath, which marks the object dirty only when the value
            // differs.
            result.setCommandPath(DOMUtils.getFirstChildText(persistentElement, COMMAND_PATH));
        }
        
        return result;
    }
}
