/*
 * Handles XML import and export for EventRunWorkflowTrigger by extending the event trigger's form.
 * That form already carries the common trigger content and the "event-script" handle; this class
 * adds a "script" text element with the build-life selector script. Import reads the text back
 * after the parent import has built the trigger and rebound its script handle.
 */
package com.torrotix.anthill3.domain.trigger.event.workflow;

import com.torrotix.anthill3.domain.trigger.event.EventTriggerXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class EventRunWorkflowTriggerXMLImporterExporter extends EventTriggerXMLImporterExporter {

    private static int CURRENT_VERSION = 1;
    
    /**
     * @see com.torrotix.anthill3.domain.trigger.event.EventTriggerXMLImporterExporter#doExport(Object, String,XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        EventRunWorkflowTrigger trigger = (EventRunWorkflowTrigger) obj;
        
        // The parent writes the persistent element, the base trigger content and the event-script
        // handle, and queues the Script for export.
        Element element = super.doExport(trigger, name, context);
        // The selector script is appended as the last child, after everything the parent wrote.
        element.appendChild(createTextElement(context, "script", trigger.getScript()));
        
        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.trigger.event.EventTriggerXMLImporterExporter#doImport(Element, XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);

        // The result of the parent import is cast to EventRunWorkflowTrigger, so the base import
        // must have created an instance of that class.
        EventRunWorkflowTrigger trigger = (EventRunWorkflowTrigger) super.doImport(element, context);
        // The text of the first "script" child is read back, and setScript marks the imported
        // trigger dirty.
        trigger.setScript(DOMUtils.getFirstChildText(element, "script"));

        return trigger;
    }

}
