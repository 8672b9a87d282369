/*
 * Converts a Harvest promote-package step config to and from a DOM element, on top of the common
 * step-config element handled by the superclass. marshal appends the package names and the process
 * name as CDATA children, each only when it is non-null, so an absent value leaves no element.
 * unmarshal lets the superclass create the object, reads the two children if they are present, and
 * injects their text into the packageNames and processName fields through persistence metadata for
 * the class named in the element's "class" attribute, rather than calling the setters.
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

/**
 * The XML marshaller for Harvest promote package step config.
 */
public class HarvestPromotePackageStepConfigXMLMarshaller <T extends HarvestPromotePackageStepConfig> 
extends StepConfigXMLMarshaller<T> {
    
    private static final long serialVersionUID = 1L;
    /**
     *  The element constants
     */
    protected static final String PACKAGE_NAMES = "package-names";
    protected static final String PROCESS_NAME = "process-name";
    private static final Logger log = Logger.getLogger(HarvestPromotePackageStepConfigXMLMarshaller.class.getName());

    public Element marshal(T stepConfig, Document doc)
    throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);
        
        // The element is created unconditionally but attached only for a non-null value, so a null
        // round-trips as a missing element and comes back as null.
        Element packageNamesElement = doc.createElement(PACKAGE_NAMES);
        if (stepConfig.getPackageNames() != null) {
            packageNamesElement.appendChild(
                doc.createCDATASection(stepConfig.getPackageNames()));
            result.appendChild(packageNamesElement);
        }
        
        Element processElement = doc.createElement(PROCESS_NAME);
        if (stepConfig.getProcessName() != null) {
            processElement.appendChild(
                doc.createCDATASection(stepConfig.getProcessName()));
            result.appendChild(processElement);
        }
        
        return result;
    }

    @SuppressWarnings("unchecked")
    public T unmarshal(Element element)
    throws MarshallingException {
        T result = null;
        String packageNames = null;
        String processName = null;
        
        Element childElement = null;
        
        try {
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
                
                // Class.forName on the name taken from the element resolves the concrete subclass;
                // an unknown name throws ClassNotFoundException, which is rethrown as
                // MarshallingException.
                ClassMetaData md = ClassMetaData.get(Class.forName(className));
                FieldMetaData fmd = null;

                // A missing child leaves its local null, and that null is injected; the strings
                // must match the field names declared in HarvestPromotePackageStepConfig.
                fmd = md.getFieldMetaData("packageNames"); 
                fmd.injectValue(result, packageNames);

                fmd = md.getFieldMetaData("processName");
                fmd.injectValue(result, processName);
                
            }
            return result;
        }
        catch (ClassNotFoundException e) {
            throw new MarshallingException(e);
        }
    }
}
