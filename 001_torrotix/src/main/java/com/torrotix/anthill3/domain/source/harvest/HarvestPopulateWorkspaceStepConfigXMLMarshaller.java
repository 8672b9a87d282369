/*
 * Converts a Harvest populate-workspace step config to and from a DOM element, adding a process
 * name and a clean-workspace flag to what the parent marshaller writes and reads. The process name
 * is written as CDATA only when it is non-null, while the flag is written every time through an
 * inherited helper. On reading, the parent builds the object, and each value is then injected into
 * its field through persistence metadata for the class named in the element's "class" attribute.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML marshaller for Harvest populate workspace step config.
 */
public class HarvestPopulateWorkspaceStepConfigXMLMarshaller <T extends HarvestPopulateWorkspaceStepConfig> 
extends PopulateWorkspaceStepConfigXMLMarshaller<T> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     *  The element constants
     */
    private static final String PROCESS_NAME = "process-name";
    public static final String CLEAN_WORKSPACE = "clean-workspace";

    public Element marshal(T stepConfig, Document doc)
    throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);
        
        Element processElement = doc.createElement(PROCESS_NAME);
        if (stepConfig.getProcessName() != null) {
            processElement.appendChild(
                doc.createCDATASection(stepConfig.getProcessName()));
            result.appendChild(processElement);
        }

        appendChildBooleanElement(result, CLEAN_WORKSPACE, stepConfig.getCleanWorkspace());
        
        return result;
    }

    public T unmarshal(Element element)
    throws MarshallingException {
        T result = null;
        
        try {
            if (element != null) {
                result = super.unmarshal(element);
                String className = element.getAttribute("class");
                // The class name comes from the element, so the fields of the concrete subclass
                // are the ones resolved.
                ClassMetaData md = ClassMetaData.get(className);
                FieldMetaData fmd = null;

                fmd = md.getFieldMetaData("processName");
                injectChildElementText(element, PROCESS_NAME, result, fmd);
                
                // These field names must match the fields declared in
                // HarvestPopulateWorkspaceStepConfig.
                fmd = md.getFieldMetaData("cleanWorkspace");
                injectChildElementBoolean(element, CLEAN_WORKSPACE, result, fmd);
            }
            return result;
        }
        catch (ClassNotFoundException e) {
            throw new MarshallingException(e);
        }
    }
}
