/*
 * Converts the Yahoo settings singleton to and from an XML element with six children, one per
 * field. marshal reads each value through its getter and writes it as CDATA, encrypting the
 * password with CryptStringUtil. unmarshal reverses this: it decrypts the password and writes each
 * value into a new YahooSettings through ClassMetaData, looking fields up by their Java field
 * names. The tag constants below and the field-name strings in unmarshal must stay in step with
 * the fields of YahooSettings, or stored settings will not read back.
 */
package com.torrotix.anthill3.domain.singleton.im.yahoo;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class YahooSettingsXMLMarshaller
extends AbstractXMLMarshaller {

    /**
     * Tag of the root element. The constants below are the tags of its children, which unmarshal
     * finds by name.
     */
    private static final String YAHOO_SETTINGS = "yahoo-settings";

    private static final String NAME = "name";

    private static final String HOST = "host";

    private static final String PORT = "port";

    private static final String USER_NAME = "user-name";

    private static final String PASSWORD = "password";

    /**
     * The tag is "used" while the Java field is isUsed, and unmarshal injects by the field name.
     */
    private static final String IS_USED = "used";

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
        YahooSettings yahooSettings = null;

        // An object of any other type gives null rather than an exception, so callers must check
        // the result.
        if (o instanceof YahooSettings) {
            yahooSettings = (YahooSettings) o;
            result = doc.createElement(YAHOO_SETTINGS);

            // name
            Element nameElement = doc.createElement(NAME);
            // A null value still produces the element, just empty, so the written XML always has
            // all six children.
            if (yahooSettings.getName() != null) {
                nameElement.appendChild(doc.createCDATASection(yahooSettings.getName()));
            }

            // host
            Element hostElement = doc.createElement(HOST);
            if (yahooSettings.getHost() != null) {
                hostElement.appendChild(doc.createCDATASection(yahooSettings.getHost()));
            }

            // port
            Element portElement = doc.createElement(PORT);
            if (yahooSettings.getPort() != null) {
                portElement.appendChild(doc.createCDATASection(yahooSettings.getPort()));
            }

            // user name
            Element userNameElement = doc.createElement(USER_NAME);
            if (yahooSettings.getUserName() != null) {
                userNameElement.appendChild(doc.createCDATASection(yahooSettings.getUserName()));
            }

            // password
            Element passwordElement = doc.createElement(PASSWORD);
            if (yahooSettings.getPassword() != null) {
                // Encryption failures are wrapped in MarshallingException, the only checked
                // exception this method declares.
                try {
                passwordElement.appendChild(doc.createCDATASection(CryptStringUtil
                        .encrypt(yahooSettings.getPassword())));
                }
                catch (Exception e) {
                    throw new MarshallingException(e);
                }
            }

            // used
            Element usedElement = doc.createElement(IS_USED);
            // The flag is always written as the text true or false, so there is no null case.
            usedElement.appendChild(doc.createCDATASection(String.valueOf(yahooSettings.getUsed())));

            // Children are attached only after all of them are built. If password encryption
            // fails, marshal throws before this point and nothing is returned.
            result.appendChild(nameElement);
            result.appendChild(hostElement);
            result.appendChild(portElement);
            result.appendChild(userNameElement);
            result.appendChild(passwordElement);
            result.appendChild(usedElement);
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
        YahooSettings result = null;
        String name = null;
        String host = null;
        String port = null;
        String userName = null;
        String password = null;
        Boolean isUsed = null;
        Element childElement = null;
        ClassMetaData md = ClassMetaData.get(YahooSettings.class);
        FieldMetaData fmd = null;

        if (element != null) {
            result = new YahooSettings(false);

            // Every lookup, decryption and injection shares one try block. Any failure aborts the
            // whole restore with a MarshallingException, and no partly filled object is returned.
            try {
                // Name
                childElement = DOMUtils.getFirstChild(element, NAME);
                name = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("name");
                fmd.injectValue(result, name);
                
                // Host
                childElement = DOMUtils.getFirstChild(element, HOST);
                host = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("host");
                fmd.injectValue(result, host);

                // Port
                childElement = DOMUtils.getFirstChild(element, PORT);
                port = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("port");
                fmd.injectValue(result, port);
                
                // User name
                childElement = DOMUtils.getFirstChild(element, USER_NAME);
                userName = DOMUtils.getChildText(childElement);
                fmd = md.getFieldMetaData("userName");
                fmd.injectValue(result, userName);

                // Password
                childElement = DOMUtils.getFirstChild(element, PASSWORD);
                // The stored text is decrypted by the same utility that encrypted it in marshal.
                // Changing one side without the other makes stored passwords unreadable.
                password = CryptStringUtil.decrypt(DOMUtils.getChildText(childElement));
                fmd = md.getFieldMetaData("password");
                fmd.injectValue(result, password);
                
                // Used
                childElement = DOMUtils.getFirstChild(element, IS_USED);
                // Boolean.valueOf returns true only for the text "true", in any letter case. Any
                // other text, or null, gives false; for example "yes" gives false.
                isUsed = Boolean.valueOf(DOMUtils.getChildText(childElement));
                // The lookup uses the field name isUsed, not the tag "used".
                fmd = md.getFieldMetaData("isUsed");
                fmd.injectValue(result, isUsed);
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }

        // Null only when the given element is null.
        return result;
    }

}
