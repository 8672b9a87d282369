/*
 * Exports an integration as a persistent-dependent element carrying its name and description.
 * Import instantiates the class recorded in the element and restores those two values. Subclasses
 * that store more attributes call doBaseExport from their own export so the shared fields are
 * written the same way.
 */
package com.torrotix.anthill3.domain.integration;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class IntegrationXMLImporterExporter extends XMLImporterExporter {

    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static int CURRENT_VERSION = 1;
    
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************


    public IntegrationXMLImporterExporter() {
        super();
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Integration integration = (Integration) obj;
        
        Element element = createPersistentDependentElement(
            integration, context, name, CURRENT_VERSION);
        
        doBaseExport(element, integration, context);
        
        return element;
    }

    /**
     * This method should be called by subclasses to export base attributes
     * 
     * @param element Populate with publisher info
     * @param integration The publisher
     * @param context The export context
     */
    protected void doBaseExport(Element element, Integration integration, XMLExportContext context) {
        element.appendChild(createTextElement(context, "name", integration.getName()));
        element.appendChild(createTextElement(context, "description",
                integration.getDescription()));
    }
    
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element,
     *      com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public Object doImport(Element element, XMLImportContext context) {
        // The concrete class comes from the element, so an integration class needs a public
        // no-argument constructor to be importable.
        String className = getPersistentClass(element);
        this.getPersistentVersion(element);
        Integration integration = null;
        try {
            Class integrationClass = Class.forName(className);
            integration = (Integration) integrationClass.newInstance();
            // Only name and description are restored here; the setters mark the new object dirty
            // whenever the imported values are not null.
            integration.setName(DOMUtils.getFirstChildText(element, "name"));
            integration.setDescription(DOMUtils.getFirstChildText(element, "description"));
            return integration;
        } catch (Exception e) {
            // Any failure, such as an unknown class name or a class that is not an Integration, is
            // rethrown as a RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
        
    }
}
