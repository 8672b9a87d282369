package com.torrotix.anthill3.domain.stamp;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Handles the fields common to all strategies. The class name written with the element picks the
 * concrete class on import.
 */
public class StampingStrategyXMLImporterExporter 
extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    /**
     *  Constructor
     */
    public StampingStrategyXMLImporterExporter() {
        super();
    }

    /**
     * Exports class to XML data 
     * @param inObject the to be exported
     * @param inElementName
     * @param inCtx Current Export Context
     * @return 
     */
    public Element doExport(Object inObject, String inElementName,
            XMLExportContext inCtx) {
        StampingStrategy ss = (StampingStrategy) inObject;
        Element exported = createPersistentElement(ss, inCtx, inElementName, 
        		CURRENT_VERSION);

        doBaseExport(exported, ss, inCtx);
        
        return exported;
    }
    
    /**
     * Appends the common name and description elements, and the template
     * handle when one is set.
     * @param tmplt element to append to
     * @param inTmplt strategy being exported
     * @param inCtx Current Export Context
     */
    protected void doBaseExport(Element tmplt, 
            StampingStrategy inTmplt, 
            XMLExportContext inCtx) {
        
        tmplt.appendChild(
                createTextElement(inCtx, 
                        "name", 
                        inTmplt.getName())); //$NON-NLS-1$
        
        tmplt.appendChild(
                createTextElement(inCtx, 
                        "description", 
                        inTmplt.getDescription())); //$NON-NLS-1$

        // The template is written only when a handle exists. It is also queued for export, so its
        // own element is present when an import resolves this handle.
        if (inTmplt.templateHandle != null) {
        	StampingStrategyTemplate template = 
        		(StampingStrategyTemplate)inTmplt.templateHandle.dereference();
        	tmplt.appendChild(
        			createHandleElement(inCtx, "template", template));
        	inCtx.addToExport(template, "template");
        }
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
        
        int version = getPersistentVersion(inElement);
        
        StampingStrategy result = null;


        try {
            Class clazz = Class.forName(className);
            // Unlike the template importer, this does not store the result. Subclasses add more
            // fields after it returns.
            result = (StampingStrategy) clazz.newInstance();
            Handle newHandle = new Handle(result);
            // Mapped before children are read, so references back to this strategy resolve to the
            // new object.
            Handle oldHandle = new Handle(clazz, id);
            inCtx.mapHandle(oldHandle, newHandle);
            inCtx.mapPersistent(oldHandle, result);
            
            result.setName(DOMUtils.getFirstChildText(inElement, "name"));
        	result.setDescription(
        			DOMUtils.getFirstChildText(inElement, "description")); 

        	// The template element is optional. Without it, templateHandle stays null.
        	Element templateElement = DOMUtils.getFirstChild(inElement, "template"); 
            if (templateElement != null) {
            	 Handle oldTemplateHandle = readHandle(templateElement);
            	 // Resolves the exported handle to the handle mapped when the template was
            	 // imported in this same context.
            	 Handle newTemplateHandle = inCtx.lookupHandle(
            			 oldTemplateHandle);
            	 result.templateHandle = newTemplateHandle;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return result;
    }
}
