/*
 * Exports and imports a MercurialRepository as XML, adding only the command path to the fields the
 * base class handles. doExport stamps the element with CURRENT_VERSION and writes the "cmd-path"
 * child. doImport gets the repository from the base doImport and sets the command path only when
 * that object is new.
 */
package com.torrotix.anthill3.domain.repository.mercurial;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class MercurialRepositoryXMLImporterExporter 
extends RepositoryXMLImporterExporter {
    
    /**
     * Version number written into each exported element.
     */
    private static int CURRENT_VERSION = 1;
    
    private static final String COMMAND_PATH = "cmd-path";
	
    @Override
    public Element doExport(Object obj, String targetDecorationName, XMLExportContext context) {
        MercurialRepository repository = (MercurialRepository) obj;
        
        Element element = createPersistentElement(repository, context, targetDecorationName, CURRENT_VERSION);
        
        doBaseExport(element, repository, context);
        
        //command path
        element.appendChild(createTextElement(context, COMMAND_PATH, repository.getCommandPath()));
        
        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        MercurialRepository repository = (MercurialRepository) super.doImport(element, context);
        
        // An existing repository keeps its command path; for a new one setCommandPath always marks
        // it dirty, even when the text is null.
        if (repository.isNew()) {
            //command path
            String cmdPath = DOMUtils.getFirstChildText(element, COMMAND_PATH);
            repository.setCommandPath(cmdPath);
        }
        
        return repository;
    }
}
