/*
 * Converts a HarvestApprovePackageStepConfig to and from a DOM element for persistence, adding
 * comment, package-names, process-name and is-rejected children to the parent marshaller's
 * element. marshal wraps each of the three string values in CDATA and appends it only when the
 * value is non-null, and it always appends the rejected flag. unmarshal lets the parent build the
 * object and reads whichever children exist. It then writes the four values straight into the
 * fields through ClassMetaData and FieldMetaData, looked up by field name, instead of through the
 * setters. The type parameter lets subclass configs reuse this marshaller.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HarvestApprovePackageStepConfigXMLMarshaller<T extends HarvestApprovePackageStepConfig> 
extends StepConfigXMLMarshaller<T> {
    private static final long serialVersionUID = 1L;
    
    /**
     * Protected, so subclasses can reuse the same element names.
     */
    protected static final String COMMENT = "comment";
    protected static final String PACKAGE_NAMES = "package-names";
    protected static final String PROCESS_NAME = "process-name";
    protected static final String IS_REJECTED = "is-rejected";
    
    private static final Logger log = Logger
         .getLogger(HarvestApprovePackageStepConfigXMLMarshaller.class.getName());
    
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);
        
        Element comment = doc.createElement(COMMENT);
        // A null value leaves the element out entirely; an empty string still produces an empty
        // CDATA child.
        if (stepConfig.getComment() != null) {
        	comment.appendChild(doc.createCDATASection(stepConfig.getComment()));
            result.appendChild(comment);
        }
        
        Element pkgNames = doc.createElement(PACKAGE_NAMES);
        if (stepConfig.getPackageNames() != null) {
        	pkgNames.appendChild(doc.createCDATASection(stepConfig.getPackageNames()));
            result.appendChild(pkgNames);
        }
        
        Element process = doc.createElement(PROCESS_NAME);
        if (stepConfig.getProcessName() != null) {
        	process.appendChild(doc.createCDATASection(stepConfig.getProcessName()));
            result.appendChild(process);
        }
        
        Element isRejectedElement = doc.createElement(IS_REJECTED);
    	// Written as a plain text node on every call, because a boolean is never null.
    	isRejectedElement.appendChild(doc.createTextNode(String.valueOf(stepConfig.isRejected())));
        result.appendChild(isRejectedElement);
        
        return result;
    }

    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        
        String comment = null;
        String packageNames = null;
        String processName = null;
        // A Boolean wrapper, so an absent is-rejected element leaves null rather than false.
        Boolean isRejected = null;
        Element childElement = null;
      
        try {
            // A null element skips all work and returns null without calling the parent.
            if (element != null) {
                result = super.unmarshal(element);
                
                // The runtime class named in the element's class attribute, used below to find
                // field metadata for the actual subclass.
                String className = element.getAttribute("class");
                log.debug("Step config element:" + element);
                
                childElement = DOMUtils.getFirstChild(element, COMMENT);
                if (childElement != null) {
                	comment = DOMUtils.getChildText(childElement);
                }
                
                childElement = DOMUtils.getFirstChild(element, PACKAGE_NAMES);
                if (childElement != null) {
                	packageNames = DOMUtils.getChildText(childElement);
                }
                
                childElement = DOMUtils.getFirstChild(element, PROCESS_NAME);
                if (childElement != null) {
                	processName = DOMUtils.getChildText(childElement);
                }
                
                childElement = DOMUtils.getFirstChild(element, IS_REJECTED);
                if (childElement != null) {
                	isRejected = Boolean.valueOf(DOMUtils.getChildText(childElement));
                }
                
                // retrieve the class meta data for managed class
                ClassMetaData md = ClassMetaData.get(Class.forName(className));
                
                // inject values into managed class
                FieldMetaData fmd = null;
                
                // These name strings must match the declared field names; renaming a field without
                // updating them breaks unmarshalling. Values from missing children are injected as
                // null.
                fmd = md.getFieldMetaData("comment");
                fmd.injectValue(result, comment);
                
                fmd = md.getFieldMetaData("packageNames");
                fmd.injectValue(result, packageNames);
                
                fmd = md.getFieldMetaData("processName");
                fmd.injectValue(result, processName);
                
                fmd = md.getFieldMetaData("isRejected");
                fmd.injectValue(result, isRejected);
            }
        }
        catch (ClassNotFoundException e) {
            // Reports a class attribute that names no loadable class.
            throw new MarshallingException(e);
        }
        return result;
    }
}
