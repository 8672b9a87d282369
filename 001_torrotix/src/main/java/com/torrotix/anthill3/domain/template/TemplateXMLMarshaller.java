/*
 * Converts a Template to and from a DOM element named template with name, template-text,
 * description and context-script children. marshal writes every child even when its value is null,
 * leaving it empty, and wraps the template text and context script in CDATA so markup inside them
 * stays text. unmarshal reads the children back and injects each into the matching Template field
 * through ClassMetaData. Unlike the importer, it neither looks up stored templates nor stores
 * anything.
 */
package com.torrotix.anthill3.domain.template;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateXMLMarshaller extends AbstractXMLMarshaller {
    
    private static final String TEMPLATE = "template";
    private static final String NAME = "name";
    private static final String TEMPLATE_TEXT = "template-text";
    private static final String CONTEXT_SCRIPT = "context-script";
    private static final String DESCRIPTION = "description";
    

    /** 
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object o, Document doc) {
        Element result = null;
        
        // Anything that is not a Template yields null rather than an exception.
        if (o instanceof Template) {
            Template template = (Template) o;
            result = doc.createElement(TEMPLATE);
            
            Element nameElement = doc.createElement(NAME);
            if (template.getName() != null) {
                nameElement.appendChild(doc.createTextNode(template.getName()));
            }
            Element templateTextElement = doc.createElement(TEMPLATE_TEXT);
            if (template.getTemplateText() != null) {
                templateTextElement.appendChild(doc.createCDATASection(template.getTemplateText()));
            }
            Element contextScriptElement = doc.createElement(CONTEXT_SCRIPT);
            if (template.getContextScript() != null) {
                contextScriptElement.appendChild(doc.createCDATASection(template.getContextScript()));
            }
            Element descriptionElement = doc.createElement(DESCRIPTION);
            if (template.getDescription() != null) {
                descriptionElement.appendChild(doc.createTextNode(template.getDescription()));
            }
            
            // Children are appended in this fixed order; unmarshal finds them by name, so their
            // order does not matter when reading.
            result.appendChild(nameElement);
            result.appendChild(templateTextElement);
            result.appendChild(descriptionElement);
            result.appendChild(contextScriptElement);
        }
        
        return result;
    }

    /**
     * The target class is ignored; unmarshal always builds a Template.
     */
    public void setTargetClass(Class targetClass) {
    }

    /** 
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) {
        Template result = null;
        
        ClassMetaData cmd = ClassMetaData.get(Template.class);
        FieldMetaData fmd = null;
        
        if (element != null) {
            // Built with false passed to the persistent base constructor; fields are then injected
            // directly, so the setters and their setDirty calls are never used.
            result = new Template(false);
            
            Element nameElement = DOMUtils.getFirstChild(element, NAME);
            String name = DOMUtils.getChildText(nameElement);
            // Name and template text are injected with whatever getChildText returns, with no
            // check for a missing element.
            fmd = cmd.getFieldMetaData("name");
            fmd.injectValue(result, name);
            
            Element templateTextElement = DOMUtils.getFirstChild(element, TEMPLATE_TEXT);
            String templateText = DOMUtils.getChildText(templateTextElement);
            fmd = cmd.getFieldMetaData("templateText");
            fmd.injectValue(result, templateText);
            
            Element contextScriptElement = DOMUtils.getFirstChild(element, CONTEXT_SCRIPT);
            // An absent context-script element leaves contextScript as the constructor left it,
            // whereas description is set to null explicitly below.
            if (contextScriptElement != null) {
                String contextScript = DOMUtils.getChildText(contextScriptElement);
                fmd = cmd.getFieldMetaData("contextScript");
                fmd.injectValue(result, contextScript);
            }
            
            // The description element may be absent, so only read its text
            // when it exists; otherwise the description is set to null.
            Element descriptionElement = DOMUtils.getFirstChild(element, DESCRIPTION);
            if (descriptionElement != null) {
            	String description = DOMUtils.getChildText(descriptionElement);
            	fmd = cmd.getFieldMetaData("description");
            	fmd.injectValue(result, description);
            }
            else {
            	fmd = cmd.getFieldMetaData("description");
            	fmd.injectValue(result, null);
            }
        }
        
        return result;
    }

}
