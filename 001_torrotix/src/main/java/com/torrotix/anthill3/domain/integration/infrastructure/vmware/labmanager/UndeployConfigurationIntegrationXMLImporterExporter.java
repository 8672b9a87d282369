/*
 * Exports an undeploy integration as a versioned class element holding the base integration fields
 * plus a configuration-name text child. On import, the base importer rebuilds the object first,
 * and the configuration name is then set from that child. Export and import must use the same
 * element name for the configuration name to round-trip.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.integration.IntegrationXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class UndeployConfigurationIntegrationXMLImporterExporter
    extends IntegrationXMLImporterExporter {
        /**
         * Version stamped onto the exported class element through createClassElement.
         */
        private static int CURRENT_VERSION = 1;

        private static final String CONFIGURATION_NAME      = "configuration-name";

        
        /**
         * Exports an instance of UndeployConfigurationIntegration to a dom object.
         */
        @Override
        public Element doExport(Object obj, String name, XMLExportContext context) {

            final UndeployConfigurationIntegration integration = (UndeployConfigurationIntegration) obj;

            final Element element = createClassElement(integration, context, name, CURRENT_VERSION);
            // Base fields are written before the configuration-name child, so that child follows
            // them in the exported element.
            doBaseExport(element, integration, context);
            element.appendChild(createTextElement(context, CONFIGURATION_NAME, integration.getConfigurationName()));
            return element;
        }

        @Override
        public Object doImport(Element element, XMLImportContext context) {

            getPersistentVersion(element);

            UndeployConfigurationIntegration integration = null;
                try {
                    // The base class creates the object and fills the shared fields; the cast
                    // expects the exported class to be an UndeployConfigurationIntegration.
                    integration = (UndeployConfigurationIntegration) super.doImport(element, context);
                    // Uses the setter, so the imported object is marked dirty when the name
                    // differs from its current value.
                    integration.setConfigurationName(DOMUtils.getFirstChildText(element, CONFIGURATION_NAME));
                    
                } catch (Exception e) {
                    // Any failure, including a failed cast, is rethrown unchecked, wrapping the
                    // original exception as its cause.
                    throw new RuntimeException(e);
                }

            return integration;
        }
}
