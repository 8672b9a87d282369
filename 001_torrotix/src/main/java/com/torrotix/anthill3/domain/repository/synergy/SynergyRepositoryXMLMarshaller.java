/*
 * Persists a SynergyRepository as a "synergy-repository-config" element and reads it back. marshal
 * writes the base repository elements, then one child per Synergy setting, with the password
 * written through the password helper and flags as boolean elements. unmarshal creates a non-new
 * repository, reads the base elements, then injects each child into the field named by its string
 * in ClassMetaData. Both directions share the same element-name constants, and any failure
 * surfaces as MarshallingException.
 */
package com.torrotix.anthill3.domain.repository.synergy;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.RepositoryXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SynergyRepositoryXMLMarshaller extends RepositoryXMLMarshaller<SynergyRepository> {

    
    /**
     * serial id
     */
    private static final long serialVersionUID = 1L;

    /**
     * Synergy repository element
     */
    protected static final String SYNERGY_REPO_CONFIG = "synergy-repository-config";
    
    /**
     * description element
     */
    protected static final String DESC = "description";
    
    /**
     * hostname element
     */
    protected static final String HOSTNAME = "hostname";
    
    /**
     * Path to synergy command
     */
    protected static final String COMMAND_PATH = "command-path";
    
    /**
     * Synergy user name
     */
    protected static final String USER_NAME = "usernname";
    
    /**
     * Synergy user password
     */
    protected static final String PASS = "password";
    
    
    /**
     * password script full path
     */
    protected static final String PASS_SCRIPT = "passwordScript";
    
    /**
     * Synergy role
     */
    protected static final String ROLE = "role";
    
    /**
     * Path to database to use for synergy in this repo
     */
    protected static final String DATABASE_PATH = "database-path";
    
    /**
     * Date format to use for synergy
     */
    protected static final String DATE_FORMAT = "date-format";
    
    /**
     * Path to the home directory of Synergy
     */
    protected static final String HOME_DIR = "home-dir";
    
    /**
     * Path to the database info directory of Synergy
     */
    protected static final String DB_INFO_DIR = "db-info-dir";
    
    /**
     * Whether or not a persistent session should be maintained(kept open) after synergy commands are executed
     */
    protected static final String MAINTAIN_SESSION = "maintain-session";
    
    /**
     * use the remote client 
     */
    protected static final String USE_REMOTE_CLIENT = "use-remote-client";

    public Element marshal(SynergyRepository repo, Document doc)
            throws MarshallingException {
        Element result = null;
        // A null repository marshals to null, not to an empty element.
        if (repo != null) {
            result = doc.createElement(SYNERGY_REPO_CONFIG);
            // Base repository elements come first, then the Synergy children.
            appendElements(result, repo);
            
            appendChildTextElement(result, HOSTNAME, repo.getHost());
            appendChildTextElement(result, DATABASE_PATH, repo.getDatabasePath());
            appendChildTextElement(result, USER_NAME, repo.getUsername());
            appendChildTextElement(result, ROLE, repo.getRole());
            appendChildTextElement(result, COMMAND_PATH, repo.getCommandPath());
            appendChildTextElement(result, PASS_SCRIPT, repo.getPasswordScript());
            try {
                // Password failures, such as GeneralSecurityException or IOException, are wrapped
                // so marshal only throws MarshallingException.
                appendChildPasswordElement(result, PASS, repo.getPassword());
            } catch (Exception e) {
                throw new MarshallingException(e);
            }
            appendChildTextElement(result, DATE_FORMAT, repo.getDateFormat());
            appendChildTextElement(result, HOME_DIR, repo.getHomeDir());
            appendChildTextElement(result, DB_INFO_DIR, repo.getDatabaseInfoDir());
            appendChildBooleanElement(result, MAINTAIN_SESSION, repo.isMaintainSession());
            appendChildBooleanElement(result, USE_REMOTE_CLIENT, repo.isUseRemoteClient());
        }
        return result;
    }

    public SynergyRepository unmarshal(Element element)
            throws MarshallingException {
        SynergyRepository result = null;
        // The metadata is looked up even when the element is null, in which case the result is
        // just null.
        ClassMetaData<SynergyRepository> md = ClassMetaData.get(SynergyRepository.class);
        try {
            if (element != null) {
                // Built with isNew false, so the repository counts as already persisted rather
                // than freshly created.
                result = new SynergyRepository(false);
                unmarshallElements(element, result);
                
                // Each string passed to getFieldMetaData must match a field name declared in
                // SynergyRepository. Renaming such a field there means changing the string here
                // too.
                injectChildElementText(element, HOSTNAME, result,
                                                    md.getFieldMetaData("host"));
                injectChildElementText(element, DATABASE_PATH, result,
                                                    md.getFieldMetaData("databasePath"));
                injectChildElementText(element, COMMAND_PATH, result,
                                                    md.getFieldMetaData("commandPath"));
                injectChildElementText(element, ROLE, result,
                                                    md.getFieldMetaData("role"));
                injectChildElementText(element, USER_NAME, result,
                                                    md.getFieldMetaData("username"));
                injectChildElementText(element, PASS_SCRIPT, result,
                                                    md.getFieldMetaData("passwordScript"));
                // The password goes through the password helper. Its GeneralSecurityException is
                // caught below and wrapped.
                injectChildElementPassword(element, PASS, result,
                                                    md.getFieldMetaData("password"));
                injectChildElementText(element, DATE_FORMAT, result,
                                                    md.getFieldMetaData("dateFormat"));
                injectChildElementText(element, HOME_DIR, result,
                                                    md.getFieldMetaData("homeDir"));
                injectChildElementText(element, DB_INFO_DIR, result,
                                                    md.getFieldMetaData("databaseInfoDir"));
                // The two session flags are read as booleans, mirroring appendChildBooleanElement
                // in marshal.
                injectChildElementBoolean(element, MAINTAIN_SESSION, result,
                                                    md.getFieldMetaData("maintainSession"));
                injectChildElementBoolean(element, USE_REMOTE_CLIENT, result,
                                                    md.getFieldMetaData("useRemoteClient"));
            }
        }
        catch (Exception e) {
            // Any exception from the injection steps leaves no partial result and is rethrown as
            // MarshallingException.
            throw new MarshallingException(e);
        }
        return result;
    }

    /**
     * @see com.torrotix.persistence.xml.XMLMarshaller#injectChildElementPassword(org.w3c.dom.Element, java.lang.String, java.lang.Object, com.torrotix.persistence.FieldMetaData)
     */
    @Override
    protected void injectChildElementPassword(Element element, String childElementName,
            Object target, FieldMetaData fieldMetaData) throws GeneralSecurityException {
        // Only delegates to the superclass.
        super.injectChildElementPassword(element, childElementName, target, fieldMetaData);
    }

    /**
     * @see com.torrotix.persistence.xml.XMLMarshaller#appendChildPasswordElement(org.w3c.dom.Element, java.lang.String, java.lang.String)
     */
    @Override
    protected void appendChildPasswordElement(Element element, String childElementName,
            String password) throws GeneralSecurityException, IOException {
        // Only delegates to the superclass. Its exceptions are wrapped by marshal.
        super.appendChildPasswordElement(element, childElementName, password);
    }
}
