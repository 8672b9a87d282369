/*
 * Converts a QualityCenterServer to and from a quality-center-server DOM element. marshal writes
 * each inherited field as a CDATA child and stores the password encrypted with CryptStringUtil.
 * unmarshal finds each child by tag, decrypts the password and writes the values straight into
 * fields through ClassMetaData field metadata named after the fields. Both directions must agree
 * on the tag names held in the constants, and the encryption on one side must match the decryption
 * on the other. Errors in either direction are rethrown as MarshallingException.
 */
package com.torrotix.anthill3.domain.singleton.bugs.mqc;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QualityCenterServerXMLMarshaller extends AbstractXMLMarshaller {
    /**
     * Tag names shared by marshal and unmarshal; renaming one stops older XML from being read into
     * that field.
     */
    private static final String QUALITY_CENTER_SERVER = "quality-center-server";
    private static final String SERVER_URL = "server-url";
    private static final String SERVER_ISSUE_URL = "server-issue-url";
    private static final String USER_NAME = "user-name";
    private static final String PASSWORD = "password";
    private static final String PASSWORD_SCRIPT = "password-script";

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;

        QualityCenterServer quaServer = null;

        // Any object that is not a QualityCenterServer, including null, yields a null element.
        if (o instanceof QualityCenterServer) {
            quaServer = (QualityCenterServer) o;

            result = doc.createElement(QUALITY_CENTER_SERVER);


            // Each child element is created even when its value is null; it is then written empty,
            // so the output always has all five children.
            Element hostElement = doc.createElement(SERVER_URL);
            if (quaServer.getServerUrl() != null) {
                hostElement.appendChild(doc.createCDATASection(quaServer.getServerUrl()));
            }
            
            Element serverIssueUrlElement = doc.createElement(SERVER_ISSUE_URL);
            if (quaServer.getServerIssueUrl() != null) {
                serverIssueUrlElement.appendChild(doc.createCDATASection(quaServer.getServerIssueUrl()));
            }
            
            Element userNameElement = doc.createElement(USER_NAME);
            if (quaServer.getUsername() != null) {
                userNameElement.appendChild(doc.createCDATASection(quaServer.getUsername()));
            }
            
            // The password is encrypted before being written; an encryption failure is rethrown as
            // a MarshallingException.
            Element passwordElement = doc.createElement(PASSWORD);
            if (quaServer.getPassword() != null) {
                try {
                    passwordElement.appendChild(doc.createCDATASection(CryptStringUtil.encrypt(quaServer.getPassword())));
                }
                catch (Exception e) {
                    throw new MarshallingException(e);
                }
            }
            
            Element passwordScriptElement = doc.createElement(PASSWORD_SCRIPT);
            if (quaServer.getPasswordScript() != null) {
                passwordScriptElement.appendChild(doc.createCDATASection(quaServer.getPasswordScript()));
            }
            
            // Children are appended in a fixed order after all of them are built; unmarshal finds
            // them by tag, so reading does not depend on this order.
            result.appendChild(hostElement);
            result.appendChild(serverIssueUrlElement);
            result.appendChild(userNameElement);
            result.appendChild(passwordElement);
            result.appendChild(passwordScriptElement);
        }

        return result;
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public Object unmarshal(Element element) throws MarshallingException {
        QualityCenterServer result = null;

        // The locals only hold values on their way into the fields; they are not returned.
        String serverUrl = null;
        String serverIssueUrl = null;
        String userName = null;
        String password = null;
        String passwordScript = null;
        Element childElement = null;

        // Metadata for the server class; each getFieldMetaData string below must match a field
        // name of QualityCenterServer or its superclass.
        ClassMetaData md = ClassMetaData.get(QualityCenterServer.class);
        FieldMetaData fmd = null;

        // A null element yields a null server.
        if (element != null) {
            result = new QualityCenterServer(false);

            try {
                // Only the first child with each tag is read, and a missing child leaves that
                // field at the value set by the constructor.
                childElement = DOMUtils.getFirstChild(element,SERVER_URL);
                if (childElement != null) {
                    serverUrl = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("serverUrl");
                    fmd.injectValue(result, serverUrl);
                }
                
                childElement = DOMUtils.getFirstChild(element,SERVER_ISSUE_URL);
                if (childElement != null) {
                    serverIssueUrl = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("serverIssueUrl");
                    fmd.injectValue(result, serverIssueUrl);
                }
                
                childElement = DOMUtils.getFirstChild(element,USER_NAME);
                if (childElement != null) {
                    userName = DOMUtils.getChildText(childElement);
                    fmd = md.getFieldMetaData("username");
                    fmd.injectValue(result, userName);
                }
                
                childElement = DOMUtils.getFirstChild(element,PASSWORD);
                if (childElement != null) {
                    // Decrypts the text written by marshal; a decryption failure ends the whole
                    // unmarshal.
                    password = CryptStringUtil.decrypt(DOMUtils.getChildText(childElement));
                    fmd = md.getFieldMetaData("password");
                    fmd.injectValue(result, password);
                }
                
                childElement = DOMUtils.getFirstChild(element,PASSWORD_SCRIPT);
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
