/*
 * Converts a VssModule to and from an XML element for export and import. doExport writes a
 * versioned element with label and project text children, and doImport builds a VssModule from the
 * same two child names. These names differ from the vss-project-config layout the marshaller uses,
 * so the two formats cannot be read by each other's code.
 */
package com.torrotix.anthill3.domain.repository.vss;

import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class VssModuleXMLImporterExporter extends XMLImporterExporter {

    private static int CURRENT_VERSION = 1;
    
    
    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        VssModule module = (VssModule) obj;
        
        Element result = createPersistentDependentElement(module, context, name, CURRENT_VERSION);
        context.markAsExported(module);

        result.appendChild(createTextElement(context, "label", module.getLabelScript()));
        result.appendChild(createTextElement(context, "project", module.getProject()));
        
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        
        // A new module is created on every call and nothing is looked up in the import context, so
        // importing the same element twice gives two separate objects.
        VssModule result = new VssModule();

        result.setLabelScript(DOMUtils.getFirstChildText(element, "label"));
        result.setProject(DOMUtils.getFirstChildText(element, "project"));
        
        return result;
    }
}
