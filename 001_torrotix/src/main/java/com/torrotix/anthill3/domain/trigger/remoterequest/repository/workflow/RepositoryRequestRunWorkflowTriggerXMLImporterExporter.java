/*
 * Extends the parent's repository-trigger XML format with the build-life selection script. Export
 * appends a "script" text element to the element the parent produces. Import lets the parent
 * rebuild the trigger and its trigger code, then reads the script text back.
 */
package com.torrotix.anthill3.domain.trigger.remoterequest.repository.workflow;

import com.torrotix.anthill3.domain.trigger.remoterequest.repository.RepositoryRequestTriggerXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class RepositoryRequestRunWorkflowTriggerXMLImporterExporter
extends RepositoryRequestTriggerXMLImporterExporter {
    /**
     * Version number for this format; the element itself comes from the parent's doExport.
     */
    private static int CURRENT_VERSION = 1;

    public RepositoryRequestRunWorkflowTriggerXMLImporterExporter() {
    }

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Element result = null;

        RepositoryRequestRunWorkflowTrigger subobj = (RepositoryRequestRunWorkflowTrigger) obj;

        // Populate Persistent Element
        result = super.doExport(subobj, name, context);

        // Appended after the parent's trigger-code child.
        result.appendChild(createTextElement(context, "script", subobj.getScript()));

        return result;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {

        getPersistentId(element);
        getPersistentVersion(element);

        RepositoryRequestRunWorkflowTrigger result = (RepositoryRequestRunWorkflowTrigger) super
            .doImport(element, context);

        // Goes through setScript, so the imported trigger is also marked dirty.
        result.setScript(DOMUtils.getFirstChildText(element, "script"));

        return result;
    }
}
