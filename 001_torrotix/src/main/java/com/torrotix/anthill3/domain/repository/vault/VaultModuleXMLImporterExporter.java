/*
 * Exports a VaultModule as a persistent-dependent XML element carrying format version 1, with
 * repository-path, label and version text children. The import side rebuilds a new VaultModule
 * from those same child names through its setters.
 */
package com.torrotix.anthill3.domain.repository.vault;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class VaultModuleXMLImporterExporter extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    public Element doExport(Object obj, String name, XMLExportContext context) {
        VaultModule module = (VaultModule) obj;

        Element element = createPersistentDependentElement(module, context, name, CURRENT_VERSION);
        
        // The module is registered with the export context before its children are appended.
        context.markAsExported(module);
        
        element.appendChild(createTextElement(context, "repository-path", module.getRepositoryPath()));
        element.appendChild(createTextElement(context, "label", module.getLabel()));
        element.appendChild(createTextElement(context, "version", module.getVersion()));
        
        return element;
    }
    
    
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);

        VaultModule module = new VaultModule();

        // Setters are used here, so the imported module is marked dirty. Each value is whatever
        // DOMUtils.getFirstChildText returns for that child.
        module.setRepositoryPath(DOMUtils.getFirstChildText(element, "repository-path"));
        module.setLabel(DOMUtils.getFirstChildText(element, "label"));
        module.setVersion(DOMUtils.getFirstChildText(element, "version"));
        
        return module;
    }
}
