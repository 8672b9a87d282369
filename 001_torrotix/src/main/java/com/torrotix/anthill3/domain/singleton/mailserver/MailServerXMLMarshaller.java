/*
 * Converts a MailServer to and from a "mail-server" DOM element with one child element per
 * setting. When writing, strings go into CDATA sections, the password is encrypted with
 * CryptStringUtil, and a child element is always created even when its value is null. When
 * reading, it builds an existing-object MailServer and sets each field through ClassMetaData field
 * metadata, not through the setters that call setDirty(). Port and timeout are parsed leniently,
 * and bad values leave the field as the constructor left it. Any failure in either direction is
 * rethrown as MarshallingException.
 */
package com.torrotix.anthill3.domain.singleton.mailserver;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MailServerXMLMarshaller extends AbstractXMLMarshaller<MailServer> {

    /**
     * Marshals the given mail server into an element of the given document.
     */
    public Element marshal(MailServer mailServer, Document doc)
            throws MarshallingException {

        // A null mail server produces no element at all rather than an empty one.
        if (mailServer == null) {
            return null;
        }

        Element result = doc.createElement(MAIL_SERVER);

        // create elements
        Element nameElement = doc.createElement(NAME);
        // For a null name the element is still added but left empty, so the document always has
        // all eight children.
        if (mailServer.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(mailServer.getName()));
        }
        Element hostElement = doc.createElement(HOST);
        if (mailServer.getHost() != null) {
            hostElement.appendChild(doc.createCDATASection(mailServer.getHost()));
        }
        Element portElement = doc.createElement(PORT);
        // The port is written for every object, including 0.
        portElement.appendChild(doc.createCDATASection(String.valueOf(mailServer.getPort())));
        Element senderElement = doc.createElement(SENDER);
        if (mailServer.getSender() != null) {
            senderElement.appendChild(doc.createCDATASection(mailServer.getSender()));
        }

        Element userNameElement = doc.createElement(USER_NAME);
        if (mailServer.getUserName() != null) {
            userNameElement.appendChild(doc.createCDATASection(mailServer.getUserName()));
        }
        Element passwordElement = doc.createElement(PASSWORD);
        if (mailServer.getPassword() != null) {
            try {
                // Any encryption error is wrapped, so marshal returns either a complete element or
                // throws.
                passwordElement.appendChild(doc.createCDATASection(CryptStringUtil.encrypt(mailServer.getPassword())));
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }
        Element useTlsElement = doc.createElement(USE_TLS);
        // Boolean and number values go into plain text nodes rather than CDATA, since their text
        // needs no escaping.
        useTlsElement.appendChild(doc.createTextNode(String.valueOf(mailServer.isUseTls())));
        Element timeoutElement = doc.createElement(TIMEOUT);
        timeoutElement.appendChild(doc.createTextNode(String.valueOf(mailServer.getTimeout())));
        
        // assemble elements
        result.appendChild(nameElement);
        // The child order here is fixed, but unmarshal finds each child by name, so reading does
        // not depend on this order.
        result.appendChild(hostElement);
        result.appendChild(portElement);
        result.appendChild(senderElement);
        result.appendChild(userNameElement);
        result.appendChild(passwordElement);
        result.appendChild(useTlsElement);
        result.appendChild(timeoutElement);
        
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public MailServer unmarshal(Element element) throws MarshallingException {
        MailServer result = null;
        
        if (element != null) {
            // The existing-object constructor is used, so the port starts at 0, not 25, and stays
            // 0 if no valid port is stored.
            result = new MailServer(false);
            try {
                // Field metadata is looked up by the Java field name, such as "userName", not by
                // the XML tag name, such as "user-name".
                ClassMetaData<MailServer> md = ClassMetaData.<MailServer>get(MailServer.class);
                
                Element childElement = DOMUtils.getFirstChild(element, NAME);
                String name = DOMUtils.getChildText(childElement);
                FieldMetaData fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                childElement = DOMUtils.getFirstChild(element, HOST);
                String host = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("host");
                fmd.injectValue(result, host);
                childElement = DOMUtils.getFirstChild(element, PORT);
                // Example: " 8025 " is trimmed and injected as 8025. "0", "-1", "abc" or a missing
                // element inject nothing, leaving port 0.
                if (childElement != null) {
                    String text = DOMUtils.getChildText(childElement);
                    if (text != null) {
                        text = text.trim();
                    }
        
                    if (text != null && text.length() > 0) {
                        try {
                            int port = Integer.parseInt(text);
                            if (port > 0) {
                                fmd = md.getFieldMetaData("port");
                                fmd.injectValue(result, port);
                            }
                        }
                        catch (NumberFormatException nfe) {
                            // invalid port, keep the default
                        }
                    }
                }
                childElement = DOMUtils.getFirstChild(element, SENDER);
                String sender = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("sender");
                fmd.injectValue(result, sender);
                
                childElement = DOMUtils.getFirstChild(element, USER_NAME);
                String userName = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("userName");
                fmd.injectValue(result, userName);
                
                childElement = DOMUtils.getFirstChild(element, PASSWORD);
                String password = DOMUtils.getChildText(childElement);
                // The stored text is the encrypted form written by marshal; decryption errors
                // reach the outer catch and become MarshallingException.
                password = CryptStringUtil.decrypt(password);
                fmd = md.getFieldMetaData("password");
                fmd.injectValue(result, password);
                
                childElement = DOMUtils.getFirstChild(element, USE_TLS);
                if (childElement != null) {
                    // Boolean.valueOf yields true only for "true" in any letter case; any other
                    // text, or null, gives false.
                    Boolean useTls = Boolean.valueOf(DOMUtils.getChildText(childElement));
                    fmd = md.getFieldMetaData("useTls");
                    fmd.injectValue(result, useTls);
                }
                
                // Unlike the port, a timeout of 0 is accepted. Example: "0" is injected, while
                // "-5" or "x" leave the constructor's value of 0.
                childElement = DOMUtils.getFirstChild(element, TIMEOUT);
                if (childElement != null) {
                    String text = DOMUtils.getChildText(childElement);
                    if (text != null) {
                        text = text.trim();
                    }
        
                    if (text != null && text.length() > 0) {
                        try {
                            int timeout = Integer.parseInt(text);
                            if (timeout >= 0) {
                                fmd = md.getFieldMetaData("timeout");
                                fmd.injectValue(result, timeout);
                            }
                        }
                        catch (NumberFormatException nfe) {
                            // invalid timeout, keep the default
                        }
                    }
                }
            }
            catch (Exception e) {
                // This catches errors from metadata lookup, injection and decryption. Number
                // format errors were already handled locally and never reach it.
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
    
    private static final long serialVersionUID = -8711857031316945996L;
    
    /**
     * marshal and unmarshal share these tag names, so renaming one makes previously written
     * documents unreadable for that field.
     */
    private static final String MAIL_SERVER = "mail-server";
    private static final String NAME = "name";
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String SENDER = "sender";
    
    private static final String USER_NAME = "user-name";
    private static final String PASSWORD = "password";
    
    private static final String USE_TLS = "use-tls";
    private static final String TIMEOUT = "timeout";
}
