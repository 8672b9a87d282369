/*
 * Converts a TfsRepository's connection settings to and from a "tfs-repo-config" DOM element.
 * marshal writes each non-null setting as a CDATA child, encrypting the password with
 * CryptStringUtil first. unmarshal reads the children back, trims them and skips blank ones. It
 * then injects the values into a new TfsRepository through ClassMetaData field metadata,
 * decrypting the password on the way in. Any exception in either direction is rethrown as a
 * MarshallingException.
 */
package com.torrotix.anthill3.domain.repository.tfs;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.repository.RepositoryXMLMarshaller;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class TfsRepositoryXMLMarshaller extends RepositoryXMLMarshaller {
    private static final String TFS_REPO_CONFIG = "tfs-repo-config";

    public Element marshal(Object o, Document doc) 
    throws MarshallingException {
        // result stays null when o is not a TfsRepository, so callers get null back for any other
        // type instead of an exception.
        Element result = null;

        try {
            if (o instanceof TfsRepository) {
                TfsRepository repo = (TfsRepository) o;
                
                result = doc.createElement(TFS_REPO_CONFIG);

                String description = repo.getDescription();
                // Each setting is written only when non-null, and a null one produces no element
                // at all. The CDATA wrapping lets characters such as < and & pass through without
                // escaping.
                if (description != null) {
                    Element descriptionElem = doc.createElement("description");
                    Text descriptionText = doc.createCDATASection(description);
                    descriptionElem.appendChild(descriptionText);
                    result.appendChild(descriptionElem);
                }

                String host = repo.getServerUrl();
                if (host != null) {
                    Element hostElem = doc.createElement("serverUrl");
                    Text hostText = doc.createCDATASection(host);
                    hostElem.appendChild(hostText);
                    result.appendChild(hostElem);
                }

                String commandPath = repo.getCommandPath();
                if (commandPath != null){
                    Element commandPathElem = doc.createElement("commandPath");
                    Text commandPathText = doc.createCDATASection(commandPath);
                    commandPathElem.appendChild(commandPathText);
                    result.appendChild(commandPathElem);
                }

                String username = repo.getUsername();
                if (username != null){
                    Element usernameElem = doc.createElement("username");
                    Text usernameText = doc.createCDATASection(username);
                    usernameElem.appendChild(usernameText);
                    result.appendChild(usernameElem);
                }

                String password = repo.getPassword();
                if (password != null) {
                    // The password is encrypted before it enters the document, so the stored text
                    // is the encrypted form that unmarshal later passes to
                    // CryptStringUtil.decrypt.
                    password = CryptStringUtil.encrypt(password);

                    Element passwordElem = doc.createElement("password");
                    Text passwordText = doc.createCDATASection(password);
                    passwordElem.appendChild(passwordText);
                    result.appendChild(passwordElem);
                }
                
                String tfsVersion = repo.getTfsVersion();
                // A null version writes no tfs-version element, and unmarshal then fills in
                // "2005". A null version therefore comes back as "2005" after a round trip.
                if (tfsVersion != null){
                	Element versionElem = doc.createElement("tfs-version");
                	Text versionText = doc.createCDATASection(tfsVersion);
                	versionElem.appendChild(versionText);
                	result.appendChild(versionElem);
                }
            }

            return result;
        }
        catch (Exception e) {
            // Failures from DOM calls or from encryption all surface as MarshallingException, with
            // the original exception as its cause.
            throw new MarshallingException(e);
        }
    }

    public Object unmarshal(Element element) 
    throws MarshallingException {
        TfsRepository result = null;
        
        try {
            if (element != null) {
                result = new TfsRepository(false);
                
                // Fields are set by name through ClassMetaData rather than through setters, so the
                // strings passed to getFieldMetaData must match TfsRepository's field names
                // exactly.
                ClassMetaData md = ClassMetaData.get(TfsRepository.class);
                
                // parse repo description
                String description = DOMUtils.getFirstChildText(element, "description");
                if (description != null) {
                    // Values are trimmed, and blank results are skipped. For example, "  tfs01 "
                    // is stored as "tfs01", while "   " leaves the field at its constructor value.
                    description = description.trim();
                    
                    if (description.length() > 0) {
                        FieldMetaData fmd = md.getFieldMetaData("description");
                        fmd.injectValue(result, description);
                    }
                }

                String host = DOMUtils.getFirstChildText(element, "serverUrl");
                if (host != null) {
                    host = host.trim();
                    
                    if (host.length() > 0) {
                        FieldMetaData fmd = md.getFieldMetaData("serverUrl");
                        fmd.injectValue(result, host);
                    }
                }
                
                String commandPath = DOMUtils.getFirstChildText(element, "commandPath");
                if (commandPath != null){ 
                    commandPath = commandPath.trim();

                    if (commandPath.length() > 0) {
                        FieldMetaData fmd = md.getFieldMetaData("commandPath");
                        fmd.injectValue(result, commandPath);
                    }
                }

                String username = DOMUtils.getFirstChildText(element, "username");
                if (username != null){ 
                    username = username.trim();

                    if (username.length() > 0) {
                        FieldMetaData fmd = md.getFieldMetaData("username");
                        fmd.injectValue(result, username);
                    }
                }

                String password = DOMUtils.getFirstChildText(element, "password");
                if (password != null){
                    password = password.trim();
                    
                    if (password.length() > 0) {
                        // Decryption runs only after trimming and the blank check, reversing the
                        // encrypt step in marshal.
                        password = CryptStringUtil.decrypt(password);
                        FieldMetaData fmd = md.getFieldMetaData("password");
                        fmd.injectValue(result, password);
                    }
                }

                String tfsVersion = DOMUtils.getFirstChildText(element, "tfs-version");
                if (tfsVersion != null){
                	// Unlike the other fields, tfs-version is assigned straight to the field
                	// without trimming or a blank check. Surrounding spaces or an empty string are
                	// kept as read.
                	result.tfsVersion = tfsVersion;
                }
                else {
                	result.tfsVersion = "2005";
                }
            }
            return result;
        }
        catch (Exception e) {
            // Errors from parsing, injection or decryption are wrapped the same way as in marshal.
            throw new MarshallingException(e);
        }
    }
}
