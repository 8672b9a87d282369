package com.torrotix.anthill3.domain.source.dimensions;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is an XML marshaller for DimensionsActionBaselineStepConfig instances.
 */
public class DimensionsActionBaselineStepConfigXMLMarshaller<T extends DimensionsActionBaselineStepConfig> extends StepConfigXMLMarshaller<T> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Serves as both the XML element name and the Java field name looked up in the class metadata,
     * so it must match the status field.
     */
    private static final String STATUS = "status";

    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(DimensionsActionBaselineStepConfigXMLMarshaller.class.getName());
    
    /**
     * Marshal the StepConfig to an Element.
     * 
     * @param stepConfig config instance of the target StepConfig to export
     * @param doc        document used to create the elements
     * 
     * @return XML element
     * 
     * @throws MarshallingException when marshalling exception occurs
     */
    @Override
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        
        Element result = null;
        
        // Built from scratch rather than through the superclass marshal, so only class, name,
        // description and status are stored.
        result = doc.createElement("step-config");
        // The runtime class name is stored so that unmarshal can recreate the same subclass
        // through Class.forName.
        result.setAttribute("class", stepConfig.getClass().getName());
        
        // add name
        Element nameElement = doc.createElement("name");
        // A null name adds no child. Unmarshal then finds no element and injects null. The same
        // applies to description and status below.
        if (stepConfig.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(stepConfig.getName()));
            result.appendChild(nameElement);
        }
        
        // add description
        Element descriptionElement = doc.createElement("description");
        if (stepConfig.getDescription() != null) {
            descriptionElement.appendChild(doc.createCDATASection(stepConfig.getDescription()));
            result.appendChild(descriptionElement);
        }
        
        
        // add  status
        Element statusElement = doc.createElement(STATUS);
        if (stepConfig.getStatus() != null) {
            statusElement.appendChild(doc.createCDATASection(stepConfig.getStatus()));
            result.appendChild(statusElement);
        }
        
        
        return result;
    }
    
    
    
    /**
     * Unmarshal the Element to the StepConfig.
     * 
     * @param element XML element for StepConfig
     * 
     * @return StepConfig built from the Element
     * 
     * @throws MarshallingException
     *     thrown if the name of the Class specified in the Element
     *     cannot be located
     */
    @Override
    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        String   name = null;
        String   description = null;
        String   status = null;
        
        Element childElement = null;
        
        try {
            // A null element yields a null result without an exception.
            if (element != null) {

                // get the class name
                String className = element.getAttribute("class");
                
                // get the name
                childElement = DOMUtils.getFirstChild(element, "name");
                if (childElement != null) {
                    name = DOMUtils.getChildText(childElement);
                }
                
                // get the description
                childElement = DOMUtils.getFirstChild(element, "description");
                if (childElement != null) {
                    description = DOMUtils.getChildText(childElement);
                }
                
                log.debug("Step config element:" + element);
                
                // get the status
                childElement = DOMUtils.getFirstChild(element, STATUS);
                if (childElement != null) {
                    status = DOMUtils.getChildText(childElement);
                }

                // now create the instance and inject the metadata
                ClassMetaData md = ClassMetaData.get(Class.forName(className));
                FieldMetaData fmd = null;
    
                // Empty type and argument arrays ask for the no-argument constructor.
                Class[] types = new Class[0];
                Object[] args = new Object[0];
    
                // Unchecked cast. Because of erasure, a class attribute naming an unrelated type
                // fails only where the caller uses the result as T.
                result = (T) md.createNewInstance(types, args);
                
                // These lookups take Java field names, not element names. Only for status does the
                // element constant double as the field name.
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                fmd = md.getFieldMetaData("description");
                fmd.injectValue(result, description);
                
                // copy the status
                fmd = md.getFieldMetaData(STATUS);
                fmd.injectValue(result, status);
            }
        }
        catch (ClassNotFoundException e) {
            throw new MarshallingException(e);
        }
        catch (PersistenceException e) {
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
