package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.repository.accurev.AccurevModule;
import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * This class provides the functionality to create an xml marshaller object
 *
 * which transforms the object to xml and back.
 *
 */
public class AccurevSourceConfigXMLImporterExporter 
    extends SourceConfigXMLImporterExporter {
    /**
     * Exports are always written as version 2 with a module list. Version 1 documents are still
     * accepted on import.
     */
    private static int CURRENT_VERSION = 2;
    private static int PREVIOUS_VERSION = 1;

    /**
     * Create the xml element representing the source config information
     * @param obj the source config
     * @param nodeName the name of the element
     * @param xmlExportContext XMLExportContext
     * @return Element: the xml element
     */
    public Element doExport(Object obj, String nodeName, XMLExportContext xmlExportContext) {
        AccurevSourceConfig sourceConfig = (AccurevSourceConfig) obj;
        
        // The element is stamped with CURRENT_VERSION, so a document exported here always takes
        // the module-list branch when imported again.
        Element element = createPersistentElement(sourceConfig, xmlExportContext, nodeName, CURRENT_VERSION);

        this.doBaseExport(element, sourceConfig, xmlExportContext);        
        
        // Export the modules
        element.appendChild(createArrayElement(sourceConfig.getModuleArray(), xmlExportContext, "modules", "module"));
        
        return element;
    }

    /**
     * Create the object from the xml element
     * @param element XML element containing data
     * @param xmlImportContext XMLImportContext
     * @return Object
     */
     public Object doImport(Element element, XMLImportContext xmlImportContext) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        // The superclass restores the fields shared by all source configs before the modules are
        // added.
        AccurevSourceConfig sourceConfig = (AccurevSourceConfig) super.doImport(element, xmlImportContext);
        
        // Get the version of this persistent object
        int version = getPersistentVersion(element);
        
        if (version == PREVIOUS_VERSION) {
        
            // The previous version stored a single module's settings on the source config itself
            AccurevModule module = new AccurevModule();
            module.setWorkspaceName(DOMUtils.getFirstChildText(element, "workspace"));
            module.setStreamName(DOMUtils.getFirstChildText(element, "stream"));
            module.setHistoryStreamName(DOMUtils.getFirstChildText(element, "history-stream"));
            // Missing or non-"true" boolean elements import as false.
            module.setDisableTimeLock(Boolean.valueOf(DOMUtils.getFirstChildText(element, "disable-time-lock")));
            module.setLabelOnHistoryStream(Boolean.valueOf(DOMUtils.getFirstChildText(element, "label-on-history-stream")));
            
            // A version 1 document always yields exactly one module.
            sourceConfig.addAccurevModule(module);
        }
        else {
            // Every version other than 1, including 2 and any higher number, is read as a module
            // list.
            Element modulesElement;
            
            // The modules go on the source config
            try {
                modulesElement = DOMUtils.getFirstChild(element, "modules");
                
                // Modules are added in document order, each imported through its own importer.
                Element[] moduleElements = DOMUtils.getChildElementArray(modulesElement, "module");
                for (int i = 0; i < moduleElements.length; i++) {
                    sourceConfig.addAccurevModule((AccurevModule) importXML(moduleElements[i], xmlImportContext));
                }
            } catch (Exception e) {
                // Any failure is rethrown with its cause attached, so a bad module list aborts the
                // whole import instead of leaving a partial module list.
                throw new RuntimeException(e);
            }
        }
        
        
        return sourceConfig;
    }
}
