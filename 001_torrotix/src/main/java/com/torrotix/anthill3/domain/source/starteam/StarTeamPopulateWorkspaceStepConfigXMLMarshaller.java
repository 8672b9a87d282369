/*
 * Reads and writes StarTeam populate-workspace step configs as XML, adding the clean-workspace
 * flag to what PopulateWorkspaceStepConfigXMLMarshaller handles. marshal appends a
 * "clean-workspace" boolean child to the element the superclass produced. unmarshal lets the
 * superclass create the config, then injects that child into the cleanWorkspace field, which it
 * looks up by name in the class metadata.
 */
package com.torrotix.anthill3.domain.source.starteam;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML marshaller for the StarTeamPopulateWorkspaceStepConfig
 */
public class StarTeamPopulateWorkspaceStepConfigXMLMarshaller<T extends StarTeamPopulateWorkspaceStepConfig> 
    extends PopulateWorkspaceStepConfigXMLMarshaller<T> {
    
   private static final long serialVersionUID = 1L;
    
   public static final String CLEAN_WORKSPACE = "clean-workspace";
    
    /**
     * Constructor
     */
    public StarTeamPopulateWorkspaceStepConfigXMLMarshaller() {
    }
    

    /**
     * @see com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller#marshal(com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig, org.w3c.dom.Document)
     */
    public Element marshal(T stepConfig,
                Document doc) 
        throws MarshallingException {
        
        Element result = null;

        // The base element is built first, and the flag is appended after its content.
        result = super.marshal(stepConfig, doc);
        
        appendChildBooleanElement(result, CLEAN_WORKSPACE, stepConfig.getCleanWorkspace());
        
        return result;
    }
    

    /**
     * @see com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public T unmarshal(Element element)
        throws MarshallingException {

        T result = null;

        try {
            if (element != null) {
                result = super.unmarshal(element);
                
                String className = element.getAttribute("class");
                // The metadata comes from the element's "class" attribute, so the field is
                // resolved on the class the XML names. A name that cannot be loaded raises
                // ClassNotFoundException, which is rethrown as MarshallingException.
                ClassMetaData md = ClassMetaData.get(className);
                
                FieldMetaData fmd = null;

                // "cleanWorkspace" must match the field name in
                // StarTeamPopulateWorkspaceStepConfig for the injection to find it.
                fmd = md.getFieldMetaData("cleanWorkspace");
                injectChildElementBoolean(element, CLEAN_WORKSPACE, result, fmd);
            }
            
            // A null element yields null.
            return result;
        }
        catch (ClassNotFoundException e) {
            throw new MarshallingException(e);
        }
    }

}
