package com.torrotix.anthill3.domain.step;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistentDependent;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshalls a <code>StepConfig</code> subclass.
 */
public abstract class StepConfigXMLMarshaller<T extends StepConfig>
extends AbstractXMLMarshaller<T> {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    /** Logger. */
    private static final Logger log = Logger.getLogger(StepConfigXMLMarshaller.class);
    
    /** Version id for serialization. */
    private static final long serialVersionUID = 6717236205739138774L;
    
    /** Name for step configs. */
    public static final String STEP_CONFIG = "step-config";
    
    /** Name for the attribute that identifies the class for the step config. */
    protected static final String CLASS = "class";
    
    /** Name for the attribute that identifies the name for the step config. */
    protected static final String NAME = "name";
    
    /** Name for the attribute that identifies the description for the step config. */
    protected static final String DESCRIPTION = "description";
    
    /** Name for the element that holds the associated object. */
    protected static final String ASSOCIATED_OBJECT = "associated-object";
    
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * Marshalls data from a <code>StepConfig</code> and returns the corresponding DOM Element.
     * 
     * @param  stepConfig The input <code>StepConfig</code>.
     * @param  doc        DOM Document. 
     * 
     * @return Element that contains the information for the input <code>StepConfig</code>.
     */
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        // The element carries the runtime class name of the step config, which is the concrete
        // subclass rather than T. unmarshal reads it back from the CLASS attribute to pick the
        // class to instantiate.
        Element result = null;
        
        // Create the top level element
        result = doc.createElement(STEP_CONFIG);
        
        // Add the class of the step config
        result.setAttribute(CLASS, stepConfig.getClass().getName());
        
        // The associated-object wrapper is written only when an associated object exists.
        // unmarshal treats a missing wrapper as "no associated object" and uses the no-argument
        // constructor.
        if (stepConfig.getObjectWithStepConfig() != null) {
            Object associated = stepConfig.getObjectWithStepConfig();
            
            XMLMarshallerFactory factory = XMLMarshallerFactory.getInstance();
            @SuppressWarnings("rawtypes")
            XMLMarshaller marshaller = factory.getXMLMarshaller(associated);
            
            Element associatedObject = doc.createElement(ASSOCIATED_OBJECT);
            // The class name goes on the wrapper rather than on the object's own element, because
            // unmarshal needs it to look up the right marshaller before it reads that element.
            associatedObject.setAttribute(CLASS, associated.getClass().getName());
            
            @SuppressWarnings("unchecked")
            Element objectElement = marshaller.marshal(associated, doc);
            // The wrapper holds exactly one child element, and unmarshal reads it back as the
            // first child element.
            associatedObject.appendChild(objectElement);
            result.appendChild(associatedObject);
        }
        
        return result;
    }
    
    /**
     * Unmarshalls a DOM Element into a <code>StepConfig</code>.
     * 
     * @param  element The <code>DOM Element</code> to unmarshall.
     * 
     * @return <code>StepConfig</code> object.
     */
    @SuppressWarnings("unchecked")
    public T unmarshal(Element element)
    throws MarshallingException {
        // Stays null when the element is null, so a null element gives a null result rather than
        // an exception.
        StepConfig result = null;
        try {
            if (element != null) {
                String className = element.getAttribute(CLASS);
                
                log.debug("Step config element:" + element);
                
                Object associatedObject = null;
                Element childElement = DOMUtils.getFirstChild(element, ASSOCIATED_OBJECT);
                if (childElement != null) {
                    log.debug("Associated object element: " + childElement);
                    
                    // An unknown class name surfaces as ClassNotFoundException, which is rethrown
                    // below as MarshallingException.
                    Class clazz = Class.forName(childElement.getAttribute(CLASS));
                    
                    XMLMarshallerFactory factory = XMLMarshallerFactory.getInstance();
                    @SuppressWarnings("rawtypes")
                    XMLMarshaller marshaller = factory.getXMLMarshaller(clazz);
                    
                    Element objectElement = DOMUtils.getFirstChildElement(childElement);
                    
                    associatedObject = marshaller.unmarshal(objectElement);
                }
                
                ClassMetaData md = ClassMetaData.get(Class.forName(className));
                
                Class[] types = null;
                Object[] args = null;
                // With an associated object, a constructor taking exactly its runtime class is
                // tried first. A constructor declared with a supertype parameter may therefore not
                // be found by these types.
                if (associatedObject != null) {
                    types = new Class[] { associatedObject.getClass() };
                    args = new Object[] { associatedObject };
                }
                else {
                    types = new Class[] {};
                    args = new Object[] {};
                }
                try {
                    result = (StepConfig) md.createNewInstance(types, args);
                }
                catch (Exception e) {
                    // If no matching constructor is found, the step config is created with the
                    // no-argument constructor instead. The associated object is then not passed
                    // in, but it is still linked back through setOwner below.
                    System.err.println("First try failed: " + e.toString());
                    e.printStackTrace();
                    
                    // Retry with an empty argument list
                    types = new Class[] {};
                    args = new Object[] {};
                    result = (StepConfig) md.createNewInstance(types, args);
                }
                
                // The owner is set after construction, so a dependent associated object points at
                // the new step config whichever constructor was used.
                if (associatedObject instanceof PersistentDependent) {
                    ((PersistentDependent)associatedObject).setOwner(result);
                }
            }
        }
        catch (ClassNotFoundException e) {
            throw new MarshallingException(e);
        }
        catch (PersistenceException e) {
            throw new MarshallingException(e);
        }
        
        return (T)result;
    }
}
