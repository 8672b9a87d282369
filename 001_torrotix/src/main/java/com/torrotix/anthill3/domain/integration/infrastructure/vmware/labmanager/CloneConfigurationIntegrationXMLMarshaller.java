/*
 * Writes a CloneConfigurationIntegration as a publisher element and rebuilds it from one. marshal
 * records the runtime class name in a class attribute and emits name, description,
 * configuration-name and clone-configuration-name children. unmarshal reads those children by tag,
 * instantiates the recorded class through ClassMetaData and injects the four values into fields
 * looked up by name. The tag constants are used in both directions, so each must stay unchanged
 * for a marshalled element to read back.
 */
package com.torrotix.anthill3.domain.integration.infrastructure.vmware.labmanager;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CloneConfigurationIntegrationXMLMarshaller extends AbstractXMLMarshaller {
    
    /**
     * Constants
     */
    private static final String PUBLISHER = "publisher";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String CONFIGURATION_NAME = "configuration-name";
    private static final String CLONE_CONFIGURATION_NAME = "clone-configuration-name";

    /**
     * Default Constructor
     */
    public CloneConfigurationIntegrationXMLMarshaller() {
    }

    /**
     * 
     * @implements AbstractXMLMarshaller#marshal(Object obj, Document doc)
     */
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        
        Element result = null;
        
        CloneConfigurationIntegration publisher = (CloneConfigurationIntegration) obj;
        
        Element rootElement = doc.createElement(PUBLISHER);

        // Uses the runtime class, so a subclass instance is written, and later recreated, as that
        // subclass rather than as the base type.
        rootElement.setAttribute(CLASS, publisher.getClass().getName());

        // The name and description elements are always written, left empty when the value is null,
        // and carry their text as CDATA so characters such as < and & need no escaping.
        Element nameElement = doc.createElement(NAME);
        if (publisher.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(publisher.getName()));
        }
        rootElement.appendChild(nameElement);

        Element descriptionElement = doc.createElement(DESCRIPTION);
        if (publisher.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(publisher.getDescription()));
        }
        rootElement.appendChild(descriptionElement);

        // The two configuration names go through the inherited appendChildTextElement helper
        // rather than the CDATA path used above.
        appendChildTextElement(rootElement, CONFIGURATION_NAME, publisher.getConfigurationName());
        
        appendChildTextElement(rootElement, CLONE_CONFIGURATION_NAME, publisher.getCloneConfigurationName());
        
        result = rootElement;
        
        return result;
    }

    /**
     * 
     * @implements AbstractXMLMarshaller#unmarshal(Element element)
     */
    public Object unmarshal(Element element) throws MarshallingException {
        CloneConfigurationIntegration result = null;
        
        // A null element yields a null result rather than an exception.
        if (element != null) {
            try {
                // A wrong root tag raises IllegalArgumentException, which is not one of the caught
                // types and so propagates as is rather than as a MarshallingException.
                if (!PUBLISHER.equals(element.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot be unmarshalled into an instance of " 
                            + CloneConfigurationIntegration.class.getName());
                }
                String className = element.getAttribute(CLASS);
                
                // Each child is optional: a missing element leaves its value null, and only the
                // first child with a given tag is read.
                Element nameElement = DOMUtils.getFirstChild(element, NAME);
                String name = null;
                if (nameElement != null) {
                    name = DOMUtils.getChildText(nameElement);
                }
                
                Element descriptionElement = DOMUtils.getFirstChild(element, DESCRIPTION);
                String description = null;
                if (descriptionElement != null) {
                    description = DOMUtils.getChildText(descriptionElement);
                }
                
                String configurationName = null;
                Element configurationNameElement =  DOMUtils.getFirstChild(element, CONFIGURATION_NAME);
                if (configurationNameElement != null) {
                    configurationName = DOMUtils.getChildText(configurationNameElement);
                }
                
                String cloneConfigurationName = null;
                Element cloneConfigurationNameElement = DOMUtils.getFirstChild(element, CLONE_CONFIGURATION_NAME);
                if (cloneConfigurationNameElement != null) {
                    cloneConfigurationName = DOMUtils.getChildText(cloneConfigurationNameElement);
                }
                
                ClassMetaData md = ClassMetaData.get(className);
                FieldMetaData fmd = null;
                
                // Empty parameter-type and argument arrays ask for construction with no arguments.
                // The class named in the class attribute must be CloneConfigurationIntegration or
                // a subclass, or the cast below fails.
                Class[] types = new Class[0];
                Object[] args = new Object[0];
                
                result = (CloneConfigurationIntegration) md.createNewInstance(types, args);
                
                // Values are injected by field name, so these strings must match the declared
                // field names; renaming a field would break the lookup.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                fmd = md.getFieldMetaData("configurationName");
                fmd.injectValue(result, configurationName);
                
                fmd = md.getFieldMetaData("cloneConfigurationName");
                fmd.injectValue(result, cloneConfigurationName);
                
            }
            catch (PersistenceException e) {
                // Persistence and class-lookup failures are both wrapped in MarshallingException,
                // so callers see a single checked type.
                throw new MarshallingException(e);
            }
            catch (ClassNotFoundException e) {
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
}
