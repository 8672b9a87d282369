/*
 * Writes and reads the shared part of an agent filter as XML. Export creates the
 * persistent-dependent element at version 1 and adds a name child. Import recreates the filter by
 * reflection from the class recorded in the element.
 */
package com.torrotix.anthill3.domain.agentfilter;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class AgentFilterXMLImporterExporter extends XMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object exportObject, String elementName, XMLExportContext context) {
        AgentFilter agentFilter = (AgentFilter) exportObject;
        
        Element element = createPersistentDependentElement(agentFilter, context, elementName, CURRENT_VERSION);
        
        doBaseExport(element, agentFilter, context);
        
        return element;
    }
    
    /**
     * Subclass exporters call this so the name element is written the same way for every filter
     * type.
     */
    protected void doBaseExport(Element element, AgentFilter filter, XMLExportContext context) {
        element.appendChild(createTextElement(context, "name", filter.getName()));
    }
    @Override
    public Object doImport(Element objectElement, XMLImportContext context) {
        // obtain the info required to perform the import
        String className = getPersistentClass(objectElement);
        getPersistentVersion(objectElement);
        
        AgentFilter filter = null;
        
        try {
            Class<?> theClass = Class.forName(className);
            
            // Requires the recorded class to be an AgentFilter with a public no-argument
            // constructor; otherwise the reflective call or the cast fails and is rethrown
            // unchecked below.
            filter = (AgentFilter) theClass.newInstance();
            
            filter.setName(DOMUtils.getFirstChildText(objectElement, "name"));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        return filter;
    }
}
