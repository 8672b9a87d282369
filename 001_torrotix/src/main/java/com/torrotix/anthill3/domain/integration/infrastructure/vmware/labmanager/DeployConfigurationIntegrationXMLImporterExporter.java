/*
 * Converts a DeployConfigurationIntegration to and from XML. Export writes a class element tagged
 * with version 1 and lets the base class write the common integration data. It then appends the
 * configuration name, fence mode, wait flag and agent count as text children, turning the numbers
 * and the flag into strings. Import rebuilds the base integration and parses those strings back by
 * the same tags.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.integration.IntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class DeployConfigurationIntegrationXMLImporterExporter
    extends IntegrationXMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;
    
    private static final String CONFIGURATION_NAME = "configuration-name";
    private static final String FENCE_MODE = "fence-mode";
    private static final String WAIT_FOR_AGENTS = "wait-for-agents";
    private static final String WAIT_AGENT_COUNT = "wait-agent-count";
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext xmlExportContext) {
        DeployConfigurationIntegration integration = (DeployConfigurationIntegration) obj;
        
        Element element = createClassElement(integration, xmlExportContext, name, CURRENT_VERSION);
        
        doBaseExport(element, integration, xmlExportContext);
        
        element.appendChild(createTextElement(xmlExportContext, CONFIGURATION_NAME, 
                integration.getConfigurationName()));
        
        // The numbers and the flag are written with String.valueOf: fence mode 3 becomes "3" and
        // the flag becomes "true" or "false", which is what doImport parses.
        element.appendChild(createTextElement(xmlExportContext, FENCE_MODE, 
                String.valueOf(integration.getFenceMode())));
        
        element.appendChild(createTextElement(xmlExportContext, WAIT_FOR_AGENTS, 
                String.valueOf(integration.isWaitForAgents())));
        
        element.appendChild(createTextElement(xmlExportContext, WAIT_AGENT_COUNT, 
                String.valueOf(integration.getWaitAgentCount())));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext xmlImportContext) {
        // The version is read but not used; every element is parsed with the same layout.
        getPersistentVersion(element);

        DeployConfigurationIntegration integration = null;
        try {
            integration = (DeployConfigurationIntegration) super.doImport(element, xmlImportContext);
            integration.setConfigurationName(
                    DOMUtils.getFirstChildText(element, CONFIGURATION_NAME));
            // Integer.parseInt throws NumberFormatException for text that is not a decimal
            // integer, such as "" or "abc". The catch below rethrows it wrapped in a
            // RuntimeException, so one bad field fails the whole import.
            integration.setFenceMode(Integer.parseInt(
                    DOMUtils.getFirstChildText(element, FENCE_MODE)));
            // Boolean.valueOf yields true only for "true" in any letter case; any other text, or
            // null, yields false rather than failing.
            integration.setWaitForAgents(Boolean.valueOf(
                    DOMUtils.getFirstChildText(element, WAIT_FOR_AGENTS)));
            integration.setWaitAgentCount(Integer.parseInt(
                    DOMUtils.getFirstChildText(element, WAIT_AGENT_COUNT)));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return integration;
    }


}
