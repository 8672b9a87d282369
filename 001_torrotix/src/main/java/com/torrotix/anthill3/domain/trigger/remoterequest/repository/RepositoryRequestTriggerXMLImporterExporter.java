/*
 * Converts repository triggers to and from XML elements. Export writes the persistent element and
 * base trigger fields through the superclass helpers, then nests the trigger code under a
 * "trigger-code" child. Import lets the superclass build the trigger, then re-attaches the trigger
 * code from that child when it is present.
 */
package com.torrotix.anthill3.domain.trigger.remoterequest.repository;

import com.torrotix.anthill3.domain.trigger.TriggerXMLImporterExporter;
import com.torrotix.anthill3.domain.triggercode.TriggerCode;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.exception.Severity;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class RepositoryRequestTriggerXMLImporterExporter
extends TriggerXMLImporterExporter {
    
    /**
     * Version number written into each exported persistent element.
     */
    private static int CURRENT_VERSION = 1;
    
    public RepositoryRequestTriggerXMLImporterExporter() {

    }

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Element result = null;
        
        RepositoryRequestTrigger subobj = (RepositoryRequestTrigger) obj;

        // Populate Persistent Element
        result = createPersistentElement(subobj, context, name, CURRENT_VERSION);
        // Base trigger fields are added before the trigger-code child, which is appended last.
        doBaseExport(result, subobj, context);
        
        // Add TriggerCode
        result.appendChild(exportXML(subobj.getTriggerCode(), 
                "trigger-code", context));
        
        return result;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {

        getPersistentId(element);
        getPersistentVersion(element);
        
        RepositoryRequestTrigger result = 
            (RepositoryRequestTrigger) super.doImport(element, context);
        
        // Import TriggerCode
        Element triggerCodeElement = DOMUtils.getFirstChild(element, "trigger-code");
        // Without a trigger-code element the trigger is returned with no code. Any failure while
        // importing or setting the code is reported as a warning on the context rather than
        // thrown, and the trigger is still returned.
        if (triggerCodeElement != null) {
            try {
                result.setTriggerCode((TriggerCode)
                        (importXML(triggerCodeElement, context)));
            }
            catch (Exception e) {
                context.addProcessResult("A Workflow Repository Trigger could not import correctly, it will need to be re-created.", Severity.WARN);
            }
        }
        
        return result;
    }
}
