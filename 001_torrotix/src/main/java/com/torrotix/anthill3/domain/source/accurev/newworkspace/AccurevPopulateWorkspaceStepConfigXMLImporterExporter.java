package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLImporterExporter;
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
public class AccurevPopulateWorkspaceStepConfigXMLImporterExporter
        extends PopulateWorkspaceStepConfigXMLImporterExporter {

    /**
     * Create the xml element representing the step config information
     * @param obj the step config
     * @param nodeName the name of the element
     * @param xmlExportContext Information about the export
     * @return the xml element
     */
    public Element doExport(Object obj, String nodeName, XMLExportContext xmlExportContext) {
        
        AccurevPopulateWorkspaceStepConfig stepConfig =
            (AccurevPopulateWorkspaceStepConfig) obj;
        
        Element element = null;
        
        // The superclass builds the element with the inherited fields, and overwrite-on-update is
        // appended as its last child.
        element = super.doExport(stepConfig, nodeName, xmlExportContext);
        element.appendChild(createTextElement(xmlExportContext, "overwrite-on-update", String.valueOf(stepConfig.isOverwriteOnUpdate()) ) ) ;

        return element;
    }
    
    /**
     * Create the step config object from the xml element
     * @param element XML element containing data
     * @param xmlImportContext Information about the import
     * @return the object
     */
     public Object doImport(Element element, XMLImportContext xmlImportContext) {
        getPersistentClass(element);
        getPersistentVersion(element);
        
        AccurevPopulateWorkspaceStepConfig stepConfig = 
            (AccurevPopulateWorkspaceStepConfig) 
                super.doImport(element, xmlImportContext);
        
        // Boolean.valueOf gives false for null or for any text other than "true" (case ignored). A
        // document without overwrite-on-update therefore imports as false, not as the field
        // default of true.
        stepConfig.setOverwriteOnUpdate( 
                Boolean.valueOf(DOMUtils.getFirstChildText(element, "overwrite-on-update")) );
        
        return stepConfig;
    }
}
