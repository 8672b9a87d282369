/*
 * Converts script metadata to and from an XML element through the importer/exporter framework.
 * Export writes a versioned class element with four text children: name, script-path, language and
 * script. Import reads those same four children back into a new ScriptMetaData.
 */
package com.torrotix.scripting;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ScriptMetaDataXMLImporterExporter extends XMLImporterExporter {
    /**
     * Passed to createClassElement as the version recorded on each exported element.
     */
    private static int CURRENT_VERSION = 1; // persistent object version
    
    /**
     * @see XMLImporterExporter#doExport(Object, String, XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String propertyName, XMLExportContext context) {
        // A non-ScriptMetaData argument fails here with a ClassCastException.
        ScriptMetaData scriptMetaData = (ScriptMetaData) obj;
        
        // create class name element
        Element e = createClassElement(scriptMetaData, context, propertyName, CURRENT_VERSION);
        
        // create and add child elements
        
        e.appendChild(createTextElement(context, "name", scriptMetaData.getName()));
        
        e.appendChild(createTextElement(context, "script-path", scriptMetaData.getScriptPath()));
        
        e.appendChild(createTextElement(context, "language", scriptMetaData.getLanguageName()));
        
        // Reading the content can throw the checked ScriptException, which is wrapped so the
        // overridden signature stays unchanged.
        try {
            e.appendChild(createTextElement(context, "script", scriptMetaData.getScriptContent()));
        }
        catch (ScriptException x) {
            throw new RuntimeException(x);
        }
        
        return e;
    }

    /**
     * @see XMLImporterExporter#doImport(Element, XMLImportContext)
     */
    @Override
    public Object doImport(Element e, XMLImportContext context) {
        getPersistentVersion(e);
        ScriptMetaData scriptMetaData = null;
        
        try {
            String name = DOMUtils.getFirstChildText(e, "name");
            String path = DOMUtils.getFirstChildText(e, "script-path");
            String lang = DOMUtils.getFirstChildText(e, "language");
            String scriptStr = DOMUtils.getFirstChildText(e, "script");
            // The script body is held as an in-memory string source rather than a path lookup; any
            // parsing or construction failure is rethrown unchecked.
            scriptMetaData = new ScriptMetaData(name, path, lang, new ScriptSourceImplString(scriptStr));
        }
        catch (Exception x) {
            throw new RuntimeException(x);
        }
        
        return scriptMetaData;
    }
}
