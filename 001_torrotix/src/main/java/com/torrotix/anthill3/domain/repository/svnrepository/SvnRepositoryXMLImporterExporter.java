/*
 * Writes an SVN repository to an XML element and reads it back. Export adds the shared repository
 * fields through doBaseExport, then writes the command path, root and user name as plain text, and
 * the password and password script as secure text. Import lets the base class produce the
 * repository and fills the SVN-specific fields only when that repository is new.
 */
package com.torrotix.anthill3.domain.repository.svnrepository;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * The XML Importer/Exporter for a SVNRepository
 */
public class SvnRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {

    /**
     * Version number stamped on every exported element through createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;
    
    public SvnRepositoryXMLImporterExporter() {
        super();
    }

    /**
     * Exports the SVN repository to XML
     * @param obj the SVN repository being exported
     * @param name the name of the tag
     * @param context
     * @return The SVN repository as an Element
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        SvnRepository repository = (SvnRepository) obj;
        Element result = createPersistentElement(repository, context, name, CURRENT_VERSION);
        doBaseExport(result, repository, context);
        
        result.appendChild(createTextElement(context, "cmd-path", repository.getCommandPath()));
        try {
            // Secure elements are written only for non-null values, so an absent password leaves
            // no element. Any exception from the secure encoding is rethrown as an unchecked
            // RuntimeException.
            if (repository.getPassword() != null) {
                result.appendChild(createSecureTextElement(context, "password", repository.getPassword()));
            }
            if (repository.getPasswordScript() != null) {
                result.appendChild(createSecureTextElement(context, "password-script", repository.getPasswordScript()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        result.appendChild(createTextElement(context, "svn-root", repository.getSvnRoot()));
        result.appendChild(createTextElement(context, "username", repository.getUserName()));

        return result;
    }
    
    /**
     * Imports a SVN repository from XML
     * @param element the parent element
     * @param context
     * @return the SVN repository
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        // The base class decides whether the element yields a new or an existing repository; the
        // cast assumes it returns an SvnRepository.
        SvnRepository repository = (SvnRepository) super.doImport(element, context);
        
        // An existing repository keeps its stored SVN settings, and the element's values for them
        // are ignored.
        if (repository.isNew()) {
            repository.setCommandPath(DOMUtils.getFirstChildText(element, "cmd-path"));
            try {
                Element passwordElement = DOMUtils.getFirstChild(element, "password");
                // A missing password or password-script element leaves that field untouched rather
                // than clearing it.
                if (passwordElement != null) {
                    repository.setPassword(readSecureText(passwordElement));
                }
                Element passwordScriptElement = DOMUtils.getFirstChild(element, "password-script");
                if (passwordScriptElement != null) {
                    repository.setPasswordScript(readSecureText(passwordScriptElement));
                }
            } catch (Exception e) {
                // Failures while reading secure text abort the import as an unchecked exception.
                throw new RuntimeException(e);
            }
            repository.setSvnRoot(DOMUtils.getFirstChildText(element, "svn-root"));
            repository.setUserName(DOMUtils.getFirstChildText(element, "username"));
        }
        
        return repository;
    }
}
