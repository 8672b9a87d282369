/*
 * Converts a RallyServer to and from a rally-server XML element. Marshalling writes five child
 * elements in a fixed order, each holding its value as CDATA. The password is encrypted with
 * CryptStringUtil on the way out and decrypted on the way in. Unmarshalling looks each child up by
 * name and writes the value straight into the matching field through persistence field metadata.
 * Any failure surfaces as MarshallingException.
 */
package com.torrotix.anthill3.domain.singleton.bugs.rally;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RallyServerXMLMarshaller extends AbstractXMLMarshaller {
	/** Constant for the rally server element */
    private static final String MAIL_SERVER = "rally-server";
    /** Constant for the base url element */
    private static final String BASE_URL = "base-url";
    /** Constant for the server issue url element */
    private static final String SERVER_ISSUE_URL = "server-issue-url";
    /** Constant for the user name element */
    private static final String USER_NAME = "user-name";
    /** Constant for the password element */
    private static final String PASSWORD = "password";
    /** Constant for the password script element */
    private static final String PASSWORD_SCRIPT = "password-script";

    /**
	 * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(Object, Document)
	 */
	public Element marshal(Object o, Document doc) throws MarshallingException {
		// Stays null when the argument is not a RallyServer, so other types marshal to null rather
		// than raising an error.
		Element result = null;
		RallyServer rallyServer = null;
		
		if (o instanceof RallyServer) {
		    rallyServer = (RallyServer) o;
		    result = doc.createElement(MAIL_SERVER);
		    
		    // The child element is created even when its value is null; it is then left empty, so
		    // all five children are always present.
		    Element hostElement = doc.createElement(BASE_URL);
		    if (rallyServer.getServerUrl() != null) {
		        hostElement.appendChild(doc.createCDATASection(rallyServer.getServerUrl()));
		    }
            Element serverIssueUrlElement = doc.createElement(SERVER_ISSUE_URL);
            if (rallyServer.getServerIssueUrl() != null) {
                serverIssueUrlElement.appendChild(doc.createCDATASection(rallyServer.getServerIssueUrl()));
            }
		    Element userNameElement = doc.createElement(USER_NAME);
		    if (rallyServer.getUsername() != null) {
		        userNameElement.appendChild(doc.createCDATASection(rallyServer.getUsername()));
		    }
		    Element passwordElement = doc.createElement(PASSWORD);
		    // The password is encrypted before being written. Any exception from the encryption is
		    // wrapped in MarshallingException, which aborts the whole marshal.
		    if (rallyServer.getPassword() != null) {
		        try {
                    passwordElement.appendChild(
                            doc.createCDATASection(CryptStringUtil.encrypt(rallyServer.getPassword())));
                }
                catch (Exception e) {
                    throw new MarshallingException(e);
                }
		    }
		    Element passwordScriptElement = doc.createElement(PASSWORD_SCRIPT);
		    if (rallyServer.getPasswordScript() != null) {
		        passwordScriptElement.appendChild(doc.createCDATASection(
		                rallyServer.getPasswordScript()));
		    }
		    
		    // Children are appended in the order base-url, server-issue-url, user-name, password,
		    // password-script. Unmarshal finds them by name, so this order is not needed for
		    // reading back.
		    result.appendChild(hostElement);
		    result.appendChild(serverIssueUrlElement);
		    result.appendChild(userNameElement);
		    result.appendChild(passwordElement);
		    result.appendChild(passwordScriptElement);
		}
		
		return result;
	}


	/**
	 * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(Element)
	 */
	public Object unmarshal(Element element) throws MarshallingException {
	    RallyServer result = null;
        String baseUrl = null;
        String serverIssueUrl = null;
        String userName = null;
        String password = null;
        String passwordScript = null;
		Element childElement = null;
		// The metadata is looked up by field name below. If the fields are renamed in RallyServer
		// or BugServer, these strings must be changed to match.
		ClassMetaData md = ClassMetaData.get(RallyServer.class);
		FieldMetaData fmd = null;
		
		if (element != null) {
			// Built with the isNew flag false. Fields whose elements are absent keep the
			// constructor defaults.
			result = new RallyServer(false);
			
			try {
                // Only the first base-url child is read. A missing child skips this field and
                // leaves serverUrl unset.
                childElement = DOMUtils.getFirstChild(element, BASE_URL);
                if (childElement != null) {
                    baseUrl = DOMUtils.getChildText(childElement);
    			    // The value is written into the serverUrl field through metadata instead of
    			    // calling setBaseUrl or setServerUrl.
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
                    // Reverses the CryptStringUtil.encrypt done in marshal. Text that was not
                    // produced by that encryption can fail here, and the failure becomes a
                    // MarshallingException.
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
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
		}
		
		return result;
	}
}
