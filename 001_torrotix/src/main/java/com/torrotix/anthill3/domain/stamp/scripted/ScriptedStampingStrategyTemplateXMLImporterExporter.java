/*
 * Converts a ScriptedStampingStrategyTemplate to and from an XML element. Export creates a
 * persistent element stamped with CURRENT_VERSION and lets the base class add the common template
 * fields. It then appends the script metadata as a script-meta-data child. Import reverses this:
 * the base class builds the template first, and then that child is turned back into ScriptMetaData
 * and set on it.
 */
package com.torrotix.anthill3.domain.stamp.scripted;

import com.torrotix.anthill3.domain.stamp.StampingStrategyTemplateXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.scripting.ScriptMetaData;

import org.w3c.dom.Element;

public class ScriptedStampingStrategyTemplateXMLImporterExporter
    extends StampingStrategyTemplateXMLImporterExporter {
    
    /**
     * Version written into each exported element by createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;
    
    /**
     * Constructor
     */
    public ScriptedStampingStrategyTemplateXMLImporterExporter() {
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.stamp.StampingStrategyTemplateXMLImporterExporter#doExport
     */
    public Element doExport(Object obj, String tagName,
                                   XMLExportContext exportContext) {    
        final ScriptedStampingStrategyTemplate template = (ScriptedStampingStrategyTemplate) obj;
        final Element result = createPersistentElement(template, exportContext, tagName, 
                                                       CURRENT_VERSION);
        
        // The base fields are added first, so the script-meta-data child comes after them in the
        // element.
        doBaseExport(result, template, exportContext);
        
        result.appendChild(exportXML(template.getScriptMetaData(), 
                "script-meta-data",
                exportContext));
        
        return result;
    }
    
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.XMLImporterExporter#doImport
     */
    public Object doImport(Element data, XMLImportContext importContext) {
        this.getPersistentClass(data);
        this.getPersistentVersion(data);
        final ScriptedStampingStrategyTemplate template = 
            (ScriptedStampingStrategyTemplate) super.doImport(data, importContext);
        
        try {
            // A template exported without script metadata has no such child, and what importXML
            // then yields comes from the base class.
            Element smdElement = DOMUtils.getFirstChild(data, "script-meta-data");
            
            // importXML rebuilds the ScriptMetaData from its child element, and setScriptMetaData
            // marks the imported template dirty.
            ScriptMetaData scriptMetaData = (ScriptMetaData) importXML(smdElement, importContext);
            template.setScriptMetaData(scriptMetaData);
        }
        catch (Exception e) {
            // Any failure in finding or converting the child is rethrown as a RuntimeException, so
            // callers get no checked exception.
            throw new RuntimeException(e);
        }
        
        return template;
    }
}
