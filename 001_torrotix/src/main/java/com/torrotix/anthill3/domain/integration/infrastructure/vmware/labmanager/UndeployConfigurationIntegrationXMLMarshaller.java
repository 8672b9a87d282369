/*
 * Converts an undeploy-configuration integration to and from a "publisher" XML element. marshal
 * records the runtime class name and writes the name and description as CDATA and the
 * configuration name as text. unmarshal checks the tag, reads those three children and creates the
 * recorded class with a no-argument constructor. It then injects each value through FieldMetaData
 * by Java field name. Element names written and read must match for stored XML to round-trip.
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

public class UndeployConfigurationIntegrationXMLMarshaller extends AbstractXMLMarshaller {
    /**
     * Tag, attribute and child names shared by both directions; renaming one breaks reading of XML
     * written under the old name.
     */
    private static final String PUBLISHER                 = "publisher";
    private static final String CLASS                     = "class";
    private static final String NAME                      = "name";
    private static final String DESCRIPTION               = "description";
    private static final String CONFIGURATION_NAME        = "configuration-name";
    
    public Element marshal(Object obj, Document doc)
        throws MarshallingException {
        Element result = null;
        
        UndeployConfigurationIntegration publisher = (UndeployConfigurationIntegration) obj;
        
        Element rootElement = doc.createElement(PUBLISHER);
        // The class attribute lets unmarshal rebuild the exact runtime type, including subclasses
        // that share these fields.
        rootElement.setAttribute(CLASS, publisher.getClass().getName());
        
        // name
        Element nameElement = doc.createElement(NAME);
        // The element is always appended; a null name just leaves it without a CDATA child.
        if (publisher.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(publisher.getName()));
        }
        rootElement.appendChild(nameElement);
        
        // description
        Element descriptionElement = doc.createElement(DESCRIPTION);
        // A null description likewise yields an empty description element rather than none.
        if (publisher.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(publisher.getDescription()));
        }
        rootElement.appendChild(descriptionElement);
        
        // configuration-name
        appendChildTextElement(rootElement, CONFIGURATION_NAME, publisher.getConfigurationName());

        result = rootElement;
        return result;
    }


    public Object unmarshal(Element element)
        throws MarshallingException {
        UndeployConfigurationIntegration result = null;
        
        // A null element yields a null result with no exception.
        if (element != null) {
            try {
                // Check the tag-name of the given document
                if (!PUBLISHER.equals(element.getTagName())) {
                    throw new IllegalArgumentException("XML element cannot " +
                            "be unmarshalled into an instance of " + 
                            UndeployConfigurationIntegration.class.getName());
                }
                
                String className = element.getAttribute(CLASS);
                
                // name
                Element nameElement = DOMUtils.getFirstChild(element, NAME);
                String name = null;
                if (nameElement != null) {
                    name = DOMUtils.getChildText(nameElement);
                }
                
                // description
                Element descriptionElement = DOMUtils.getFirstChild(element, DESCRIPTION);
                String description = null;
                if (descriptionElement != null) {
                    description = DOMUtils.getChildText(descriptionElement);
                }
                
                // configuration-name
                String configurationName = null;
                Element configurationNameElement = DOMUtils.getFirstChild(element, CONFIGURATION_NAME);
                if (configurationNameElement != null) {
                    configurationName = DOMUtils.getChildText(configurationNameElement);
                }

                // Populate all the values and return the new object.
                ClassMetaData md = ClassMetaData.get(className);
                FieldMetaData fmd = null;
                Class[] types = new Class[0];
                Object[] args = new Object[0];
                // The empty type and argument arrays request a no-argument constructor, so the
                // class named in the attribute needs one.
                result = (UndeployConfigurationIntegration)md.createNewInstance(types, args);
                
                // populate the name
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                // populate the description
                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                // populate the configuration name
                fmd = md.getFieldMetaData("configurationName");
                fmd.injectValue(result, configurationName);

            } catch (PersistenceException e) {
                throw new MarshallingException(e);
            } catch (ClassNotFoundException e) {
                throw new MarshallingException(e);
            }
            
        }
        
        return result;
    }
}
