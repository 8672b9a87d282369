/*
 * Exports a CVS source configuration as a versioned persistent XML element, with its modules
 * nested under a "modules" element, and imports it back. Import lets the base importer build the
 * config. It then imports each module element and attaches it through addCvsModule, which sets the
 * module's owner.
 */
package com.torrotix.anthill3.domain.source.cvs;

import com.torrotix.anthill3.domain.repository.cvsrepo.CvsModule;
import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class CvsSourceConfigXMLImporterExporter 
extends SourceConfigXMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        CvsSourceConfig sourceConfig = (CvsSourceConfig) obj;
        
        Element element = createPersistentElement(sourceConfig, context, name, CURRENT_VERSION);
        doBaseExport(element, sourceConfig, context);
        
        // Each module is written as a "module" child, the same names doImport reads.
        element.appendChild(createArrayElement(sourceConfig.getModuleArray(), context, "modules", "module"));
        
        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        CvsSourceConfig sourceConfig = (CvsSourceConfig) super.doImport(element, context);
        
        // Any failure while reading modules, checked or unchecked, is rethrown as a
        // RuntimeException wrapping the cause.
        try {
            Element modulesElement = DOMUtils.getFirstChild(element, "modules");
            Element[] moduleElements = DOMUtils.getChildElementArray(modulesElement, "module");
            for(int i=0;i<moduleElements.length;i++) {
                sourceConfig.addCvsModule( (CvsModule) importXML(moduleElements[i], context) );
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return sourceConfig;
    }
}
