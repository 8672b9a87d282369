/*
 * Converts a TfsRepository to and from XML. Export writes the base repository data and then one
 * child element per connection setting, with the password going through the secure-text helper.
 * Import lets the superclass supply the repository and fills these settings in only when it is
 * new. Checked exceptions from either direction are wrapped in RuntimeException, while runtime
 * exceptions pass through unchanged.
 */
package com.torrotix.anthill3.domain.repository.tfs;

import com.torrotix.anthill3.domain.repository.RepositoryXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class TfsRepositoryXMLImporterExporter extends RepositoryXMLImporterExporter {
    
    private static final int CURRENT_VERSION = 1;
    
    
    /**
     * Convert the repository to an Element.
     */
    @Override
    public Element doExport(Object obj, String elementName, XMLExportContext context) {
        try {
            // The cast throws ClassCastException for any other type, which the RuntimeException
            // clause rethrows as is.
            TfsRepository repo = (TfsRepository) obj;
            Element result = createPersistentElement(repo, context, elementName, CURRENT_VERSION);
            
            doBaseExport(result, repo, context);

            String commandPath = repo.getCommandPath();
            // These literal element names match TfsRepository's COMMAND_PATH, SERVER_URL,
            // USERNAME, PASSWORD and TFS_VERSION values, and they must match the names doImport
            // reads.
            Element element = createTextElement(context, "commandPath", commandPath);
            result.appendChild(element);
            
            String serverUrl = repo.getServerUrl();
            Element serverUrlElem = createTextElement(context, "serverUrl", serverUrl);
            result.appendChild(serverUrlElem);

            String username = repo.getUsername();
            Element usernameElem = createTextElement(context, "username", username);
            result.appendChild(usernameElem);

            String password = repo.getPassword();
            // Paired with readSecureText in doImport, which reads this element back.
            Element passwordElem = createSecureTextElement(context, "password", password);
            result.appendChild(passwordElem);
            
            String tfsVersion = repo.getTfsVersion();
            Element versionElem = createTextElement(context, "tfs-version", tfsVersion);
            result.appendChild(versionElem);
            
            return result;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
      
    /**
     * Convert an Element back to a repository.
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        try {
            TfsRepository repo = (TfsRepository) super.doImport(element, context);
    
            // don't overwrite values on existing repositories on import
            if ( repo.isNew() ) {
                String commandPath = DOMUtils.getFirstChildText(element, "commandPath");
                repo.setCommandPath(commandPath);
                
                String serverUrl = DOMUtils.getFirstChildText(element, "serverUrl");
                repo.setServerUrl(serverUrl);
                
                String username = DOMUtils.getFirstChildText(element, "username");
                repo.setUsername(username);
    
                // The password element itself is fetched rather than its text, because
                // readSecureText takes the Element.
                Element passwordElem = DOMUtils.getFirstChild(element, "password");
                String password = readSecureText(passwordElem);
                repo.setPassword(password);
                
                String tfsVersion = DOMUtils.getFirstChildText(element, "tfs-version");
                // Elements without a tfs-version child fall back to "2005", the oldest supported
                // version, so setTfsVersion accepts them. Any other unsupported value makes
                // setTfsVersion throw IllegalArgumentException, which propagates unchanged.
                if (tfsVersion == null) {
                    tfsVersion = "2005";
                }
                repo.setTfsVersion(tfsVersion);
            }
                
            return repo;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
