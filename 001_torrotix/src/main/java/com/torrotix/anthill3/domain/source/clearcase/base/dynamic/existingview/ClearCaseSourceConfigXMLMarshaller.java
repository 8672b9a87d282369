/*
 * Converts a ClearCase existing-view source config to and from a source-config element whose class
 * attribute names the config's runtime class. marshal writes the common elements through
 * appendCommonElements, then one element per setting, with string values in CDATA sections.
 * unmarshal builds the config with the protected constructor taking false. It then sets private
 * fields by name through ClassMetaData and FieldMetaData rather than through the config's setters
 * or add methods, so their dirty marking and input filtering are not applied and values are stored
 * as read. The field-name strings in unmarshal must match the field declarations in
 * ClearCaseSourceConfig.
 */
package com.torrotix.anthill3.domain.source.clearcase.base.dynamic.existingview;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClearCaseSourceConfigXMLMarshaller extends SourceConfigXMLMarshaller{
	/**
	 * Element names for this format; VOB_RULE, PATH_RULE, BRANCH_RULE and LABEL_RULE are used only
	 * inside a changelog-rules element.
	 */
	private static final String VIEW_DIRECTORY = "view-directory";
    private static final String VOB_NAMES = "vob-names";
    private static final String VOB_NAME = "vob-name";
    private static final String IS_LABEL_GLOBAL = "is-label-global";
    private static final String CHANGELOG_RULES = "changelog-rules";
    private static final String VOB_RULE = "vob";
    private static final String PATH_RULE = "path";
    private static final String BRANCH_RULE = "branch";
    private static final String LABEL_RULE = "label";
    private static final String REMOVE_VIEWPRIVATE_FILES="remove-viewprivate-files";
    private static final String LOCK_OBJECT_LIST="lock-object-list";
    private static final String LOCK_OBJECT="lock-object";
    private static final String VOB_TAG_ROOT = "vob-tag-root";

	public ClearCaseSourceConfigXMLMarshaller() {
		super();
	}

	public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        ClearCaseSourceConfig clearCaseSource = null;
        
        // A null config yields a null element rather than an exception.
        if(o != null) {
        	clearCaseSource = (ClearCaseSourceConfig)o;
            result = doc.createElement("source-config");
            // Records the runtime class name, which is ClearCaseSourceConfig or a subclass, since
            // the cast above accepts only those.
            result.setAttribute("class", clearCaseSource.getClass().getName()); 
            
            appendCommonElements(result, clearCaseSource);
            
            // The view-directory element is left out when the directory is null, so on reading the
            // field keeps its initial null.
            Element viewDirectoryElement = doc.createElement(VIEW_DIRECTORY);
            if (clearCaseSource.getViewDirectory() != null) {
                viewDirectoryElement.appendChild(doc.createCDATASection(clearCaseSource.getViewDirectory()));
                result.appendChild(viewDirectoryElement);
            }
            
            // Always written, as "true" or "false".
            Element isLabelGlobalElement = doc.createElement(IS_LABEL_GLOBAL);
            isLabelGlobalElement.appendChild(doc.createCDATASection(Boolean.toString(clearCaseSource.getIsLabelGlobal())));
            result.appendChild(isLabelGlobalElement);
            
            // vob-names is always written, empty when there are no VOBs, so reading it back
            // replaces the list with an empty one.
            Element vobNamesElement = doc.createElement(VOB_NAMES);
            String [] vobNames = clearCaseSource.getVobNameArray();
            
            for (int i = 0; i < vobNames.length; i++) {
                Element vobName = doc.createElement(VOB_NAME);
                vobName.appendChild(doc.createCDATASection(vobNames[i]));
                vobNamesElement.appendChild(vobName);                
            }
            result.appendChild(vobNamesElement);
            
            String[][] changelogrulesArray = clearCaseSource.getChangeLogRuleArray();
            
            // Rules are written as repeated changelog-rules elements directly under the root. Each
            // has a vob child, plus a path, branch or label child only for the slots that are
            // non-null.
            for (int i = 0; i < changelogrulesArray.length; i++) {
                Element rulesElement = doc.createElement(CHANGELOG_RULES);
                
                Element vobElement = doc.createElement(VOB_RULE);
                vobElement.appendChild(doc.createCDATASection(changelogrulesArray[i][0]));
                rulesElement.appendChild(vobElement);
                
                Element pathElement = doc.createElement(PATH_RULE);
                if (changelogrulesArray[i][1] != null) {
                    pathElement.appendChild(doc.createCDATASection(changelogrulesArray[i][1]));
                    rulesElement.appendChild(pathElement);
                }
                
                Element branchElement = doc.createElement(BRANCH_RULE);
                if (changelogrulesArray[i][2] != null) {
                    branchElement.appendChild(doc.createCDATASection(changelogrulesArray[i][2]));
                    rulesElement.appendChild(branchElement);
                }
                
                Element labelElement = doc.createElement(LABEL_RULE);
                if (changelogrulesArray[i][3] != null) {
                    labelElement.appendChild(doc.createCDATASection(changelogrulesArray[i][3]));
                    rulesElement.appendChild(labelElement);
                } 
                
                result.appendChild(rulesElement);
                
            }
            
            // Always written, as "true" or "false".
            Element removeViewlocalFilesElement = doc.createElement(REMOVE_VIEWPRIVATE_FILES);
            removeViewlocalFilesElement.appendChild(doc.createCDATASection(Boolean.toString(clearCaseSource.getRemoveViewPrivateFiles())));
            result.appendChild(removeViewlocalFilesElement);
            
            // Left out when null, so unmarshal then injects no tag root and the field stays null.
            if (clearCaseSource.getVobTagRoot() != null) {
                Element vobRootElement = doc.createElement(VOB_TAG_ROOT);
                vobRootElement.appendChild(doc.createCDATASection(clearCaseSource.getVobTagRoot()));
                result.appendChild(vobRootElement);
            }
            
            // Always written, even when there are no lock objects.
            Element lockObjectListElement = doc.createElement(LOCK_OBJECT_LIST);
            String [] lockObjectArray = clearCaseSource.getLockObjectArray();

            for (int i = 0; i < lockObjectArray.length; i++) {
            	Element lockObjectElement = doc.createElement(LOCK_OBJECT);
            	lockObjectElement.appendChild(doc.createCDATASection(lockObjectArray[i]));
            	lockObjectListElement.appendChild(lockObjectElement);                
            }
            result.appendChild(lockObjectListElement);
        }
        
        return result;
    }

	public Object unmarshal(Element element) {
        ClearCaseSourceConfig result = null;
        String viewDirectory = null;
        
        // Field metadata for the config class, used below to write private fields by their
        // declared names.
        ClassMetaData cmd = ClassMetaData.get(ClearCaseSourceConfig.class);
        FieldMetaData fmd = null;
        Element[] childElementArray = null;
        try {
            if (element != null) {

                // Uses the protected constructor taking false, unlike the public ones.
                // injectCommonElements fills the shared part before the fields specific to this
                // class are injected.
                result = new ClearCaseSourceConfig(false);
                injectCommonElements(element, result, cmd);
                Element childElement = DOMUtils.getFirstChild(element, VIEW_DIRECTORY);
                
                if (childElement != null) {  
                    viewDirectory = DOMUtils.getChildText(childElement);  
                    // Lookups use the Java field names, not the element names; a renamed field in
                    // ClearCaseSourceConfig would no longer be found here.
                    fmd = cmd.getFieldMetaData("viewDirectory");
                    fmd.injectValue(result, viewDirectory);
                }
                
                childElement = DOMUtils.getFirstChild(element, IS_LABEL_GLOBAL);
                if (childElement != null) {
                    String isLabelGlobalStr = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("isLabelGlobal");
                    // Boolean.valueOf yields false for anything but "true" in any letter case.
                    fmd.injectValue(result, Boolean.valueOf(isLabelGlobalStr));
                }
                
                childElement = DOMUtils.getFirstChild(element, VOB_NAMES);
                
                // Without a vob-names element the empty list from the field initializer is kept;
                // with one, the injected list replaces it.
                if (childElement != null) {
                    
                    Element[] children = DOMUtils.getChildElementArray(childElement, VOB_NAME);
                    List vobNameList = new ArrayList();
                    
                    if (children != null) {
                        for (int i = 0; i < children.length; i++) {
                            // VOB names are taken untrimmed, and blank names are kept.
                            vobNameList.add(DOMUtils.getChildText(children[i]));
                        }
                    }
                    fmd = cmd.getFieldMetaData("vobNames");
                    fmd.injectValue(result, vobNameList);
                }
                
                // The change-log rule list is always injected, empty when there are no
                // changelog-rules elements. Rules are stored without the vob-slot check that
                // addChangeLogRule applies, and a missing part leaves its slot null.
                childElementArray = DOMUtils.getChildElementArray(element, CHANGELOG_RULES);
                List changelogRuleList = new ArrayList();
                
                for (int i = 0; i < childElementArray.length; i++) {
                    String[]  rule = new String[4];
                    
                    Element grandChild = DOMUtils.getFirstChild(childElementArray[i], VOB_RULE);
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
                    changelogRuleList.add(rule);
                }
                fmd = cmd.getFieldMetaData("changelogRulesList");
                fmd.injectValue(result, changelogRuleList);
                
                
                childElement = DOMUtils.getFirstChild(element, REMOVE_VIEWPRIVATE_FILES);
                if (childElement != null) {
                	String removeViewprivateFilesStr = DOMUtils.getChildText(childElement);
                	fmd = cmd.getFieldMetaData("removeViewPrivateFiles");
                	fmd.injectValue(result, Boolean.valueOf(removeViewprivateFilesStr));
                }
                
                childElement = DOMUtils.getFirstChild(element, VOB_TAG_ROOT);
                if (childElement != null) {
                    // The tag root is stored untrimmed, while the XML importer trims it and skips
                    // blank values.
                    String vobTagRoot = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("vobTagRoot");
                    fmd.injectValue(result, vobTagRoot);
                }
                
                childElement = DOMUtils.getFirstChild(element, LOCK_OBJECT_LIST);
                
                if (childElement != null) {
                    
                    Element[] children = DOMUtils.getChildElementArray(childElement, LOCK_OBJECT);
                    List lockObjectList = new ArrayList();
                    
                    if (children != null) {
                        for (int i = 0; i < children.length; i++) {
                            // Lock objects are stored as read, without the trimming and blank
                            // filtering that addLockObject applies.
                            lockObjectList.add(DOMUtils.getChildText(children[i]));
                        }
                    }
                    fmd = cmd.getFieldMetaData("lockObjectList");
                    fmd.injectValue(result, lockObjectList);
                }
                
            }
        } catch(Exception e) {
            // Any failure is printed and swallowed. The caller then gets the config filled only up
            // to the failing step, or null if the element was null.
            e.printStackTrace();
        }
        
		return result;
	}

	/**
	 * The target class is ignored; unmarshal always builds this package's ClearCaseSourceConfig.
	 */
	public void setTargetClass(Class targetClass) {
		//noop
	}
}
