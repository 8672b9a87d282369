/*
 * Reads and writes the XML for TFS populate-workspace configs by extending the base marshaller
 * with one boolean child element. marshal lets the base build the element and then appends
 * clean-workspace. unmarshal lets the base create the object, then looks up field metadata for the
 * class named in the element's "class" attribute and sets cleanWorkspace from the child.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TfsPopulateWorkspaceStepConfigXMLMarshaller<T extends TfsPopulateWorkspaceStepConfig> 
       extends PopulateWorkspaceStepConfigXMLMarshaller<T> {
    private static final long serialVersionUID = 1L;

    public static final String CLEAN_WORKSPACE = "clean-workspace";
    
    public TfsPopulateWorkspaceStepConfigXMLMarshaller() {
        super();
    }
    
	@Override
	public Element marshal(T stepConfig, Document doc)
			throws MarshallingException {
		
		Element result = super.marshal(stepConfig, doc);
		// Appended after the base content, so the flag is the last child of the step config
		// element.
		appendChildBooleanElement(result, CLEAN_WORKSPACE, stepConfig.getCleanWorkspace());
		
		return result;
	}
	
    @Override
    public T unmarshal(Element element) 
            throws MarshallingException {

        // A null element skips all work and returns null.
        T result = null;
        
        try {
            if (element != null) {
                result = super.unmarshal(element);
                
                // The metadata is looked up for the concrete class in the XML, not for T, so
                // subclasses resolve their own cleanWorkspace field.
                String className = element.getAttribute("class");
                ClassMetaData md = ClassMetaData.get(className);
                FieldMetaData fmd = md.getFieldMetaData("cleanWorkspace");
                // The boolean is written into the field through its metadata rather than through
                // setCleanWorkspace, so no dirty marking happens here.
                injectChildElementBoolean(element, CLEAN_WORKSPACE, result,
                    fmd);
            }

            return result;
        }
        catch (ClassNotFoundException e) {
            // An unknown class name in the "class" attribute is wrapped and reported as a
            // MarshallingException.
            throw new MarshallingException(e); 
        }
    }
}
