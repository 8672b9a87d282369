/*
 * Converts a life-cycle model to and from an XML element that records only the model's concrete
 * class name. marshal writes a life-cycle-model element with a class attribute. unmarshal reads
 * that attribute back, loads the class and builds an instance through ClassMetaData. No other
 * model state travels through this XML.
 */
package com.torrotix.anthill3.domain.lifecycle;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LifeCycleModelXMLMarshaller extends AbstractXMLMarshaller {
    private static final String CLASS = "class";
    private static final String LIFE_CYCLE_MODEL = "life-cycle-model";

    /** 
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;

        // Any other object, including null, yields a null element rather than an exception.
        if (o instanceof LifeCycleModel) {
            LifeCycleModel lcm = (LifeCycleModel)o;
            
            result = doc.createElement(LIFE_CYCLE_MODEL);
            // The runtime class name is stored, so a subclass of LifeCycleModel is recreated as
            // that subclass.
            result.setAttribute(CLASS, lcm.getClass().getName());
        }
        
        return result;
    }

    /** 
     * @see com.torrotix.anthill3.domain.persistent.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        LifeCycleModel result = null;
        
        try {
            // A null element, or one whose tag differs, yields null; the class attribute is read
            // only for a matching tag.
            if ((element != null) && (element.getTagName().equals(LIFE_CYCLE_MODEL))) {
                String className = DOMUtils.getAttribute(element, CLASS);
                
                Class clazz = Class.forName(className);
                ClassMetaData cmd = ClassMetaData.get(clazz);
    
                // instantiate through the (boolean isNew) constructor as an existing object
                Class[] types = { Boolean.TYPE };
                Object[] args = { Boolean.FALSE} ;
                
                result = (LifeCycleModel) cmd.createNewInstance(types, args);
            }
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
        return result;
    }
}
