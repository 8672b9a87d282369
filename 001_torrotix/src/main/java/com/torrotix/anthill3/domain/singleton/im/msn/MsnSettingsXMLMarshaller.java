/*
 * Converts MsnSettings to and from an msn-settings XML element with name, email, password and used
 * children, encrypting the password on the way out and decrypting it on the way in. unmarshal
 * fills a new instance by field name through the persistence metadata. Those strings must follow
 * the MsnSettings field names, while the tag constants must be the same in both directions.
 */
package com.torrotix.anthill3.domain.singleton.im.msn;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML marshaller for MsnSettings.
 */
public class MsnSettingsXMLMarshaller
        extends AbstractXMLMarshaller {
    /**
     * Element tags.
     */
    private static final String MSN_SETTINGS = "msn-settings";

    /**
     * These tag names are shared by marshal and unmarshal, so XML written with a different tag
     * would not be read back.
     */
    private static final String NAME = "name";

    private static final String EMAIL = "email";

    private static final String PASSWORD = "password";

    private static final String IS_USED = "used";

    public MsnSettingsXMLMarshaller() {
        super();
    }

    /**
     * Creates an XML element from a MsnSettings instance; returns null for any other object.
     */
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        // Objects that are not MsnSettings, including null, yield null.
        Element result = null;
        MsnSettings msnSettings = null;
        if (obj instanceof MsnSettings) {
            msnSettings = (MsnSettings) obj;
        }
        else {
            return result;
        }

        // Load the element with the data
        result = doc.createElement(MSN_SETTINGS);

        // Each child element is created even for a null value, which leaves that element empty.
        Element nameElement = doc.createElement(NAME);
        if (msnSettings.getName() != null) {
            nameElement.appendChild(doc.createCDATASection(msnSettings.getName()));
        }

        Element emailElement = doc.createElement(EMAIL);
        if (msnSettings.getEmail() != null) {
            emailElement.appendChild(doc.createCDATASection(msnSettings.getEmail()));
        }

        Element passwordElement = doc.createElement(PASSWORD);
        // Any encryption failure surfaces as MarshallingException.
        if (msnSettings.getPassword() != null) {
            try {
                passwordElement.appendChild(doc.createCDATASection(
                        CryptStringUtil.encrypt(msnSettings.getPassword())));
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }

        Element usedElement = doc.createElement(IS_USED);
        usedElement.appendChild(doc.createCDATASection(String.valueOf(msnSettings.getUsed())));

        // Children are appended in the fixed order name, email, password, used.
        result.appendChild(nameElement);
        result.appendChild(emailElement);
        result.appendChild(passwordElement);
        result.appendChild(usedElement);

        return result;
    }

    /**
     * Creates a MsnSettings instance from XML.
     */
    public Object unmarshal(Element element) throws MarshallingException {
        MsnSettings result = null;

        String name = null;
        String email = null;
        String password = null;
        Boolean isUsed = null;

        Element childElement = null;
        ClassMetaData md = ClassMetaData.get(MsnSettings.class);
        FieldMetaData fmd = null;

        // A null element yields null; otherwise a new instance with isNew false receives each
        // value.
        if (element != null) {

            // Create a new MsnSettings
            result = new MsnSettings(false);

            try {
                childElement = DOMUtils.getFirstChild(element, NAME);
                name = DOMUtils.getChildText(childElement);

                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);

                childElement = DOMUtils.getFirstChild(element, EMAIL);
                // Email alone is optional: with no email element, the field keeps its default
                // null.
                if (childElement != null) {
                    email = DOMUtils.getChildText(childElement);

                    fmd = md.getFieldMetaData("email");
                    fmd.injectValue(result, email);
                }
                
                childElement = DOMUtils.getFirstChild(element, PASSWORD);
                // Decryption reverses the encryption applied by marshal.
                password = CryptStringUtil.decrypt(DOMUtils.getChildText(childElement));

                fmd = md.getFieldMetaData("password");
                fmd.injectValue(result, password);

                childElement = DOMUtils.getFirstChild(element, IS_USED);
                // Only the text true, in any letter case, gives true; missing or other text gives
                // false.
                isUsed = Boolean.valueOf(DOMUtils.getChildText(childElement));

                fmd = md.getFieldMetaData("isUsed");
                fmd.injectValue(result, isUsed);
            }
            catch (Exception e) {
                // Any failure while reading, decrypting or injecting is wrapped in
                // MarshallingException.
                throw new MarshallingException(e);
            }
        }

        // Return the object
        return result;
    }
}
