/*
 * Marshals the get-changelog step config to a DOM element and back. The inherited changelog fields
 * are left to GetChangelogStepConfigXMLMarshaller, and this class handles only the cq-reg-ex child
 * element.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CCUcmDynamicGetChangelogStepConfigXMLMarshaller
    extends GetChangelogStepConfigXMLMarshaller<CCUcmDynamicGetChangelogStepConfig> {

    /**
     * Shared by marshal and unmarshal, so both sides use the same element name.
     */
    private static final String CLEAR_QUEST_REGULAR_EXPRESSION = "cq-reg-ex";

    @Override
    public Element marshal(CCUcmDynamicGetChangelogStepConfig stepConfig, Document doc)
        throws MarshallingException {

        Element result = null;
        result = super.marshal(stepConfig, doc);
        appendChildTextElement(result, CLEAR_QUEST_REGULAR_EXPRESSION,
            stepConfig.getClearQuestRegEx());

        return result;
    }

    @Override
    public CCUcmDynamicGetChangelogStepConfig unmarshal(Element element) throws MarshallingException {
        CCUcmDynamicGetChangelogStepConfig result = null;

        // A null element yields null without calling the base unmarshal.
        if (element != null) {
            result = super.unmarshal(element);

            // Metadata is taken from the runtime class of the unmarshalled object. The text is
            // injected through the field metadata named clearQuestRegEx, so renaming that field
            // means changing this string too.
            ClassMetaData md = ClassMetaData.get(result.getClass());
            injectChildElementText(element, CLEAR_QUEST_REGULAR_EXPRESSION,
                result, md.getFieldMetaData("clearQuestRegEx"));
        }
        return result;
    }
}
