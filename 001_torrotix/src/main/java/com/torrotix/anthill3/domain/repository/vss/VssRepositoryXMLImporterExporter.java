/*
 * Exports a VssRepository to a versioned XML element and imports it back, adding the VSS settings
 * to the common repository handling in the superclass. Export writes the base fields through
 * doBaseExport, then cmd-path, the password and password script as secure text elements, and then
 * root and username. Import lets the superclass produce the repository first and fills in the VSS
 * fields only when that object is new. The element names used in the two methods must stay in
 * step.
 */
package com.torrotix.anthill3.domain.repository.vss;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * A class to export/import configurations for the VssRepository
 */
public class VssRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name, XMLExportContext context) {
        VssRepository repository = (VssRepository) obj;
        
        Element result = createPersistentElement(repository, context, name, CURRENT_VERSION);
        
        doBaseExport(result, repository, context);
        
        result.appendChild(createTextElement(context, "cmd-path", repository.getCommandPath()));
        // if the password is not null, bail if something goes wrong... 
        try {
            // Null secrets are left out instead of being written as empty elements, and import
            // sets them only when the element is present.
            if (repository.getPassword() != null) {
                result.appendChild(createSecureTextElement(context, "password", repository.getPassword()));
            }
            // if the password script exists, add it as password-script
            if (repository.getPasswordScript() != null) {
                result.appendChild(createSecureTextElement(context, "password-script", repository.getPasswordScript()));
            }
        }
        catch (Exception e) {
            // Failures from the secure text helper are rethrown unchecked, so one bad secret stops
            // the whole export.
            throw new RuntimeException(e);
        }
        result.appendChild(createTextElement(context, "root", repository.getRoot()));
        result.appendChild(createTextElement(context, "username", repository.getUsername()));

        return result;
    }

    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        // The cast requires the superclass to return a VssRepository; any other type fails with
        // ClassCastException.
        VssRepository result = (VssRepository) super.doImport(element, context);
        
        // When the base import returns an object that is not new, its VSS settings are left as
        // they were and the values in the XML are ignored.
        if (result.isNew()) {   
            result.setCommandPath(DOMUtils.getFirstChildText(element, "cmd-path"));
            // read the password
            try {
                Element passwordElement = DOMUtils.getFirstChild(element, "password");
                if (passwordElement != null) {
                    result.setPassword(readSecureText(passwordElement));
                }
                // try to read a passwordscript
                passwordElement = DOMUtils.getFirstChild(element, "password-script");
                if (passwordElement != null) {
                    result.setPasswordScript(readSecureText(passwordElement));
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
            result.setRoot(DOMUtils.getFirstChildText(element, "root"));
            result.setUsername(DOMUtils.getFirstChildText(element, "username"));    
        }
    
        return result;
    }
}
