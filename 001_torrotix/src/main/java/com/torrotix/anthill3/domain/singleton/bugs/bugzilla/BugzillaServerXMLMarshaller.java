/*
 * Converts BugzillaServer to and from a bugzilla-server XML element. Writing builds each child by
 * hand as CDATA, encrypts the password with CryptStringUtil, and appends the children in a fixed
 * order with the certificate flag last. Reading finds each child by name, decrypts the password,
 * and injects each value straight into its field through class metadata. Any failure in either
 * direction surfaces as MarshallingException.
 */
package com.torrotix.anthill3.domain.singleton.bugs.bugzilla;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BugzillaServerXMLMarshaller extends AbstractXMLMarshaller {
    
    private static final String BUGZILLA_SERVER = "bugzilla-server";
    private static final String SERVER_URL = "server-url";
    private static final String SERVER_ISSUE_URL = "server-issue-url";
    private static final String USER_NAME = "user-name";
    private static final String PASSWORD = "password";
    private static final String PASSWORD_SCRIPT = "password-script";
    private static final String NO_CHECK_CERTIFICATE = "no-check-certificate";
    
    
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        BugzillaServer bugzillaServer = null;
        
        // Objects of another type, or null, produce a null result instead of an error.
        if (o instanceof BugzillaServer) {
            bugzillaServer = (BugzillaServer) o;
            result = doc.createElement(BUGZILLA_SERVER);
            
            // Each child is created even when its value is null, so the output always carries all
            // five text elements, left empty where unset. CDATA lets characters such as & or < in
            // URLs pass through without escaping.
            Element hostElement = doc.createElement(SERVER_URL);
            if (bugzillaServer.getServerUrl() != null) {
                hostElement.appendChild(doc.createCDATASection(bugzillaServer.getServerUrl()));
            }
            
            Element serverIssueUrlElement = doc.createElement(SERVER_ISSUE_URL);
            if (bugzillaServer.getServerIssueUrl() != null) {
                serverIssueUrlElement.appendChild(doc.createCDATASection(bugzillaServer.getServerIssueUrl()));
            }
            
            Element userNameElement = doc.createElement(USER_NAME);
            if (bugzillaServer.getUsername() != null) {
                userNameElement.appendChild(doc.createCDATASection(bugzillaServer.getUsername()));
            }
            
            Element passwordElement = doc.createElement(PASSWORD);
            if (bugzillaServer.getPassword() != null) {
                try {
                    // Only the encrypted form is written, so the stored text is usable only after
                    // the matching decrypt in unmarshal.
                    passwordElement.appendChild(doc.createCDATASection(CryptStringUtil.encrypt(bugzillaServer.getPassword())));
                }
                catch (Exception e) {
                    throw new MarshallingException(e);
                }
            }
            
            Element passwordScriptElement = doc.createElement(PASSWORD_SCRIPT);
            if (bugzillaServer.getPasswordScript() != null) {
                passwordScriptElement.appendChild(doc.createCDATASection(bugzillaServer.getPasswordScript()));
            }
            
            // Children are appended only after all of them are built, so an encryption failure
            // throws before the result gains any children.
            result.appendChild(hostElement);
            result.appendChild(serverIssueUrlElement);
            result.appendChild(userNameElement);
            result.appendChild(passwordElement);
            result.appendChild(passwordScriptElement);
            // The flag is passed as a Boolean that may be null; how null is written is left to
            // appendChildBooleanElement.
            appendChildBooleanElement(result, NO_CHECK_CERTIFICATE, bugzillaServer.getNoCheckCertificate());
        }
        
        return result;
    }
    
    
    public Object unmarshal(Element element) throws MarshallingException {
        BugzillaServer result = null;
        String baseUrl = null;
        String serverIssueUrl = null;
        String userName = null;
        String password = null;
        String passwordScript = null;
        
        Element childElement = null;
        
        ClassMetaData md = ClassMetaData.get(BugzillaServer.class);
        FieldMetaData fmd = null;
        
        // A null element yields null. Otherwise the result starts as a non-new server, and each
        // field is touched only if its child element exists.
        if (element != null) {
            result = new BugzillaServer(false);
            
            try {
                childElement = DOMUtils.getFirstChild(element, SERVER_URL);
                // When server-url is absent, the field keeps whatever new BugzillaServer(false)
                // gave it, so a document lacking any one child still loads.
                if (childElement != null) {
                    baseUrl = DOMUtils.getChildText(childElement);
                    
                    // Values go in by field name through metadata, skipping the setters, so these
                    // names must match the declared fields exactly.
                    fmd = md.getFieldMetaData("serverUrl");
                    fmd.injectValue(result, baseUrl);
                }

                childElement = DOMUtils.getFirstChild(element, SERVER_ISSUE_URL);
                if (childElement != null) {
                    serverIssueUrl = DOMUtils.getChildText(childElement);
                    
                    fmd = md.getFieldMetaData("serverIssueUrl");
                    fmd.injectValue(result, serverIssueUrl);
                }

                childElement = DOMUtils.getFirstChild(element, USER_NAME);
                if (childElement != null) {
                    userName = DOMUtils.getChildText(childElement);
                    
                    fmd = md.getFieldMetaData("username");
                    fmd.injectValue(result, userName);
                }
                
                childElement = DOMUtils.getFirstChild(element, PASSWORD);
                if (childElement != null) {
                    // Reverses the encryption applied in marshal before the value is injected.
                    password = CryptStringUtil.decrypt(DOMUtils.getChildText(childElement));
                    
                    fmd = md.getFieldMetaData("password");
                    fmd.injectValue(result, password);
                }
                
                childElement = DOMUtils.getFirstChild(element, PASSWORD_SCRIPT);
                if (childElement != null) {
                    passwordScript = DOMUtils.getChildText(childElement);
                    
                    fmd = md.getFieldMetaData("passwordScript");
                    fmd.injectValue(result, passwordScript);
                }
                
                // The certificate flag is read with the shared helper rather than the hand-written
                // lookup used above.
                injectChildElementBoolean(element, NO_CHECK_CERTIFICATE, result, md.getFieldMetaData("noCheckCertificate"));
    	    }
    	    catch (Exception e) {
    	        // Metadata, decryption and injection failures are all wrapped alike, and the
    	        // partly filled result is discarded.
    	        throw new MarshallingException(e);
    	    }
        }
        
        return result;
    }
}
