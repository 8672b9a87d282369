/*
 * Turns a DimensionsRepository into an XML element and back. Export creates a versioned root
 * element, writes the common repository fields, then adds one child element per Dimensions
 * setting; the password and optional password script are written through the secure-text helpers.
 * Import lets the superclass build the repository object and its base fields, then reads the
 * Dimensions-specific children only when that object is new. The element-name constants are shared
 * by both directions, so export and import stay in step.
 */
package com.torrotix.anthill3.domain.repository.dimensions;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * Repository XML importer/exporter
 *
 */
public class DimensionsRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {
    /**
     * Written into the root element by createPersistentElement; doImport here does not check it.
     */
    private static final int CURRENT_VERSION = 1;
    /**
     * Export and import both use these child-element names; renaming one stops existing exports
     * from being read back.
     */
    private static final String DOWNLOAD_CMD_PATH = "download-cmd-path";
    private static final String DMCLI_CMD_PATH = "dmcli-cmd-path";
    private static final String PASS = "password";
    private static final String PASSWORD_SCRIPT = "passwordScript";
    private static final String USER_NAME = "username";
    private static final String HOST = "host";
    private static final String DB_NAME = "db-name";
    private static final String DSN = "dsn";


    /**
     * Constructor
     */
    public DimensionsRepositoryXMLImporterExporter() {

    }



    /**
     * obj must be a DimensionsRepository, since the cast throws ClassCastException for any other
     * type.
     */
    public Element doExport(Object obj, String name, XMLExportContext context) {
        DimensionsRepository repository = (DimensionsRepository) obj;

        // create the root element
        Element repoRoot = createPersistentElement(repository,
            context, name, CURRENT_VERSION);

        // export the common repository fields
        doBaseExport(repoRoot, repository, context);

        // add the download command
        repoRoot.appendChild(createTextElement(context, DOWNLOAD_CMD_PATH,
                repository.getDownloadCommandPath()));

        // add the dmcli command
        repoRoot.appendChild(createTextElement(context, DMCLI_CMD_PATH,
                repository.getDmcliCommandPath()));

        // Checked exceptions from secure-text encoding are wrapped in RuntimeException, so a
        // failure aborts the whole export.
        try {
            //encrypt password before exporting
            repoRoot.appendChild(createSecureTextElement(context, PASS, repository.getPassword()));
            // The script element is written only when a script is set, which is why import treats
            // it as optional.
            if (repository.getPasswordScript() != null) {
                //encrypt password script before exporting
                repoRoot.appendChild(createSecureTextElement(context, PASSWORD_SCRIPT, repository.getPasswordScript()));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // add the host name
        repoRoot.appendChild(createTextElement(context, HOST,
                repository.getHost()));

        // add the user name
        repoRoot.appendChild(createTextElement(context, USER_NAME,
                repository.getUsername()));

        // The database name and DSN are written as plain text, unlike the password fields.
        repoRoot.appendChild(createTextElement(context, DB_NAME,
                repository.getDbName()));

        repoRoot.appendChild(createTextElement(context, DSN,
                repository.getDsn()));


        return repoRoot;
    }



    /**
     * Relies on super.doImport to create or look up the repository, and expects that result to be
     * a DimensionsRepository.
     */
    public Object doImport(Element element, XMLImportContext context) {
        DimensionsRepository repository = (DimensionsRepository) super.doImport(element, context);

        // An existing repository keeps its current Dimensions settings; only a newly created one
        // is filled from the XML.
        if (repository.isNew()) {
            repository.setDmcliCommandPath(
                                  DOMUtils.getFirstChildText(
                                          element, DMCLI_CMD_PATH));
            // import the download command
            repository.setDownloadCommandPath(DOMUtils.getFirstChildText(element, DOWNLOAD_CMD_PATH));

            // import the password
            try {
                // Export always writes a password element, so this read expects one to be present.
                Element passwordElem = DOMUtils.getFirstChild(element, PASS);
                //decrypt the password when importing
                String decryptedpw = readSecureText(passwordElem);
                repository.setPassword(decryptedpw);

                Element passwordScriptElem = DOMUtils.getFirstChild(element, PASSWORD_SCRIPT);
                // A missing script element leaves the script unchanged, matching exports made
                // while no script was set.
                if (passwordScriptElem != null) {
                    //decrypt the password script when importing
                    String decryptedpwscript = readSecureText(passwordScriptElem);
                    // setPasswordScript marks the repository dirty only when the value actually
                    // changes, unlike the other setters.
                    repository.setPasswordScript(decryptedpwscript);
                }
            } catch (Exception e) {
                // Secure-text decoding failures abort the import in the same way export failures
                // do.
                throw new RuntimeException(e);
            }

            // import the host
            repository.setHost(
                                  DOMUtils.getFirstChildText(
                                          element, HOST));

            // import the user name
            repository.setUsername(
                                  DOMUtils.getFirstChildText(
                                          element, USER_NAME));

            repository.setDbName(
                               DOMUtils.getFirstChildText(
                                       element, DB_NAME));

            repository.setDsn(
                            DOMUtils.getFirstChildText(
                                    element, DSN));
        }

        return repository;
    }

}
