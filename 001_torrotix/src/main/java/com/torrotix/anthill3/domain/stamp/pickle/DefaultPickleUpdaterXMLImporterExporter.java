/*
 * Exports a DefaultPickleUpdater as a bare class element that carries only a version and has no
 * child data. Import ignores the element and returns a new updater.
 */
package com.torrotix.anthill3.domain.stamp.pickle;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public class DefaultPickleUpdaterXMLImporterExporter 
extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1; 
    
    /**
     *  Constructor
     */
    public DefaultPickleUpdaterXMLImporterExporter() {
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
        // A class element is used here instead of a persistent element, and no children are
        // appended.
        Element result = createClassElement(inObject, inCtx, inElementName,
                CURRENT_VERSION);

        return result;
    }

    @Override
    public Object doImport(Element inElement, XMLImportContext inCtx) {
        // Returns a fresh instance rather than the shared object from
        // DefaultPickleUpdater.getInstance, and the element's contents are not read.
        return new DefaultPickleUpdater();
    }

}
