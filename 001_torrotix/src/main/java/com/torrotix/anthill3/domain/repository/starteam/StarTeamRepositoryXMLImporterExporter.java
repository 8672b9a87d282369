/*
 * Exports and imports a StarTeamRepository as a versioned persistent element. doExport adds the
 * base repository fields through doBaseExport, then StarTeam-specific text children, writing
 * password and password-script through the secure-text helpers and only when non-null. doImport
 * lets super.doImport produce the repository and copies the StarTeam children into it only when
 * that repository reports isNew(); otherwise it is returned without those children being read.
 */
package com.torrotix.anthill3.domain.repository.starteam;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class StarTeamRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {

    private static int CURRENT_VERSION = 1;
    
    public StarTeamRepositoryXMLImporterExporter() {
    }
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        StarTeamRepository repository = (StarTeamRepository) obj;

        Element element = createPersistentElement(repository, context, name, CURRENT_VERSION);

        doBaseExport(element, repository, context);
        
        element.appendChild(createTextElement(context, "cmd-path", repository.getCommandPath()));
        element.appendChild(createTextElement(context, "date-format", repository.getDateFormat()));
        element.appendChild(createTextElement(context, "jar-file", repository.getJarFile()));
        // Checked exceptions from the secure-text helpers are wrapped in RuntimeException, since
        // doExport declares none.
        try {
            if (repository.getPassword() != null) {
                // Secure text written here is read back by readSecureText in doImport, so the two
                // element names must stay in step.
                element.appendChild(createSecureTextElement(context, "password", repository.getPassword()));    
            }
            if (repository.getPasswordScript() != null) {
                element.appendChild(createSecureTextElement(context, "password-script", repository.getPasswordScript()));
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        element.appendChild(createTextElement(context, "pass-file", repository.getPassFile()));
        element.appendChild(createTextElement(context, "port", repository.getPort()));
        element.appendChild(createTextElement(context, "server", repository.getServer()));
        element.appendChild(createTextElement(context, "username", repository.getUsername()));
 
        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);

        StarTeamRepository repository = (StarTeamRepository) super.doImport(element, context);

        // Only a new repository takes its StarTeam settings from the XML; a repository that is not
        // new keeps the values it already has.
        if (repository.isNew()) {
            repository.setCommandPath(DOMUtils.getFirstChildText(element, "cmd-path"));
            repository.setDateFormat(DOMUtils.getFirstChildText(element, "date-format"));
            repository.setJarFile(DOMUtils.getFirstChildText(element, "jar-file"));
            try {
                Element passwordElement = DOMUtils.getFirstChild(element, "password");
                // A missing password or password-script child leaves that field untouched instead
                // of clearing it.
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
            repository.setPassFile(DOMUtils.getFirstChildText(element, "pass-file"));
            // Port and the other plain fields are set from whatever getFirstChildText returns,
            // replacing the constructor defaults.
            repository.setPort(DOMUtils.getFirstChildText(element, "port"));
            repository.setServer(DOMUtils.getFirstChildText(element, "server"));
            repository.setUsername(DOMUtils.getFirstChildText(element, "username"));
        }
        
        return repository;
    }

}
