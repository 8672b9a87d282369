/*
 * Exports an Agent as a persistent XML element plus its endpoint id. On import, it looks up an
 * existing agent by that endpoint id instead of creating one. When found, it maps the exported id
 * onto that agent so other imported references resolve to it.
 */
package com.torrotix.anthill3.domain.agent;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class AgentXMLImporterExporter extends XMLImporterExporter {
    /*\
    |*|  ===========================================
    |*|  == Static Elements ========================
    |*|  ===========================================
    \*/
    
    private static int CURRENT_VERSION = 1;

    /*\
    |*|  ===========================================
    |*|  == Instance Methods =======================
    |*|  ===========================================
    \*/
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Agent agent = (Agent) obj;

        // Writes the element with version 1 and marks the agent as exported in the context.
        Element element = createPersistentElement(agent, context, name, CURRENT_VERSION);
        context.markAsExported(agent);
        element.appendChild(createTextElement(context, "endpoint", agent.getEndpointId()));

        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        getPersistentVersion(element);

        String endpointId = DOMUtils.getFirstChildText(element, "endpoint");

        Agent agent = null;
        try {
            // A match exists only if an agent with the same endpoint id is already stored on the
            // importing side. Otherwise null is returned.
            agent = AgentFactory.getInstance().restoreByEndpointId(endpointId);
            if (agent != null) {
                // Map the handle alias
                Handle newHandle = new Handle(agent);
                Handle oldHandle = new Handle(Agent.class, id);
                context.mapHandle(oldHandle, newHandle);

                context.mapPersistent(oldHandle, agent);
            }
        }
        catch (Exception e) {
            // ignored; a null agent is returned
        }

        return agent;
    }
}
