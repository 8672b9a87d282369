/*
 * Exports a VssSourceConfig to the versioned XML format and imports it back. doExport writes a
 * persistent element at version 1, the base source-config content, a cleanup text element, and a
 * modules element with one module child per module. doImport lets the superclass create the
 * config, then reads cleanup and imports each module child through importXML, adding it with
 * addVssModule.
 */
package com.torrotix.anthill3.domain.source.vss;

import com.torrotix.anthill3.domain.repository.vss.VssModule;
import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class VssSourceConfigXMLImporterExporter extends SourceConfigXMLImporterExporter {
    /**
     * Global helper for the XML version persisted by this importer/exporter.
     */
    private static int CURRENT_VERSION = 1;

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        VssSourceConfig sourceConfig = (VssSourceConfig) obj;

        Element element = createPersistentElement(sourceConfig, context, name, CURRENT_VERSION);

        doBaseExport(element, sourceConfig, context);

        // add the local attributes
        element.appendChild(createTextElement(context, "cleanup", String.valueOf(sourceConfig.getCleanup())));
        element.appendChild(createArrayElement(sourceConfig.getModuleArray(), context, "modules", "module"));

        return element;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);

        VssSourceConfig sourceConfig = (VssSourceConfig) super.doImport(element, context);

        // Boolean.valueOf gives true only for the text true, ignoring case; any other text, or
        // null, gives false.
        sourceConfig.setCleanup(Boolean.valueOf(DOMUtils.getFirstChildText(element,
            "cleanup")).booleanValue());

        try {
            Element modulesElement = DOMUtils.getFirstChild(element, "modules");
            Element[] moduleElements = DOMUtils.getChildElementArray(modulesElement, "module");

            for (int i = 0; i < moduleElements.length; i++) {
                // Adding through addVssModule sets each module's owner and drops a module equal to
                // one already added.
                sourceConfig.addVssModule((VssModule) importXML(moduleElements[i], context));
            }

            return sourceConfig;
        }
        catch (Exception e) {
            // Failures while reading modules, including a failed cast to VssModule, are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
