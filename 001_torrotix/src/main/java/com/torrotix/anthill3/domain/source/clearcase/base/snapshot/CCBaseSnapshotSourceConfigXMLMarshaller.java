/*
 * Persists a ClearCase base snapshot source configuration as a "source-config" XML element and
 * restores it. marshal writes a class attribute and the superclass's common elements, then one
 * CDATA child per field. It omits null strings but always writes the flags and the VOB list.
 * unmarshal creates a new config, injects the common elements, then assigns each field by name
 * through ClassMetaData field metadata for every child element it finds. This format uses
 * different element names from the importer/exporter (for example "label-string" versus "label",
 * and "vob" versus "vob-rule"), so the two cannot read each other's output. The field-name strings
 * passed to getFieldMetaData must match the config class's field names.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.snapshot;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CCBaseSnapshotSourceConfigXMLMarshaller extends SourceConfigXMLMarshaller {
    
    /**
     * Element names of the persisted format. marshal writes them and unmarshal looks them up, so a
     * changed value stops stored XML from being read for that field.
     */
    private static final String VOB_NAMES = "vob-names";
    private static final String VOB_NAME = "vob-name";
    private static final String IS_LABEL_GLOBAL = "is-label-global";
    private static final String STRATEGY_ELEMENT = "strategy";
    private static final String CHANGELOG_RULES = "changelog-rules";
    /**
     * Changelog sub-element names here are short: "vob", "path", "branch" and "label".
     */
    private static final String VOB_RULE = "vob";
    private static final String PATH_RULE = "path";
    private static final String BRANCH_RULE = "branch";
    private static final String LABEL_RULE = "label";
    private static final String NETWORK_STORAGE_HOSTNAME = "network-storage-host-name";
    private static final String NETWORK_STORAGE_HOSTPATH = "network-storage-host-path";
    private static final String NETWORK_STORAGE_GLOBALPATH = "network-storage-global-path";
    private static final String REMOVE_VIEWPRIVATE_FILES = "remove-viewprivate-files";
    private static final String VIEW_DIRECTORY = "view-directory";
    private static final String PROJECT_NAME = "project-name";
    private static final String VIEW_STORAGE_DIRECTORY = "view-storage-directory"; 
    private static final String CONFIG_SPEC = "config-spec";
    private static final String LABEL_STRING = "label-string";
    private static final String IS_USE_TAG = "is-use-tag";
    /**
     * Check-new-config-spec is stored only by this marshaller; the importer/exporter does not
     * write it.
     */
    private static final String CHECK_NEW_CONFIG_SPEC = "check-new-config-spec";
    private static final String VOB_TAG_ROOT = "vob-tag-root";

    /**
     * A null object yields a null element and nothing is created in the document.
     */
    @Override
    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        CCBaseSnapshotSourceConfig clearCaseSource = null;
        
        if (o != null) {
            clearCaseSource = (CCBaseSnapshotSourceConfig) o;
            result = doc.createElement("source-config");
            // Records the runtime class name of the config, which can be a subclass, on the
            // element.
            result.setAttribute("class", clearCaseSource.getClass().getName());
            // Common superclass elements are appended before the type-specific children.
            appendCommonElements(result, clearCaseSource);
            
            // Optional strings are written only when non-null. unmarshal then finds no element and
            // does not inject that field, so it stays at the new object's default.
            if (clearCaseSource.getNetworkStorageHostName() != null) {
                Element networkStorageHostName = doc.createElement(NETWORK_STORAGE_HOSTNAME);
                networkStorageHostName.appendChild(doc.createCDATASection(clearCaseSource.getNetworkStorageHostName()));
                result.appendChild(networkStorageHostName);
            }
            
            if (clearCaseSource.getNetworkStorageHostPath() != null) {
                Element networkStorageHostPath = doc.createElement(NETWORK_STORAGE_HOSTPATH);
                networkStorageHostPath.appendChild(doc.createCDATASection(clearCaseSource.getNetworkStorageHostPath()));
                result.appendChild(networkStorageHostPath);
            }
            
            if (clearCaseSource.getNetworkStorageGlobalPath() != null) {
                Element networkStorageGlobalPath = doc.createElement(NETWORK_STORAGE_GLOBALPATH);
                networkStorageGlobalPath.appendChild(doc.createCDATASection(clearCaseSource.getNetworkStorageGlobalPath()));
                result.appendChild(networkStorageGlobalPath);
            }
            
            if (clearCaseSource.getProjectName() != null) {
                Element projectNameElement = doc.createElement(PROJECT_NAME);
                projectNameElement.appendChild(doc.createCDATASection(clearCaseSource.getProjectName()));
                result.appendChild(projectNameElement);
            }
            
            if (clearCaseSource.getViewStorageDirectory() != null) {
                Element viewStorageDirectoryElement = doc.createElement(VIEW_STORAGE_DIRECTORY);
                viewStorageDirectoryElement.appendChild(doc.createCDATASection(clearCaseSource.getViewStorageDirectory()));
                result.appendChild(viewStorageDirectoryElement);
            }
            
            if (clearCaseSource.getConfigSpec() != null) {
                Element configSpecElement = doc.createElement(CONFIG_SPEC);
                configSpecElement.appendChild(doc.createCDATASection(clearCaseSource.getConfigSpec()));
                result.appendChild(configSpecElement);
            }
            
            if (clearCaseSource.getLabelScript() != null) {
                Element labelStringElement = doc.createElement(LABEL_STRING);
                labelStringElement.appendChild(doc.createCDATASection(clearCaseSource.getLabelScript()));
                result.appendChild(labelStringElement);
            }
            
            if (clearCaseSource.getViewDirectory() != null) {
                Element viewDirectoryElement = doc.createElement(VIEW_DIRECTORY);
                viewDirectoryElement.appendChild(doc.createCDATASection(clearCaseSource.getViewDirectory()));
                result.appendChild(viewDirectoryElement);
            }

            // The three flags below are always written, so a round trip keeps both true and false.
            Element removeViewlocalFilesElement = doc.createElement(REMOVE_VIEWPRIVATE_FILES);
            removeViewlocalFilesElement.appendChild(doc.createCDATASection(
                Boolean.toString(clearCaseSource.getRemoveViewPrivateFiles())));
            result.appendChild(removeViewlocalFilesElement);
            
            Element isLabelGlobalElement = doc.createElement(IS_LABEL_GLOBAL);
            isLabelGlobalElement.appendChild(doc.createCDATASection(
                Boolean.toString(clearCaseSource.getIsLabelGlobal())));
            result.appendChild(isLabelGlobalElement);
            
            Element isUseTagsElement = doc.createElement(IS_USE_TAG);
            isUseTagsElement.appendChild(doc.createCDATASection(
                Boolean.toString(clearCaseSource.getIsUseTags())));
            result.appendChild(isUseTagsElement);
            
            // Unlike the other flags, this value is added as a plain text node rather than a CDATA
            // section.
            Element checkConfigSpecElement = doc.createElement(CHECK_NEW_CONFIG_SPEC);
            checkConfigSpecElement.appendChild(doc.createTextNode(
                Boolean.toString(clearCaseSource.getCheckNewConfigSpec())));
            result.appendChild(checkConfigSpecElement);
            
            // Strategy is stored by its enum name, which unmarshal resolves back through
            // CCBaseSnapshotStrategyEnum.getEnum.
            if (clearCaseSource.getStrategyEnum() != null) {
                Element strategyElement = doc.createElement(STRATEGY_ELEMENT);
                strategyElement.appendChild(doc.createCDATASection(
                    clearCaseSource.getStrategyEnum().getName()));
                result.appendChild(strategyElement);
            }
            
            if (clearCaseSource.getVobTagRoot() != null) {
                Element vobRootElement = doc.createElement(VOB_TAG_ROOT);
                vobRootElement.appendChild(doc.createCDATASection(
                    clearCaseSource.getVobTagRoot()));
                result.appendChild(vobRootElement);
            }
            
            
            // The "vob-names" container is always written, even with no names. Reading this output
            // therefore always injects a list, possibly empty.
            Element vobNamesElement = doc.createElement(VOB_NAMES);
            
            String[] vobNames = clearCaseSource.getVobNameArray();
            
            for (int i = 0; i < vobNames.length; i++) {
                Element vobName = doc.createElement(VOB_NAME);
                vobName.appendChild(doc.createCDATASection(vobNames[i]));
                vobNamesElement.appendChild(vobName);
            }
            
            result.appendChild(vobNamesElement);
            
            // One "changelog-rules" element is written per rule row. The vob slot is always
            // written; path, branch and label are added only when non-null.
            String[][] changelogrulesArray = clearCaseSource.getChangeLogRuleArray();
            
            for (int i = 0; i < changelogrulesArray.length; i++ ) {
                Element rulesElement = doc.createElement(CHANGELOG_RULES);
                Element vobElement = doc.createElement(VOB_RULE);
                vobElement.appendChild(doc.createCDATASection(changelogrulesArray[i][0]));
                rulesElement.appendChild(vobElement);
                
                if(changelogrulesArray[i][1] != null) {
                    Element pathElement = doc.createElement(PATH_RULE);
                    pathElement.appendChild(doc.createCDATASection(changelogrulesArray[i][1]));
                    rulesElement.appendChild(pathElement);
                }
                
                if(changelogrulesArray[i][2] != null) {
                    Element branchElement = doc.createElement(BRANCH_RULE);
                    branchElement.appendChild(doc.createCDATASection(changelogrulesArray[i][2]));
                    rulesElement.appendChild(branchElement);
                }
                
                if(changelogrulesArray[i][3] != null) {
                    Element labelElement = doc.createElement(LABEL_RULE);
                    labelElement.appendChild(doc.createCDATASection(changelogrulesArray[i][3]));
                    rulesElement.appendChild(labelElement);
                }
                
                result.appendChild(rulesElement);
            }
        }
        return result;
    }

    /**
     * The target class is ignored; unmarshal always builds a CCBaseSnapshotSourceConfig.
     */
    public void setTargetClass(Class targetClass) {
        // nothing to do
    }

    /**
     * A null element returns null. Otherwise fields are injected only for the elements present,
     * except the changelog list, which is always set.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object unmarshal(Element element) { 
        CCBaseSnapshotSourceConfig result = null;
        String viewDirectory = null;
        boolean isLabelGlobal = false;
        boolean isUseTag = false;
        boolean checkNewConfigSpec = false;
        
        // Metadata is fetched once; fmd is reassigned for each field before injectValue.
        ClassMetaData cmd = ClassMetaData.get(CCBaseSnapshotSourceConfig.class);
        FieldMetaData fmd = null;
        
        if (element != null) {
            // A fresh instance is used, so fields with no matching element keep whatever the
            // constructor set.
            result = new CCBaseSnapshotSourceConfig(false);
             
            // Shared superclass fields are injected before the type-specific ones.
            injectCommonElements(element, result, cmd);

            Element networkStorageHostNameElement = DOMUtils.getFirstChild(element, NETWORK_STORAGE_HOSTNAME);
            if (networkStorageHostNameElement != null) {
                fmd = cmd.getFieldMetaData("networkStorageHostName");
                fmd.injectValue(result, DOMUtils.getChildText(networkStorageHostNameElement));
            }
            
            Element networkStorageHostPathElement = DOMUtils.getFirstChild(element, NETWORK_STORAGE_HOSTPATH);
            if (networkStorageHostPathElement != null) {
                fmd = cmd.getFieldMetaData("networkStorageHostPath");
                fmd.injectValue(result, DOMUtils.getChildText(networkStorageHostPathElement));
            }
            
            Element networkStorageGlobalPathElement = DOMUtils.getFirstChild(element, NETWORK_STORAGE_GLOBALPATH);
            if (networkStorageGlobalPathElement != null) {
                fmd = cmd.getFieldMetaData("networkStorageGlobalPath");
                fmd.injectValue(result, DOMUtils.getChildText(networkStorageGlobalPathElement));
            }
            
            Element projectNameElement = DOMUtils.getFirstChild(element, PROJECT_NAME);
            if (projectNameElement != null) {
                fmd = cmd.getFieldMetaData("projectName");
                fmd.injectValue(result, DOMUtils.getChildText(projectNameElement));
            }
            
            Element childElement = DOMUtils.getFirstChild(element, VIEW_STORAGE_DIRECTORY); 
            if (childElement != null) {
                fmd = cmd.getFieldMetaData("viewStorageDirectory");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }
            
            childElement = DOMUtils.getFirstChild(element, CONFIG_SPEC); 
            if (childElement != null) {
                fmd = cmd.getFieldMetaData("configSpec");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }
            
            childElement = DOMUtils.getFirstChild(element, LABEL_STRING); 
            if (childElement != null) {
                fmd = cmd.getFieldMetaData("labelScript");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }
            
            childElement = DOMUtils.getFirstChild(element, VIEW_DIRECTORY);
            if (childElement != null) {
                viewDirectory = DOMUtils.getChildText(childElement) ;
                fmd = cmd.getFieldMetaData("viewDirectory");
                fmd.injectValue(result, viewDirectory);
            }
            
            childElement = DOMUtils.getFirstChild(element, REMOVE_VIEWPRIVATE_FILES);
            if (childElement != null) {
                String removeViewprivateFilesStr = DOMUtils.getChildText(childElement);
                Boolean removeViewPrivateFiles = null;
                // Only text that Boolean.valueOf accepts as true, such as "true" or "TRUE", gives
                // TRUE. "yes", empty text or null gives FALSE. The value is injected as a Boolean
                // object.
                if (removeViewprivateFilesStr != null && Boolean.valueOf(removeViewprivateFilesStr)) {
                    removeViewPrivateFiles = Boolean.TRUE;
                }
                else { // false or null
                    removeViewPrivateFiles = Boolean.FALSE;
                }
            
                fmd = cmd.getFieldMetaData("removeViewPrivateFiles");
                fmd.injectValue(result, removeViewPrivateFiles);
            }
            
            childElement = DOMUtils.getFirstChild(element, IS_LABEL_GLOBAL);
            if (childElement != null) {
                String isLabelGlobalStr = DOMUtils.getChildText(childElement);
                // Same parsing rule as above, but the result goes through the primitive local and
                // is autoboxed by injectValue. For example, "True" gives true and "1" gives false.
                if (isLabelGlobalStr != null && Boolean.valueOf(isLabelGlobalStr)) {
                    isLabelGlobal = true;
                }
                else { 
                    isLabelGlobal = false;
                }
                // The field-name string must match the config class's field, which differs from
                // the getter name getIsLabelGlobal.
                fmd = cmd.getFieldMetaData("isLabelGlobal");
                fmd.injectValue(result, isLabelGlobal);
            }
            
            childElement = DOMUtils.getFirstChild(element, IS_USE_TAG);
            if (childElement != null) {
                String isUseTagStr = DOMUtils.getChildText(childElement);
                if (isUseTagStr != null && Boolean.valueOf(isUseTagStr)) {
                    isUseTag = true;
                }
                else { 
                    isUseTag = false;
                }
                // The metadata name here is "isUseTags", while the element name is "is-use-tag".
                fmd = cmd.getFieldMetaData("isUseTags");
                fmd.injectValue(result, isUseTag);
            }
            
            childElement = DOMUtils.getFirstChild(element, CHECK_NEW_CONFIG_SPEC);
            if (childElement != null) {
                String checkNewConfigSpecStr = DOMUtils.getChildText(childElement);
                if (checkNewConfigSpecStr != null && Boolean.valueOf(checkNewConfigSpecStr)) {
                    checkNewConfigSpec = true;
                }
                else { 
                    checkNewConfigSpec = false;
                }
                fmd = cmd.getFieldMetaData("checkNewConfigSpec");
                fmd.injectValue(result, checkNewConfigSpec);
            }
            
            childElement = DOMUtils.getFirstChild(element, VOB_TAG_ROOT);
            if (childElement != null) {
                // The VOB tag root is injected as read, without the trimming or blank check the
                // importer applies.
                String vobTagRoot = DOMUtils.getChildText(childElement);
                fmd = cmd.getFieldMetaData("vobTagRoot");
                fmd.injectValue(result, vobTagRoot);
            }
            
            // An unrecognised strategy name makes getEnum return null, and that null is injected.
            Element strategyElement = DOMUtils.getFirstChild(element, STRATEGY_ELEMENT);
            if (strategyElement != null) {
                fmd = cmd.getFieldMetaData("strategyEnum");
                fmd.injectValue(result, 
                    CCBaseSnapshotStrategyEnum.getEnum(DOMUtils.getChildText(strategyElement)));
            }
            
            
            // The VOB list is replaced only when the container exists; each "vob-name" child's
            // text is added in document order.
            childElement = DOMUtils.getFirstChild(element, VOB_NAMES);
            if (childElement != null) {
                Element[] children =  DOMUtils.getChildElementArray(childElement, VOB_NAME);
                List vobNames = new ArrayList();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        vobNames.add(DOMUtils.getChildText(children[i]));
                     }
                }
                fmd = cmd.getFieldMetaData("vobNames");
                fmd.injectValue(result, vobNames);
            }
            
            // The changelog list is always injected, even when empty, replacing any list the
            // constructor set.
            Element[] childElementArray =  DOMUtils.getChildElementArray(element, CHANGELOG_RULES);
            List changelogRulesList = new ArrayList();
            
            for (int i = 0; i < childElementArray.length; i++) {
                // Slot order matches marshal: 0 vob, 1 path, 2 branch, 3 label. Missing
                // sub-elements leave null, so {"v1", null, "main", null} round-trips unchanged.
                String[] rule = new String[4];
                Element grandChild = null;
                grandChild = DOMUtils.getFirstChild(childElementArray[i], VOB_RULE);
                if (grandChild != null) {
                    rule[0] = DOMUtils.getChildText(grandChild);
                }
                
                grandChild = DOMUtils.getFirstChild(childElementArray[i], PATH_RULE);
                if (grandChild != null) {
                    rule[1] = DOMUtils.getChildText(grandChild);
                }
                
                grandChild = DOMUtils.getFirstChild(childElementArray[i], BRANCH_RULE);
                if (grandChild != null) {
                    rule[2] = DOMUtils.getChildText(grandChild);
                }
                
                grandChild = DOMUtils.getFirstChild(childElementArray[i], LABEL_RULE);
                if (grandChild != null) {
                    rule[3] = DOMUtils.getChildText(grandChild);
                }
                
                changelogRulesList.add(rule);
            }
            fmd = cmd.getFieldMetaData("changelogRulesList");
            fmd.injectValue(result, changelogRulesList);

        }
        return result;
    }
}
