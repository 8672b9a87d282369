/*
 * Converts ScriptedPickleUpdater objects to and from XML. Export writes a class element with the
 * script metadata nested under a "script-meta-data" child. Import creates a new updater and sets
 * metadata read from that child.
 */
package com.torrotix.anthill3.domain.stamp.pickle;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.scripting.ScriptMetaData;

import org.w3c.dom.Element;

public class ScriptedPickleUpdaterXMLImporterExporter 
extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1; 
    
    /**
     *  Constructor
     */
    public ScriptedPickleUpdaterXMLImporterExporter() {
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
        ScriptedPickleUpdater updater = (ScriptedPickleUpdater) inObject;
        
        // A class element is used, so no persistent id is written for the updater.
        Element result = createClassElement(updater, inCtx, inElementName,
                CURRENT_VERSION);
        
        result.appendChild(exportXML(updater.getScriptMetaData(),
                "script-meta-data", inCtx));

        return result;
    }

    @Override
    public Object doImport(Element inElement, XMLImportContext inCtx) {
        // Determine version of XML data stored in inElement
        @SuppressWarnings("unused")
        int version = getPersistentVersion(inElement);
        
        ScriptedPickleUpdater result = new ScriptedPickleUpdater();
        
        try {
        	// Only the first "script-meta-data" child is read.
        	Element smdElement = DOMUtils.getFirstChild(
        			inElement, "script-meta-data");
        	ScriptMetaData scriptMetaData = (ScriptMetaData)
        	    importXML(smdElement, inCtx);
        	result.setScriptMetaData(scriptMetaData);
        }
        catch (Exception e) {
            // Any import failure is wrapped in an unchecked RuntimeException.
            throw new RuntimeException(e);
        }

        return result;
    }

}
