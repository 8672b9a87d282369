package com.torrotix.anthill3.domain.source.vault;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extends the populate-workspace XML mapping with a clean-workspace boolean child. marshal lets
 * the superclass build the element and then appends the flag. unmarshal lets the superclass build
 * the object, then looks up the concrete class named in the element's class attribute and injects
 * the flag into its cleanWorkspace field.
 */
public class VaultPopulateWorkspaceStepConfigXMLMarshaller<T extends VaultPopulateWorkspaceStepConfig>
    extends PopulateWorkspaceStepConfigXMLMarshaller<T>
{
    /** SVUID */
    private static final long serialVersionUID = 1L;
    




    /** The clean workspace element name */
    public static final String CLEAN_WORKSPACE = "clean-workspace";

    
    /**
     * Marshals the step config to XML.
     * 
     * @param stepConfig the step config to marshal
     * @param doc the XML document containing the element
     * 
     * @return the resulting Element
     */
    public Element marshal(T stepConfig, Document doc)
        throws MarshallingException
    {
        Element result = super.marshal(stepConfig, doc);
        
        // Appended after everything the superclass wrote, as a child named by CLEAN_WORKSPACE.
        appendChildBooleanElement(result, CLEAN_WORKSPACE, stepConfig.getCleanWorkspace());
        
        return result;
    }
    
    public T unmarshal(Element element)
        throws MarshallingException
    {
        T result = null;
        
        try {
            // A null element yields null without calling the superclass.
            if (element != null) {
                result = super.unmarshal(element);

                // Metadata is resolved from the class named in the element, so a subclass's field
                // is found through that class.
                String className = element.getAttribute("class");
                ClassMetaData md = ClassMetaData.get(className);

                FieldMetaData fmd = md.getFieldMetaData("cleanWorkspace");
                
                injectChildElementBoolean(element, CLEAN_WORKSPACE, result, fmd);
            }
        }
        catch (ClassNotFoundException e) {
            // An unknown class name surfaces as a MarshallingException.
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
