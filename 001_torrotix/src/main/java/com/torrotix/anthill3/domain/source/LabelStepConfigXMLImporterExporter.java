/*
 * Exports and imports a LabelStepConfig as XML elements named "label" and "message" on top of the
 * generic step element. The "label" name differs from the marshaller's "label-string", so this
 * format and the persistence format are not interchangeable.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class LabelStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
    /** current version of this object type */
    private static int CURRENT_VERSION = 1;

    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        LabelStepConfig stepConfig = (LabelStepConfig) obj;
        Element element = super.doExport(stepConfig, name, context);
        // The element name "label" must match the name doImport reads, or label strings are lost
        // on import.
        element.appendChild(createTextElement(context, "label", stepConfig.getLabelString()));
        element.appendChild(createTextElement(context, "message", stepConfig.getMessage()));
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);

        LabelStepConfig stepConfig = (LabelStepConfig) super.doImport(element, context);
        // The setters call setDirty, so a config filled in here ends up marked dirty.
        stepConfig.setLabelString(DOMUtils.getFirstChildText(element, "label"));
        stepConfig.setMessage(DOMUtils.getFirstChildText(element, "message"));
        return stepConfig;
    }
}
