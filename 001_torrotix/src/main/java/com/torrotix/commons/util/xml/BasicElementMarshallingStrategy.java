package com.torrotix.commons.util.xml;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.persistent.XMLMarshaller;
import com.torrotix.anthill3.domain.persistent.XMLMarshallerFactory;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class BasicElementMarshallingStrategy 
extends AbstractMarshallingStrategy {
    public BasicElementMarshallingStrategy() {
        // default
    }

    @Override
    public void marshal(Object o, AnnotatedTarget target, Element rootElement) 
    throws MarshallingException {
        try {
            Document doc = rootElement.getOwnerDocument();
            
            Object value = target.get(o);
            
            if (value != null) {
                Element element = null;
                
                XMLBasicElement basicElement = (XMLBasicElement)target.getAnnotation();
                ItemMarshallingStrategy itemStrategy = (ItemMarshallingStrategy)basicElement.itemStrategy().newInstance();
                
                // This tests the value's runtime class, not the declared type, so a subclass
                // instance is written with its own marshaller. unmarshal finds that class again
                // through the class attribute.
                if (isMarshallable(value.getClass())) {
                    XMLMarshaller marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(value.getClass());
                    
                    // Marshal the instance and get the root element of it.
                    element = marshaller.marshal(value, doc);
                    
                    // If there is a need for superfluous containers, we must create one
                    // ourselves and then add the element to it...
                    if (basicElement.hasSuperfluousContainer()) {
                        // The wrapper takes the annotation's name, because the nested root carries
                        // the nested class's own name. unmarshal unwraps it by taking the first
                        // child element.
                        Element superfluousContainer = doc.createElement(basicElement.name());
                        
                        superfluousContainer.appendChild(element);
                        
                        element = superfluousContainer;
                    }
                }
                else {
                    element = doc.createElement(basicElement.name());
                    
                    String objectInstanceValue = itemStrategy.convertToString(value);
                    
                    // If the value contains markup, then we should use a CDATA section;
                    // also if the length of the data is greater than 30 characters, then
                    // use a CDATA section...
                    boolean useCDATA = objectInstanceValue.length() > 30 || objectInstanceValue.split("[<>]", 2).length > 1;
                    Text textSection;
                    if (useCDATA) {
                        textSection = doc.createCDATASection(objectInstanceValue);
                    } else {
                        textSection = doc.createTextNode(objectInstanceValue);
                    }
                    element.appendChild(textSection);
                }
                
                // Regardless of circumstances, this element must be added to 
                // the passed in root element...
                rootElement.appendChild(element);

            }
        } 
        catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            
            if (e instanceof MarshallingException) {
                throw (MarshallingException)e;
            }
            
            MarshallingException ex = new MarshallingException("Unable to marshal object: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public void unmarshal(Object o, AnnotatedTarget target, Element rootElement) 
    throws MarshallingException {
        try {
            XMLBasicElement basicElement = (XMLBasicElement)target.getAnnotation();
            ItemMarshallingStrategy itemStrategy = (ItemMarshallingStrategy)basicElement.itemStrategy().newInstance();
            
            boolean handleNonExistentElement = false;
            // A marker interface on the item strategy lets it produce a value even when the
            // element is absent. In that case it receives null text.
            if (itemStrategy instanceof HandleNonExistentElement) {
                handleNonExistentElement = true;
            }
            
            Element childElement = DOMUtils.getFirstChild(rootElement, basicElement.name());
            Object value = null;
            
            if (childElement != null || handleNonExistentElement) {
                // If there is a superfluous container which was used by the marshaller,
                // then we must retrieve the child element underneath it -- this has to
                // match up with what the marshal method does...
                if(childElement != null && basicElement.hasSuperfluousContainer()) {
                    childElement = DOMUtils.getFirstChildElement(childElement);
                }

                // This is checked again because a container with no child element leaves
                // childElement null.
                if (childElement != null || handleNonExistentElement) {
                    Class targetType = target.getType();

                    // If this element is potentially marshallable, then look for an attribute on the 
                    // element 'class' -- if present, we should use that class type instead of the target
                    // type that was passed in...
                    if (childElement != null) {
                        String classAttrib = childElement.getAttribute("class");
                        if (!StringUtil.isEmpty(classAttrib)) {
                            targetType = resolveElementClass(classAttrib, targetType);
                        }
                    }
                    
                    if (childElement != null && isMarshallable(targetType)) {
                        XMLMarshaller marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(targetType);
                        
                        value = marshaller.unmarshal(childElement);
                    }
                    else {
                        value = itemStrategy.convertToObject(
                                targetType, 
                                childElement == null ? null : DOMUtils.getChildText(childElement));
                    }
                }
            }
            
            // This runs even when nothing was found, so a missing element without the marker sets
            // the target to null.
            target.set(o, value);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            
            if (e instanceof MarshallingException) {
                throw (MarshallingException)e;
            }
            
            MarshallingException ex = new MarshallingException("Unable to unmarshal object: " + e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * The class named in the XML must be assignable to the declared type and marshallable;
     * otherwise this throws MarshallingException. The class is loaded through this class's loader
     * without being initialized.
     */
    private Class resolveElementClass(String className, Class declaredType)
    throws ClassNotFoundException, MarshallingException {
        Class klass = Class.forName(className, false, BasicElementMarshallingStrategy.class.getClassLoader());
        if (!declaredType.isAssignableFrom(klass) || !isMarshallable(klass)) {
            throw new MarshallingException(
                "Class '" + className + "' is not a marshallable type assignable to '" +
                declaredType.getName() + "'.");
        }
        return klass;
    }
}
