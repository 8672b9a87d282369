/*
 * Writes a PVCSModule as a versioned dependent XML element with one text child per setting, and
 * reads it back through the module's setters. Its child names differ from those used by
 * PVCSModuleXMLMarshaller (for example "promotion-group" versus "is-promotion-group"), so the two
 * formats are not interchangeable.
 */
package com.torrotix.anthill3.domain.repository.pvcs;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class PVCSModuleXMLImporterExporter extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    public PVCSModuleXMLImporterExporter() {
        super();
    }
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        PVCSModule module = (PVCSModule) obj;
        
        // check document
        
        
        // create module element
        Element element = createPersistentDependentElement(module, context, name, CURRENT_VERSION);
        context.markAsExported(module);
       
        // add module specifics
        element.appendChild(createTextElement(context, "base-path", module.getBasePath()));
        element.appendChild(createTextElement(context, "branch", module.getBranch()));
        // The flag is written as "true" or "false" and read back with Boolean.valueOf. That call
        // gives true only for "true" in any letter case, so a missing or other value imports as
        // false.
        element.appendChild(createTextElement(context, "promotion-group", String.valueOf(module.getIsPromotionGroup())));
        element.appendChild(createTextElement(context, "label", module.getLabel()));
        element.appendChild(createTextElement(context, "project", module.getProject()));      
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The version number is read but not used, and every imported module is built the same
        // way.
        getPersistentVersion(element);
        
        PVCSModule module = new PVCSModule();
        
        module.setBasePath(DOMUtils.getFirstChildText(element, "base-path"));
        module.setBranch(DOMUtils.getFirstChildText(element, "branch"));
        module.setPromotionGroup(Boolean.valueOf(DOMUtils.getFirstChildText(element, "promotion-group")));
        module.setLabel(DOMUtils.getFirstChildText(element, "label"));
        module.setProject(DOMUtils.getFirstChildText(element, "project"));
        
        return module;
    }
}
