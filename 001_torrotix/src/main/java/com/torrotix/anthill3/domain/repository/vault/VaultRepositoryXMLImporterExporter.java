/*
 * Writes a VaultRepository as a persistent XML element with format version 1. The base Repository
 * fields come from doBaseExport, followed by the Vault settings, with the password and password
 * script as secure text. Import lets the superclass produce the repository, then copies the Vault
 * settings from the child elements only when that repository is new. Checked exceptions from the
 * secure-text helpers are rethrown as RuntimeException.
 */
package com.torrotix.anthill3.domain.repository.vault;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class VaultRepositoryXMLImporterExporter
    extends RepositoryXMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name, XMLExportContext context) {
        VaultRepository repository = (VaultRepository) obj;
        Element element = createPersistentElement(repository, context, name,
                CURRENT_VERSION);
        // Base Repository fields go in first, ahead of the Vault-specific children appended below.
        doBaseExport(element, repository, context);
        element.appendChild(createTextElement(context, "cmd-path", repository
                .getCommandPath()));
        try {
            // The password and password script are emitted only when non-null, through
            // createSecureTextElement. On import, a missing element leaves the value unset.
            if (repository.getPassword() != null) {
                element.appendChild(createSecureTextElement(context, "password",
                        repository.getPassword()));
            }
            if (repository.getPasswordScript() != null) {
                element.appendChild(createSecureTextElement(context, "password-script",
                        repository.getPasswordScript()));
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        element.appendChild(createTextElement(context, "host",
                repository.getHost()));
        element.appendChild(createTextElement(context, "repository",
                repository.getRepository()));
        element.appendChild(createTextElement(context, "username", repository
                .getUserName()));
        // Written as "true" or "false" through String.valueOf, the form doImport reads back with
        // Boolean.valueOf.
        element.appendChild(createTextElement(context, "use-ssl", String.valueOf(repository.isUsingSSL())));
        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        // The superclass import supplies the repository; the cast requires it to be a
        // VaultRepository.
        VaultRepository repository = (VaultRepository) super.doImport(element,
                context);

        // The Vault settings are applied only to a repository reported as new. An existing
        // repository keeps its current values, whatever the document says.
        if (repository.isNew()) {
            repository.setCommandPath(DOMUtils.getFirstChildText(element,
                    "cmd-path"));
            try {
                Element passwordElement = DOMUtils.getFirstChild(element, "password");
                if (passwordElement != null) {
                    // readSecureText reverses createSecureTextElement from doExport.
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
            repository.setHost(DOMUtils.getFirstChildText(element, "host"));
            repository.setRepository(DOMUtils.getFirstChildText(element,
                    "repository"));
            repository.setUserName(DOMUtils
                    .getFirstChildText(element, "username"));
            // Boolean.valueOf yields true only for "true", ignoring case. A missing element or any
            // other text gives false.
            repository.setUsingSSL(Boolean.valueOf(DOMUtils.getFirstChildText(element, "use-ssl")));
        }

        return repository;
    }
}
