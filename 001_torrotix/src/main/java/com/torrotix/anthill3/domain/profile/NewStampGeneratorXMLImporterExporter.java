/*
 * Converts a NewStampGenerator to and from an XML element for the export and import framework.
 * doExport writes the token and the handle of the stamp context script, and adds the script itself
 * to the same export. doImport reads both back and maps the exported handle to a current one
 * through the import context.
 */
package com.torrotix.anthill3.domain.profile;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class NewStampGeneratorXMLImporterExporter extends XMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        NewStampGenerator generator = (NewStampGenerator) obj;
        
        Element element = 
            createPersistentDependentElement(generator, context, name, CURRENT_VERSION);
        
        element.appendChild(createTextElement(context, "value", generator.getValue()));
        element.appendChild(createHandleElement(context, "stamp-context-script", generator.getContextScriptHandle()));
        // The script is added under the same name as its handle element, so the export carries the
        // script together with the generator that refers to it.
        if (generator.getContextScript() != null) {
            context.addToExport(generator.getContextScript(), "stamp-context-script");
        }
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        
        NewStampGenerator generator = new NewStampGenerator();
        
        try {
            generator.setValue(DOMUtils.getFirstChildText(element, "value"));
            Element stampContextScriptElement = 
                DOMUtils.getFirstChild(element, "stamp-context-script");
            Handle oldStampContextScriptHandle = readHandle(stampContextScriptElement);
            // The field is set directly rather than through setContextScript, so nothing is
            // dereferenced and setDirty is not called; lookupHandle turns the handle read from the
            // file into the one the import context now holds.
            generator.contextScriptHandle = context.lookupHandle(oldStampContextScriptHandle);
        }
        catch (Exception e) {
            // Any failure while reading the element is rethrown unchecked, since doImport declares
            // no checked exceptions.
            throw new RuntimeException(e);
        }
        
        return generator;
    }
    
}
