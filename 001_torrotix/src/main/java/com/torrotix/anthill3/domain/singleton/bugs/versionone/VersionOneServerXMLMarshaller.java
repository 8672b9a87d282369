/*
 * Maps a VersionOneServer to and from a version-one-server XML element. Its children hold the
 * server URL, issue URL, user name, encrypted password and password script. marshal builds all
 * five children from the getters and encrypts the password with CryptStringUtil. unmarshal finds
 * each child by name, decrypts the password, and pushes every value into the matching field
 * through ClassMetaData field injection, bypassing setters. Both methods depend on the same
 * element-name constants, so changing one stops existing documents from being read back.
 */
package com.torrotix.anthill3.domain.singleton.bugs.versionone;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VersionOneServerXMLMarshaller
extends AbstractXMLMarshaller {

    private static final String VERSION_ONE_SERVER = "version-one-server";
    /**
     * Unlike the tracker marshaller, the server URL is written under server-url.
     */
    private static final String SERVER_URL = "server-url";
    private static final String SERVER_ISSUE_URL = "server-issue-url";
    private static final String USER_NAME = "user-name";
    private static final String PASSWORD = "password";
    private static final String PASSWORD_SCRIPT = "password-script";

    public Element marshal(Object o, Document doc)
    throws MarshallingException {
        // Returned as null when o is some other type, so a wrong type gives no element instead of
        // an exception.
        Element result = null;
        VersionOneServer versionOneServer = null;

        if (o instanceof VersionOneServer) {
            versionOneServer = (VersionOneServer) o;

            result = doc.createElement(VERSION_ONE_SERVER);

            // Despite its name, this element carries the full server URL. Like every child here,
            // it is always created and only gets a CDATA section when the value is non-null.
            Element hostElement = doc.createElement(SERVER_URL);
            if (versionOneServer.getServerUrl() != null) {
                hostElement.appendChild(doc.createCDATASection(versionOneServer.getServerUrl()));
            }

            Element serverIssueUrlElement = doc.createElement(SERVER_ISSUE_URL);
            if (versionOneServer.getServerIssueUrl() != null) {
                serverIssueUrlElement.appendChild(doc.createCDATASection(versionOneServer.getServerIssueUrl()));
            }

            Element userNameElement = doc.createElement(USER_NAME);
            if (versionOneServer.getUsername() != null) {
                userNameElement.appendChild(doc.createCDATASection(versionOneServer.getUsername()));
            }

            Element passwordElement = doc.createElement(PASSWORD);
            if (versionOneServer.getPassword() != null) {
                try {
                    // The document holds only the encrypted text. Any encryption error becomes a
                    // MarshallingException, keeping marshal to that one checked type.
                    passwordElement.appendChild(doc.createCDATASection(CryptStringUtil.encrypt(versionOneServer.getPassword())));
                } catch(Exception e) {
                    throw new MarshallingException(e);
                }
            }
            
            Element passwordScriptElement = doc.createElement(PASSWORD_SCRIPT);
            if (versionOneServer.getPasswordScript() != null) {
                passwordScriptElement.appendChild(doc.createCDATASection(versionOneServer.getPasswordScript()));
            }

            // The append order fixes the layout of the output, while unmarshal reads children by
            // name and does not rely on it.
            result.appendChild(hostElement);
            result.appendChild(serverIssueUrlElement);
            result.appendChild(userNameElement);
            result.appendChild(passwordElement);
            result.appendChild(passwordScriptElement);
        }

        return result;
    }

    public Object unmarshal(Element element)
    throws MarshallingException {
        VersionOneServer result = null;
        String serverUrl = null;
        String serverIssueUrl = null;
        String userName = null;
        String password = null;
        String passwordScript = null;
        Element childElement = null;
        // Looked up before the null check, so this runs even for a null element.
        ClassMetaData md = ClassMetaData.get(VersionOneServer.class);
        FieldMetaData fmd = null;

        if (element != null) {
            // Created with isNew false. Children missing from the element leave their fields at
            // whatever this constructor sets.
            result = new VersionOneServer(false);
            try {
                childElement = DOMUtils.getFirstChild(element, SERVER_URL);
                if (childElement != null) {
                    serverUrl = DOMUtils.getChildText(childElement);
                    // String field names must match VersionOneServer's actual fields, since values
                    // are injected directly into the field rather than through a setter.
                    fmd = md.getFieldMetaData("serverUrl");
                    fmd.injectValue(result, serverUrl);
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
                    password = DOMUtils.getChildText(childElement);
                    // Undoes the encryption applied in marshal; a decryption error is caught
                    // below.
                    password = CryptStringUtil.decrypt(password);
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

        // Null only when element was null.
        return result;
    }
}
