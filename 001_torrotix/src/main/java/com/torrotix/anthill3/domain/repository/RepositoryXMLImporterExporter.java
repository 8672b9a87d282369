package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Shared repository export and import. Subclasses build on it for their own elements.
 */
public abstract class RepositoryXMLImporterExporter extends XMLImporterExporter {

    protected void doBaseExport(Element element, Repository repository, XMLExportContext context) {

        // Name and description are always written. The trigger element is added only when a
        // trigger exists.
        element.appendChild(createTextElement(context, "name", repository.getName()));
        element.appendChild(createTextElement(context, "description", repository.getDescription()));
        
        if (repository.getRepositoryTrigger() != null) {
            element.appendChild(exportXML(repository.getRepositoryTrigger(), "repository-trigger", context));
        }
    }

    public Object doImport(Element element, XMLImportContext context) {
        // get the class name
        String className = getPersistentClass(element);
        // get the id 
        Long id = getPersistentId(element);
        // read the version
        getPersistentVersion(element);
        
        // determine the class
        Class repositoryClass = null;
        try {
            repositoryClass = Class.forName(className);
        }
        catch (Exception e) {
            throw new RuntimeException(e); // TODO: more specific exception 
        }
        
        // Handle under the exported id. Below it is mapped to whichever repository the import
        // resolves to.
        Handle oldRepositoryHandle = new Handle(repositoryClass, id);
        
        
        // Find the existing repository
        String name = DOMUtils.getFirstChildText(element, "name");
        
        // try to find the repository we will be importing into
        Repository repository = null;
        try {
            // An existing repository must match both the exact class name and the name, and the
            // first match wins. If restoreAll fails, the import stops.
            Repository[] repositories = RepositoryFactory.getInstance().restoreAll();
            for (int i = 0; i < repositories.length; i++) {
                // we have to match the class and the name
                if (className.equals(repositories[i].getClass().getName())
                    && name.equals(repositories[i].getName())) {
                    repository = repositories[i];
                    break;
                }
            }
        }
        catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
        
        // An existing repository is reused as it is. The description and trigger in the element
        // are not applied to it.
        if (repository != null) {
            Handle newRepositoryHandle = new Handle(repository);
            context.mapHandle(oldRepositoryHandle, newRepositoryHandle);
            context.mapPersistent(oldRepositoryHandle, repository);
        }
        else {
            // follow the standard code path
            try {
                // create a new instance
                repository = (Repository) repositoryClass.newInstance();
                
                Handle newRepositoryHandle = new Handle(repository);
                
                // Mapped before the nested trigger is imported, because the trigger importer looks
                // up the repository handle through this context.
                context.mapHandle(oldRepositoryHandle, newRepositoryHandle);
                context.mapPersistent(oldRepositoryHandle, repository);
    
                repository.setName(name);
                repository.setDescription(DOMUtils.getFirstChildText(element, "description"));

                // Stored before the trigger is imported and attached to it.
                repository.store();
                
                Element scriptNode = DOMUtils.getFirstChild(element, "repository-trigger");
                if (scriptNode != null) {
                    repository.setRepositoryTrigger((RepositoryTrigger) importXML(scriptNode, context));
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e); // TODO: more specific exception 
            }
        }
        
        return repository;
    }
    
    
}
