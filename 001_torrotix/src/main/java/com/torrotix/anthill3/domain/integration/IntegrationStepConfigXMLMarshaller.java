/*
 * Converts an IntegrationStepConfig to and from a step-config element. marshal records the
 * concrete class name and writes the name and description as CDATA. When the config has an
 * associated object, marshal also writes it inside an associated-object element tagged with that
 * object's class, using the marshaller XMLMarshallerFactory returns for it. unmarshal reverses
 * this: it rebuilds the associated object first and passes it to the step config's constructor. It
 * then writes the name and description straight into the config's fields. Both methods must agree
 * on the element and attribute names held in the constants below.
 */
package com.torrotix.anthill3.domain.integration;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML marshaller for the IntegrationStepConfig class/subclasses.
 */
public class IntegrationStepConfigXMLMarshaller
    extends AbstractXMLMarshaller<IntegrationStepConfig> {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Public so other code can recognise the root element this marshaller writes.
     */
    public static final String STEP_CONFIG = "step-config";
    
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";

    private static final String ASSOCIATED_OBJECT = "associated-object";

    private static final Logger log = Logger.getLogger(IntegrationStepConfigXMLMarshaller.class.getName());
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    

    /**
     * Marshall the specified step config into the document
     * 
     * @param stepConfig The step config.
     * @param doc The document to marshall the step config into
     * @return The XML element
     * @throws MarshallingException
     */
    public Element marshal(IntegrationStepConfig stepConfig, Document doc)
    throws MarshallingException {
        Element result = null;
        
        if (stepConfig instanceof IntegrationStepConfig) {
            XMLMarshaller marshaller = null;
            
            result = doc.createElement(STEP_CONFIG);
            // unmarshal later loads this class name with Class.forName, so a renamed or moved step
            // config class can no longer be read from documents written before the change.
            result.setAttribute(CLASS, stepConfig.getClass().getName());
            
            // marshal the name
            Element nameElement = doc.createElement(NAME);
            // For IntegrationStepConfig the name and description come from the associated
            // integration; a null value leaves the child element out entirely, and unmarshal then
            // injects null.
            if (stepConfig.getName() != null) {
                nameElement.appendChild(doc.createCDATASection(stepConfig.getName()));
                result.appendChild(nameElement);
            }
            
            // marshal the description
            Element descriptionElement = doc.createElement(DESCRIPTION);
            if (stepConfig.getDescription() != null) {
                descriptionElement.appendChild(doc.createCDATASection(stepConfig.getDescription()));
                result.appendChild(descriptionElement);
            }
            
            // process the associated object, if it exists
            if (stepConfig.getObjectWithStepConfig() != null) {
                // The marshaller is chosen from the runtime object, and that object's class name
                // is stored beside its output so unmarshal can look up a marshaller by that class.
                marshaller = XMLMarshallerFactory.getInstance()
                        .getXMLMarshaller(stepConfig.getObjectWithStepConfig());
                
                Element associatedObject = doc.createElement(ASSOCIATED_OBJECT);
                associatedObject.setAttribute(CLASS, stepConfig.getObjectWithStepConfig().getClass().getName());
                
                Element objectElement = null;
                
                objectElement = marshaller.marshal(stepConfig.getObjectWithStepConfig(), doc);
                
                associatedObject.appendChild(objectElement);
                
                result.appendChild(associatedObject);
            }
        }
        
        return result;
    }


    /**
     * Create an Integration step config for the given xml
     * 
     * @param element The xml element to unmarshall
     * @return The step config
     * @throws MarshallingException
     */
    public IntegrationStepConfig unmarshal(Element element)
    throws MarshallingException {
        IntegrationStepConfig result = null;

        String name = null;
        String description = null;
        XMLMarshaller marshaller = null;
        Class clazz = null;
        Element childElement = null;
        
        try {
            if (element != null) {
                // DOM getAttribute returns an empty string when the attribute is missing, which
                // makes Class.forName below fail and surface as a MarshallingException.
                String className = element.getAttribute(CLASS);
                
                // get the name if there is one
                childElement = DOMUtils.getFirstChild(element, NAME);
                if (childElement != null) {
                    name = DOMUtils.getChildText(childElement);
                }
                
                // get the description if there is one
                childElement = DOMUtils.getFirstChild(element, DESCRIPTION);
                if (childElement != null) {
                    description = DOMUtils.getChildText(childElement);
                }
                
                log.debug("Step config element:" + element);
                
                ClassMetaData md = ClassMetaData.get(Class.forName(className));
                FieldMetaData fmd = null;
                Object associatedObject = null;
    
                childElement = DOMUtils.getFirstChild(element, ASSOCIATED_OBJECT);
                if (childElement != null) {
                    log.debug("Associated object element: " + childElement);
    
                    clazz = Class.forName(childElement.getAttribute(CLASS));
                
                    marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(clazz);
                    
                    // Only the first child element of associated-object is read, matching the
                    // single element marshal writes there.
                    Element objectElement = DOMUtils.getFirstChildElement(childElement);
                    
                    associatedObject = marshaller.unmarshal(objectElement);
    
                    Class[] types = { clazz };
                    Object[] args = { associatedObject };
    
                    // get an instance of the step config
                    result = (IntegrationStepConfig) md.createNewInstance(types, args);
                } else {
                    // Without an associated object, the step config class must have an accessible
                    // no-argument constructor.
                    result = (IntegrationStepConfig) Class.forName(className)
                    .newInstance();
                }
    
                // set application-wide step config name
                fmd = md.getFieldMetaData(NAME);
                // Name and description are injected into the fields named name and description
                // rather than passed to setName and setDescription, which IntegrationStepConfig
                // overrides to ignore any value.
                fmd.injectValue(result, name);
    
                // set application-wide step config description
                fmd = md.getFieldMetaData(DESCRIPTION);
                fmd.injectValue(result, description);
            }
        } catch (ClassNotFoundException e) {
            // Reflection and persistence failures are all reported as MarshallingException; other
            // runtime failures, such as a failed cast to IntegrationStepConfig, propagate
            // unchanged.
            throw new MarshallingException(e);
        } catch (PersistenceException e) {
            throw new MarshallingException(e);
        } catch (InstantiationException e) {
            throw new MarshallingException(e);
        } catch (IllegalAccessException e) {
            throw new MarshallingException(e);
        }

        // A null element yields null.
        return result;
    }
}
