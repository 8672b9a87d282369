/*
 * Exports a HarvestDemotePackageStepConfig as XML by adding package-names and process-name to the
 * parent exporter's element. On import it lets the parent create the config, then sets those two
 * values from the matching child elements.
 */
package com.torrotix.anthill3.domain.source.harvest;

import com.torrotix.anthill3.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.anthill3.domain.xml.XMLExportContext;
import com.torrotix.anthill3.domain.xml.XMLImportContext;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class HarvestDemotePackageStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
    private static int CURRENT_VERSION = 1;

    public HarvestDemotePackageStepConfigXMLImporterExporter() {
        super();
    }

    public Element doExport(Object attribute, String name, XMLExportContext context) {
        HarvestDemotePackageStepConfig stepConfig = (HarvestDemotePackageStepConfig) attribute;

        // Export parent class
        Element element = super.doExport(stepConfig, name, context);

        // Add in the package settings
        element.appendChild(createTextElement(context, "package-names", stepConfig.getPackageNames()));
        // Element names here must stay identical to those read in doImport.
        element.appendChild(createTextElement(context, "process-name", stepConfig.getProcessName()));

        return element;
    }

    public Object doImport(Element element, XMLImportContext context) {
        getPersistentClass(element);
        getPersistentVersion(element);

        // The parent creates the object and fills its common attributes; the cast fails with
        // ClassCastException if it produced any other type.
        HarvestDemotePackageStepConfig stepConfig = (HarvestDemotePackageStepConfig) super.doImport(element,
                context);

        stepConfig.setPackageNames(DOMUtils.getFirstChildText(element, "package-names"));
        stepConfig.setProcessName(DOMUtils.getFirstChildText(element, "process-name"));

        return stepConfig;
    }
}
