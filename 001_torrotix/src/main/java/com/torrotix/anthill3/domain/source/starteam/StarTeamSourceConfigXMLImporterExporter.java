/*
 * Exports a StarTeam source config as a versioned XML element and imports it back. Export writes
 * the shared source-config fields through doBaseExport, then a modules element holding one module
 * child per configured StarTeam module. Import lets the parent build the config, then imports each
 * module child and attaches it with addStarTeamModule, which sets its owner and drops duplicates.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.repository.starteam.StarTeamModule;
import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 *  StarTeam-specific SourceConfig XML importer/exporter
 *
 */
public class StarTeamSourceConfigXMLImporterExporter extends SourceConfigXMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.
     * Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext exContext) {
        StarTeamSourceConfig sc = (StarTeamSourceConfig) obj;

        // The element is stamped with CURRENT_VERSION, which import reads back through
        // getPersistentVersion.
        Element element = createPersistentElement(sc, exContext, name, CURRENT_VERSION);
        doBaseExport(element, sc, exContext);

        element.appendChild(createArrayElement(sc.getModuleArray(), exContext, "modules", "module"));

        return element;
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element,
     * com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        
        getPersistentId(element);
        getPersistentVersion(element);
        
        StarTeamSourceConfig sc = (StarTeamSourceConfig) super.doImport(element, context);

        try {
            Element modulesElement = DOMUtils.getFirstChild(element, "modules");
            Element[] moduleElements = DOMUtils.getChildElementArray(modulesElement, "module");
            for (int i = 0; i < moduleElements.length; i++) {
                // Each child goes through the general importXML dispatch, so its element must
                // describe a StarTeamModule or the cast fails.
                sc.addStarTeamModule((StarTeamModule) importXML(moduleElements[i], context));
            }
            return sc;
        }
        catch (Exception e) {
            // Any failure while reading modules, including a failed cast, surfaces as an unchecked
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }
}
