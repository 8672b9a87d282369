/*
 * Converts AccuWorkSettings to and from an accuwork-settings XML element. Its children are the
 * issue database, issue URL, user name, password and password script. Reading builds a non-new
 * object and writes each value straight into its field through class metadata, without calling the
 * setters. No server-url child is written or read, which matches the NoServerUrl marker on the
 * settings class.
 */
package com.torrotix.anthill3.domain.singleton.bugs.accuwork;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AccuWorkSettingsXMLMarshaller extends AbstractXMLMarshaller {
    
    private static final String SETTINGS = "accuwork-settings";
    private static final String ISSUE_DB = "issue-db";
    private static final String SERVER_ISSUE_URL = "server-issue-url";
    private static final String USER_NAME = "user-name";
    private static final String PASSWORD = "password";
    private static final String PASSWORD_SCRIPT = "password-script";
    
    
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        AccuWorkSettings accuWorkSettings = null;
        
        // Any other type, or null, yields a null element rather than an exception.
        if (o instanceof AccuWorkSettings) {
            accuWorkSettings = (AccuWorkSettings) o;
            result = doc.createElement(SETTINGS);
            
            appendChildTextElement(result, ISSUE_DB, accuWorkSettings.getIssueDB());
            appendChildTextElement(result, SERVER_ISSUE_URL, accuWorkSettings.getServerIssueUrl());
            appendChildTextElement(result, USER_NAME, accuWorkSettings.getUsername());
            try {
                // The password helper can fail with security or I/O errors, and both are wrapped
                // so callers only ever see MarshallingException.
                appendChildPasswordElement(result, PASSWORD, accuWorkSettings.getPassword());
            }
            catch (GeneralSecurityException e) {
                throw new MarshallingException(e);
            }
            catch (IOException e) {
                throw new MarshallingException(e);
            }
            appendChildTextElement(result, PASSWORD_SCRIPT, accuWorkSettings.getPasswordScript());
        }
        
        return result;
    }
    
    
    public Object unmarshal(Element element) throws MarshallingException {
        AccuWorkSettings result = null;
        ClassMetaData md = ClassMetaData.get(AccuWorkSettings.class);
        
        // A null element returns null instead of an empty settings object.
        if (element != null) {
            result = new AccuWorkSettings(false);
            
            try {
                // Fields are looked up by string name, so renaming a field in AccuWorkSettings or
                // its base class without updating these strings breaks reading.
                injectChildElementText(element, ISSUE_DB, result, md.getFieldMetaData("issueDB"));
                injectChildElementText(element, SERVER_ISSUE_URL, result, md.getFieldMetaData("serverIssueUrl"));
                injectChildElementText(element, USER_NAME, result, md.getFieldMetaData("username"));

                injectChildElementPassword(element, PASSWORD, result, md.getFieldMetaData("password"));
                injectChildElementText(element, PASSWORD_SCRIPT, result, md.getFieldMetaData("passwordScript"));
            }
            catch (Exception e) {
                // Any exception from the metadata lookups or the injection helpers is rethrown as
                // MarshallingException, and the partly filled result is discarded.
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
}
