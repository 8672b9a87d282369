/*
 * Exports and imports a PerforceRepository as XML. doExport writes the base fields, then cmd-path,
 * the password and password script as secure text when set, port and username, and charset and
 * cmd-charset only when they are non-null. doImport gets the repository from the base doImport and
 * copies these values into it only when it is new. The tag names are literals repeated in both
 * methods, so changing one spelling needs the same change in the other method.
 */
package com.torrotix.anthill3.domain.repository.perforce;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class PerforceRepositoryXMLImporterExporter 
extends RepositoryXMLImporterExporter {
    
    /**
     * Version number stamped on each exported element.
     */
    private static int CURRENT_VERSION = 1;
	
    @Override
    public Element doExport(Object obj, String targetDecorationName, XMLExportContext context) {
    	PerforceRepository repository = (PerforceRepository) obj;
        
        Element element = createPersistentElement(repository, context, targetDecorationName, CURRENT_VERSION);
        
        doBaseExport(element, repository, context);
        
        // command path
        element.appendChild(createTextElement(context, "cmd-path", repository.getCommandPath()));
        
        // password
        try {
            // Each secure value is written only when non-null; a missing element leaves the field
            // unset on import.
            if (repository.getPassword() != null) {
                element.appendChild(createSecureTextElement(context, "password", repository.getPassword()));
            }
            if (repository.getPasswordScript() != null) {
                element.appendChild(createSecureTextElement(context, "password-script", repository.getPasswordScript()));
            }
        }
        catch (Exception e) {
            // Checked failures from the secure helper are rethrown unchecked.
            throw new RuntimeException(e);
        }
        
        // Port and username are written even when null, unlike the optional charsets below.
        element.appendChild(createTextElement(context, "port", repository.getPort()));
        element.appendChild(createTextElement(context, "username", repository.getUsername()));

        // The charsets are optional; leaving them out means import never calls their setters.
        if (repository.getCharset() != null) {
        	element.appendChild(createTextElement(context, "charset", repository.getCharset()));
        }
        
        if (repository.getCommandCharset() != null) {
        	element.appendChild(createTextElement(context, "cmd-charset", repository.getCommandCharset()));
        }
        
        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        PerforceRepository repository = (PerforceRepository) super.doImport(element, context);
        
        // An existing repository keeps its current settings; only a new one is filled from the
        // XML.
        if (repository.isNew()) {
            // command path
            String cmdPath = DOMUtils.getFirstChildText(element, "cmd-path");
            repository.setCommandPath(cmdPath);
             
            try {
                Element passwordElement = DOMUtils.getFirstChild(element, "password");
                if (passwordElement != null) {
                    repository.setPassword(readSecureText(passwordElement));
                }
                Element passwordScriptElement = DOMUtils.getFirstChild(element, "password-script");
                if (passwordScriptElement != null) {
                    repository.setPasswordScript(readSecureText(passwordScriptElement));
                }
            }
            catch (Exception e) {
                // A failure reading the secure text aborts the whole import.
                throw new RuntimeException(e);
            }
            
            String port = DOMUtils.getFirstChildText(element, "port");
            repository.setPort(port);
            
            String username = DOMUtils.getFirstChildText(element, "username");
            repository.setUsername(username);
            
            // The element is looked up first, so a missing charset skips the setter rather than
            // passing null.
            Element child = DOMUtils.getFirstChild(element, "charset");
            if (child != null) {
                String charset = DOMUtils.getChildText(child);
                repository.setCharset(charset);
            }
            
            child = DOMUtils.getFirstChild(element, "cmd-charset");
            if (child != null) {
                String commandCharset = DOMUtils.getChildText(child);
                repository.setCommandCharset(commandCharset);
            }
        }
        
        return repository;
    }
}
