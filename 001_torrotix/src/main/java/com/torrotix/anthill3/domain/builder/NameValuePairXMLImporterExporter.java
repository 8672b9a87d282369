/*
 * Exports a NameValuePair as a class element carrying name and value children, and rebuilds it
 * from them with the two-argument constructor.
 */
package com.torrotix.anthill3.domain.builder;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class NameValuePairXMLImporterExporter extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    /**
     * CTOR
     */
    public NameValuePairXMLImporterExporter() {
        
    }
    
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        NameValuePair nvp = (NameValuePair) obj;
        Element element = createClassElement(nvp, 
                                             context, 
                                             name, 
                                             CURRENT_VERSION);
        
        // Reads the name and value fields directly, which the shared package allows.
        element.appendChild(createTextElement(context, "name", nvp.name));
        element.appendChild(createTextElement(context, "value", nvp.value));
        
        return element;
    }
    
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The version is read but not used, so every version is imported the same way.
        getPersistentVersion(element);
        
        // Children are found by tag name, so their order in the element does not matter.
        String name = DOMUtils.getFirstChildText(element, "name");
        String value = DOMUtils.getFirstChildText(element, "value");
        
        NameValuePair nvp = new NameValuePair(name, value);
        
        return nvp;
    }
}
