/*
 * Converts the dynamic UCM source config to and from a "source-config" DOM element whose class
 * attribute names the concrete class. marshal writes the common elements and then each setting;
 * most text goes in CDATA sections, and some null strings are left out. unmarshal builds the
 * object with the isNew=false constructor and sets each field by ClassMetaData field injection
 * instead of the setters. As a result no setDirty call happens, and a field keeps its default when
 * its element is missing. The element names, such as "prject-vob-name", differ from those of the
 * importer/exporter.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.SourceConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Class handles marshalling and unmarshalling of the CCUcmDynamicSourceConfig object.
 *
 */
public class CCUcmDynamicSourceConfigXMLMarshaller extends SourceConfigXMLMarshaller {
    
    private static final String VIEW_DIRECTORY = "view-directory";
    private static final String VIEW_NAME = "view-name";
    private static final String STREAM_NAME = "stream-name";
    private static final String BUILD_FROM_CHILD_STREAM = "build-from-child-stream";
    private static final String LOCK_STREAM = "lock-stream";
    /**
     * Both marshal and unmarshal use this exact string as the project VOB element name, so
     * changing it would stop documents already written with it from being read.
     */
    private static final String PROJECT_VOB_NAME = "prject-vob-name";
    private static final String VOB_NAMES = "vob-names";
    private static final String VOB_NAME = "vob-name";
    private static final String IS_LABEL_GLOBAL = "is-label-global";
    private static final String CHANGELOG_RULES = "changelog-rules";
    /**
     * Each changelog rule is stored as a CHANGELOG_RULES wrapper holding one element with this
     * name.
     */
    private static final String VOB_RULE = "vob";
    private static final String REMOVE_VIEWPRIVATE_FILES = "remove-viewprivate-files";

    public Element marshal(Object o, Document doc) throws MarshallingException {
        Element result = null;
        CCUcmDynamicSourceConfig clearCaseSource = null;

        // A null input gives a null result, and no element is created.
        if (o != null) {
            clearCaseSource = (CCUcmDynamicSourceConfig) o;

            result = doc.createElement("source-config");
            // The runtime class name is recorded, so an instance of a subclass is labelled with
            // its own class.
            result.setAttribute("class", clearCaseSource.getClass().getName());
            
            appendCommonElements(result, clearCaseSource);
            
            appendChildTextElement(result, VIEW_NAME, clearCaseSource.getViewName());
            
            // The element is created before the check but attached only when a view directory
            // exists; with a null directory no view-directory child is written, and unmarshal
            // leaves the field null.
            Element viewDirectoryElement = doc.createElement(VIEW_DIRECTORY);
            if (clearCaseSource.getViewDirectory() != null) {
                
                viewDirectoryElement.appendChild(doc.createCDATASection(clearCaseSource.getViewDirectory()));
                result.appendChild(viewDirectoryElement);
            }				   
            
            // Null project VOB and stream names are left out rather than written as empty
            // elements.
            if (clearCaseSource.getProjectVobName() != null) {
                result.appendChild(createTextElement(doc, PROJECT_VOB_NAME, clearCaseSource.getProjectVobName()));
            }
            if (clearCaseSource.getStreamName() != null) {
                result.appendChild(createTextElement(doc, STREAM_NAME, clearCaseSource.getStreamName()));
            }
            
            // Both stream flags are always written as "true" or "false", so unmarshal finds
            // non-empty text for them.
            result.appendChild(createTextElement(doc, BUILD_FROM_CHILD_STREAM, String.valueOf(clearCaseSource.getBuildingFromChildStream())));
            
            result.appendChild(createTextElement(doc, LOCK_STREAM, String.valueOf(clearCaseSource.isLockStream())));

            Element isLabelGlobalElement = doc.createElement(IS_LABEL_GLOBAL);
            isLabelGlobalElement.appendChild(doc.createCDATASection(Boolean.toString(clearCaseSource.getIsLabelGlobal())));
            result.appendChild(isLabelGlobalElement);
            
            Element vobNamesElement = doc.createElement(VOB_NAMES);
            String[] vobNames = clearCaseSource.getVobNameArray();
            // One VOB_NAME child is written per name inside a single VOB_NAMES wrapper; with no
            // names the empty wrapper is still written, and unmarshal reads it back as an empty
            // list.
            for (int i = 0; i < vobNames.length; i++) {
                Element vobName = doc.createElement(VOB_NAME);
                vobName.appendChild(doc.createCDATASection(vobNames[i]));
                vobNamesElement.appendChild(vobName);
            }
            
            result.appendChild(vobNamesElement);

            String[] changelogrulesArray = clearCaseSource.getChangeLogRuleArray();
            // Each rule gets its own wrapper, so three rules give three sibling changelog-rules
            // elements.
            for (int i = 0; i < changelogrulesArray.length; i++) {
                Element rulesElement = doc.createElement(CHANGELOG_RULES);

                Element vobElement = doc.createElement(VOB_RULE);
                vobElement.appendChild(doc.createCDATASection(changelogrulesArray[i]));

                rulesElement.appendChild(vobElement);

                result.appendChild(rulesElement);
            }
            
            Element removeViewlocalFilesElement = doc.createElement(REMOVE_VIEWPRIVATE_FILES);
            removeViewlocalFilesElement.appendChild(doc.createCDATASection(Boolean.toString(clearCaseSource.getRemoveViewPrivateFiles())));
            result.appendChild(removeViewlocalFilesElement);
        }
        
        return result;
    }


    public Object unmarshal(Element element) {
        CCUcmDynamicSourceConfig result = null;
        String viewDirectory = null;
        ClassMetaData cmd = ClassMetaData.get(CCUcmDynamicSourceConfig.class);
        
        FieldMetaData fmd = null;
        try {
            if (element != null) {
                // Uses the constructor that passes isNew as false to the superclass, because this
                // object is being restored rather than created.
                result = new CCUcmDynamicSourceConfig(false);
                
                injectCommonElements(element, result, cmd);

                // Fields are looked up by their declared names as strings and written directly,
                // bypassing the setters, so nothing is marked dirty and blank changelog rules are
                // not filtered; renaming a field in CCUcmDynamicSourceConfig breaks its lookup
                // here.
                fmd = cmd.getFieldMetaData("streamName");
                fmd.injectValue(result, DOMUtils.getFirstChildText(element, STREAM_NAME));

                fmd = cmd.getFieldMetaData("buildingFromChildStream");
                String buildingFromChildStream = DOMUtils.getFirstChildText(element, BUILD_FROM_CHILD_STREAM);
                // Only non-empty text is injected, so a missing or empty element keeps the
                // default: false for buildingFromChildStream, true for lockStream. For example, a
                // document without lock-stream yields a config that locks the stream.
                if (buildingFromChildStream != null && buildingFromChildStream.length() > 0) {
                    fmd.injectValue(result, Boolean.valueOf(buildingFromChildStream));
                }
                
                fmd = cmd.getFieldMetaData("lockStream");
                String lockStream = DOMUtils.getFirstChildText(element, LOCK_STREAM);
                if (lockStream != null && lockStream.length() > 0) {
                    fmd.injectValue(result, Boolean.valueOf(lockStream));
                }

                fmd = cmd.getFieldMetaData("projectVobName");
                fmd.injectValue(result, DOMUtils.getFirstChildText(element, PROJECT_VOB_NAME));

                injectChildElementText(element, VIEW_NAME, result, cmd.getFieldMetaData("viewName"));
                
                Element childElement = DOMUtils.getFirstChild(element, VIEW_DIRECTORY);
                if (childElement != null) {
                    viewDirectory = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("viewDirectory");
                    fmd.injectValue(result, viewDirectory);
                }
                
                childElement = DOMUtils.getFirstChild(element, IS_LABEL_GLOBAL);
                if (childElement != null) {
                    String isLabelGlobalStr = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("isLabelGlobal");
                    fmd.injectValue(result, Boolean.valueOf(isLabelGlobalStr));
                }
                
                // Without VOB_NAMES the field keeps its initial empty list; when it is present, a
                // new list built from its children replaces that list.
                childElement = DOMUtils.getFirstChild(element, VOB_NAMES);
                if (childElement != null) {
                    Element[] children = DOMUtils.getChildElementArray(childElement, VOB_NAME);
                    List vobNameList = new ArrayList();
                    if (children != null) {
                        for (int i = 0; i < children.length; i++) {
                            vobNameList.add(DOMUtils.getChildText(children[i]));
                        }
                    }
                    fmd = cmd.getFieldMetaData("vobNames");
                    fmd.injectValue(result, vobNameList);
                }

                // Wrappers without a VOB_RULE child are skipped, and the resulting list is always
                // injected, even when empty.
                Element[] childElementArray = DOMUtils.getChildElementArray(element, CHANGELOG_RULES);
                List changelogRuleList = new ArrayList();
                for (int i = 0; i < childElementArray.length; i++) {
                    Element grandChild = DOMUtils.getFirstChild(childElementArray[i], VOB_RULE);
                    if (grandChild != null) {
                        changelogRuleList.add(DOMUtils.getChildText(grandChild));
                    }
                }
                fmd = cmd.getFieldMetaData("changelogRulesList");
                fmd.injectValue(result, changelogRuleList);
                
                childElement = DOMUtils.getFirstChild(element, REMOVE_VIEWPRIVATE_FILES);
                if (childElement != null) {
                    String removeViewprivateFilesStr = DOMUtils.getChildText(childElement);
                    fmd = cmd.getFieldMetaData("removeViewPrivateFiles");
                    fmd.injectValue(result, Boolean.valueOf(removeViewprivateFilesStr));
                }
            }
        }
        catch (Exception e) {
            // Any exception during injection is printed and not rethrown, and the object is
            // returned with whatever fields were set before it.
            e.printStackTrace();
        }
        
        return result;
    }


    /**
     * Do nothing, since this is the default class used by this builder.  It
     * should be set on a derived class.
     */
    public void setTargetClass(Class targetClass) {
        // NOP
    }
}
