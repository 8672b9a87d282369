package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Subclasses write their own persistent element and then call doBaseExport. On import they call
 * super.doImport and then read their own child elements.
 */
public abstract class StampingStrategyTemplateXMLImporterExporter
extends XMLImporterExporter {
    /**
     *  Constructor
     */
    public StampingStrategyTemplateXMLImporterExporter() {
        super();
    }
    
    /**
     * Appends the common name and description elements.
     * @param tmplt element to append to
     * @param inTmplt template being exported
     * @param inCtx Current Export Context
     */
    protected void doBaseExport(Element tmplt, 
            StampingStrategyTemplate inTmplt, 
            XMLExportContext inCtx) {
        
        // Writes name, then description. doImport finds both by tag name, not by position.
        tmplt.appendChild(
                createTextElement(inCtx, 
                        "name", 
                        inTmplt.getName())); //$NON-NLS-1$
        
        tmplt.appendChild(
                createTextElement(inCtx, 
                        "description", 
                        inTmplt.getDescription())); //$NON-NLS-1$

    }

    /**
     * Import data from the XML content 
     * @param inElement XML data representing the data to import
     * @param inCtx Current Import Context
     * @return The object represented by input XML
     */
    @Override
    public Object doImport(Element inElement, XMLImportContext inCtx)  {

        // Determine the class name
        String className = getPersistentClass(inElement);

        // Determine version of XML data stored in inElement
        @SuppressWarnings("unused")
        Long id = getPersistentId(inElement);
        @SuppressWarnings("unused")
        int version = getPersistentVersion(inElement);

        StampingStrategyTemplate result = null;
        
        try {
            String name = DOMUtils.getFirstChildText(inElement, "name"); //$NON-NLS-1$
            Class clazz = Class.forName(className);
            // The handle rebuilt from the exported class and id is mapped to the new object. Later
            // references in the same import then resolve to this object.
            Handle oldHandle = new Handle(clazz, id);
            // The concrete template class needs a public no-argument constructor.
            result = (StampingStrategyTemplate) clazz.newInstance();
            Handle newHandle = new Handle(result);
            inCtx.mapHandle(oldHandle, newHandle);        
            inCtx.mapPersistent(oldHandle, result);

            result.setName(name);
        	result.setDescription(DOMUtils.getFirstChildText(inElement, "description")); //$NON-NLS-1$
            
            // Stored here, before subclasses set their own fields. Those later setters mark it
            // dirty again.
            result.store();
        }
        catch (Exception e) {
            // An unknown class, a failed instantiation or a failed store all surface as an
            // unchecked exception.
            throw new RuntimeException(e);
        }

        return result;
    }

}
