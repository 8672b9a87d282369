/*
 * Converts a CvsRepository to a DOM element and back. Export creates an element carrying the id
 * and version, writes the common repository fields through doBaseExport, then adds the CVS
 * settings as text children. The password and password script go through the secure-text helpers,
 * and only when they are non-null. Import lets the superclass build the repository and fills the
 * CVS fields only when it reports isNew, so a repository that is not new keeps its current values.
 * Checked exceptions from the secure-text helpers are rethrown as RuntimeException.
 */
package com.torrotix.anthill3.domain.repository.cvsrepo;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class CvsRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {
    /**
     * This version number is written into each exported repository element.
     */
    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        CvsRepository repo = (CvsRepository) obj;
        Element element = createPersistentElement(repo, context, name, CURRENT_VERSION);
        // The common repository fields are written before the CVS-specific children.
        doBaseExport(element, repo, context);

        element.appendChild(
                createTextElement(context, "cmd-path", repo.getCommandPath()));
        element.appendChild(
                createTextElement(context, "cvs-root", repo.getCvsRoot()));
        element.appendChild(
                createTextElement(context, "cvs-rsh", repo.getCvsRsh()));
        element.appendChild(
                createTextElement(context, "date-format", repo.getDateFormat()));
        // The boolean flags are written with String.valueOf, which gives "true" or "false".
        element.appendChild(
                createTextElement(context, "is-cvsnt", String.valueOf(repo.getIsCVSNT())));
        element.appendChild(
                createTextElement(context, "is-inlining-passwd", String.valueOf(repo.getIsInliningPassword())));

        try {
            // A null password or script produces no child element, so importing that XML leaves
            // the field null.
            if (repo.getPassword() != null) {
                element.appendChild(
                        createSecureTextElement(context, "password", repo.getPassword()));
            }

            if (repo.getPasswordScript() != null) {
                element.appendChild(
                        createSecureTextElement(context, "password-script", repo.getPasswordScript()));
            }
        }
        catch (Exception e) {
            // Any checked exception from the secure-text helpers is wrapped, so doExport declares
            // no checked exceptions.
            throw new RuntimeException(e);
        }

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // verify id
        getPersistentId(element);
        getPersistentVersion(element);

        // The superclass import returns the repository object, which is cast to CvsRepository.
        CvsRepository repo = (CvsRepository) super.doImport(element, context);

        // The CVS fields are read only when the repository is new; otherwise the XML values for
        // these fields are not applied.
        if (repo.isNew()) {
            repo.setCommandPath(
                    DOMUtils.getFirstChildText(element, "cmd-path"));
            repo.setCvsRoot(
                    DOMUtils.getFirstChildText(element, "cvs-root"));
            repo.setCvsRsh(
                    DOMUtils.getFirstChildText(element, "cvs-rsh"));
            repo.setDateFormat(
                    DOMUtils.getFirstChildText(element, "date-format"));
            // There is no null check here, so a missing element or any text other than "true"
            // (ignoring case) sets the flag to false.
            repo.setCVSNT(
                    Boolean.valueOf(
                            DOMUtils.getFirstChildText(element, "is-cvsnt")));
            repo.setInliningPassword(
                    Boolean.valueOf(
                            DOMUtils.getFirstChildText(element, "is-inlining-passwd")));
            try {
                // The secure elements are located as elements and decoded by readSecureText. When
                // an element is absent, the setter is not called.
                Element passwordElement = DOMUtils.getFirstChild(element, "password");
                if (passwordElement != null) {
                    repo.setPassword(
                            readSecureText(passwordElement));
                }

                Element passwordScriptElement = DOMUtils.getFirstChild(element, "password-script");
                if (passwordScriptElement != null) {
                    repo.setPasswordScript(
                            readSecureText(passwordScriptElement));
                }
            }
            catch (Exception e) {
                // Failures while reading secure text are wrapped in a RuntimeException, matching
                // how export handles them.
                throw new RuntimeException(e);
            }
        }

        return repo;
    }
}
