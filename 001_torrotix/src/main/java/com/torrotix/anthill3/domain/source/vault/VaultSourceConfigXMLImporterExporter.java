package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.repository.vault.VaultModule;
import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Handles importing and exporting of VaultSourceConfig objects
 */
public class VaultSourceConfigXMLImporterExporter  
    extends SourceConfigXMLImporterExporter 
{
    private static int CURRENT_VERSION = 1;


    /**
     * Creates a Vault source to XML
     * 
     * Exports the given object into the XML element with the give name. The
     * element can be of any format but, in the end, when imported by another
     * object, the doImport method will get the element passed in to import.
     * 
     * @param obj the Java Object representation to export
     * @param elementName the name of the desired element to export to
     * @param context the context object useful in exporting
     * 
     * @return a XML representation of the passed object
     */
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        VaultSourceConfig sourceConfig = (VaultSourceConfig) obj;

        // The XML element to add all data to.
        Element element = createPersistentElement(sourceConfig, context, elementName, CURRENT_VERSION);
        
        doBaseExport(element, sourceConfig, context);
        
        // Uses the element names "modules" and "module", which doImport reads back.
        element.appendChild(createArrayElement(sourceConfig.getModuleArray(), context,
                "modules", "module"));
        
        return element;
    }
    
    /**
     * Creates a vault source from XML
     * 
     * Imports the given XML element and creates the Java Object representation
     * 
     * @param element the XML representation to import
     * @param context the context object useful in importing
     * 
     * @return a java Object representing the given XML element
     */
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);

        // The base class builds the config and restores the common attributes; only the modules
        // are read here.
        VaultSourceConfig sourceConfig = (VaultSourceConfig) super.doImport(element, context);
        
        try {
            // Import Vault Modules
            Element modules = DOMUtils.getFirstChild(element, "modules");
            Element [] moduleElementArray = DOMUtils.getChildElementArray(modules, "module");
            for (int i = 0; i < moduleElementArray.length; i++) {
                // addVaultModule makes this config the owner of each imported module.
                sourceConfig.addVaultModule((VaultModule)importXML(moduleElementArray[i], context));
            }
        }
        catch (Exception e) {
            // Failures while reading modules are rethrown unchecked, which aborts the whole
            // import.
            throw new RuntimeException(e);
        }

        return sourceConfig;
    }
}
