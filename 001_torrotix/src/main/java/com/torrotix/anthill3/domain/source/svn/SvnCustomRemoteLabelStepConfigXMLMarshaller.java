/*
 * Marshals a custom remote label step config to a DOM element and back. marshal lets the parent
 * build the base element, then adds one CDATA child for each string property that is not null.
 * unmarshal lets the parent create the object, then, for each child that is present, writes its
 * text into the named field through ClassMetaData instead of calling the setters. These element
 * names (label, replace-label, replace-revision, date, message) differ from the names the
 * importer/exporter writes.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshaller for SvnCustomRemoteLabelStepConfig
 */
public class SvnCustomRemoteLabelStepConfigXMLMarshaller<T extends SvnCustomRemoteLabelStepConfig>
    extends StepConfigXMLMarshaller<T> {

    /**
     * SVUID
     */
    private static final long serialVersionUID = 1L;

    /**
     * String Constants
     */
    private static final String SOURCE_URL = "source-url";
    /**
     * Tag names shared by marshal and unmarshal; renaming one stops previously written XML from
     * being read back into that field.
     */
    private static final String TAGS_URL = "tags-url";
    private static final String LABEL = "label";
    private static final String REPLACE_LABEL = "replace-label";
    private static final String REPLACE_REVISION = "replace-revision";
    private static final String DATE = "date";
    private static final String MESSAGE = "message";


    public Element marshal(T stepConfig, Document doc)
        throws MarshallingException {

        Element result = super.marshal(stepConfig, doc);

        // The element is created before the null check but attached only when the value is not
        // null, so a null property writes no child and unmarshal leaves that field untouched.
        Element sourceUrlElement = doc.createElement(SOURCE_URL);
        if (stepConfig.getSourceUrl() != null) {
            // CDATA keeps characters such as < and & in scripts and URLs literal, without entity
            // escaping.
            sourceUrlElement.appendChild(doc.createCDATASection(stepConfig.getSourceUrl()));
            result.appendChild(sourceUrlElement);
        }

        Element tagsUrlElement = doc.createElement(TAGS_URL);
        if (stepConfig.getTagsUrl() != null) {
            tagsUrlElement.appendChild(doc.createCDATASection(stepConfig.getTagsUrl()));
            result.appendChild(tagsUrlElement);
        }

        Element labelElement = doc.createElement(LABEL);
        // Label string and message belong to the inherited label config but are written here
        // alongside the SVN fields.
        if (stepConfig.getLabelString() != null) {
            labelElement.appendChild(doc.createCDATASection(stepConfig.getLabelString()));
            result.appendChild(labelElement);
        }

        Element replaceLabelElement = doc.createElement(REPLACE_LABEL);
        if (stepConfig.getReplaceLabelScript() != null) {
            replaceLabelElement.appendChild(doc.createCDATASection(stepConfig.getReplaceLabelScript()));
            result.appendChild(replaceLabelElement);
        }

        Element replaceRevisionElement = doc.createElement(REPLACE_REVISION);
        if (stepConfig.getReplaceRevisionScript() != null) {
            replaceRevisionElement.appendChild(doc.createCDATASection(stepConfig.getReplaceRevisionScript()));
            result.appendChild(replaceRevisionElement);
        }

        Element dateElement = doc.createElement(DATE);
        if (stepConfig.getReplaceDateScript() != null) {
            dateElement.appendChild(doc.createCDATASection(stepConfig.getReplaceDateScript()));
            result.appendChild(dateElement);
        }

        Element messageElement = doc.createElement(MESSAGE);
        if (stepConfig.getMessage() != null) {
            messageElement.appendChild(doc.createCDATASection(stepConfig.getMessage()));
            result.appendChild(messageElement);
        }

        return result;

    }

    @SuppressWarnings("unchecked")
    public T unmarshal(Element element)
        throws MarshallingException {

        T result = null;
        Element childElement = null;
        // Metadata is looked up for SvnCustomRemoteLabelStepConfig itself, not for the element's
        // class attribute. labelStr and message are not declared in that class, so they must be
        // resolvable through its metadata.
        ClassMetaData md = ClassMetaData.get(SvnCustomRemoteLabelStepConfig.class);
        FieldMetaData fmd = null;

        // A null element returns null without calling the parent.
        if (element != null) {
            result = super.unmarshal(element);

            childElement = DOMUtils.getFirstChild(element, SOURCE_URL);
            if (childElement != null) {
                fmd = md.getFieldMetaData("sourceUrl");
                // This goes through field metadata rather than setSourceUrl, which is the method
                // that calls setDirty.
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }

            childElement = DOMUtils.getFirstChild(element, TAGS_URL);
            if (childElement != null) {
                fmd = md.getFieldMetaData("tagsUrl");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }

            // A missing child is skipped, so the field keeps whatever value construction or
            // super.unmarshal gave it.
            childElement = DOMUtils.getFirstChild(element, LABEL);
            if (childElement != null) {
                fmd = md.getFieldMetaData("labelStr");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }

            childElement = DOMUtils.getFirstChild(element, REPLACE_LABEL);
            if (childElement != null) {
                fmd = md.getFieldMetaData("replaceLabelStr");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }

            childElement = DOMUtils.getFirstChild(element, REPLACE_REVISION);
            if (childElement != null) {
                fmd = md.getFieldMetaData("replaceRevisionStr");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }

            childElement = DOMUtils.getFirstChild(element, DATE);
            if (childElement != null) {
                fmd = md.getFieldMetaData("dateStr");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }

            childElement = DOMUtils.getFirstChild(element, MESSAGE);
            if (childElement != null) {
                fmd = md.getFieldMetaData("message");
                fmd.injectValue(result, DOMUtils.getChildText(childElement));
            }
        }

        return result;
    }
}
