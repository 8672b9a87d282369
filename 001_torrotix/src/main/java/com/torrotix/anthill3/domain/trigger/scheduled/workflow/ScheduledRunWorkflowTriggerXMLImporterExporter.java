/*
 * Extends the scheduled-trigger XML mapping with the build-life selector script, written and read
 * as a "script" text element. Everything else, including the schedule handle and relinking the
 * trigger to its schedule, is done by the parent importer/exporter.
 */
package com.torrotix.anthill3.domain.trigger.scheduled.workflow;

import com.torrotix.anthill3.domain.trigger.scheduled.ScheduledTriggerXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ScheduledRunWorkflowTriggerXMLImporterExporter
    extends ScheduledTriggerXMLImporterExporter {


    private static int CURRENT_VERSION = 1;

    
    public ScheduledRunWorkflowTriggerXMLImporterExporter() {
    }

    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        ScheduledRunWorkflowTrigger trigger = (ScheduledRunWorkflowTrigger) obj;

        // The parent writes the base trigger fields and the schedule handle; the script element is
        // appended after them.
        Element element = super.doExport(trigger, name, context);

        element.appendChild(createTextElement(context, "script", trigger.getScript()));

        return element;
    }

    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        ScheduledRunWorkflowTrigger trigger = (ScheduledRunWorkflowTrigger) 
            super.doImport(element, context);

        // Reads the "script" element's text back, and setScript marks the imported trigger dirty.
        trigger.setScript(DOMUtils.getFirstChildText(element, "script"));
        
        return trigger;
    }
}
