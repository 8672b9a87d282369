/*
 * Converts a SynergyRepository to and from an XML element for export and import. Export writes the
 * base repository fields first, then each Synergy setting as a child text element, with the
 * password written through the secure-text helper. Import lets the superclass build or find the
 * repository, and copies the Synergy children onto it only when it is new. Checked exceptions from
 * the secure password helpers are rethrown as RuntimeException, because neither doExport nor
 * doImport declares them. These element names, such as "cmd-path", differ from those the XML
 * marshaller uses, so the two formats are not interchangeable.
 */
package com.torrotix.anthill3.domain.repository.synergy;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class SynergyRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {
    private static final String COMMAND_PATH = "cmd-path";
    private static final String HOSTNAME = "hostname";
    private static final String USERNAME = "username";
    protected static final String PASSWORD = "password";
    private static final String PASSWORD_SCRIPT = "password-script";
    private static final String ROLE = "role";
    private static final String DATABASE_PATH = "database-path";
    private static final String MAINTAIN_SESSION = "maintain-session";
    private static final String USE_REMOTE_CLIENT = "use-remote-client";
    private static final String DATE_FORMAT = "date-format";
    private static final String HOME_DIR = "home-dir";
    private static final String DB_INFO_DIR = "db-info-dir";

    /**
     * Written as the element's version by createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;

    /**
     * Create a document element out of the class.
     * 
     * @param obj
     *            instance of class
     * @param name
     *            element name
     * @param context
     *            export scoped values and variables
     * @return a built element representing the objects state
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        SynergyRepository repository = (SynergyRepository) obj;
        Element element = createPersistentElement(repository, context, name, CURRENT_VERSION);

        // Base repository fields are exported before the Synergy-specific children.
        doBaseExport(element, repository, context);
        
        appendChildTextElement(element, context, COMMAND_PATH, repository.getCommandPath());
        element.appendChild(createTextElement(context, USERNAME, repository.getUsername()));
        try {
            // The secure helper declares Exception, so any failure here aborts the export as a
            // RuntimeException.
            appendSecureChildTextElement(element, context, PASSWORD, repository.getPassword());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        appendChildTextElement(element, context, PASSWORD_SCRIPT, repository.getPasswordScript());
        appendChildTextElement(element, context, HOSTNAME, repository.getHost());
        appendChildTextElement(element, context, ROLE, repository.getRole());
        appendChildTextElement(element, context, DATABASE_PATH, repository.getDatabasePath());
        appendChildTextElement(element, context, DATE_FORMAT, repository.getDateFormat());
        appendChildTextElement(element, context, HOME_DIR, repository.getHomeDir());
        appendChildTextElement(element, context, DB_INFO_DIR, repository.getDatabaseInfoDir());
        // Booleans are written as the text "true" or "false", which Boolean.valueOf reads back on
        // import.
        appendChildTextElement(element, context, MAINTAIN_SESSION, 
                String.valueOf(repository.isMaintainSession()));
        appendChildTextElement(element, context, USE_REMOTE_CLIENT, 
                String.valueOf(repository.isUseRemoteClient()));
        
        return element;
    }

    /**
     * Create a Synergy Repository object out of an element.
     * 
     * @param element
     *            the element to contain the class contents
     * @param context
     *            contents scoped to the import
     * @return an instance of the imported class
     */
    @Override
    public Object doImport(Element element,
            XMLImportContext context) {
        // The superclass does the base import. The cast in superDoImport throws if it returns some
        // other repository type.
        SynergyRepository repository = superDoImport(element,
                context);
        // A repository that is not new is returned as the superclass gave it, so its Synergy
        // fields are not overwritten from the XML.
        if (repository.isNew()) {
            repository.setCommandPath(DOMUtils.getFirstChildText(element, COMMAND_PATH));

            try {
                Element passwordElement = DOMUtils.getFirstChild(element, PASSWORD);
                // With no password child, the password is left as it is instead of being set to
                // null.
                if (passwordElement != null) {
                    repository.setPassword(readSecureText(passwordElement));
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
            repository.setPasswordScript(DOMUtils.getFirstChildText(element, PASSWORD_SCRIPT));
            repository.setHost(DOMUtils.getFirstChildText(element, HOSTNAME));
            repository.setUsername(DOMUtils.getFirstChildText(element, USERNAME));
            repository.setRole(DOMUtils.getFirstChildText(element, ROLE));
            repository.setDatabasePath(DOMUtils.getFirstChildText(element, DATABASE_PATH));
            repository.setDateFormat(DOMUtils.getFirstChildText(element, DATE_FORMAT));
            repository.setHomeDir(DOMUtils.getFirstChildText(element, HOME_DIR));
            repository.setDatabaseInfoDir(DOMUtils.getFirstChildText(element, DB_INFO_DIR));
            // Boolean.valueOf yields true only for "true", ignoring case, so any other text, or
            // null, sets the flag false.
            repository.setMaintainSession(Boolean.valueOf(DOMUtils.getFirstChildText(element, 
                    MAINTAIN_SESSION)));
            repository.setUseRemoteClient(Boolean.valueOf(DOMUtils.getFirstChildText(element, 
                    USE_REMOTE_CLIENT)));
        }
        
        return repository;
    }

    /**
     * @see com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter#readSecureText(org.w3c.dom.Element)
     */
    @Override
    protected String readSecureText(Element element) throws Exception {
        // Only delegates to the superclass. Its checked exception reaches doImport, which wraps
        // it.
        return super.readSecureText(element);
    }

    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter#appendSecureChildTextElement(org.w3c.dom.Element, com.torrotix.anthill3.domain.xml.XMLExportContext, java.lang.String, java.lang.String)
     */
    @Override
    protected void appendSecureChildTextElement(Element element, XMLExportContext context,
            String elementName, String text) throws Exception {
        // Only delegates to the superclass. Its checked exception reaches doExport, which wraps
        // it.
        super.appendSecureChildTextElement(element, context, elementName, text);
    }

    /**
     * Call the super importer
     * 
     * @param element
     *            The input element.
     * @param context
     *            The import context.
     * @return The imported object.
     */
    protected SynergyRepository superDoImport(
            Element element, XMLImportContext context) {
        SynergyRepository result = null;
        
        // The cast throws ClassCastException if the superclass import produces a type other than
        // SynergyRepository.
        result = (SynergyRepository) super.doImport(element, context);
        
        return result;
    }
}
