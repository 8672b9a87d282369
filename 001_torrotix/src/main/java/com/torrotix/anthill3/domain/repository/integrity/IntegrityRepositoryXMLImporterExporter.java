/*
 * Converts an IntegrityRepository to and from an XML element for export and import. doExport
 * creates a persistent element stamped with CURRENT_VERSION and lets the base class write the
 * common fields. It then appends the command path, hostname, port, username and date format as
 * plain text children, and the password and password script as secure text children only when they
 * are set. doImport reads the id and version, gets the repository object from the base doImport,
 * and fills the Integrity-specific fields only when that object is new. Checked exceptions from
 * the secure-text helpers are rethrown unchecked.
 */
package com.torrotix.anthill3.domain.repository.integrity;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class IntegrityRepositoryXMLImporterExporter 
extends RepositoryXMLImporterExporter {
    
    /**
     * Tag names shared by doExport and doImport; renaming one side makes files already written
     * unreadable for that field. Note this format uses "cmd-path" where
     * IntegrityRepositoryXMLMarshaller uses "command-path".
     */
    private static final String COMMAND_PATH = "cmd-path";
    private static final String HOSTNAME = "hostname";
    private static final String PORT = "port";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String PASSWORD_SCRIPT = "password-script";
    private static final String DATE_FORMAT = "date-format";
    
    /**
     * Version number stamped on every exported element by createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String targetDecorationName, XMLExportContext context) {
        IntegrityRepository repository = (IntegrityRepository) obj;
        
        Element element = createPersistentElement(repository, context, targetDecorationName, CURRENT_VERSION);
        
        doBaseExport(element, repository, context);
        
        //command path
        element.appendChild(createTextElement(context, COMMAND_PATH, repository.getCommandPath()));
        
        //hostname
        element.appendChild(createTextElement(context, HOSTNAME, repository.getHostname()));
        
        //port
        element.appendChild(createTextElement(context, PORT, repository.getPort()));
        
        //username
        element.appendChild(createTextElement(context, USERNAME, repository.getUsername()));
        
        //date-format
        element.appendChild(createTextElement(context, DATE_FORMAT, repository.getDateFormat()));
        
        // password
        try {
            // Secure elements are written only for non-null values, so a repository without a
            // password exports no password element and doImport then leaves the field untouched.
            if (repository.getPassword() != null) {
                element.appendChild(createSecureTextElement(context, PASSWORD, repository.getPassword()));
            }
            if (repository.getPasswordScript() != null) {
                element.appendChild(createSecureTextElement(context, PASSWORD_SCRIPT, repository.getPasswordScript()));
            }
        } 
        catch (Exception e) {
            // Wraps the checked exception from the secure-text helper so doExport keeps its
            // unchecked signature.
            throw new RuntimeException(e);
        }
        
        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The returned id and version are not kept here.
        getPersistentId(element);
        getPersistentVersion(element);
        
        IntegrityRepository repository = (IntegrityRepository) super.doImport(element, context);
        
        // Only a new repository gets the values from the XML; an existing one is returned with its
        // current settings.
        if (repository.isNew()) {
            //command path
            String cmdPath = DOMUtils.getFirstChildText(element, COMMAND_PATH);
            repository.setCommandPath(cmdPath);
            
            // password
            try {
                // A missing element skips the setter, so the password stays at whatever the new
                // object already holds.
                Element passwordElement = DOMUtils.getFirstChild(element, PASSWORD);
                if (passwordElement != null) {
                    repository.setPassword(readSecureText(passwordElement));
                }
                Element passwordScriptElement = DOMUtils.getFirstChild(element, PASSWORD_SCRIPT);
                if (passwordScriptElement != null) {
                    repository.setPasswordScript(readSecureText(passwordScriptElement));
                }
            } 
            catch (Exception e) {
                // Any failure while reading the secure text aborts the whole import unchecked.
                throw new RuntimeException(e);
            }
            
            String hostname = DOMUtils.getFirstChildText(element, HOSTNAME);
            repository.setHostname(hostname);

            String port = DOMUtils.getFirstChildText(element, PORT);
            repository.setPort(port);
            
            String username = DOMUtils.getFirstChildText(element, USERNAME);
            repository.setUsername(username);
            
            String dateFormat = DOMUtils.getFirstChildText(element, DATE_FORMAT);
            repository.setDateFormat(dateFormat);
        }
        
        return repository;
    }
}
