/*
 * Converts a ClearCase base snapshot source configuration to and from an XML element for export
 * and import. doExport creates the root element under the caller's name with a version number,
 * lets the superclass write the shared fields, then appends this type's fields, the VOB list, the
 * optional strategy, VOB tag root and network storage values, and one child per changelog rule.
 * doImport lets the superclass build the config object and then reads the same element names back
 * through setters, trimming optional strings and skipping blank ones. Element names must match
 * between the two methods; renaming one side means that field is no longer read back.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import com.torrotix.anthill3.domain.source.SourceConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CCBaseSnapshotSourceConfigXMLImporterExporter 
    extends SourceConfigXMLImporterExporter {

    /**
     * Version number passed to createPersistentElement on every export.
     */
    private static int CURRENT_VERSION = 1;
    
    public CCBaseSnapshotSourceConfigXMLImporterExporter() {
        super();
    }

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        CCBaseSnapshotSourceConfig sourceConfig = (CCBaseSnapshotSourceConfig) obj;
        
        Document doc = context.getDocument();
        
        // Root element that every following child is appended to; its name comes from the caller.
        Element element = createPersistentElement(sourceConfig, context, name, CURRENT_VERSION);
        
        // Superclass fields are written first, before the fields specific to this type.
        doBaseExport(element, sourceConfig, context);
        
        element.appendChild(createTextElement(context, "config-spec", sourceConfig.getConfigSpec()));
        element.appendChild(createTextElement(context, "label", sourceConfig.getLabelScript()));
        element.appendChild(createTextElement(context, "project-name", sourceConfig.getProjectName()));
        element.appendChild(createTextElement(context, "view-storage-dir", sourceConfig.getViewStorageDirectory()));
        // Booleans are written as "true" or "false". doImport reads them with Boolean.valueOf, so
        // any other text, or a missing element, comes back as false.
        element.appendChild(createTextElement(context, "remove-private-files", 
            String.valueOf(sourceConfig.getRemoveViewPrivateFiles())));
        element.appendChild(createTextElement(context, "view-dir", sourceConfig.getViewDirectory()));
        element.appendChild(createTextElement(context, "label-global", 
            String.valueOf(sourceConfig.getIsLabelGlobal())));
        element.appendChild(createTextElement(context, "use-tag", 
            String.valueOf(sourceConfig.getIsUseTags())));
        // VOB names go inside a "vobs" container with one "vob" child each. doImport expects
        // exactly this nesting.
        element.appendChild(createTextArrayElement(sourceConfig.getVobNameArray(), context, "vobs", "vob"));
        // Strategy is written only when set. On import, a missing element gives getEnum a null
        // name, which leaves the strategy null.
        if (sourceConfig.getStrategyEnum() != null) {
            element.appendChild(createTextElement(context, "strategy", 
                String.valueOf(sourceConfig.getStrategyEnum().getName())));
        }
        if (sourceConfig.getVobTagRoot() != null) {
            element.appendChild(createTextElement(context, "vob-tag-root", 
                String.valueOf(sourceConfig.getVobTagRoot())));
        }
        // Network storage values are trimmed here. doImport trims them again and ignores blank
        // values.
        if (sourceConfig.getNetworkStorageHostName() != null) {
            element.appendChild(createTextElement(context, "network-storage-host-name", 
                sourceConfig.getNetworkStorageHostName().trim()));
        }
        if (sourceConfig.getNetworkStorageHostPath() != null) {
            element.appendChild(createTextElement(context, "network-storage-host-path", 
                sourceConfig.getNetworkStorageHostPath().trim()));
        }
        if (sourceConfig.getNetworkStorageGlobalPath() != null) {
            element.appendChild(createTextElement(context, "network-storage-global-path", 
                sourceConfig.getNetworkStorageGlobalPath().trim()));
        }
        
        // Each rule row holds four slots in a fixed order: 0 vob, 1 path, 2 branch, 3 label.
        // doImport rebuilds them in the same order.
        String[][] changelogrulesArray = sourceConfig.getChangeLogRuleArray();
        
        for (int i = 0; i < changelogrulesArray.length; i++ ) {
            Element rulesElement = doc.createElement("changelog-rules");
            Element vobElement = doc.createElement("vob-rule");
            vobElement.appendChild(doc.createCDATASection(changelogrulesArray[i][0]));
            rulesElement.appendChild(vobElement);
            
            // Path, branch and label elements are appended only when their slot is non-null. The
            // missing element comes back as a null slot on import. For example, {"v1", null,
            // "main", null} yields vob-rule and branch-rule only, and imports back as {"v1", null,
            // "main", null}.
            Element pathElement = doc.createElement("path-rule");
            
            if(changelogrulesArray[i][1] != null) {
                pathElement.appendChild(doc.createCDATASection(changelogrulesArray[i][1]));
                rulesElement.appendChild(pathElement);
            }
            
            Element branchElement = doc.createElement("branch-rule");
            
            if(changelogrulesArray[i][2] != null) {
                branchElement.appendChild(doc.createCDATASection(changelogrulesArray[i][2]));
                rulesElement.appendChild(branchElement);
            }
            
            Element labelElement = doc.createElement("label-rule");
            
            if(changelogrulesArray[i][3] != null) {
                labelElement.appendChild(doc.createCDATASection(changelogrulesArray[i][3]));
                rulesElement.appendChild(labelElement);
            }
            
            // Each rule becomes its own sibling "changelog-rules" element directly under the root;
            // rules are not grouped in a container.
            element.appendChild(rulesElement);
        }
        
        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentId(element);
        getPersistentVersion(element);
        
        // The superclass import creates the config instance and fills the shared fields. The cast
        // assumes the element was produced for this config type.
        CCBaseSnapshotSourceConfig sourceConfig = (CCBaseSnapshotSourceConfig)
            super.doImport(element, context);
        
        sourceConfig.setConfigSpec(DOMUtils.getFirstChildText(element, "config-spec"));
        sourceConfig.setLabelScript(DOMUtils.getFirstChildText(element, "label"));
        sourceConfig.setProjectName(DOMUtils.getFirstChildText(element, "project-name"));
        sourceConfig.setViewStorageDirectory(DOMUtils.getFirstChildText(element, "view-storage-dir"));
        // A missing "remove-private-files" element gives Boolean.valueOf(null), which is false.
        sourceConfig.setRemoveViewPrivateFiles(Boolean.valueOf(DOMUtils.getFirstChildText(element, "remove-private-files")));
        sourceConfig.setViewDirectory(DOMUtils.getFirstChildText(element, "view-dir"));
        
        // VOB names are added one by one in document order through addVobName onto the newly built
        // config.
        Element vobsElement = DOMUtils.getFirstChild(element, "vobs");
        Element[] vobElements =  DOMUtils.getChildElementArray(vobsElement, "vob");
        
        for (int i = 0; i < vobElements.length; i++) {
            sourceConfig.addVobName(DOMUtils.getChildText(vobElements[i]));
        }
        
        sourceConfig.setLabelGlobal(Boolean.valueOf(DOMUtils.getFirstChildText(element, "label-global")));
        sourceConfig.setUseTags(Boolean.valueOf(DOMUtils.getFirstChildText(element, "use-tag")));
        // An unknown or missing strategy name resolves to null through the commons-lang Enum
        // lookup.
        sourceConfig.setStrategyEnum(CCBaseSnapshotStrategyEnum.getEnum(
                DOMUtils.getFirstChildText(element, "strategy")));
        
        String networkStorageHostName = 
            DOMUtils.getFirstChildText(element, "network-storage-host-name");
        // The field is set only for non-blank text, and the value is trimmed first, so " host "
        // becomes "host". Empty or missing elements leave the config's own value in place. The
        // three fields below follow the same rule.
        if (networkStorageHostName != null 
            && networkStorageHostName.trim().length() > 0) 
        {
            sourceConfig.setNetworkStorageHostName(networkStorageHostName.trim());
        }
        
        String networkStorageHostPath = 
            DOMUtils.getFirstChildText(element, "network-storage-host-path");
        if (networkStorageHostPath != null 
            && networkStorageHostPath.trim().length() > 0) 
        {
            sourceConfig.setNetworkStorageHostPath(networkStorageHostPath.trim());
        }
        
        String networkStorageGlobalPath = 
            DOMUtils.getFirstChildText(element, "network-storage-global-path");
        if (networkStorageGlobalPath != null 
            && networkStorageGlobalPath.trim().length() > 0) 
        {
            sourceConfig.setNetworkStorageGlobalPath(networkStorageGlobalPath.trim());
        }
        
        String vobTagRoot = 
            DOMUtils.getFirstChildText(element, "vob-tag-root");
        if (vobTagRoot != null 
            && vobTagRoot.trim().length() > 0) 
        {
            sourceConfig.setVobTagRoot(vobTagRoot.trim());
        }
        
        // Each "changelog-rules" child becomes a four-slot array. Any absent vob, path, branch or
        // label sub-element leaves its slot null before the array is passed to addChangeLogRule.
        Element[] changelogRuleElements =  DOMUtils.getChildElementArray(element, "changelog-rules");
        
        for (int i = 0; i < changelogRuleElements.length; i++) {
            String[] rule = new String[4];
            Element grandChild= null;
            
            grandChild = DOMUtils.getFirstChild(changelogRuleElements[i], "vob-rule");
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
