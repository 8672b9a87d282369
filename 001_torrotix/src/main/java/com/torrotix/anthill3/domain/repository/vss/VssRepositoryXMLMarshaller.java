/*
 * Persists a VssRepository as a vss-repository-config element and restores it. marshal appends one
 * text child for each setting, plus a password child written by appendChildPasswordElement.
 * unmarshal creates a repository marked not new and injects the text of each child into the
 * matching field through ClassMetaData. The child names in the constants tie the two methods
 * together, and any failure in either direction is raised as a MarshallingException.
 */
package com.torrotix.anthill3.domain.repository.vss;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.RepositoryXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VssRepositoryXMLMarshaller extends RepositoryXMLMarshaller {
    
    private static final String VSS_REPO_CONFIG = "vss-repository-config";
    private static final String DESC = "description";
    private static final String ROOT = "root";
    private static final String COMMAND_PATH = "command-path";
    private static final String USER_NAME = "user-name";
    private static final String PASS = "password";
    /**
     * This child name is in camel case, unlike its hyphenated siblings, and marshal and unmarshal
     * must use exactly the same string.
     */
    private static final String PASS_SCRIPT = "passwordScript";
    
    //**************************************************************************
    // Public Methods
    //**************************************************************************
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        VssRepository repo = null;
        
        // Null or an object that is not a VssRepository gives a null element instead of an error.
        if ((o != null) && (o instanceof VssRepository)) {
            repo = (VssRepository) o;
            
            // create self
            result = doc.createElement(VSS_REPO_CONFIG);
            appendChildTextElement(result, DESC, repo.getDescription());
            appendChildTextElement(result, ROOT, repo.getRoot());
            appendChildTextElement(result, COMMAND_PATH, repo.getCommandPath());
            appendChildTextElement(result, USER_NAME, repo.getUsername());
            
            // this is the password stored as a script
            appendChildTextElement(result, PASS_SCRIPT, repo.getPasswordScript());
            
            try {
                // Only the plain password goes through the password helper; the password script
                // above is written as ordinary text.
                appendChildPasswordElement(result, PASS, repo.getPassword());
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        VssRepository result = null;
        
        try {
            if (element != null) {
                // Built with isNew set to false, so it is marked as a stored repository being
                // restored, not a newly created one.
                result = new VssRepository(false);
                ClassMetaData md = ClassMetaData.get(VssRepository.class);
                
                // The strings passed to getFieldMetaData are field names, not element names; root,
                // commandPath, username, passwordScript and password match fields declared in
                // VssRepository, so renaming one of those fields breaks this lookup.
                injectChildElementText(element, DESC, result, 
                        md.getFieldMetaData("description"));
                injectChildElementText(element, ROOT, result, 
                        md.getFieldMetaData("root"));
                injectChildElementText(element, COMMAND_PATH, result, 
                        md.getFieldMetaData("commandPath"));
                injectChildElementText(element, USER_NAME, result, 
                        md.getFieldMetaData("username"));
                injectChildElementText(element, PASS_SCRIPT, result, 
                        md.getFieldMetaData("passwordScript"));
                injectChildElementPassword(element, PASS, result, 
                        md.getFieldMetaData("password"));
            }
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
        
        return result;
    }
 
}
