/*
 * Converts SilkCentralServer settings to and from a silk-central-server XML element with four
 * children: server-url, user-name, password and password-script. Values are wrapped in CDATA
 * sections. The password goes through CryptStringUtil.encrypt on write and CryptStringUtil.decrypt
 * on read, so the two methods must stay paired. unmarshal fills a new object one field at a time
 * through persistence metadata, not through the setters, and wraps any failure in a
 * MarshallingException.
 */
package com.torrotix.anthill3.domain.singleton.testing.borland;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SilkCentralServerXMLMarshaller extends AbstractXMLMarshaller {
    private static final String QUALITY_CENTER_SERVER = "silk-central-server";
    private static final String SERVER_URL = "server-url";
    private static final String USER_NAME = "user-name";
    private static final String PASSWORD = "password";
    private static final String PASSWORD_SCRIPT = "password-script";

    public Element marshal(Object target, Document doc) throws MarshallingException {
        Element result = null;

        // get the object
        SilkCentralServer silkCentralServer = null;
        // Any other type, null included, returns null instead of throwing.
        if (target instanceof SilkCentralServer) {
            // see our required type
            silkCentralServer = (SilkCentralServer) target;
        } else {
            // pass up the line!
            return result;
        }

        // build our root element
        result = doc.createElement(QUALITY_CENTER_SERVER);

        // Each child element is created even when its value is null and is then left empty, so the
        // output always contains all four children.
        Element hostElement = doc.createElement(SERVER_URL);
        if (silkCentralServer.getServerUrl() != null) {
            hostElement.appendChild(doc.createCDATASection(silkCentralServer.getServerUrl()));
        }

        Element userNameElement = doc.createElement(USER_NAME);
        if (silkCentralServer.getUsername() != null) {
            userNameElement.appendChild(doc.createCDATASection(silkCentralServer.getUsername()));
        }

        // Only a non-null password is encrypted. Any exception from encryption is rethrown as a
        // MarshallingException, and no element is returned.
        Element passwordElement = doc.createElement(PASSWORD);
        if (silkCentralServer.getPassword() != null) {
            try {
                passwordElement.appendChild(doc.createCDATASection(CryptStringUtil.encrypt(silkCentralServer
                    .getPassword())));
            } catch (Exception e) {
                throw new MarshallingException(e);
            }
        }

        Element passwordScriptElement = doc.createElement(PASSWORD_SCRIPT);
        if (silkCentralServer.getPasswordScript() != null) {
            passwordScriptElement.appendChild(doc.createCDATASection(silkCentralServer.getPasswordScript()));
        }

        // add the children
        result.appendChild(hostElement);
        result.appendChild(userNameElement);
        result.appendChild(passwordElement);
        result.appendChild(passwordScriptElement);

        // finish
        return result;
    }

    public Object unmarshal(Element element) throws MarshallingException {
        SilkCentralServer result = null;
        String serverUrl = null;
        String userName = null;
        String password = null;
        String passwordScript = null;
        Element childElement = null;
        ClassMetaData md = ClassMetaData.get(SilkCentralServer.class);
        FieldMetaData fmd = null;

        if (element != null) {
            // build the object from the element
            result = new SilkCentralServer(false);

            try {
                // add the children
                childElement = DOMUtils.getFirstChild(element, SERVER_URL);
                // A missing child leaves the matching field at its default of null. A child that
                // is present sets the field to the child's text.
                if (childElement != null) {
                    serverUrl = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("serverUrl");
                    fmd.injectValue(result, serverUrl);
                }

                childElement = DOMUtils.getFirstChild(element, USER_NAME);
                if (childElement != null) {
                    userName = DOMUtils.getChildText(childElement);
                    // The field is named "username" but the XML element is user-name, and each
                    // literal must match its own side.
                    fmd = md.getFieldMetaData("username");
                    fmd.injectValue(result, userName);
                }

                childElement = DOMUtils.getFirstChild(element, PASSWORD);
                if (childElement != null) {
                    // The stored text is decrypted before it is injected, so the field gets back
                    // the value that was given to setPassword. Text that fails to decrypt throws,
                    // and that ends the whole unmarshal.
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
            } catch (Exception e) {
                // Any failure in a lookup, a decryption or an injection is wrapped here, so
                // callers see only MarshallingException and never get a half-filled object.
                throw new MarshallingException(e);
            }
        }

        // finish
        return result;
    }

}
