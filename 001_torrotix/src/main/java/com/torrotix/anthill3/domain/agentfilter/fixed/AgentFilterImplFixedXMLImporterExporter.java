/*
 * Exports a fixed agent filter as its name plus one agent element per agent name, and imports it
 * back by resolving each agent element to a server agent. Import relies on the base importer to
 * instantiate the filter and set its name, then replaces its agents with those that resolve.
 */
package com.torrotix.anthill3.domain.agentfilter.fixed;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.agent.AgentFactory;
import com.torrotix.anthill3.domain.agentfilter.AgentFilterXMLImporterExporter;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.exception.Severity;
import com.torrotix.commons.xml.DOMUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class AgentFilterImplFixedXMLImporterExporter extends AgentFilterXMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object exportObject, String elementName, XMLExportContext context) {
        AgentFilterImplFixed agentFilter = (AgentFilterImplFixed) exportObject;
        
        Element element = createPersistentDependentElement(agentFilter, context, elementName, CURRENT_VERSION);
        
        doBaseExport(element, agentFilter, context);
        
        // Agents are written by name, in the order getAgents returns them.
        for (Agent agent : agentFilter.getAgents()) {
            element.appendChild(createTextElement(context, "agent", agent.getName()));
        }
        
        return element;
    }
    @Override
    public Object doImport(Element objectElement, XMLImportContext context) {
        getPersistentClass(objectElement);
        getPersistentVersion(objectElement);
        // The base import instantiates the class recorded in the element, so the cast needs that
        // class to be this filter type or a subclass.
        AgentFilterImplFixed agentFilter = (AgentFilterImplFixed) super.doImport(objectElement, context);
        
        try {
            ArrayList<Agent> agentList = new ArrayList<Agent>();
            Element[] agents = DOMUtils.getChildElementArray(objectElement, "agent");
            for (Element e : agents) {
                String agentName = DOMUtils.getChildText(e);
                
                // Non-empty text is looked up by agent name; an unknown name adds a warning to the
                // import context, and the agent is skipped rather than failing the import.
                if (agentName != null && agentName.length() > 0) {
                    Agent agent = AgentFactory.getInstance().restoreForName(agentName);
                    
                    if (agent == null) {
                        context.addProcessResult(
                            "Imported fixed agent filter references a agent not"
                            + " configured in this server: " + agentName, Severity.WARN);
                    }
                    else {
                        agentList.add(agent);
                    }
                }
                else {
                    // Empty or missing text makes the element be read as a handle reference and
                    // dereferenced, with the same warn-and-skip rule for a missing agent.
                    Handle agentHandle = readHandle(e);
                    
                    Agent agent = (Agent) agentHandle.dereference();
                    
                    if (agent == null) {
                        context.addProcessResult(
                            "Imported fixed agent filter references a agent"
                            + " not configured in this server: Id "
                            + agentHandle.getId(), Severity.WARN);
                    }
                    else {
                        agentList.add(agent);
                    }
                }
            }
            
            // The filter keeps only agents that resolved, so a filter whose agents are all missing
            // imports with none.
            agentFilter.setAgents(agentList.toArray(new Agent[0]));
        }
        catch (Exception e) {
            // Any failure while resolving is rethrown unchecked.
            throw new RuntimeException(e);
        }
        
        return agentFilter;
    }
}
