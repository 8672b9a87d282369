/*
 * Converts a JiraServer to and from a jira-server DOM element. Both directions go through helpers
 * inherited from AbstractXMLMarshaller: appendChildTextElement and appendChildPasswordElement on
 * write, and injectChildElementText and injectChildElementPassword on read. Values are read back
 * into fields by their metadata names. The password uses the dedicated password helpers in both
 * directions, and any failure is rethrown as a MarshallingException.
 */
package com.torrotix.anthill3.domain.singleton.bugs.jira;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JiraServerXMLMarshaller extends AbstractXMLMarshaller {
    /**
     * Root tag for the server element; despite the constant's name, its value is "jira-server".
     */
    private static final String MAIL_SERVER = "jira-server";
    private static final String BASE_URL = "base-url";
    private static final String SERVER_ISSUE_URL = "server-issue-url";
    private static final String USER_NAME = "user-name";
    private static final String PASSWORD = "password";
    private static final String PASSWORD_SCRIPT = "password-script";
    private static final String SERVER_VERSION = "server-version";

    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;

        JiraServer jiraServer = null;

        // Any object that is not a JiraServer, including null, yields a null element.
        if (o instanceof JiraServer) {
            jiraServer = (JiraServer) o;

            result = doc.createElement(MAIL_SERVER);

            // Children are appended in this order; unmarshal looks them up by tag name, so the
            // order does not affect reading.
            appendChildTextElement(result, BASE_URL,  jiraServer.getServerUrl());
            appendChildTextElement(result, SERVER_ISSUE_URL, jiraServer.getServerIssueUrl());
            appendChildTextElement(result, USER_NAME, jiraServer.getUsername());
            try {
                appendChildPasswordElement(result, PASSWORD, jiraServer.getPassword());
            }
            catch (GeneralSecurityException e) {
                throw new MarshallingException(e);
            }
            catch (IOException e) {
                throw new MarshallingException(e);
            }
            appendChildTextElement(result, PASSWORD_SCRIPT, jiraServer.getPasswordScript());
            appendChildTextElement(result, SERVER_VERSION, jiraServer.getServerVersion());
        }

        return result;
    }


    /**
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) throws MarshallingException {
        JiraServer result = null;

        ClassMetaData md = ClassMetaData.get(JiraServer.class);

        // A null element yields a null JiraServer.
        if (element != null) {
            result = new JiraServer(false);

            try {
                // Each string passed to getFieldMetaData must match a field name on JiraServer or
                // its superclass. serverVersion is read last, so a stored value replaces the
                // "3.6.5" default.
                injectChildElementText(element, BASE_URL, result, md.getFieldMetaData("serverUrl"));
                injectChildElementText(element, SERVER_ISSUE_URL, result, md.getFieldMetaData("serverIssueUrl"));
                injectChildElementText(element, USER_NAME, result, md.getFieldMetaData("username"));
                injectChildElementPassword(element, PASSWORD, result, md.getFieldMetaData("password"));
                injectChildElementText(element, PASSWORD_SCRIPT, result, md.getFieldMetaData("passwordScript"));
                injectChildElementText(element, SERVER_VERSION, result, md.getFieldMetaData("serverVersion"));
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }

        return result;
    }
}
