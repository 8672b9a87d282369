/*
 * Converts a deploy-configuration integration to and from a "publisher" XML element, and back.
 * marshal records the runtime class name as an attribute and writes each setting as a child
 * element: name and description as CDATA, the rest as text. unmarshal checks the tag and reads
 * each child, falling back to a default where one is missing. It then creates the class named in
 * the attribute through ClassMetaData and injects each value by Java field name. The element names
 * written by marshal must stay identical to those read by unmarshal, or stored XML stops
 * round-tripping.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeployConfigurationIntegrationXMLMarshaller extends AbstractXMLMarshaller {
    /**
     * Element and attribute names shared by marshal and unmarshal; changing one alters the stored
     * format, and XML already written with the old name would no longer be found on reading.
     */
    private static final String PUBLISHER                 = "publisher";
    private static final String CLASS                     = "class";
    private static final String NAME                      = "name";
    private static final String DESCRIPTION               = "description";
    private static final String CONFIGURATION_NAME        = "configuration-name";
    private static final String FENCE_MODE                = "fence-mode";
    private static final String WAIT_FOR_AGENTS           = "wait-for-agents";
    private static final String WAIT_AGENT_COUNT          = "wait-agent-count";
    private static Logger log = Logger.getLogger(DeployConfigurationIntegrationXMLMarshaller.class);
    
    public Element marshal(Object obj, Document doc)
        throws MarshallingException {
        Element result = null;
        
        DeployConfigurationIntegration publisher = (DeployConfigurationIntegration) obj;
        
        Element rootElement = doc.createElement(PUBLISHER);
        // Storing the runtime class, rather than a fixed one, lets unmarshal recreate a subclass
        // of DeployConfigurationIntegration with the same fields.
        rootElement.setAttribute(CLASS, publisher.getClass().getName());
        
        // name
        Element nameElement = doc.createElement(NAME);
        // The name element is appended even when the name is null, so the child layout is the same
        // in every case; only its content is omitted.
        if (publisher.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(publisher.getName()));
        }
        rootElement.appendChild(nameElement);
        
        // description
        Element descriptionElement = doc.createElement(DESCRIPTION);
        // Same handling as the name: CDATA keeps markup characters in the description from needing
        // escapes, and a null description leaves the element empty.
        if (publisher.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(publisher.getDescription()));
        }
        rootElement.appendChild(descriptionElement);
        
        // configuration-name
        appendChildTextElement(rootElement, CONFIGURATION_NAME, publisher.getConfigurationName());
        
        // fence-mode
        Element fenceModeElement = doc.createElement(FENCE_MODE);
        // The fence mode is written in its String.valueOf form, for example 2 becomes "2", which
        // unmarshal parses back with Integer.decode.
        fenceModeElement.appendChild(
                        doc.createTextNode(
                            String.valueOf(
                                publisher.getFenceMode())));
        rootElement.appendChild(fenceModeElement);
        
   
        // wait-for-agents
        Element waitForAgentsElement = doc.createElement(WAIT_FOR_AGENTS);
        // Written as "true" or "false"; on reading, Boolean.valueOf maps any text other than a
        // case-insensitive "true" to false.
        waitForAgentsElement.appendChild(doc.createTextNode(String.valueOf(publisher.isWaitForAgents())));
        rootElement.appendChild(waitForAgentsElement);
        
        // wait-agent-count
        Element agentCountElement = doc.createElement(WAIT_AGENT_COUNT);
        // Read back with Integer.valueOf, which has no catch around it, so non-numeric text here
        // raises a NumberFormatException to the caller.
        agentCountElement.appendChild(doc.createTextNode(String.valueOf(publisher.getWaitAgentCount())));
        rootElement.appendChild(agentCountElement);
        
        result = rootElement;
        return result;
    }


    public Object unmarshal(Element element)
        throws MarshallingException {
        DeployConfigurationIntegration result = null;
        
        // A null element is not an error: the method returns null without reading anything.
        if (element != null) {
            try {
                // Check the tag-name of the given document
                if (!PUBLISHER.equals(element.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot " +
                            "be unmarshalled into an instance of " + 
                            DeployConfigurationIntegration.class.getName());
                }
                
                String className = element.getAttribute(CLASS);
                
                // name
                Element nameElement = DOMUtils.getFirstChild(element, NAME);
                String name = null;
                if (nameElement != null) {
                    name = DOMUtils.getChildText(nameElement);
                }
                
                // description
                Element descriptionElement = DOMUtils.getFirstChild(element, DESCRIPTION);
                String description = null;
                if (descriptionElement != null) {
                    description = DOMUtils.getChildText(descriptionElement);
                }
                
                // configuration-name
                String configurationName = null;
                Element configurationNameElement = DOMUtils.getFirstChild(element, CONFIGURATION_NAME);
                if (configurationNameElement != null) {
                    configurationName = DOMUtils.getChildText(configurationNameElement);
                }
                
                // fence-mode
                Integer fenceMode = null;
                Element fenceModeElement = DOMUtils.getFirstChild(element, FENCE_MODE);
                if (fenceModeElement != null) {
                    try {
                        // Integer.decode accepts decimal as well as "0x" or "#" hex and
                        // leading-zero octal, so "0x10" yields 16; bad text is logged and
                        // fenceMode stays null.
                        fenceMode = Integer.decode(DOMUtils.getChildText(fenceModeElement));
                    }catch (NumberFormatException nfe) {
                    // A non-integer fence mode is logged and left unset.
                    log.warn("Invalid Fence Mode value(integer): "+DOMUtils.getChildText(fenceModeElement)); 
                    }
                }
                
                // wait-for-agents
                Boolean waitForAgents = Boolean.FALSE;
                Element waitForAgentsElement = DOMUtils.getFirstChild(element, WAIT_FOR_AGENTS);
                if (waitForAgentsElement != null) {
                    waitForAgents = Boolean.valueOf(DOMUtils.getChildText(waitForAgentsElement));
                }
                
                // wait-agent-count
                Integer agentCount = 0;
                Element agentCountElement = DOMUtils.getFirstChild(element, WAIT_AGENT_COUNT);
                if (agentCountElement != null) {
                    agentCount = Integer.valueOf(DOMUtils.getChildText(agentCountElement));
                }
                
                // Populate all the values and return the new object.
                ClassMetaData md = ClassMetaData.get(className);
                FieldMetaData fmd = null;
                Class[] types = new Class[0];
                Object[] args = new Object[0];
                result = (DeployConfigurationIntegration)md.createNewInstance(types, args);
                
                // populate the name
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                // populate the description
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                // populate the configuration name
                fmd = md.getFieldMetaData("configurationName");
                fmd.injectValue(result, configurationName);
                
                // populate the fence mode
                fmd = md.getFieldMetaData("fenceMode");
                // fenceMode may be null here, either because the element was absent or because its
                // text failed to decode.
                fmd.injectValue(result, fenceMode);
                
                // populate the wait for agents flag
                fmd = md.getFieldMetaData("waitForAgents");
                fmd.injectValue(result, waitForAgents);
                
                // populate the wait for agent count
                fmd = md.getFieldMetaData("waitAgentCount");
                fmd.injectValue(result, agentCount);
                
            } catch (PersistenceException e) {
                // Both failure types become MarshallingException, so callers handle one checked
                // exception for lookup and instantiation problems.
                throw new MarshallingException(e);
            } catch (ClassNotFoundException e) {
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
}
