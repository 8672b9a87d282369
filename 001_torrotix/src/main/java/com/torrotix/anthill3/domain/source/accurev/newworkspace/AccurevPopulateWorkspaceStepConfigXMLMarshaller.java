package com.torrotix.anthill3.domain.source.accurev.newworkspace;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents a specialized marshaller for the AccurevPopulateWorkspaceStepConfig class
 *
 * @param <T> the AccurevPopulateWorkspaceStepConfig type
 */
public class AccurevPopulateWorkspaceStepConfigXMLMarshaller<T extends AccurevPopulateWorkspaceStepConfig> extends PopulateWorkspaceStepConfigXMLMarshaller<T> {

    /** serial version UID */ 
    private static final long serialVersionUID = 1L;
    
    /**
     * This is the same element name the importer/exporter writes.
     */
    public static final String OVERWRITE_ON_UPDATE = "overwrite-on-update";
    
    /**
     * Marshal the workspace step config to XML
     * @param stepConfig The object to marshal
     * @param doc The XML Document
     * @return The XML Element
     */
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        Element workspaceStepConfigElement = super.marshal(stepConfig, doc);
        
        appendChildBooleanElement(workspaceStepConfigElement, OVERWRITE_ON_UPDATE, stepConfig.isOverwriteOnUpdate());
        
        return workspaceStepConfigElement;
    }

    /**
     * Unmarshal XMl element the workspace step config object
     * @param workspaceStepConfigElement the XML Element
     * @return the step config, or null if the element is null
     */
    public T unmarshal(Element workspaceStepConfigElement)
            throws MarshallingException {
        // A null element gives a null result instead of an exception.
        T stepConfig = null;
        if (workspaceStepConfigElement != null) {
            stepConfig = super.unmarshal(workspaceStepConfigElement);
            
            // This assigns the field directly, bypassing the setter, so unmarshalling never marks
            // the object dirty. Missing or non-"true" text reads as false.
            stepConfig.overwriteOnUpdate = Boolean.valueOf(DOMUtils.getFirstChildText(workspaceStepConfigElement, OVERWRITE_ON_UPDATE));
        }
        return stepConfig;
    }

}
