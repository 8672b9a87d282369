/*
 * Writes a ClearCase existing-view source config to an XML element and reads it back, stamped as
 * version 1 of this format. Export calls doBaseExport for the shared source-config content, then
 * appends the label and private-files flags, the view directory, lock objects, VOB names, the VOB
 * tag root and one changelog-rules element per rule. Import lets the base class build the config,
 * then applies the child elements through the config's public setters and add methods, so their
 * dirty marking and input filtering apply. Most of its element names differ from those of
 * ClearCaseSourceConfigXMLMarshaller, so the two formats are not interchangeable.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClearCaseSourceConfigXMLImporterExporter extends SourceConfigXMLImporterExporter {

    /**
     * Stamped into each exported element through createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;

    public Element doExport(Object obj, String name, XMLExportContext context) {
        ClearCaseSourceConfig sourceConfig = (ClearCaseSourceConfig) obj;

        Document doc = context.getDocument();
        Element element = createPersistentElement(sourceConfig, context, name, CURRENT_VERSION);
        
        doBaseExport(element, sourceConfig, context);

        element.appendChild(createTextElement(context, "label-global", String
                .valueOf(sourceConfig.getIsLabelGlobal())));
        element.appendChild(createTextElement(context, "remove-private-files", String.valueOf(sourceConfig.getRemoveViewPrivateFiles())));
        element.appendChild(createTextElement(context, "view-dir", sourceConfig.getViewDirectory()));
        element.appendChild(createTextArrayElement(sourceConfig.getLockObjectArray(), context, "lock-objs", "lock-obj"));
        
        element.appendChild(createTextArrayElement(sourceConfig.getVobNameArray(), context, "vobs", "vob"));
        element.appendChild(createTextElement(context, "vob-tag-root", sourceConfig.getVobTagRoot()));
        
        String[][] changelogrulesArray = sourceConfig.getChangeLogRuleArray();
        
        // Each rule becomes its own changelog-rules child of the config element, with no wrapper
        // around them. vob-rule is always written, while the path, branch and label elements are
        // created every time but appended only when their slot is non-null, so readers must treat
        // them as optional.
        for (int i = 0; i < changelogrulesArray.length; i++) {
            Element rulesElement = doc.createElement("changelog-rules");
            
            Element vobElement = doc.createElement("vob-rule");
            // Rule parts go into CDATA sections, so characters such as < or & in them need no
            // escaping.
            vobElement.appendChild(doc.createCDATASection(changelogrulesArray[i][0]));
            rulesElement.appendChild(vobElement);
            
            Element pathElement = doc.createElement("path-rule");
            if (changelogrulesArray[i][1] != null) {
                pathElement.appendChild(doc.createCDATASection(changelogrulesArray[i][1]));
                rulesElement.appendChild(pathElement);
            }
            
            Element branchElement = doc.createElement("branch-rule");
            if (changelogrulesArray[i][2] != null) {
                branchElement.appendChild(doc.createCDATASection(changelogrulesArray[i][2]));
                rulesElement.appendChild(branchElement);
            }
            
            Element labelElement = doc.createElement("label-rule");
            if (changelogrulesArray[i][3] != null) {
                labelElement.appendChild(doc.createCDATASection(changelogrulesArray[i][3]));
                rulesElement.appendChild(labelElement);
            } 
            
            element.appendChild(rulesElement);
            
        }
        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);

        // The base class creates and fills the config, and the cast expects it to be this
        // package's ClearCaseSourceConfig.
        ClearCaseSourceConfig sourceConfig = (ClearCaseSourceConfig) super.doImport(element, context);

        // Boolean.valueOf gives true only for "true" in any letter case, so a missing or
        // misspelled element yields false.
        sourceConfig.setLabelGlobal(Boolean.valueOf(DOMUtils.getFirstChildText(element,
                "label-global")));
        sourceConfig.setRemoveViewPrivateFiles(Boolean.valueOf(DOMUtils.getFirstChildText(element,
                "remove-private-files")));
        sourceConfig.setViewDirectory(DOMUtils.getFirstChildText(element, "view-dir"));
        // get locked objects
        Element lockObjectsElement = DOMUtils.getFirstChild(element,"lock-objs"); 
        // The array goes through addLockObject(String[]), which keeps all entries only when the
        // first one is non-blank.
        sourceConfig.addLockObject(readTextArray(lockObjectsElement, "lock-obj"));
        
        
        String vobTagRoot = DOMUtils.getFirstChildText(element,"vob-tag-root"); 
        // A missing or blank tag root leaves the config's value unchanged; otherwise the value is
        // stored trimmed.
        if (vobTagRoot != null && vobTagRoot.trim().length() > 0) {
            sourceConfig.setVobTagRoot(vobTagRoot.trim());
        }
        
        
        Element vobsElement = DOMUtils.getFirstChild(element,"vobs"); 
        Element[] vobElements = DOMUtils.getChildElementArray(vobsElement, "vob");
        
        // Names are appended, in document order, to whatever VOB names the config already holds.
        for (int i = 0; i < vobElements.length; i++) {
            sourceConfig.addVobName(DOMUtils.getChildText(vobElements[i]));
        }  
        
        Element[] changelogRuleElements = DOMUtils.getChildElementArray(element, "changelog-rules");
        
        for (int i = 0; i < changelogRuleElements.length; i++) {
            // A missing part element leaves its slot null. addChangeLogRule then keeps the rule
            // only when its vob slot is non-blank.
            String[] rule = new String[4];
            
            Element grandChild = DOMUtils.getFirstChild(changelogRuleElements[i], "vob-rule");
            if (grandChild != null) {
                rule[0] = DOMUtils.getChildText(grandChild);
            }
            
            grandChild = DOMUtils.getFirstChild(changelogRuleElements[i], "path-rule");
            if (grandChild != null) {
                rule[1] = DOMUtils.getChildText(grandChild);
            }
            
            grandChild = DOMUtils.getFirstChild(changelogRuleElements[i], "branch-rule");
            if (grandChild != null) {
                rule[2] = DOMUtils.getChildText(grandChild);
            }
            
            grandChild = DOMUtils.getFirstChild(changelogRuleElements[i], "label-rule");
            if (grandChild != null) {
                rule[3] = DOMUtils.getChildText(grandChild);
            }
            sourceConfig.addChangeLogRule(rule);
        }
        
        return sourceConfig;
    }
}
