/*
 * Marshals a ClearCase changelog step config to a DOM element and back. It leaves the shared
 * fields to the changelog marshaller and handles only the cq-reg-ex child.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.source.GetChangelogStepConfigXMLMarshaller;
import com.torrotix.persistence.ClassMetaData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CCGetChangelogStepConfigXMLMarshaller extends
        GetChangelogStepConfigXMLMarshaller<CCGetChangelogStepConfig> {

    // CONSTANTS //////////////////////////////////////////////////////////////

    private static final String CLEAR_QUEST_REGULAR_EXPRESSION = "cq-reg-ex";

    @Override
    public Element marshal(CCGetChangelogStepConfig stepConfig, Document doc) throws MarshallingException {
        Element result = null;
        result = super.marshal(stepConfig, doc);
        appendChildTextElement(result, CLEAR_QUEST_REGULAR_EXPRESSION, stepConfig.getClearQuestRegEx());
        return result;
    }

    @Override
    public CCGetChangelogStepConfig unmarshal(Element element) throws MarshallingException {
        CCGetChangelogStepConfig result = null;

        // A null element yields null without calling the superclass.
        if (element != null) {
            result = super.unmarshal(element);

            ClassMetaData md = ClassMetaData.get(result.getClass());

            // The value is set through the field metadata for clearQuestRegEx rather than through
            // the setter, so this name string must match the declared field.
            injectChildElementText(element, CLEAR_QUEST_REGULAR_EXPRESSION, result, md.getFieldMetaData("clearQuestRegEx"));
        }

        return result;
    }
}
