/*
 * Persists a HarvestDemotePackageStepConfig as a DOM element by adding package-names and
 * process-name children to the parent marshaller's output. marshal writes each child as CDATA only
 * when its value is non-null. unmarshal builds the object through the parent and reads whichever
 * of the two children exist. It then injects both values, null for an absent child, into the
 * fields named packageNames and processName. It finds them through the metadata of the class named
 * in the element's class attribute, so the setters are not used.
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

public class HarvestDemotePackageStepConfigXMLMarshaller<T extends HarvestDemotePackageStepConfig> 
extends StepConfigXMLMarshaller<T> {
    private static final long serialVersionUID = 1L;
    
    /**
     * Private, so unlike the approve marshaller's names these are not shared with subclasses.
     */
    private static final String PACKAGE_NAMES = "package-names";
    private static final String PROCESS_NAME = "process-name";
    
    private static final Logger log = Logger
         .getLogger(HarvestDemotePackageStepConfigXMLMarshaller.class.getName());
    
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);
        
        Element pkgNames = doc.createElement(PACKAGE_NAMES);
        // A null value means no element is appended; an empty string still yields an empty CDATA
        // child.
        if (stepConfig.getPackageNames() != null) {
        	pkgNames.appendChild(doc.createCDATASection(stepConfig.getPackageNames()));
            result.appendChild(pkgNames);
        }
        
        Element process = doc.createElement(PROCESS_NAME);
        if (stepConfig.getProcessName() != null) {
        	process.appendChild(doc.createCDATASection(stepConfig.getProcessName()));
            result.appendChild(process);
        }
        
        return result;
    }

    public T unmarshal(Element element) throws MarshallingException {
        T result = null;
        
        String packageNames = null;
        String processName = null;
        Element childElement = null;
      
        try {
            // A null element returns null without reaching the parent unmarshal.
            if (element != null) {
                result = super.unmarshal(element);
                
                String className = element.getAttribute("class");
                log.debug("Step config element:" + element);
                
                childElement = DOMUtils.getFirstChild(element, PACKAGE_NAMES);
                if (childElement != null) {
                	packageNames = DOMUtils.getChildText(childElement);
                }
                
                childElement = DOMUtils.getFirstChild(element, PROCESS_NAME);
                if (childElement != null) {
                	processName = DOMUtils.getChildText(childElement);
                }
                
                // retrieve the class meta data for managed class
                ClassMetaData md = ClassMetaData.get(Class.forName(className));
                
                // inject values into managed class
                FieldMetaData fmd = null;
                
                // These strings must match the field names declared in
                // HarvestDemotePackageStepConfig.
                fmd = md.getFieldMetaData("packageNames");
                fmd.injectValue(result, packageNames);
                
                fmd = md.getFieldMetaData("processName");
                fmd.injectValue(result, processName);
            }
        }
        catch (ClassNotFoundException e) {
            // A class attribute that cannot be loaded surfaces as a MarshallingException.
            throw new MarshallingException(e);
        }
        return result;
    }
}
