/*
 * Stores a VssModule as a vss-project-config element and reads it back. marshal writes the project
 * and the label script as CDATA children of that element. unmarshal finds the same children by
 * name and injects their text into a new VssModule through the persistence metadata for its
 * project and label fields. No state is kept between calls, so one marshaller can serve any number
 * of modules.
 */
package com.torrotix.anthill3.domain.repository.vss;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VssModuleXMLMarshaller extends AbstractXMLMarshaller {

    private static final String VSS_MODULE = "vss-project-config";

    private static final String PROJECT = "project";
    
    /**
     * Element name for the label script; on unmarshal its text goes into the field named label,
     * not labelScript.
     */
    private static final String LABEL = "label-script";


    /**
     * Constructor.
     */
    public VssModuleXMLMarshaller() {
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object o, Document doc) {
        Element result = null;
        VssModule vssModule = null;
        
        // Null or any object that is not a VssModule yields a null element.
        if ((o != null) && (o instanceof VssModule)) {
            vssModule = (VssModule) o;
            result = doc.createElement(VSS_MODULE);
            
            // The project element is always written, and is empty when the project is null, while
            // the label element below is appended only when a label script is set; unmarshal
            // handles both cases because it skips missing children.
            Element projectElement = doc.createElement(PROJECT);
            if (vssModule.getProject() != null) {
                // CDATA keeps characters such as < and & in the project path as written, without
                // entity escaping.
                projectElement.appendChild(
                        doc.createCDATASection(vssModule.getProject()));
            }
            result.appendChild(projectElement);
            
            Element labelElement = doc.createElement(LABEL);
            if (vssModule.getLabelScript() != null) {
                labelElement.appendChild(doc.createCDATASection(
                        vssModule.getLabelScript()));
                result.appendChild(labelElement);
            }
        }
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) {
        Element childElement;
        VssModule result = null;

        ClassMetaData cmd = ClassMetaData.get(VssModule.class);
        
        FieldMetaData fmd = null;
        try {
            // A null element gives a null result; otherwise a module is returned even when both
            // children are missing.
            if (element != null) {
                result = new VssModule();
                
                childElement = DOMUtils.getFirstChild(element, PROJECT);
                if (childElement != null) {
                    fmd = cmd.getFieldMetaData("project");
                    fmd.injectValue(result, DOMUtils.getChildText(childElement));
                }
                
                childElement = DOMUtils.getFirstChild(element, LABEL);
                if (childElement != null) {
                    fmd = cmd.getFieldMetaData("label");
                    fmd.injectValue(result, DOMUtils.getChildText(childElement));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#setTargetClass(java.lang.Class)
     */
    public void setTargetClass(Class targetClass) {        
    }

}
