/*
 * Maps a VaultRepository to and from a "vault-repository-config" element. marshal writes the
 * description, host, repository, command path, user name, password script and SSL flag as text
 * children, then the password through appendChildPasswordElement. unmarshal creates a
 * VaultRepository with false passed to its constructor and injects each child into the matching
 * field through ClassMetaData. The injection helpers handle text, password and boolean values.
 * Failures in the password step or in unmarshal are rethrown as MarshallingException.
 */
package com.torrotix.anthill3.domain.repository.vault;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.RepositoryXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VaultRepositoryXMLMarshaller extends RepositoryXMLMarshaller {
    /**
     * Both directions share these tag names, so changing one also changes which element unmarshal
     * looks for.
     */
    private static final String SVN_REPO_CONFIG = "vault-repository-config";
    private static final String DESC = "description";
    private static final String HOST = "host";
    private static final String REPOSITORY = "repository";
    private static final String COMMAND_PATH = "command-path";
    private static final String USER_NAME = "user-name";
    private static final String PASS = "password";
    private static final String PASS_SCRIPT = "passwordScript";
    private static final String USE_SSL = "use-ssl";
    
    public Element marshal(Object o, Document doc) 
    throws MarshallingException {
        Element result = null;
        VaultRepository repo = null;
        
        // Null or any other type returns null instead of an element.
        if (o == null || !(o instanceof VaultRepository)) {
            return result;
        }

        repo = (VaultRepository) o;
        
        result = doc.createElement(SVN_REPO_CONFIG);

        appendChildTextElement(result, DESC, repo.getDescription());
        appendChildTextElement(result, HOST, repo.getHost());
        appendChildTextElement(result, REPOSITORY, repo.getRepository());
        appendChildTextElement(result, COMMAND_PATH, repo.getCommandPath());
        appendChildTextElement(result, USER_NAME, repo.getUserName());
        // The password script goes out through the ordinary text helper, while the password alone
        // goes through appendChildPasswordElement below.
        appendChildTextElement(result, PASS_SCRIPT, repo.getPasswordScript());
        // The flag is written as "true" or "false" and read back by injectChildElementBoolean.
        appendChildTextElement(result, USE_SSL, String.valueOf(repo.isUsingSSL()));

        try {
            // The password is written last, and only this step is guarded, so its exceptions come
            // back as MarshallingException.
            appendChildPasswordElement(result, PASS, repo.getPassword());
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
        
        return result;
    }

    public Object unmarshal(Element element) 
    throws MarshallingException {
        VaultRepository result = null;
        
        try {
            if (element != null) {
                result = new VaultRepository(false);
                
                // Metadata is looked up from the instance, and each getFieldMetaData name must
                // match a VaultRepository field.
                ClassMetaData md = ClassMetaData.getFor(result);
                
                injectChildElementText(element, DESC, result,
                        md.getFieldMetaData("description"));
                injectChildElementText(element, HOST, result,
                        md.getFieldMetaData("host"));
                injectChildElementText(element, REPOSITORY, result,
                        md.getFieldMetaData("repository"));
                injectChildElementText(element, COMMAND_PATH, result,
                        md.getFieldMetaData("commandPath"));
                injectChildElementText(element, USER_NAME, result,
                        md.getFieldMetaData("userName"));
                injectChildElementText(element, PASS_SCRIPT, result, 
                        md.getFieldMetaData("passwordScript"));
                // The password is read with the password-specific helper, matching how marshal
                // wrote it.
                injectChildElementPassword(element, PASS, result, 
                        md.getFieldMetaData("password"));
                injectChildElementBoolean(element, USE_SSL, result, 
                        md.getFieldMetaData("usingSSL"));
            }
            
            return result;
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
    }
}
