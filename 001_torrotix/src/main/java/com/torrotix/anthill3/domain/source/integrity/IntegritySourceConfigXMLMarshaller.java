/*
 * Persists an Integrity source config as a "source-config" element and rebuilds it from one.
 * marshal records the runtime class name in a class attribute, adds the common elements, then four
 * text children. unmarshal creates a config with isNew false, injects the common elements, then
 * injects each of the four fields by name through class metadata. The element names match those
 * used by the XML importer-exporter.
 */
package com.torrotix.anthill3.domain.source.integrity;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IntegritySourceConfigXMLMarshaller 
        extends SourceConfigXMLMarshaller {
    
//------------------------------------------------------------------------------------------
    private static final String PROJECT_FILE_NAME = "project-file-name";
    private static final String PROJECT_DIR = "project-dir";
    
    private static final String BRANCH_NAME = "branch-name";
    private static final String TAG_NAME = "tag-name";

//----------------------------------------------------------------------------------------------
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        
        IntegritySourceConfig integritySource = null;
        
        // A null object gives a null element rather than an empty one.
        if (o != null) {
            integritySource = (IntegritySourceConfig)o;
            
            result = doc.createElement("source-config");
            // Records the runtime class, which may be a subclass, although unmarshal always builds
            // a plain IntegritySourceConfig.
            result.setAttribute("class", integritySource.getClass().getName());
            
            appendCommonElements(result, integritySource);
            
            appendChildTextElement(result, PROJECT_FILE_NAME, integritySource.getProjectFileName());
            appendChildTextElement(result, PROJECT_DIR, integritySource.getProjectDir());
            
            appendChildTextElement(result, TAG_NAME, integritySource.getTag());
            appendChildTextElement(result, BRANCH_NAME, integritySource.getBranch());
        }
        
        return result;
    }

//----------------------------------------------------------------------------------------------
    public Object unmarshal(Element element) throws MarshallingException {
        // Stays null when the element is null, and that null is returned without error.
        IntegritySourceConfig result = null;
        
        ClassMetaData md = ClassMetaData.get(IntegritySourceConfig.class);
        
        
        try {
            if (element != null) {
                // Always an IntegritySourceConfig, whatever class attribute the element carries.
                result = new IntegritySourceConfig(false);
                
                injectCommonElements(element, result, md);
                
                // The field names passed to getFieldMetaData must stay in step with the fields
                // declared in IntegritySourceConfig, or these values will not reach the object.
                injectChildElementText(
                    element,
                    PROJECT_FILE_NAME,
                    result,
                    md.getFieldMetaData("projectFileName"));
                
                injectChildElementText(
                    element,
                    PROJECT_DIR,
                    result,
                    md.getFieldMetaData("projectDir"));
                
                injectChildElementText(
                        element,
                        TAG_NAME,
                        result,
                        md.getFieldMetaData("tag"));
                    
                injectChildElementText(
                    element,
                    BRANCH_NAME,
                    result,
                    md.getFieldMetaData("branch"));
                    
                }
        } catch (Exception e) {
            // Any exception raised while building or filling the config is wrapped in a
            // MarshallingException, so callers only see that one type.
            throw new MarshallingException(e);
        }
        
        return result;
    }
}
