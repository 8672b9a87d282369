/*
 * Converts PickleStampingStrategyTemplate objects to and from XML. Export writes a persistent
 * element containing name and description, appends the updater under an "updater" child, and
 * returns that element. Import first runs the base template import, which creates the instance by
 * class name, maps the old handle to the new one, sets the name and description and stores the
 * template. It then reads the updater child and attaches the updater.
 */
package com.torrotix.anthill3.domain.stamp.pickle;

import com.torrotix.anthill3.domain.pickle.PickleUpdater;
import com.torrotix.anthill3.domain.stamp.StampingStrategyTemplateXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class PickleStampingStrategyTemplateXMLImporterExporter 
extends StampingStrategyTemplateXMLImporterExporter {
    private static int CURRENT_VERSION = 1; 
    
    /**
     *  Constructor
     */
    public PickleStampingStrategyTemplateXMLImporterExporter() {
        super();
    }

    /**
     * 
     * @param inObject
     * @param inElementName
     * @param inCtx Current Export Context
     * @return 
     */
    public Element doExport(Object inObject, String inElementName,
            XMLExportContext inCtx) {
        PickleStampingStrategyTemplate template = (PickleStampingStrategyTemplate) inObject;
        
        Element result = createPersistentElement(template, inCtx, inElementName,
                CURRENT_VERSION);
        
        // Appends the shared name and description children before the updater element is added.
        doBaseExport(result, template, inCtx);
        
        // The updater is written as a nested element through exportXML, not as a handle, so it
        // travels inside the template's element.
        result.appendChild(exportXML(template.getPickleUpdater(),
                "updater", inCtx));

        return result;
    }

    @Override
    public Object doImport(Element inElement, XMLImportContext inCtx) {
    	// Determine the class name
        @SuppressWarnings("unused")
        String className = getPersistentClass(inElement);

        // Determine version of XML data stored in inElement
        @SuppressWarnings("unused")
        int version = getPersistentVersion(inElement);

        // The base import has already stored the template by the time it returns, so the
        // setPickleUpdater call below marks it dirty again.
        PickleStampingStrategyTemplate result = 
            (PickleStampingStrategyTemplate) super.doImport(inElement, inCtx);
        
        try {
        	// Reads only the first "updater" child; any later ones are ignored.
        	Element updaterElement = DOMUtils.getFirstChild(inElement, "updater");
        	PickleUpdater updater = (PickleUpdater)
        	    importXML(updaterElement, inCtx);
        	result.setPickleUpdater(updater);
        }
        catch (Exception e) {
            // Any failure while reading or attaching the updater is wrapped in an unchecked
            // RuntimeException and passed to the caller.
            throw new RuntimeException(e);
        }

        return result;
    }

}
