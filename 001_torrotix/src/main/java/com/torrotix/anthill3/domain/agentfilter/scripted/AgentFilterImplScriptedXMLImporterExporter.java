/*
 * Converts a scripted agent filter to and from XML, storing its script as a handle reference
 * rather than inline. Export also queues the script object itself for export. Import reads the old
 * handle and maps it through the import context to the handle of the script as imported on this
 * side.
 */
package com.torrotix.anthill3.domain.agentfilter.scripted;

import com.torrotix.anthill3.domain.agentfilter.AgentFilterXMLImporterExporter;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class AgentFilterImplScriptedXMLImporterExporter extends AgentFilterXMLImporterExporter {
    /**
     * The current version of the agent-filter-scripted class.
     */
    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        AgentFilterImplScripted agentFilter = (AgentFilterImplScripted) obj;
        Element element = createPersistentDependentElement(agentFilter, context, name,
                CURRENT_VERSION);
        doBaseExport(element, agentFilter, context);

        // A filter without a script exports only the base element. Importing that element leaves
        // the handle unset.
        if (agentFilter.getAgentFilterScript() != null) {
            context.addToExport(agentFilter.getAgentFilterScript(), "agent-filter-script");
            element.appendChild(createHandleElement(context, "agent-filter-script", agentFilter
                    .getAgentFilterScript()));
        }
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {

        getPersistentClass(element);
        getPersistentVersion(element);

        AgentFilterImplScripted agentFilter = (AgentFilterImplScripted) super.doImport(element,
                context);

        try {
            Element agentFilterScript = DOMUtils.getFirstChild(element, "agent-filter-script");
            if (agentFilterScript != null) {
                Handle oldScriptHandle = readHandle(agentFilterScript);

                // Translates the handle from the exporting system so the filter points at the
                // imported copy of the script; setting the handle also clears any cached script
                // state.
                Handle newScriptHandle = context.lookupHandle(oldScriptHandle);

                agentFilter.setAgentFilterScript(newScriptHandle);
            }
        }
        catch (Exception e) {
            // Any failure while reading or mapping the handle is wrapped in an unchecked
            // exception.
            throw new RuntimeException(e);
        }

        return agentFilter;
    }

}
