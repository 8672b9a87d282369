/*
 * Converts JabberSettings to and from a jabber-settings XML element whose children are name, host,
 * port, domain, user-name, password and used. marshal reads values through the getters and
 * encrypts the password. unmarshal reads each child, decrypts the password and writes the values
 * into a new instance by field name through the persistence metadata. The field-name strings in
 * unmarshal must match the JabberSettings field names, and the tag constants must be the same in
 * both directions for XML to round-trip.
 */
package com.torrotix.anthill3.domain.singleton.im.jabber;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML marshaller for JabberSettings.
 */
public class JabberSettingsXMLMarshaller
        extends AbstractXMLMarshaller {
    /**
     * Element tags.
     */
    private static final String JABBER_SETTINGS = "jabber-settings";

    /**
     * These tag names are shared by marshal and unmarshal, so XML written with an old tag is no
     * longer found after a rename.
     */
    private static final String NAME = "name";

    private static final String HOST = "host";

    private static final String PORT = "port";

    private static final String DOMAIN = "domain";

    private static final String USER_NAME = "user-name";

    private static final String PASSWORD = "password";

    private static final String IS_USED = "used";

    public JabberSettingsXMLMarshaller() {
        super();
    }

    /**
     * Creates an XML element from a JabberSettings instance; returns null for any other object.
     */
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        // Any object that is not a JabberSettings, including null, yields null rather than an
        // exception.
        Element result = null;
        JabberSettings jabberSettings = null;
        if (obj instanceof JabberSettings) {
            jabberSettings = (JabberSettings) obj;
        }
        else {
            return result;
        }

        // Load the element with the data
        result = doc.createElement(JABBER_SETTINGS);

        // Each child element is created even when its value is null, so a null name leaves an
        // empty name element rather than no element.
        Element nameElement = doc.createElement(NAME);
        if (jabberSettings.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(jabberSettings.getName()));
        }

        Element hostElement = doc.createElement(HOST);
        if (jabberSettings.getHost() != null) {
            hostElement.appendChild(doc.createCDATASection(jabberSettings.getHost()));
        }
        
        Element portElement = doc.createElement(PORT);
        // Port is a primitive, so it is always written, as a decimal string such as 5222.
        portElement.appendChild(doc.createCDATASection(String.valueOf(jabberSettings.getPort())));

        Element domainElement = doc.createElement(DOMAIN);
        if (jabberSettings.getDomain() != null) {
            domainElement.appendChild(doc.createCDATASection(jabberSettings.getDomain()));
        }

        Element userNameElement = doc.createElement(USER_NAME);
        if (jabberSettings.getUserName() != null) {
            userNameElement.appendChild(doc.createCDATASection(jabberSettings.getUserName()));
        }

        Element passwordElement = doc.createElement(PASSWORD);
        if (jabberSettings.getPassword() != null) {
            // The password is stored encrypted by CryptStringUtil, and any failure to encrypt is
            // wrapped in MarshallingException.
            try {
                passwordElement.appendChild(doc.createCDATASection(
                        CryptStringUtil.encrypt(jabberSettings.getPassword())));
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }

        Element usedElement = doc.createElement(IS_USED);
        usedElement.appendChild(doc.createCDATASection(String.valueOf(jabberSettings.getUsed())));

        // Children are appended in a fixed order: name, host, port, domain, user-name, password,
        // used.
        result.appendChild(nameElement);
        result.appendChild(hostElement);
        result.appendChild(portElement);
        result.appendChild(domainElement);
        result.appendChild(userNameElement);
        result.appendChild(passwordElement);
        result.appendChild(usedElement);

        return result;
    }

    /**
     * Creates a JabberSettings instance from XML.
     */
    public Object unmarshal(Element element) throws MarshallingException {
        JabberSettings result = null;

        String name = null;
        String host = null;
        Integer port = null;
        String domain = null;
        String userName = null;
        String password = null;
        Boolean isUsed = null;

        Element childElement = null;
        ClassMetaData md = ClassMetaData.get(JabberSettings.class);
        FieldMetaData fmd = null;

        // A null element yields null; otherwise a fresh instance is built with isNew false, and
        // each read value overwrites its field default.
        if (element != null) {

            // Create a new JabberSettings
            result = new JabberSettings(false);

            try {
                childElement = DOMUtils.getFirstChild(element, NAME);
                name = DOMUtils.getChildText(childElement);

                fmd = md.getFieldMetaData("name");
                // injectValue sets the field named in the metadata lookup, so this string must
                // match the JabberSettings field name, not the XML tag.
                fmd.injectValue(result, name);

                childElement = DOMUtils.getFirstChild(element, HOST);
                host = DOMUtils.getChildText(childElement);

                fmd = md.getFieldMetaData("host");
                fmd.injectValue(result, host);

                childElement = DOMUtils.getFirstChild(element, PORT);
                // Integer.decode reads the decimal text written by marshal, so "5222" gives 5222;
                // it also accepts hex or octal prefixes, and non-numeric text throws
                // NumberFormatException, which the catch wraps.
                port = Integer.decode(DOMUtils.getChildText(childElement));
                
                fmd = md.getFieldMetaData("port");
                fmd.injectValue(result, port);

                childElement = DOMUtils.getFirstChild(element, DOMAIN);
                // Domain is the only child read conditionally: when its element is absent, the
                // field keeps its default null.
                if (childElement != null) {
                    domain = DOMUtils.getChildText(childElement);
                    
                    fmd = md.getFieldMetaData("domain");
                    fmd.injectValue(result, domain);
                }

                childElement = DOMUtils.getFirstChild(element, USER_NAME);
                userName = DOMUtils.getChildText(childElement);

                fmd = md.getFieldMetaData("userName");
                fmd.injectValue(result, userName);

                childElement = DOMUtils.getFirstChild(element, PASSWORD);
                // Decryption reverses the encryption applied in marshal.
                password = CryptStringUtil.decrypt(DOMUtils.getChildText(childElement));

                fmd = md.getFieldMetaData("password");
                fmd.injectValue(result, password);

                childElement = DOMUtils.getFirstChild(element, IS_USED);
                // Boolean.valueOf yields true only for the text true in any letter case; any other
                // text, or null, gives false.
                isUsed = Boolean.valueOf(DOMUtils.getChildText(childElement));

                fmd = md.getFieldMetaData("isUsed");
                fmd.injectValue(result, isUsed);
            }
            catch (Exception e) {
                // Every failure while reading, decrypting or injecting is rethrown as
                // MarshallingException with the cause attached.
                throw new MarshallingException(e);
            }
        }

        // Return the object
        return result;
    }
}
