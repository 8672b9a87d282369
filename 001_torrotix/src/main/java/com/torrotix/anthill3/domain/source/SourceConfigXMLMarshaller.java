/*
 * Maps the fields that all source configs share to and from child elements of a DOM element, for
 * subclasses that marshal a specific source config type. appendCommonElements writes the name, the
 * description, the ignoring-repo-trigger flag and two text lists (user filters and file filters).
 * injectCommonElements reads those same elements back and pushes each value into the object
 * through field metadata looked up by Java field name. Both directions use the same element names,
 * so a config written by one can be read back by the other. Two small helpers give subclasses the
 * repository-handle setter and the raw project handle.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Element;

public abstract class SourceConfigXMLMarshaller <T extends SourceConfig> extends AbstractXMLMarshaller<T> {

    /**
     * These names are shared by the append and inject paths, so renaming one changes both the XML
     * written and which existing XML can still be read.
     */
    protected static final String SOURCE_CONFIG = "source-config";
    protected static final String CLASS = "class";
    protected static final String NAME = "name";
    protected static final String DESCRIPTION = "description";
    protected static final String USER_EXCLUDE_LIST = "user-exclude-list";
    protected static final String USER_FILTER = "user-filter";
    protected static final String FILE_EXCLUDE_LIST = "file-exclude-list";
    protected static final String FILE_FILTER = "file-filter";
    protected static final String IGNORING_REPO_TRIGGER = "ignoring-repo-trigger";
    
    /**
     * Appends the elements shared by all source configs.
     * @param sourceConfigElement the element to append to
     * @param sourceConfig the source config to read from
     */
    protected void appendCommonElements(Element sourceConfigElement, T sourceConfig) {
        appendChildTextElement(sourceConfigElement, NAME, sourceConfig.getName());
        appendChildTextElement(sourceConfigElement, DESCRIPTION, sourceConfig.getDescription());
        appendChildBooleanElement(sourceConfigElement, IGNORING_REPO_TRIGGER, sourceConfig.isIgnoringRepositoryTrigger());
        appendUserExcludeArray(sourceConfigElement, sourceConfig);
        appendFileExcludeArray(sourceConfigElement, sourceConfig);
    }
    
    /**
     * Injects the elements shared by all source configs.
     * @param sourceConfigElement the element to read from
     * @param sourceConfig the source config to inject into
     * @param cmd the class meta data of the source config
     */
    protected void injectCommonElements(Element sourceConfigElement, T sourceConfig, ClassMetaData cmd) {
        // The strings passed to getFieldMetaData must match SourceConfig's Java field names, not
        // the XML names; for example, the ignoring-repo-trigger element feeds the
        // ignoringRepositoryTrigger field.
        injectChildElementText(sourceConfigElement, NAME, sourceConfig, cmd.getFieldMetaData("name"));
        injectChildElementText(sourceConfigElement, DESCRIPTION, sourceConfig, cmd.getFieldMetaData("description"));
        injectChildElementBoolean(sourceConfigElement, IGNORING_REPO_TRIGGER, sourceConfig, cmd.getFieldMetaData("ignoringRepositoryTrigger"));
        injectUserExcludeArray(sourceConfigElement, sourceConfig, cmd);
        injectFileExcludeArray(sourceConfigElement, sourceConfig, cmd);
    }

    protected void setRepositoryHandle(SourceConfig sc, Handle repoHandle) {
        sc.setRepositoryHandle(repoHandle);
    }

    /**
     * Reads the projectHandle field directly instead of going through a getter.
     */
    protected Handle getProjectHandle(SourceConfig sc) {
        return sc.projectHandle;
    }

    /**
     * Writes a user-exclude-list wrapper holding one user-filter child per array entry.
     */
    private void appendUserExcludeArray(Element sourceConfigElement, SourceConfig sourceConfig) {
        appendChildTextArrayElement(sourceConfigElement,
                                    USER_EXCLUDE_LIST,
                                    USER_FILTER,
                                    sourceConfig.getUserExcludeArray());
    }

    private void appendFileExcludeArray(Element sourceConfigElement, SourceConfig sourceConfig) {
        appendChildTextArrayElement(sourceConfigElement,
                                    FILE_EXCLUDE_LIST,
                                    FILE_FILTER,
                                    sourceConfig.getFilepathExcludeArray());
    }

    private void injectUserExcludeArray(Element sourceConfigElement, SourceConfig sourceConfig, ClassMetaData cmd) {
        injectChildTextArrayElement(sourceConfigElement,
                                    USER_EXCLUDE_LIST,
                                    USER_FILTER,
                                    sourceConfig,
                                    cmd.getFieldMetaData("userExcludeArray"));
    }
    
    private void injectFileExcludeArray(Element sourceConfigElement, SourceConfig sourceConfig, ClassMetaData cmd) {
        injectChildTextArrayElement(sourceConfigElement,
                                    FILE_EXCLUDE_LIST,
                                    FILE_FILTER,
                                    sourceConfig,
                                    cmd.getFieldMetaData("filepathExcludeArray"));
    }
    
    /**
     * Collects the text of each item element under the named wrapper, in document order, then
     * injects the array through the field metadata. For example, a file-exclude-list holding
     * file-filter items "a" and "b" yields {"a", "b"}.
     */
    private void injectChildTextArrayElement(Element element, String arrayName,
                                             String itemName, SourceConfig target, FieldMetaData fmd) {
        // Starts as an empty array, not null, so a missing wrapper still gives the field a
        // length-zero value.
        String[] value = new String[0];
        Element arrayElement = DOMUtils.getFirstChild(element, arrayName);
        if (arrayElement != null) {
            Element[] children = DOMUtils.getChildElementArray(arrayElement, itemName);
            value = new String[children.length];
            for (int i = 0; i < children.length; ++i) {
                value[i] = DOMUtils.getChildText(children[i]);
            }
        }
        
        // The injection runs even when the wrapper element is absent, so a missing list clears any
        // filters already on the target.
        fmd.injectValue(target, value);
    }

}
