/*
 * Converts a Harvest label step config to and from a DOM element, adding a package group, a
 * process name and a visibility flag to the label-step element that the superclass builds or
 * reads. marshal lets the superclass create the element, appends the package group and process
 * name as CDATA children only when they are non-null, and always appends the visibility as the
 * text "true" or "false". unmarshal lets the superclass create the object, reads the same three
 * children, and injects the values into the fields through persistence metadata for the class
 * named in the element's "class" attribute, rather than calling the setters.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML marshaller for Harvest label step config.
 */
public class HarvestLabelStepConfigXMLMarshaller <T extends HarvestLabelStepConfig> 
extends LabelStepConfigXMLMarshaller<T> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     *  The element constants
     */
    protected static final String PACKAGE_GROUP = "package-group";
    protected static final String PROCESS_NAME = "process-name";
    protected static final String IS_VISIBLE = "is-visible";

    public Element marshal(T stepConfig, Document doc)
    throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);
        
        // The element is created even when the value is null but is attached only when there is a
        // value, so a null package group writes no child and reads back as null.
        Element packageGroupElement = doc.createElement(PACKAGE_GROUP);
        if (stepConfig.getPackageGroup() != null) {
            packageGroupElement.appendChild(
                doc.createCDATASection(stepConfig.getPackageGroup()));
            result.appendChild(packageGroupElement);
        }
        
        Element processElement = doc.createElement(PROCESS_NAME);
        if (stepConfig.getProcessName() != null) {
            processElement.appendChild(
                doc.createCDATASection(stepConfig.getProcessName()));
            result.appendChild(processElement);
        }
        
        Element isVisibleElement = doc.createElement(IS_VISIBLE);
        // String.valueOf on the boolean yields "true" or "false", which Boolean.valueOf in
        // unmarshal turns back into the same value.
        isVisibleElement.appendChild(doc.createTextNode(String.valueOf(stepConfig.isVisible())));  
        result.appendChild(isVisibleElement);
        
        return result;
    }

    @SuppressWarnings("unchecked")
    public T unmarshal(Element element)
    throws MarshallingException {
        T result = null;
        String packageGroup = null;
        String processName = null;
        // Stays null when the is-visible child is absent, and that null is what gets injected.
        Boolean isVisible = null;
        
        Element childElement = null;
        
        try {
            if (element != null) {
                result = super.unmarshal(element);
                String className = element.getAttribute("class");
    
                childElement = DOMUtils.getFirstChild(element, PACKAGE_GROUP);
                if (childElement != null) {
                    packageGroup = DOMUtils.getChildText(childElement);
                }
                
                childElement = DOMUtils.getFirstChild(element, PROCESS_NAME);
                if (childElement != null) {
                    processName = DOMUtils.getChildText(childElement);
                }
                
                childElement = DOMUtils.getFirstChild(element, IS_VISIBLE);
                if (childElement != null) {
                    // Boolean.valueOf gives true only for the text "true" in any letter case; any
                    // other text, null included, gives false.
                    isVisible = Boolean.valueOf(DOMUtils.getChildText(childElement));
                }
                
                // The metadata comes from the concrete class named in the element, so a subclass
                // is resolved; an unknown name throws ClassNotFoundException, which the catch
                // below wraps in a MarshallingException.
                ClassMetaData md = ClassMetaData.get(Class.forName(className));
                FieldMetaData fmd = null;

                // These strings must match the field names declared in HarvestLabelStepConfig, so
                // renaming a field there means changing the string here as well.
                fmd = md.getFieldMetaData("packageGroup"); 
                fmd.injectValue(result, packageGroup);

                fmd = md.getFieldMetaData("processName");
                fmd.injectValue(result, processName);
                
                fmd = md.getFieldMetaData("isVisible");
                fmd.injectValue(result, isVisible);
            }
            return result;
        }
        catch (ClassNotFoundException e) {
            throw new MarshallingException(e);
        }
    }
}
