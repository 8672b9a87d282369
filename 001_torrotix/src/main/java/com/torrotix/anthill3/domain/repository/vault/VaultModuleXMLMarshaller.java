/*
 * Maps a VaultModule to and from a "vault-module" element with repository-path, label and version
 * children. marshal always emits all three children, holding CDATA text when the value is set.
 * unmarshal creates a new VaultModule and injects each present child's text into the matching
 * field through ClassMetaData. The tag-name constants are shared by both directions, so marshal
 * and unmarshal stay in step.
 */
package com.torrotix.anthill3.domain.repository.vault;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VaultModuleXMLMarshaller extends AbstractXMLMarshaller {
    private static final String VAULT_MODULE = "vault-module";
    private static final String REPO_PATH = "repository-path";
    private static final String LABEL = "label";
    private static final String VERSION = "version";
    
    public VaultModuleXMLMarshaller() {
    }

    public Element marshal(Object o, Document doc) {
        Element result = null;

        VaultModule vaultModule = null;
        // Null or non-VaultModule input yields null rather than an error.
        if (o == null || !(o instanceof VaultModule)) {
            return result;
        }
        
        vaultModule = (VaultModule) o;
        
        result = doc.createElement(VAULT_MODULE);

        // Every child element is always appended, left empty when its value is null, so the output
        // always has the same three children in the same order.
        Element repositoryPathElement = doc.createElement(REPO_PATH);
        if (vaultModule.getRepositoryPath() != null) {
            repositoryPathElement.appendChild(doc.createCDATASection(vaultModule.getRepositoryPath()));
        }
        result.appendChild(repositoryPathElement);

        Element labelElement = doc.createElement(LABEL);
        if (vaultModule.getLabel() != null) {
            labelElement.appendChild(doc.createCDATASection(vaultModule.getLabel()));
        }
        result.appendChild(labelElement);
        
        Element versionElement = doc.createElement(VERSION);
        if (vaultModule.getVersion() != null) {
            versionElement.appendChild(doc.createCDATASection(vaultModule.getVersion()));
        }
        result.appendChild(versionElement);
                
        return result;
    }

    public Object unmarshal(Element element) {
        VaultModule result = null;

        try {
            if (element != null) {
                // Field names given to getFieldMetaData must match VaultModule's private fields,
                // because injection goes through metadata and not through the setters.
                ClassMetaData cmd = ClassMetaData.get(VaultModule.class);
                Element childElement;
                FieldMetaData fmd;

                result = new VaultModule();

                // A field is injected only when its child element exists. A missing element leaves
                // that field at its initial null.
                childElement = DOMUtils.getFirstChild(element, REPO_PATH);
                if (childElement != null) {
                    // getChildText reads the element's content, which is where marshal placed the
                    // CDATA section.
                    String repositoryPath = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("repositoryPath");
                    fmd.injectValue(result, repositoryPath);
                }
                
                childElement = DOMUtils.getFirstChild(element, LABEL);
                if (childElement != null) {
                    String label = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("label");
                    fmd.injectValue(result, label);
                }
                
                childElement = DOMUtils.getFirstChild(element, VERSION);
                if (childElement != null) {
                    String version = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("version");
                    fmd.injectValue(result, version);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void setTargetClass(Class targetClass) {
    }
}
