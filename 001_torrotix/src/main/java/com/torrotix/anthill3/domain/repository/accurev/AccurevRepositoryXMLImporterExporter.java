/*
 * Writes an Accurev repository to XML and reads it back. On top of the fields handled by the base
 * exporter, it adds the command path, the stream pooling flag and the pool maximum.
 */
package com.torrotix.anthill3.domain.repository.accurev;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class AccurevRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {

    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        
        AccurevRepository repository = (AccurevRepository) obj;
        
        // The element is stamped with CURRENT_VERSION, which is 1.
        Element element = createPersistentElement(repository, context, name, CURRENT_VERSION);

        doBaseExport(element, repository, context);
        
        element.appendChild(createTextElement(context, "cmd-path", repository.getCommandPath()));
        
        // Written as the text true or false. doImport reads it back with Boolean.valueOf, which
        // gives false for anything other than a case-insensitive "true", including a missing
        // element.
        element.appendChild(createTextElement(context, "pool-streams", 
                    String.valueOf(repository.isPoolingStreams())));
        
        element.appendChild(createTextElement(context, "max-number-in-pool", 
                String.valueOf(repository.getMaxNumberInPool())));
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        
        getPersistentId(element);
        getPersistentVersion(element);
        
        // The base import supplies the repository object. The Accurev fields are applied only when
        // it is new, so importing onto an existing repository leaves them unchanged.
        AccurevRepository repository = (AccurevRepository) super.doImport(element, context);
        
        if (repository.isNew()) {
            repository.setCommandPath(DOMUtils.getFirstChildText(element, "cmd-path"));
            repository.setPoolingStreams(Boolean.valueOf(
                            DOMUtils.getFirstChildText(element, "pool-streams")));
            try {
                // Integer.parseInt throws NumberFormatException if the element is missing or not a
                // number. The setter's checked PersistenceException is rethrown unchecked because
                // doImport declares no checked exceptions.
                repository.setMaxNumberInPool(Integer.parseInt(
                            DOMUtils.getFirstChildText(element, "max-number-in-pool")));
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        
        return repository;
    }

}
