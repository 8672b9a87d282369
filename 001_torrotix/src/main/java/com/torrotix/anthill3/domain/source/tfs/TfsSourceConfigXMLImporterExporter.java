/*
 * Converts a TfsSourceConfig to and from a DOM element. Export stamps CURRENT_VERSION, writes the
 * base attributes, then three text children named by the TfsSourceConfig constants and a modules
 * element with one module child each. Import lets the superclass create the config and fill in its
 * base attributes, then adds the modules and sets the three workspace values.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.repository.tfs.TfsModule;
import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class TfsSourceConfigXMLImporterExporter 
    extends SourceConfigXMLImporterExporter
{
    private static final int CURRENT_VERSION = 1;


    /**
     *  Constructor
     */
    public TfsSourceConfigXMLImporterExporter() 
    {
        super();
    }

    
    public Element doExport(Object obj, String name, XMLExportContext context) 
    {
        TfsSourceConfig config = (TfsSourceConfig) obj;
        
        Element element = createPersistentElement(config, context, name, CURRENT_VERSION);
        doBaseExport(element, config, context);

        element.appendChild(createTextElement(context, TfsSourceConfig.WORKSPACE_NAME, 
                config.getWorkspaceName()));
        element.appendChild(createTextElement(context, TfsSourceConfig.WORKSPACE_TEMPLATE, 
                config.getWorkspaceTemplate()));
        // Written as the text true or false so that Boolean.valueOf can read it back on import.
        element.appendChild(createTextElement(context, TfsSourceConfig.WORKSPACE_TEMPLATE_USED, 
                Boolean.toString(config.isWorkspaceTemplateUsed())));
        
        element.appendChild(createArrayElement(
                config.getModuleArray(), context, "modules", "module"));

        return element;
    }


    public Object doImport(Element element, XMLImportContext context) 
    {
        // The superclass builds the instance and its common attributes; the cast assumes the
        // element was exported from a TfsSourceConfig.
        TfsSourceConfig config = 
            (TfsSourceConfig) super.doImport(element, context);

        try {
            Element modulesElem = 
                DOMUtils.getFirstChild(element, "modules");
            Element[] moduleElems = 
                DOMUtils.getChildElementArray(modulesElem, "module");
            
            for (int i = 0; i < moduleElems.length; i++) {
                Element moduleElem = moduleElems[i];
                // Each module goes through the generic importXML dispatch, and addModule then
                // makes this config its owner.
                TfsModule module = (TfsModule) importXML(moduleElem, context);
                config.addModule(module);
            }

            config.setWorkspaceName(DOMUtils.getFirstChildText(
                    element, TfsSourceConfig.WORKSPACE_NAME));
            config.setWorkspaceTemplate(DOMUtils.getFirstChildText(
                    element, TfsSourceConfig.WORKSPACE_TEMPLATE));
            // Boolean.valueOf returns false for a missing (null) text or for anything other than
            // true in any letter case, so an absent element yields false.
            config.setWorkspaceTemplateUsed(Boolean.valueOf(DOMUtils.getFirstChildText(
                    element, TfsSourceConfig.WORKSPACE_TEMPLATE_USED)));

            return config;
        }
        catch (Exception e) {
            // Any failure is rethrown unchecked, and the partly filled config is not returned.
            throw new RuntimeException(e);
        }
    }
}
