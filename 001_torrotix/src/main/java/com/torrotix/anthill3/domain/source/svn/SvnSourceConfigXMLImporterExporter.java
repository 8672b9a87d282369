/*
 * Exports a Subversion source config to XML with its common source elements plus a modules array.
 * Import lets the superclass build the config first and then re-adds each module.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.repository.svnrepository.SvnModule;
import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class SvnSourceConfigXMLImporterExporter
    extends SourceConfigXMLImporterExporter {

    @SuppressWarnings("hiding")
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        SvnSourceConfig sourceConfig = (SvnSourceConfig) obj;
        
        // CURRENT_VERSION is written as the persistent version of the element.
        Element element = createPersistentElement(sourceConfig, context, name, CURRENT_VERSION);
        
        // Do common elements
        doBaseExport(element, sourceConfig, context);
        
        // Do modules
        element.appendChild(createArrayElement(sourceConfig.getModuleArray(), context, "modules", "module"));
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);

        // The superclass creates the config and restores the common content; the modules are
        // handled separately below.
        SvnSourceConfig sourceConfig = 
            (SvnSourceConfig) super.doImport(element, context);

        try {
            Element modulesElem = DOMUtils.getFirstChild(element, "modules");
            Element[] moduleElems = DOMUtils.getChildElementArray(modulesElem, "module");
            for (int i = 0; i < moduleElems.length; i++) {
                // Each module element is imported through the shared importXML dispatch and
                // attached with addSvnModule, which sets its owner to this config. Any failure
                // while reading the modules is rethrown as an unchecked RuntimeException that
                // wraps the cause.
                sourceConfig.addSvnModule((SvnModule) importXML(moduleElems[i], context));
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return sourceConfig;
    }
}
