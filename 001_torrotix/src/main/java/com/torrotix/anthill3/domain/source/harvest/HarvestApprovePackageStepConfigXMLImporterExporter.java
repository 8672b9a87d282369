/*
 * Writes a HarvestApprovePackageStepConfig to XML and reads it back, adding four child elements to
 * what the parent StepConfigXMLImporterExporter produces and consumes. Export and import use the
 * same element names, so a change on one side needs the same change on the other.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class HarvestApprovePackageStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    public HarvestApprovePackageStepConfigXMLImporterExporter() {
        super();
    }

    public Element doExport(Object attribute, String name, XMLExportContext context) {
        HarvestApprovePackageStepConfig stepConfig = (HarvestApprovePackageStepConfig) attribute;

        // Export parent class
        Element element = super.doExport(stepConfig, name, context);

        // Add in the package settings
        element.appendChild(createTextElement(context, "comment", stepConfig.getComment()));
        element.appendChild(createTextElement(context, "package-names", stepConfig.getPackageNames()));
        element.appendChild(createTextElement(context, "process-name", stepConfig.getProcessName()));
        // The flag is stored as the text true or false.
        element.appendChild(createTextElement(context, "is-rejected", String.valueOf(stepConfig.isRejected())));

        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);

        // The parent builds the object and its common attributes; the cast requires it to have
        // created a HarvestApprovePackageStepConfig, or a ClassCastException is thrown.
        HarvestApprovePackageStepConfig stepConfig = (HarvestApprovePackageStepConfig) super.doImport(element,
                context);

        stepConfig.setComment(DOMUtils.getFirstChildText(element, "comment"));
        stepConfig.setPackageNames(DOMUtils.getFirstChildText(element, "package-names"));
        stepConfig.setProcessName(DOMUtils.getFirstChildText(element, "process-name"));
        // Boolean.valueOf gives true only for the text true, in any case; any other text, or null,
        // gives false.
        stepConfig.setRejected(Boolean.valueOf(DOMUtils.getFirstChildText(element, "is-rejected")));

        return stepConfig;
    }
}
