/*
 * Exports a PVCS source config as a versioned persistent element and imports it back. Export
 * writes the shared source-config data, then a "modules" element with one "module" child per
 * module. Import lets the superclass rebuild the config, then imports each "module" child and
 * attaches it through addPVCSModule. The "modules" and "module" names must match on both sides for
 * modules to survive a round trip.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.repository.pvcs.PVCSModule;
import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Importer/exporter for PVCSSourceConfig XML data
 */
public class PVCSSourceConfigXMLImporterExporter extends SourceConfigXMLImporterExporter {
    
    /**
     * The current version of the export format.
     */
    private static int CURRENT_VERSION = 1;
    
    /**
     * Constructor
     */
    public PVCSSourceConfigXMLImporterExporter() {
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.PersistentXMLImporterExporter#doExport(Object, String, XMLExportContext)
     */
    public Element doExport(Object obj,
                            String nodeName,
                            XMLExportContext context) {
        PVCSSourceConfig sourceConfig = (PVCSSourceConfig) obj;
        
        // Stamps the element with CURRENT_VERSION, currently 1.
        Element element = createPersistentElement(sourceConfig, context, nodeName, CURRENT_VERSION);
        
        // add basic elements
        doBaseExport(element, sourceConfig, context);        
        
        // add module list
        element.appendChild(
                createArrayElement(sourceConfig.getModuleArray(), context, "modules", "module"));
        
        return element;
    }


    /**
     * @see com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public Object doImport(Element element,
                           XMLImportContext context) {
        getPersistentId(element);

        getPersistentVersion(element);
        
        PVCSSourceConfig sourceConfig = 
            (PVCSSourceConfig) super.doImport(element, context);
        
        try {
            //drill down to the module list
            Element modulesElement = DOMUtils.getFirstChild(element, "modules");
            Element[] moduleElements = DOMUtils.getChildElementArray(modulesElement, "module");
            
            //add modules from module list
            for (int i = 0; i < moduleElements.length; i++) {
                // addPVCSModule marks the config dirty, makes it the module's owner and appends
                // the module, so modules keep their document order.
                sourceConfig.addPVCSModule((PVCSModule) importXML(moduleElements[i], context));
            }
        }
        catch (Exception e) {
            // Any failure while reading modules, checked or not, is rethrown as a RuntimeException
            // wrapping the cause.
            throw new RuntimeException(e);
        }
        
        return sourceConfig;
    }
}
