/*
 * Exports and imports the get-changelog step config. It extends the generic step config XML with
 * one cq-reg-ex text element that holds the ClearQuest regular expression.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.dynamic;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class CCUcmDynamicGetChangelogStepConfigXMLImporterExporter
extends StepConfigXMLImporterExporter {

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        // The object must be a CCUcmDynamicGetChangelogStepConfig, or this cast throws
        // ClassCastException.
        CCUcmDynamicGetChangelogStepConfig stepConfig = (CCUcmDynamicGetChangelogStepConfig) obj;

        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createTextElement(context, "cq-reg-ex",
            stepConfig.getClearQuestRegEx()));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        CCUcmDynamicGetChangelogStepConfig stepConfig = (CCUcmDynamicGetChangelogStepConfig) super.doImport(
            element, context);

        // Reads the first cq-reg-ex child, the same element name doExport writes, so the
        // expression round-trips through export and import.
        stepConfig.setClearQuestRegEx(DOMUtils.getFirstChildText(element, "cq-reg-ex"));

        return stepConfig;
    }
}
