/*
 * Marshals and unmarshals Synergy populate-workspace configs to XML. It first lets the parent
 * handle the inherited fields, then adds or reads one boolean clean-workspace child. The generic
 * type lets subclasses of the config reuse this marshaller.
 */
package com.torrotix.anthill3.domain.source.synergy;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extended persistence marshaller/un-marshaller for SynergyPopulateWorkspaceStepConfig objects. 
 * These are configurations for the <code>{@link SynergyPopulateWorkspaceStep}</code> class.
 */
public class SynergyPopulateWorkspaceStepConfigXMLMarshaller<T extends SynergyPopulateWorkspaceStepConfig>
    extends PopulateWorkspaceStepConfigXMLMarshaller<T> {
    private static final long serialVersionUID = 1L; 
    
    public static final String CLEAN_WORKSPACE = "clean-workspace";
    
    public Element marshal(T stepConfig, Document doc) throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);
        
        // The flag is always written, true or false, after the elements produced by super.marshal.
        appendChildBooleanElement(result, CLEAN_WORKSPACE, 
                                  stepConfig.getCleanWorkspace());

        return result;
    }
    
    
    public T unmarshal(Element element) throws MarshallingException {
        // A null element yields null without calling the parent.
        T result = null;
        
        try {
            if (element != null) {
                result = super.unmarshal(element);
                
                // Metadata is looked up from the class attribute rather than this config type, so
                // the cleanWorkspace field is found even when the element describes a subclass.
                String className = element.getAttribute("class");
                ClassMetaData md =  ClassMetaData.get(className);
                FieldMetaData fmd = null;
                
                // clean workspace
                fmd = md.getFieldMetaData("cleanWorkspace");
                injectChildElementBoolean(element, CLEAN_WORKSPACE, 
                         result, fmd);
            }
        } catch (ClassNotFoundException e) {
            // An unknown class name in the class attribute surfaces as a MarshallingException.
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
