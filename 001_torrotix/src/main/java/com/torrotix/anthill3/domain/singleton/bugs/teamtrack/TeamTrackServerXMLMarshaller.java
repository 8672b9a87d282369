/*
 * Converts a TeamTrackServer to and from a team-track-server XML element. It uses the inherited
 * AbstractXMLMarshaller helpers to write and read text, password and boolean child elements. On
 * reading, each child is matched by name and its value injected directly into the field named in
 * the metadata. Only password handling declares security exceptions, which are rethrown as
 * MarshallingException.
 */
package com.torrotix.anthill3.domain.singleton.bugs.teamtrack;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.persistence.ClassMetaData;

import java.security.GeneralSecurityException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TeamTrackServerXMLMarshaller extends AbstractXMLMarshaller {
    /**
     * Element names shared by marshal and unmarshal. Changing one here changes both the written
     * form and what can be read back.
     */
    private static final String TEAM_TRACK_SERVER = "team-track-server";
    private static final String SERVER_URL = "server-url";
    private static final String SERVER_ISSUE_URL = "server-issue-url";
    private static final String USER_NAME = "user-name";
    private static final String PASSWORD = "password";
    private static final String PASSWORD_SCRIPT = "password-script";
    private static final String BASIC_AUTH = "basic-auth";
    
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
     */
    public Element marshal(Object obj, Document doc) throws MarshallingException {
        // Returned as null for any object that is not a TeamTrackServer.
        Element result = null;
        
        if (obj instanceof TeamTrackServer) {
            TeamTrackServer server = (TeamTrackServer)obj;
            result = doc.createElement(TEAM_TRACK_SERVER);
            
            appendChildTextElement(result, 
                    SERVER_URL,
                    server.getServerUrl());
            
            appendChildTextElement(result, 
                    SERVER_ISSUE_URL,
                    server.getServerIssueUrl());
            
            appendChildTextElement(result, 
                    USER_NAME,
                    server.getUsername());
            
            // The inherited password helper handles the stored form of the password. Any exception
            // it throws is wrapped, which ends the marshal.
            try {
                appendChildPasswordElement(result, PASSWORD, server.getPassword());
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
            
            appendChildTextElement(result, 
                    PASSWORD_SCRIPT,
                    server.getPasswordScript());
            
            // Writes the basic-authentication flag, so it survives a round trip together with the
            // inherited connection fields.
            appendChildBooleanElement(result, 
                    BASIC_AUTH,
                    server.isBasicAuthentication());

        }
        
        return result;
    }
    
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public Object unmarshal(Element element) throws MarshallingException {
        TeamTrackServer result = null;
        // Field metadata names must match the Java field names in TeamTrackServer and BugServer,
        // such as username rather than userName.
        ClassMetaData md = ClassMetaData.get(TeamTrackServer.class);
        
        if (element != null) {
            // Created with isNew false. Fields whose elements are missing keep their defaults,
            // such as basicAuthentication false.
            result = new TeamTrackServer(false);
            
            injectChildElementText(element, 
                    SERVER_URL, result, md.getFieldMetaData("serverUrl"));
            
            injectChildElementText(element, 
                    SERVER_ISSUE_URL,
                    result, 
                    md.getFieldMetaData("serverIssueUrl"));
            
            injectChildElementText(element, 
                    USER_NAME,
                    result, 
                    md.getFieldMetaData("username"));
            
            // Only the password injection is wrapped. Catching GeneralSecurityException, a checked
            // exception, means this helper declares it, and here it is rethrown as
            // MarshallingException.
            try {
                injectChildElementPassword(element, 
                        PASSWORD, 
                        result, 
                        md.getFieldMetaData("password"));
            }
            catch (GeneralSecurityException e) {
                throw new MarshallingException(e);
            }
            
            injectChildElementText(element, 
                    PASSWORD_SCRIPT,
                    result,
                    md.getFieldMetaData("passwordScript"));
            
            // The metadata name must match the private field basicAuthentication in
            // TeamTrackServer.
            injectChildElementBoolean(element, 
                    BASIC_AUTH,
                    result,
                    md.getFieldMetaData("basicAuthentication"));
        }
        
        
        return result;
    }
}
