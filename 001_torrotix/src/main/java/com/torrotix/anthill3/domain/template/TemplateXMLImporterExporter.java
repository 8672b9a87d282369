/*
 * Exports a Template as a versioned persistent element with text children and imports it back. On
 * import, a stored template that already has the same name and template text is reused. Both
 * directions go through a context: export marks the template as exported, and import maps the
 * handle built from the XML id to the template that now stands for it. Later lookups through the
 * context then resolve to that template. When no match is found, a new template is created from
 * the class name in the element, filled from the child texts and stored.
 */
package com.torrotix.anthill3.domain.template;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.anthill3.domain.xml.XMLImporterExporter;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class TemplateXMLImporterExporter extends XMLImporterExporter {
    /**
     * Version number that createPersistentElement writes into each exported element.
     */
    private static int CURRENT_VERSION = 1;

    /**
     * Constructor
     */
    public TemplateXMLImporterExporter() {
        super();
    }
    /**
     * Exports a Template to XML
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.anthill3.domain.xml.XMLExportContext)
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        Template template = (Template) obj;
        
        Element element = createPersistentElement(template, context, name, CURRENT_VERSION);
        
        context.markAsExported(template);
        
        // These child names must match the ones doImport reads; note that the template text goes
        // under template.
        element.appendChild(createTextElement(context, "name", template.getName()));
        element.appendChild(createTextElement(context, "description", template.getDescription()));
        element.appendChild(createTextElement(context, "content-type", template.getContentType()));
        element.appendChild(createTextElement(context, "context-script", template.getContextScript()));
        element.appendChild(createTextElement(context, "template", template.getTemplateText()));
        
        return element;
    }

    /** 
     * Imports a Template from XML, reusing an existing one with the same name and text
     * @see com.torrotix.anthill3.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLImportContext)
     */
    public Object doImport(Element element, XMLImportContext context) {
        String className = getPersistentClass(element);
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        // Handle for the template under its exported id; it is the key for both context mappings
        // below.
        Handle oldGroupHandle = new Handle(Template.class, id);
        
        String name = DOMUtils.getFirstChildText(element, "name");
        String content = DOMUtils.getFirstChildText(element, "template");
        
        Template template = null;
        
        try {
            // A match needs both name and text to be equal; a stored template with the same name
            // but edited text does not match, so a second template is created.
            Template[] templates = TemplateFactory.getInstance().restoreAll();
            for (int i = 0; i < templates.length; i++) {
                if (name.equals(templates[i].getName()) 
                        && content.equals(templates[i].getTemplateText())) {
                    template = templates[i];
                    break;
                }
            }
        }
        catch (PersistenceException ignored) {
        }
        
        // A PersistenceException during the lookup is ignored and leaves template null, so the
        // import falls through to creating a new one.
        if (template != null) {
            Handle newGroupHandle = new Handle(template);
            context.mapHandle(oldGroupHandle, newGroupHandle);
            context.mapPersistent(oldGroupHandle, template);
        }
        else {
            try {
                // The class comes from the element and is instantiated reflectively, so it must be
                // Template or a subclass with a no-argument constructor.
                Class templateClass = Class.forName(className);
                template = (Template) templateClass.newInstance();
                
                Handle newGroupHandle = new Handle(template);
                context.mapHandle(oldGroupHandle, newGroupHandle);
                context.mapPersistent(oldGroupHandle, template);
                
                template.setName(name);
                template.setDescription(DOMUtils.getFirstChildText(element, "description"));
                template.setContentType(DOMUtils.getFirstChildText(element, "content-type"));
                template.setContextScript(DOMUtils.getFirstChildText(element, "context-script"));
                template.setTemplateText(content);
                
                // store persists the new template; any failure here or above is rethrown as a
                // RuntimeException, and by then the handle mapping has already been recorded.
                template.store();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        return template;
    }

}
