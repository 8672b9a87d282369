/*
 * Converts the VMware Lab Manager server singleton to and from an XML element with five children:
 * base URL, user name, encrypted password, password script and HTTP connection timeout. marshal
 * writes each value through its getter as CDATA, leaving a child empty when its string is null.
 * unmarshal reads children by tag and skips any that are absent, so the object keeps its
 * constructor defaults for them. It decrypts the password and stores values by Java field name
 * through ClassMetaData. A timeout that is not a valid integer is logged and skipped rather than
 * failing the restore.
 */
package com.torrotix.anthill3.domain.singleton.infrastructure.vmware;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VMWareLabManagerServerXMLMarshaller
extends AbstractXMLMarshaller {

    private static final String VMWARE_LAB_MANAGER_SERVER = "vmware-lab-manager-server";

    private static final String BASE_URL = "base-url";

    private static final String USER_NAME = "user-name";

    private static final String PASSWORD = "password";

    private static final String PASSWORD_SCRIPT = "password-script";

    private static final String HTTP_CONNECTION_TIMEOUT = "http-connection-timeout";

    /**
     * Used only to warn about a timeout that cannot be parsed during unmarshal.
     */
    private static Logger log = Logger.getLogger(VMWareLabManagerServerXMLMarshaller.class); 

    // Public --------------------------------------------------------

    /**
     * Implement interface for marshalling persistent objects into XML elements
     * 
     * @param o object
     * @param doc XML document in which the marshalled element is to be inserted
     */
    public Element marshal(Object o, Document doc)
    throws MarshallingException {
        Element result = null;
        VMWareLabManagerServer vmwareServer = null;

        // An object of any other type gives null rather than an exception.
        if (o instanceof VMWareLabManagerServer) {
            vmwareServer = (VMWareLabManagerServer) o;
            result = doc.createElement(VMWARE_LAB_MANAGER_SERVER);

            // base-url
            Element hostElement = doc.createElement(BASE_URL);
            // A null URL still produces the element, just empty. The same holds for the user name,
            // password and script.
            if (vmwareServer.getBaseUrl() != null) {
                hostElement.appendChild(doc.createCDATASection(vmwareServer.getBaseUrl()));
            }

            // user name
            Element userNameElement = doc.createElement(USER_NAME);
            if (vmwareServer.getUserName() != null) {
                userNameElement.appendChild(doc.createCDATASection(vmwareServer.getUserName()));
            }

            // password
            Element passwordElement = doc.createElement(PASSWORD);
            // The password is encrypted with the same utility that unmarshal uses to decrypt it.
            // Any failure is wrapped in MarshallingException.
            if (vmwareServer.getPassword() != null) {
                try {
                passwordElement.appendChild(doc.createCDATASection(CryptStringUtil
                        .encrypt(vmwareServer.getPassword())));
                }
                catch (Exception e) {
                    throw new MarshallingException(e);
                }
            }
            
            // password-script
            Element passwordScriptElement = doc.createElement(PASSWORD_SCRIPT);
            if (vmwareServer.getPasswordScript() != null) {
                passwordScriptElement.appendChild(doc.createCDATASection(vmwareServer.getPasswordScript()));
            }

            // timeout
            Element timeoutElement = doc.createElement(HTTP_CONNECTION_TIMEOUT);
            // The int timeout is always written as decimal text; for example 10 becomes "10".
            timeoutElement.appendChild(
                    doc.createCDATASection(String.valueOf(vmwareServer.getHttpConnectionTimeout())));

            // The append order fixes the order of children in the XML. unmarshal finds children by
            // tag, so reading does not depend on this order.
            result.appendChild(hostElement);
            result.appendChild(userNameElement);
            result.appendChild(passwordElement);
            result.appendChild(passwordScriptElement);
            result.appendChild(timeoutElement);
        }

        return result;
    }

    /**
     * Implement interface for unmarshalling XML elements into persistent objects
     * 
     * @param element XML element
     * @return kind object that was unmarshalled by the implementation
     */
    public Object unmarshal(Element element)
    throws MarshallingException {
        VMWareLabManagerServer result = null;
        String baseUrl = null;
        String userName = null;
        String password = null;
        String passwordScript = null;
        Integer httpTimeout = null;
        Element childElement = null;
        ClassMetaData md = ClassMetaData.get(VMWareLabManagerServer.class);
        FieldMetaData fmd = null;

        if (element != null) {
            // The object starts with null strings and a timeout of 10 from its field initializers.
            // Any child missing from the XML leaves its field at that value.
            result = new VMWareLabManagerServer(false);

            try {
                // Host
                childElement = DOMUtils.getFirstChild(element, BASE_URL);
                // Each child is optional. A missing tag is skipped, so XML that lacks a tag still
                // loads.
                if (childElement != null) {
                    baseUrl = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("baseUrl");
                    fmd.injectValue(result, baseUrl);
                }

                // User name
                childElement = DOMUtils.getFirstChild(element, USER_NAME);
                if (childElement != null) {
                    userName = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("userName");
                    fmd.injectValue(result, userName);
                }

                // Password
                childElement = DOMUtils.getFirstChild(element, PASSWORD);
                if (childElement != null) {
                    // Decryption must match the encryption in marshal. A failure here reaches the
                    // outer catch and aborts the restore.
                    password = CryptStringUtil.decrypt(DOMUtils.getChildText(childElement));
                    fmd = md.getFieldMetaData("password");
                    fmd.injectValue(result, password);
                }

                // Password Script
                childElement = DOMUtils.getFirstChild(element, PASSWORD_SCRIPT);
                if (childElement != null) {
                    passwordScript = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("passwordScript");
                    fmd.injectValue(result, passwordScript);
                }

                // Connection timeout
                childElement = DOMUtils.getFirstChild(element, HTTP_CONNECTION_TIMEOUT);
                if (childElement != null) {
                    String timeoutString = DOMUtils.getChildText(childElement);
                    // Integer.valueOf throws NumberFormatException for null or non-numeric text,
                    // such as "abc" or "10s". That case is caught here, so the timeout stays at 10
                    // and the other fields still load.
                    try {
                        httpTimeout = Integer.valueOf(timeoutString);
                        fmd = md.getFieldMetaData("httpConnectionTimeout");
                        fmd.injectValue(result, httpTimeout);
                    }
                    catch (NumberFormatException nfe) {
                        // ignore, but log it
                        log.warn("Invalid http connection timeout value: " + timeoutString);
                    }
                }
            }
            catch (Exception e) {
                // Every other failure, including a bad field lookup or decryption error, is
                // wrapped in MarshallingException.
                throw new MarshallingException(e);
            }
        }

        // Null only when the given element is null.
        return result;
    }

}
