/*
 * Converts scheduled triggers to and from XML. Export writes the base trigger data plus a
 * "schedule" handle element, and registers the schedule with the export context so that it is
 * written too. Import rebuilds the trigger through the parent importer, resolves the handle to the
 * imported Schedule, and adds the trigger to it.
 */
package com.torrotix.anthill3.domain.trigger.scheduled;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.anthill3.domain.trigger.TriggerXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ScheduledTriggerXMLImporterExporter
    extends TriggerXMLImporterExporter {


    /**
     * Version number written into each exported trigger element.
     */
    private static int CURRENT_VERSION = 1;

    
    public ScheduledTriggerXMLImporterExporter() {
    }

    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        ScheduledTrigger trigger = (ScheduledTrigger) obj;

        Element element = createPersistentElement(trigger, context, name, CURRENT_VERSION);

        doBaseExport(element, trigger, context);

        element.appendChild(createHandleElement(context, "schedule", trigger.getSchedule()));
        // Queues the schedule itself for export, so the handle written above can be resolved when
        // the file is imported.
        context.addToExport(trigger.getSchedule(), "schedule");

        return element;
    }

    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        ScheduledTrigger trigger = (ScheduledTrigger) 
            super.doImport(element, context);

        try {
            Element scheduleElement = DOMUtils.getFirstChild(element, "schedule");
            if (scheduleElement != null) {
                Handle oldScheduleHandle = readHandle(scheduleElement);
                // The old handle is mapped to the schedule created during this import. Any failure
                // from here on is rethrown as an unchecked RuntimeException.
                Schedule schedule = (Schedule) context.lookupPersistent(oldScheduleHandle);
                schedule.addSchedulable(trigger);
            }
            
            return trigger;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
    }


}
