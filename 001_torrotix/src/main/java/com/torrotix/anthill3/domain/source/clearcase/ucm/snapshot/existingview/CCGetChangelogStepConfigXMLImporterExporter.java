/*
 * Writes and reads the XML form of a ClearCase changelog step config. Export adds a cq-reg-ex text
 * element after the superclass output, and import restores it once the superclass has built the
 * object. The element name matches the one the XML marshaller uses.
 */
package com.torrotix.anthill3.domain.source.clearcase.ucm.snapshot.existingview;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class CCGetChangelogStepConfigXMLImporterExporter
        extends StepConfigXMLImporterExporter {

    @Override
    public Element doExport(
            Object obj, String name, XMLExportContext context) {
        CCGetChangelogStepConfig stepConfig = (CCGetChangelogStepConfig) obj;

        Element element = super.doExport(stepConfig, name, context);

        element.appendChild(createTextElement(context, "cq-reg-ex", stepConfig.getClearQuestRegEx()));

        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The cast relies on the superclass having created a CCGetChangelogStepConfig from this
        // element.
        CCGetChangelogStepConfig stepConfig = (CCGetChangelogStepConfig) super.doImport(element, context);

        stepConfig.setClearQuestRegEx(DOMUtils.getFirstChildText(element, "cq-reg-ex"));

        return stepConfig;
    }

}
