/*
 * Converts a Handle to and from an XML element whose class and id children hold the target class
 * name and the id as text. Export also records the handle in the export context, and import
 * rebuilds a Handle that the import context then maps to the handle actually returned.
 */
package com.torrotix.anthill3.domain.persistent;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class HandleXMLImporterExporter extends XMLImporterExporter {
    /**
     * Version stamped on each exported element by createClassElement.
     */
    private static int CURRENT_VERSION = 1;

    public HandleXMLImporterExporter() {
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */    
    @Override
    public Element doExport(Object obj, String parentName, XMLExportContext ctx) {
        Handle handle = (Handle)obj;
        
        Element elem = createClassElement(handle, ctx, parentName, CURRENT_VERSION);
        ctx.markAsExported(handle);

        elem.appendChild(createTextElement(ctx, "class", handle.getTargetClass().getName()));
        elem.appendChild(createTextElement(ctx, "id", String.valueOf(handle.getId())));
        
        return elem;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element elem, XMLImportContext ctx) {
        getPersistentVersion(elem);

        String className = DOMUtils.getFirstChildText(elem, "class");
        // The id is parsed outside the try, so a non-numeric id surfaces as a
        // NumberFormatException instead of the wrapped RuntimeException.
        Long id = Long.valueOf(DOMUtils.getFirstChildText(elem, "id"));
        
        Handle handle = null;
        Handle newHandle = null;
        
        try {
            handle = new Handle(className, id);
            // The context's mapping is returned, not the parsed handle; construction errors such
            // as an unknown or non-Persistent class are wrapped in a RuntimeException below.
            newHandle = ctx.lookupHandle(handle);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
            
        return newHandle;
    }

}
