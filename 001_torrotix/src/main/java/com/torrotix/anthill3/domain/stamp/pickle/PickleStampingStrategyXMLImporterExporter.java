/*
 * Converts PickleStampingStrategy objects to and from XML. Export writes the base fields, which
 * are the name, the description and, when set, the template handle. It then adds a handle element
 * for the pickle and queues the pickle itself for export through the context. Import runs the base
 * strategy import, which creates and maps the object, and then turns the exported pickle handle
 * into its imported form through the context.
 */
package com.torrotix.anthill3.domain.stamp.pickle;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.stamp.StampingStrategyXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class PickleStampingStrategyXMLImporterExporter 
extends StampingStrategyXMLImporterExporter {
    private static int CURRENT_VERSION = 1; 
    
    /**
     *  Constructor
     */
    public PickleStampingStrategyXMLImporterExporter() {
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
        PickleStampingStrategy pss = (PickleStampingStrategy) inObject;
        
        Element result = createPersistentElement(pss, inCtx, inElementName,
                CURRENT_VERSION);

        doBaseExport(result, pss, inCtx);
        
        // Only a reference to the pickle is written here; its contents are exported separately
        // through addToExport below.
        result.appendChild(
                createHandleElement(inCtx, "pickle", pss.getPickleHandle())); 

        // getPickle dereferences the handle if the pickle is not cached yet.
        inCtx.addToExport(pss.getPickle(), "pickle"); 
        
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
        
        // The base import creates the instance by reflection, maps the old handle to the new one,
        // and sets the name, the description and any template handle.
        PickleStampingStrategy result =
                (PickleStampingStrategy) super.doImport(inElement, inCtx);

        try {
        	Element pickleElement = DOMUtils.getFirstChild(inElement, "pickle"); 
            Handle oldPickleHandle = readHandle(pickleElement);
            // The handle read from the XML is translated into the one used for this import through
            // the context's handle map.
            Handle newPickleHandle = inCtx.lookupHandle(oldPickleHandle);
            // The field is set directly instead of through setPickle, so setDirty is not called
            // and the pickle cache stays empty until getPickle resolves it.
            result.pickleHandle = newPickleHandle;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        return result;
    }

}
