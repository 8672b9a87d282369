/*
 * Marshals a CCLabelStepConfig to a DOM element and back. marshal lets the base step marshaller
 * write the common content and then appends one CDATA child for each label field. unmarshal reads
 * those children back by name and sets the fields through class metadata rather than through the
 * setters. A null string field is left out of the XML, and a missing child unmarshals to null, so
 * null values round-trip; the force-baseline flag is always written.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.step.StepConfigXMLMarshaller;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CCLabelStepConfigXMLMarshaller extends
        StepConfigXMLMarshaller<CCLabelStepConfig> {

    // CONSTANTS //////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 1L;

    public static final String STEP_CONFIG = "step-config";
    private static final String CLASS = "class";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String ASSOCIATED_OBJECT = "associated-object";

    /**
     * These child element names are shared by marshal and unmarshal, so renaming one changes the
     * XML format in both directions.
     */
    private static final String LABEL_STRING = "label-string";
    private static final String MESSAGE = "message";
    private static final String COMPONENTS = "components";
    private static final String FORCE_BASELINE = "force-baseline";
    private static final String LABEL_BEHAVIOR = "label-behavior";
    private static final String ALTERNATIVE_VIEW = "alternative-view";

    private static final Logger log = Logger
            .getLogger(CCLabelStepConfigXMLMarshaller.class.getName());

    @Override
    public Element marshal(CCLabelStepConfig stepConfig, Document doc)
            throws MarshallingException {
        Element result = null;

        // A null config fails this instanceof test, so marshal returns null for it.
        if (stepConfig instanceof CCLabelStepConfig) {
            result = super.marshal(stepConfig, doc);

            // The element is created every time but appended only when the value is non-null, so a
            // null label string produces no label-string child; the same pattern repeats for
            // message, components, label behavior and alternative view.
            Element labelStringElement = doc.createElement(LABEL_STRING);

            if (stepConfig.getLabelString() != null) {
                labelStringElement.appendChild(doc
                        .createCDATASection(stepConfig.getLabelString()));
                result.appendChild(labelStringElement);
            }

            Element dateStringElement = doc.createElement(MESSAGE);

            if (stepConfig.getMessage() != null) {
                dateStringElement.appendChild(doc
                        .createCDATASection(stepConfig.getMessage()));
                result.appendChild(dateStringElement);
            }

            Element componentsElement = doc.createElement(COMPONENTS);

            if (stepConfig.getComponents() != null) {
                componentsElement.appendChild(doc
                        .createCDATASection(stepConfig.getComponents()));
                result.appendChild(componentsElement);
            }

            // Unlike the string fields, the flag is always written, as the text true or false.
            Element forceBaselineElement = doc.createElement(FORCE_BASELINE);

            forceBaselineElement.appendChild(doc
                    .createCDATASection(Boolean.toString(stepConfig
                            .isForceBaselineOnNoChanges())));
            result.appendChild(forceBaselineElement);

            Element labelBehaviorElement = doc.createElement(LABEL_BEHAVIOR);
            if (stepConfig.getLabelBehavior() != null) {
                labelBehaviorElement.appendChild(doc
                        .createCDATASection(stepConfig.getLabelBehavior()));
                result.appendChild(labelBehaviorElement);
            }

            Element alternateViewElement = doc.createElement(ALTERNATIVE_VIEW);
            if (stepConfig.getAlternativeViewName() != null) {
                alternateViewElement.appendChild(doc
                        .createCDATASection(stepConfig.getAlternativeViewName()));
                result.appendChild(alternateViewElement);
            }
        }

        return result;
    }

    @Override
    public CCLabelStepConfig unmarshal(Element element)
            throws MarshallingException {
        CCLabelStepConfig result = null;
        String labelStr = null;
        String message = null;
        String components = null;
        // Boxed, so it stays null when the force-baseline child is missing.
        Boolean forceBaseline = null;
        String labelBehavior = null;
        String alternateView = null;

        Element childElement = null;

        if (element != null) {
            // The base marshaller builds the instance, and the fields below are then overwritten
            // on it.
            result = super.unmarshal(element);

            log.debug("Step config element:" + element);

            // Only the first child with each name is read, and any later duplicates are ignored.
            childElement = DOMUtils.getFirstChild(element, LABEL_STRING);
            if (childElement != null) {
                labelStr = DOMUtils.getChildText(childElement);
            }

            childElement = DOMUtils.getFirstChild(element, MESSAGE);
            if (childElement != null) {
                message = DOMUtils.getChildText(childElement);
            }

            childElement = DOMUtils.getFirstChild(element, COMPONENTS);
            if (childElement != null) {
                components = DOMUtils.getChildText(childElement);
            }

            childElement = DOMUtils.getFirstChild(element, FORCE_BASELINE);
            if (childElement != null) {
                // Boolean.valueOf ignores case and treats anything other than true as false, so
                // TRUE gives true and yes gives false.
                forceBaseline = Boolean.valueOf(DOMUtils
                        .getChildText(childElement));
            }

            childElement = DOMUtils.getFirstChild(element, LABEL_BEHAVIOR);
            if (childElement != null) {
                labelBehavior = DOMUtils.getChildText(childElement);
            }

            childElement = DOMUtils.getFirstChild(element, ALTERNATIVE_VIEW);
            if (childElement != null) {
                alternateView = DOMUtils.getChildText(childElement);
            }

            // Values are injected through field metadata looked up by name on the runtime class.
            // This bypasses the setters and their dirty marking, and each name must match a field
            // the metadata knows.
            ClassMetaData md = ClassMetaData.get(result.getClass());
            FieldMetaData fmd = null;

            // Every value is injected whether or not its child was present, so a field whose child
            // is missing is set to null.
            fmd = md.getFieldMetaData("labelStr");
            fmd.injectValue(result, labelStr);
            fmd = md.getFieldMetaData("message");
            fmd.injectValue(result, message);
            fmd = md.getFieldMetaData("components");
            fmd.injectValue(result, components);
            fmd = md.getFieldMetaData("forceBaselineOnNoChanges");
            fmd.injectValue(result, forceBaseline);
            fmd = md.getFieldMetaData("labelBehavior");
            fmd.injectValue(result, labelBehavior);
            fmd = md.getFieldMetaData("alternativeViewName");
            fmd.injectValue(result, alternateView);

        }

        return result;
    }
}
