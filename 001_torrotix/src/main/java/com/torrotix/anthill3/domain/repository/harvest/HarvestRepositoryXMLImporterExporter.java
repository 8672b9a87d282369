/*
 * Converts a HarvestRepository to and from an XML element at format version 1. Export writes the
 * base fields, then broker and cmd-line-loc, then the optional password and password-script as
 * secure text elements, then rev-date-format and username. Import lets the base importer supply
 * the object and fills these fields only when it is new, reading the secure elements with
 * readSecureText.
 */
package com.torrotix.anthill3.domain.repository.harvest;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class HarvestRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {
    
    private static int CURRENT_VERSION = 1;
    
    
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        HarvestRepository repo = (HarvestRepository) obj;
        
        Element result = createPersistentElement(repo, context, elementName, CURRENT_VERSION);

        doBaseExport(result, repo, context);
        
        result.appendChild(createTextElement(context, "broker", repo.getBroker()));
        result.appendChild(createTextElement(context, "cmd-line-loc", repo.getCommandLocation()));
        
        // Each secret is written only when non-null, so on import an absent element means there is
        // no value. Checked failures from the secure writer are rethrown unchecked.
        try {
            if (repo.getPassword() != null) {
                result.appendChild(createSecureTextElement(context, "password", repo.getPassword()));
            }
            if (repo.getPasswordScript() != null) {
                result.appendChild(createSecureTextElement(context, "password-script", repo.getPasswordScript()));
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        result.appendChild(createTextElement(context, "rev-date-format", repo.getRevisionDateFormat()));
        result.appendChild(createTextElement(context, "username", repo.getUsername()));
        
        return result;
    }

    
    public Object doImport(Element persistentElement, XMLImportContext context) {
        
        getPersistentId(persistentElement);
        getPersistentVersion(persistentElement);
        
        HarvestRepository result = 
            (HarvestRepository) super.doImport(persistentElement, context);
        
        // For an existing object none of these elements are read, so the XML cannot overwrite
        // stored settings.
        if (result.isNew()) {
            result.setBroker(DOMUtils.getFirstChildText(persistentElement, "broker"));
            result.setCommandLocation(DOMUtils.getFirstChildText(persistentElement, "cmd-line-loc"));
            
            try {
                Element passwordElement = DOMUtils.getFirstChild(persistentElement, "password");
                // A missing password element leaves the field as the base import left it instead
                // of clearing it.
                if (passwordElement != null) {
                    result.setPassword(readSecureText(passwordElement));
                }
                Element passwordScriptElement = DOMUtils.getFirstChild(persistentElement, "password-script");
                if (passwordScriptElement != null) {
                    result.setPasswordScript(readSecureText(passwordScriptElement));
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
            
            // Whatever getFirstChildText yields is stored. A null replaces the default pattern,
            // because the setter stores null as is.
            result.setRevisionDateFormat(DOMUtils.getFirstChildText(persistentElement, "rev-date-format"));
            result.setUsername(DOMUtils.getFirstChildText(persistentElement, "username"));
        }
        
        return result;
    }
}
