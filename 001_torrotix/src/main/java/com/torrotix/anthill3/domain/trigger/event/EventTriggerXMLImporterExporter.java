/*
 * Writes and reads the XML form of an EventTrigger. Export adds a handle to the event script after
 * the common trigger content and asks the context to export that Script as well. Import lets the
 * base class build the trigger, then rebinds its script handle through the import context, and the
 * run-workflow subclass exporter builds on both methods.
 */
package com.torrotix.anthill3.domain.trigger.event;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.trigger.TriggerXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class EventTriggerXMLImporterExporter extends TriggerXMLImporterExporter {

    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        EventTrigger trigger = (EventTrigger) obj;
        
        Element element = createPersistentElement(trigger, context, name, CURRENT_VERSION);
        doBaseExport(element, trigger, context);
        
        // Only a handle is written under "event-script"; addToExport asks the context to also
        // include the Script itself as "script".
        element.appendChild(createHandleElement(context, "event-script", trigger.getEventScript()));
        context.addToExport(trigger.getEventScript(), "script");
        
        return element;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.trigger.TriggerXMLImporterExporter#doImport(Element, XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        EventTrigger trigger = (EventTrigger) super.doImport(element, context);
        
        try {
            // map the handle in the 'event-script' element to the Script from the import context
            Element scriptElement = DOMUtils.getFirstChild(element, "event-script");
            Handle oldScriptHandle = readHandle(scriptElement);
            // The handle read from the file is translated by the import context into the handle it
            // holds for that Script.
            Handle newScriptHandle = context.lookupHandle(oldScriptHandle);
            // The field is assigned directly, so setDirty is not called; getEventScript
            // dereferences this handle whenever its cache is empty.
            trigger.scriptHandle = newScriptHandle;
            
        }
        catch (Exception e) {
            // Any failure to find, read or map the handle aborts the import as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
        
        return trigger;
    }
}
