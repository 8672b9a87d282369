/*
 * Converts a CloneConfigurationIntegration to and from an XML element. Export writes a class
 * element tagged with version 1, lets the base class write the common integration data, then
 * appends configuration-name and clone-configuration-name text children. Import lets the base
 * class rebuild the integration and then reads those same two children back by tag, so the tag
 * constants must stay identical in both directions.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.integration.IntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class CloneConfigurationIntegrationXMLImporterExporter
    extends IntegrationXMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;
    
    private static final String CONFIGURATION_NAME = "configuration-name";
    private static final String CLONE_CONFIGURATION_NAME = "clone-configuration-name";
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext xmlExportContext) {
        CloneConfigurationIntegration integration = (CloneConfigurationIntegration) obj;
        
        Element element = createClassElement(integration, xmlExportContext, name, CURRENT_VERSION);
        
        doBaseExport(element, integration, xmlExportContext);
        
        element.appendChild(createTextElement(xmlExportContext, CONFIGURATION_NAME, 
                integration.getConfigurationName()));
        
        element.appendChild(createTextElement(xmlExportContext, CLONE_CONFIGURATION_NAME, 
                integration.getCloneConfigurationName()));
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext xmlImportContext) {
        // The version read here is not used; import reads the same layout whatever version the
        // element carries.
        getPersistentVersion(element);

        CloneConfigurationIntegration integration = null;
        try {
            // The base import creates the integration object, and the cast fails if the element
            // described another class. Any exception in this block, checked or not, is rethrown
            // wrapped in a RuntimeException.
            integration = (CloneConfigurationIntegration) super.doImport(element, xmlImportContext);
            integration.setConfigurationName(
                        DOMUtils.getFirstChildText(element, CONFIGURATION_NAME));
            integration.setCloneConfigurationName(
                    DOMUtils.getFirstChildText(element, CLONE_CONFIGURATION_NAME));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return integration;
    }


}
