/*
 * Writes a repository trigger to XML as a persistent element holding the repository handle, the
 * active flag and the nested trigger code, and reads it back. Import creates the trigger only when
 * the repository it refers to was mapped to a new, not yet stored handle in this import; otherwise
 * it returns null. The old handle is mapped to the new trigger before the nested trigger code is
 * imported, and the trigger is stored at the end.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.triggercode.TriggerCode;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class RepositoryTriggerXMLImporterExporter extends XMLImporterExporter {
    
    /**
     * Version number written into each exported element.
     */
    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name, XMLExportContext context) {
        RepositoryTrigger trigger = (RepositoryTrigger) obj;
        
        Element element = createPersistentElement(trigger, context, name, CURRENT_VERSION);
        
        doBaseExport(element, trigger, context);
        
        return element;
    }
    
    protected void doBaseExport(Element element, RepositoryTrigger trigger, XMLExportContext context) {
        // Priority is not among the exported fields; only repository, active flag and trigger code
        // are written.
        element.appendChild(createHandleElement(context, "repository", trigger.getRepository()));
        element.appendChild(createTextElement(context, "active", String.valueOf(trigger.isActive())));
        element.appendChild(exportXML(trigger.getTriggerCode(), "trigger-code", context));
    }

    public Object doImport(Element element, XMLImportContext context) {
        // get the class name
        String className = getPersistentClass(element);
        // get the id 
        Long id = getPersistentId(element);
        
        // determine the class
        Class triggerClass = null;
        try {
            // The concrete trigger subclass is instantiated reflectively from the class name
            // recorded in the element, so it needs a public no-argument constructor.
            triggerClass = Class.forName(className);
        }
        catch (Exception e) {
            throw new RuntimeException(e); // TODO: more specific exception 
        }
        
        RepositoryTrigger trigger = null;
        try {
            
            Element repositoryElement = DOMUtils.getFirstChild(element, "repository");
            Handle oldRepositoryHandle = readHandle(repositoryElement);
            
            // Translates the handle from the exported data into the handle used in the target
            // system; an id of null marks a repository created during this import.
            Handle newRepositoryHandle = context.lookupHandle(oldRepositoryHandle);
            // only create a trigger for a repository that has no id yet
            if (newRepositoryHandle.getId() == null) {
                trigger = (RepositoryTrigger) triggerClass.newInstance();

                Handle newHandle = new Handle(trigger);
                // The old handle pairs the exported class with its exported id, so later
                // references to the exported trigger resolve to this new object.
                Handle oldHandle = new Handle(triggerClass, id);
    
                context.mapHandle(oldHandle, newHandle);
                context.mapPersistent(oldHandle, trigger);
    
                // A missing or non-"true" text gives false.
                trigger.setActive(Boolean.valueOf(DOMUtils.getFirstChildText(element, "active")));
                
                Element triggerCodeElement = DOMUtils.getFirstChild(element, "trigger-code");
                trigger.setTriggerCode((TriggerCode) importXML(triggerCodeElement, context));
                
                // save all this to database
                trigger.store();
            }
        }
        catch (Exception e) {
            // Any failure, including a failed store, is rethrown unchecked.
            throw new RuntimeException(e);
        }

        return trigger;
    }
}
