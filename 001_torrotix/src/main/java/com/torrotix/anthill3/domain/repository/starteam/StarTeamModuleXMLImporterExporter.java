/*
 * Maps a StarTeamModule to and from an XML element for the import/export context. doExport writes
 * a versioned dependent element with label, path, project and view text children, and doImport
 * reads the same four child names back into a new module through its setters.
 */
package com.torrotix.anthill3.domain.repository.starteam;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class StarTeamModuleXMLImporterExporter extends XMLImporterExporter {
    /**
     * Written as the version of every exported element by createPersistentDependentElement.
     */
    private static int CURRENT_VERSION = 1;
    
    public StarTeamModuleXMLImporterExporter() {
    }
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        StarTeamModule module = (StarTeamModule) obj;

        Element element = createPersistentDependentElement(module, context, name, CURRENT_VERSION);
        // Records the module in the export context before its fields are appended to the element.
        context.markAsExported(module);
        
        element.appendChild(createTextElement(context, "label", module.getLabelScript()));
        element.appendChild(createTextElement(context, "path", module.getPath()));
        element.appendChild(createTextElement(context, "project", module.getProject()));
        element.appendChild(createTextElement(context, "view", module.getView()));
       
        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        StarTeamModule module = new StarTeamModule();

        // Child names here must match those written in doExport; the label child feeds
        // labelScript.
        module.setLabelScript(DOMUtils.getFirstChildText(element, "label"));
        module.setPath(DOMUtils.getFirstChildText(element, "path"));
        module.setProject(DOMUtils.getFirstChildText(element, "project"));
        module.setView(DOMUtils.getFirstChildText(element, "view"));

        return module;
    }
}
