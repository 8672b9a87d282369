/*
 * Writes a PVCSRepository as a versioned persistent element: first the base repository data from
 * doBaseExport, then the PVCS text children, with the password and password script stored through
 * the secure-text helpers. On import, the superclass doImport returns the repository, and the PVCS
 * children are copied into it only when that repository is new. Checked failures from the
 * secure-text calls are rethrown as RuntimeException.
 */
package com.torrotix.anthill3.domain.repository.pvcs;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.util.SynchronizedDateFormat;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class PVCSRepositoryXMLImporterExporter 
    extends RepositoryXMLImporterExporter {
    private static int CURRENT_VERSION = 1;
    
    public PVCSRepositoryXMLImporterExporter() {
        super();
    }
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        PVCSRepository repository = (PVCSRepository) obj;
        
        // check document
        
        Element element = createPersistentElement(repository, context, name, CURRENT_VERSION);
        doBaseExport(element, repository, context);
        
        // add repository specifics
        element.appendChild(createTextElement(context, "cmd-path", repository.getCommandPath()));
        element.appendChild(createTextElement(context, "in-date-format", repository.getInDateFormatString()));
        element.appendChild(createTextElement(context, "out-date-format", repository.getOutDateFormatString()));

        try {
        	// Each secret is written only when it is non-null, so a null value leaves no element
        	// and the import side does not set that field.
        	if (repository.getPassword() != null) {
                element.appendChild(createSecureTextElement(context, "password", repository.getPassword()));
        	}
        	if (repository.getPasswordScript() != null) {
			element.appendChild(createSecureTextElement(context, "password-script", repository.getPasswordScript()));
        	}
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        
        element.appendChild(createTextElement(context, "project-db", repository.getProjectDatabase()));
        element.appendChild(createTextElement(context, "username", repository.getUsername()));
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The id and version are read but not used here.
        getPersistentId(element);
        getPersistentVersion(element);
        
        // The cast relies on super.doImport having produced a PVCSRepository for this element.
        PVCSRepository repository = (PVCSRepository) super.doImport(element, context);
        
        // only if this is a new repository do we migrate their settings
        if (repository.isNew()) {
            repository.setCommandPath(DOMUtils.getFirstChildText(element, "cmd-path"));
            // The date formats are rebuilt from the pattern strings that doExport wrote with
            // getInDateFormatString and getOutDateFormatString.
            repository.setInDateFormat(SynchronizedDateFormat.getInstance(DOMUtils.getFirstChildText(element, "in-date-format")));
            repository.setOutDateFormat(SynchronizedDateFormat.getInstance(DOMUtils.getFirstChildText(element, "out-date-format")));
            
            try {
            	// Whether a secret is read depends on the element being present, not on its text,
            	// which matches the null check on export.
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
                throw new RuntimeException(e);
            }
            repository.setProjectDatabase(DOMUtils.getFirstChildText(element, "project-db"));
            repository.setUsername(DOMUtils.getFirstChildText(element, "username"));
        }

        return repository;
    }
}
