/*
 * Converts WorkflowPriorityScript objects to and from XML elements. Export writes the name,
 * description, language and body as text children, adds the script group to the export and writes
 * a handle to it. Import reuses an existing script with the same name and identical body;
 * otherwise it builds a new one from the element, defaulting the language to beanshell, resolves
 * its script group through the import context and stores it. In both cases the exported handle is
 * mapped to the chosen script, so later references to that handle resolve to it.
 */
package com.torrotix.anthill3.domain.script.priority;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.script.ScriptGroup;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * This class performs the import and export of WorkflowPriorityScripts.
 */
public class WorkflowPriorityScriptXMLImporterExporter extends XMLImporterExporter {
    /**
     * Written into each exported element as its format version.
     */
    private static int CURRENT_VERSION = 1;
   
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object persistent, String name, XMLExportContext context) {
        WorkflowPriorityScript wps = (WorkflowPriorityScript) persistent;
        Element element = createPersistentElement(wps, context, name, CURRENT_VERSION);
        context.markAsExported(wps);
        
        element.appendChild(createTextElement(context, "name", wps.getName()));
        element.appendChild(createTextElement(context, "description", wps.getDescription()));
        element.appendChild(createTextElement(context, "language", wps.getLanguage()));
        element.appendChild(createTextElement(context, "script", wps.getBody()));
        
        // Adds the group so it gets its own element in the export; only a handle to it is written
        // inside this script's element.
        context.addToExport(wps.getScriptGroup(), "script-group");
        element.appendChild(createHandleElement(context, "script-group", wps.getScriptGroup()));
        
        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The id from the exported document is used only as the key that maps the old handle to
        // the script chosen here.
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        Handle oldHandle = new Handle(WorkflowPriorityScript.class, id);
        
        // Reuse an existing script if one has the same name and the same body.
        String name = DOMUtils.getFirstChildText(element, "name");
        String content = DOMUtils.getFirstChildText(element, "script");
        WorkflowPriorityScript wps = null;
        
        try {
            wps = WorkflowPriorityScriptFactory.getInstance().restoreForName(name);
            // A script with the same name but a different body is not reused; a new script with
            // that name is created instead.
            if (wps != null && !ObjectUtil.isEqual(content, wps.getBody())) {
                wps = null;
            }
        }
        catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
        
        if (wps != null) {
            Handle newHandle = new Handle(wps);
            context.mapHandle(oldHandle, newHandle);
            // A reused script is returned as it is, and the element's description, language and
            // group are ignored.
            context.mapPersistent(oldHandle, wps);
        }
        else {
            wps = new WorkflowPriorityScript(true);
            Handle newHandle = new Handle(wps);
            
            // The mapping is registered before the fields are set, so the new script can be found
            // by its old handle throughout the import.
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, wps);
        
            wps.setName(name);
            wps.setDescription(DOMUtils.getFirstChildText(element, "description"));
            
            // Set language else defaults to beanshell
            String language = DOMUtils.getFirstChildText(element, "language");
            if (language == null || language.trim().length() == 0) { 
                language = "beanshell";
            }
            wps.setLanguage(language);
            
            wps.setBody(content);
            
            try {
                // The group handle is resolved through the context's mapping of exported handles
                // rather than restored directly.
                Handle sgHandle = readHandle(DOMUtils.getFirstChild(element, "script-group"));
                ScriptGroup sg = (ScriptGroup) context.lookupPersistent(sgHandle);
                wps.setScriptGroup(sg);
            }
            catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            
            // Only newly created scripts are stored; reused ones are not written again.
            wps.store();
        }
        
        return wps;
    }
}
