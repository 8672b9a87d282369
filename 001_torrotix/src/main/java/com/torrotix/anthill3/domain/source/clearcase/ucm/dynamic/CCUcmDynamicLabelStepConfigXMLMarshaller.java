/*
 * Marshals the label step config to and from XML, adding four child elements for this config's own
 * settings on top of what LabelStepConfigXMLMarshaller handles. unmarshal resolves field metadata
 * from the element's class attribute and injects each child's value into the matching field.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.LabelStepConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CCUcmDynamicLabelStepConfigXMLMarshaller
    extends LabelStepConfigXMLMarshaller<CCUcmDynamicLabelStepConfig> {

    /**
     * These element names are shared by marshal and unmarshal. Changing one would stop previously
     * written XML from being read back into that field.
     */
    private static final String COMPONENTS = "components";
    private static final String FORCE_BASELINE = "force-baseline";
    private static final String LABEL_BEHAVIOR = "label-behavior";
    private static final String ALTERNATIVE_VIEW = "alternative-view";

    public Element marshal(CCUcmDynamicLabelStepConfig stepConfig, Document doc)
        throws MarshallingException {

        Element result = super.marshal(stepConfig, doc);

        // The flag is written with appendChildBooleanElement and read back with
        // injectChildElementBoolean, while the other three settings use the text variants.
        appendChildBooleanElement(result, FORCE_BASELINE, stepConfig.isForceBaselineOnNoChanges());
        appendChildTextElement(result, COMPONENTS,
            stepConfig.getComponents());
        appendChildTextElement(result, LABEL_BEHAVIOR,
            stepConfig.getLabelBehavior());
        appendChildTextElement(result, ALTERNATIVE_VIEW,
                stepConfig.getAlternativeViewName());

        return result;
    }

    @Override
    public CCUcmDynamicLabelStepConfig unmarshal(Element element) throws MarshallingException {
        CCUcmDynamicLabelStepConfig result = null;

        try {
            if (element != null) {
                result = super.unmarshal(element);

                // Metadata comes from the class attribute's name, not from result's runtime class.
                // A class name that cannot be loaded raises ClassNotFoundException, which is
                // rethrown as MarshallingException.
                String className = element.getAttribute("class");
                ClassMetaData md = ClassMetaData.get(className);
                // The field names passed here must exactly match the private fields of
                // CCUcmDynamicLabelStepConfig.
                injectChildElementBoolean(element, FORCE_BASELINE, result,
                        md.getFieldMetaData("forceBaselineOnNoChanges"));
                injectChildElementText(element, COMPONENTS, result, md.getFieldMetaData("components"));
                injectChildElementText(element, LABEL_BEHAVIOR, result, md.getFieldMetaData("labelBehavior"));
                injectChildElementText(element, ALTERNATIVE_VIEW, result, md.getFieldMetaData("alternativeViewName"));
            }
        }
        catch (ClassNotFoundException e) {
            throw new MarshallingException(e);
        }

        return result;
    }

}
