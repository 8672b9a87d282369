/*
 * Both the export and the import of composite stamping strategies fail at once with a
 * RuntimeException, so any export or import that reaches such an object stops at that point.
 */
package com.torrotix.anthill3.domain.stamp.composite;

import com.torrotix.anthill3.domain.stamp.StampingStrategyXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class CompositeStampingStrategyXMLImporterExporter 
extends StampingStrategyXMLImporterExporter {
    private static int CURRENT_VERSION = 1; 
    
    /**
     *  Constructor
     */
    public CompositeStampingStrategyXMLImporterExporter() {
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

        // Thrown before inObject is read, so nothing is added to the export context.
        throw new RuntimeException("Composite Stamping Strategies are obsolete!");
    }

    @Override
    public Object doImport(Element inElement, XMLImportContext inCtx) {
        // Thrown before inElement is read, so no handles are mapped in the import context.
        throw new RuntimeException("Composite Stamping Strategies are obsolete!");
    }

}
